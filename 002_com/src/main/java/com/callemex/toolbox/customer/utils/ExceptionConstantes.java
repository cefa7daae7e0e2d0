/*
 * Holds the message key used to report technical errors to the user.
 */
package com.callemex.toolbox.customer.utils;

/**
 * Exception constantes
 *
 *
 */
public class ExceptionConstantes {
	// messages
	public static final String MSG_ERROR_TECHNICAL = "toolbox.technical.error";

	private ExceptionConstantes() {
	}
}
