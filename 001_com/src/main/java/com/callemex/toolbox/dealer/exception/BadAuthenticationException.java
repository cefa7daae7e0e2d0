package com.callemex.toolbox.dealer.exception;

import com.callemex.toolbox.transverse.exception.ToolboxException;

/**
 * Exception that is thrown when the authentication is bad
 *
 */
public class BadAuthenticationException extends ToolboxException {

	/**
	 * Fixed serial version so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of the {@link BadAuthenticationException}
	 * 
	 * @param string
	 *            The error message to return for this exception
	 */
	public BadAuthenticationException(String string) {
		// The message is passed up unchanged to ToolboxException.
		super(string);
	}
}
