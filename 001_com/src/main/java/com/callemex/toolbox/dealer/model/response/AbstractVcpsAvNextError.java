/*
 * Holds a success code, two numeric error codes each paired with a message, a generic string code
 * and message, and an ok flag, all set and read through bean accessors. Nothing here links the
 * flag to the codes, so callers decide which fields to fill and must keep them consistent.
 */
package com.callemex.toolbox.dealer.model.response;

public class AbstractVcpsAvNextError {
	private int successCode;
	private int kamereonErrorCode;
	private String kamereonErrorMessage;
	private int avNextErrorCode;
	private String avNextErrorErrorMessage;
	/**
	 * Until set, the int codes read as 0, the strings as null, and this flag as false.
	 */
	private boolean isOk;
	private String errorCode;
	private String errorMessage;

	public int getKamereonErrorCode() {
		return kamereonErrorCode;
	}

	public void setKamereonErrorCode(int kamereonErrorCode) {
		this.kamereonErrorCode = kamereonErrorCode;
	}

	public String getKamereonErrorMessage() {
		return kamereonErrorMessage;
	}

	public void setKamereonErrorMessage(String kamereonErrorMessage) {
		this.kamereonErrorMessage = kamereonErrorMessage;
	}

	public int getAvNextErrorCode() {
		return avNextErrorCode;
	}

	public void setAvNextErrorCode(int avNextErrorCode) {
		this.avNextErrorCode = avNextErrorCode;
	}

	public String getAvNextErrorErrorMessage() {
		return avNextErrorErrorMessage;
	}

	public void setAvNextErrorErrorMessage(String avNextErrorErrorMessage) {
		this.avNextErrorErrorMessage = avNextErrorErrorMessage;
	}

	public int getSuccessCode() {
		return successCode;
	}

	public void setSuccessCode(int successCode) {
		this.successCode = successCode;
	}

	/**
	 * This getter and setOk form the JavaBeans property named ok, not isOk.
	 */
	public boolean isOk() {
		return isOk;
	}

	public void setOk(boolean isOk) {
		this.isOk = isOk;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
