/*
 * Checked exception with no message, cause or state; only its type carries meaning.
 */
package com.callemex.toolbox.transverse.exception;

public class ProxyAuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public ProxyAuthenticationException()
	{
		super();
	}
}
