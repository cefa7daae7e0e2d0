package com.callemex.toolbox.customer.model;

/**
 * Error cases of the BFF that the application handles apart from the others.
 *
 */
public enum BffErrorCase {

	/**
	 * The VIN is not known in the region asked: the next region is tried.
	 */
	UNKNOWN_VIN("0303001001", "error.ws.avnext.vin.fingerprint.not.recognized.1");

	/** The errorCode the BFF answers **/
	private final String code;
	/** The message key shown to the user **/
	private final String message;

	/**
	 * The code is kept as a String, so its leading zero is part of it; compare it as text, not as
	 * a number.
	 */
	private BffErrorCase(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * @return the BFF error code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @return the message key
	 */
	public String getMessage() {
		return message;
	}
}
