/*
 * Request body bean with four string fields and a getter and setter for each. Every field starts
 * as null and the setters store values without checking them, so any field left unset stays null
 * in whatever is built from the object.
 */
package com.callemex.toolbox.dealer.model.cvc.request;

public class RequestBodyUpdates {
	private String callerLanguage;
	private String callerType;
	private String updateType;
	private String vin;

	public String getCallerLanguage() {
		return callerLanguage;
	}

	public void setCallerLanguage(final String callerLanguage) {
		this.callerLanguage = callerLanguage;
	}

	public String getCallerType() {
		return callerType;
	}

	public void setCallerType(final String callerType) {
		this.callerType = callerType;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(final String updateType) {
		this.updateType = updateType;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(final String vin) {
		this.vin = vin;
	}

}
