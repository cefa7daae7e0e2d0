/*
 * Wraps a cause exception under the fixed message toolbox.technical.error.
 */
package com.callemex.toolbox.dealer.exception;

public class CorruptedDriveException extends Exception {

	private static final long serialVersionUID = 1L;

	public CorruptedDriveException(Exception e) {
		super("toolbox.technical.error", e);
	}	
}
