/*
 * Wraps a cause exception under the fixed message toolbox.technical.error.
 */
package com.callemex.toolbox.dealer.exception;

public class NoSpaceLeftException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSpaceLeftException(Exception e) {
		super("toolbox.technical.error", e);
	}	
}
