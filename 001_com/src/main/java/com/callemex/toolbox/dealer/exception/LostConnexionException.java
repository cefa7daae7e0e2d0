/*
 * Keeps its message in its own final field, and getMessage returns that field instead of the
 * superclass message.
 */
package com.callemex.toolbox.dealer.exception;

public class LostConnexionException extends Exception{

	private static final long serialVersionUID = 3928129801710744614L;
	private final String message;
	public LostConnexionException(String message) {
		this.message = message;
	}
	public String getMessage() {
		return this.message;
	}
	
}
