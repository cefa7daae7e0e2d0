package com.callemex.toolbox.customer.model.avnext;

/**
 * Body of an error answer of the BFF.
 */
public class ErrorResponse {

	/**
	 * Both stay null until set.
	 */
	private String errorCode, errorMessage;

	/**
	 * @return the errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the code and the message, for the logs
	 */
	@Override
	public String toString() {
		// Absent fields print as "null", e.g. "null - null" for an empty body.
		return errorCode + " - " + errorMessage;
	}

}
