/*
 * Checked base exception for the IB code, built empty, from a message, or around a wrapped cause.
 */
package com.talvivio.ib.exception;

public class IBException extends Exception {

	private static final long serialVersionUID = 1L;

	public IBException() {
		super();
	}

	public IBException(String message) {
		super(message);
	}

	public IBException(Exception e) {
		super(e);
	}

}
