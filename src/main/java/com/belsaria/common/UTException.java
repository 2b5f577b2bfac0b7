/*
 * Checked exception used across the app; each constructor prints the stack trace at once, even if
 * the exception is caught later.
 */
package com.belsaria.common;

@SuppressWarnings("serial")
public class UTException extends Exception {
	public UTException() {
		super();
		printStackTrace();
	}

	public UTException(String message) {
		super(message);
		printStackTrace();
	}

	public UTException(String message, Throwable cause) {
		super(message, cause);
		printStackTrace();
	}

	public UTException(Throwable cause) {
		super(cause);
		printStackTrace();
	}

}
