/*
 * Two string keys naming errors, in a class that cannot be instantiated.
 */
package com.callemex.toolbox.dealer.utils;

public class ExceptionConstantes {
	
	public static final String MSG_ERROR_AUTH_PROXY = "message.error.proxy.authentication";
	public static final String MSG_ERROR_TECHNICAL = "toolbox.technical.error";

	private ExceptionConstantes() {
	}
}
