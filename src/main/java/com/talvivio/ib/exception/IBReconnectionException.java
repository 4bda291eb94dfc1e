/*
 * Subclass of IBException offering the same three constructors: empty, with a message, or wrapping
 * a cause.
 */
package com.talvivio.ib.exception;

public class IBReconnectionException extends IBException {

	private static final long serialVersionUID = 1L;

	public IBReconnectionException() {
		super();
	}

	public IBReconnectionException(String message) {
		super(message);
	}

	public IBReconnectionException(Exception e) {
		super(e);
	}

}
