/*
 * Checked exception that keeps its message in a private field.
 */
package com.callemex.toolbox.transverse.exception;

public class ToolboxException extends Exception {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	private final String message;

	/**
	 * 
	 * @param message
	 */
	public ToolboxException(String message) {
		this.message = message;
	}

	/**
	 * Overridden because the message is never passed to the superclass constructor.
	 */
	@Override
	public String getMessage() {
		return message;
	}

}
