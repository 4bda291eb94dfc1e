/*
 * Subclass of IBException that the connection error handler throws to report connectivity changes
 * and failed reconnects.
 */
package com.talvivio.ib.exception;

public class IBNotificationException extends IBException {

	private static final long serialVersionUID = 1L;

	public IBNotificationException() {
		super();
	}

	public IBNotificationException(String message) {
		super(message);
	}

	public IBNotificationException(Exception e) {
		super(e);
	}

}
