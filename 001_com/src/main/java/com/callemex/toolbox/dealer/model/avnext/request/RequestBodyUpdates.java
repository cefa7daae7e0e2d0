/*
 * Carries four independent string values through plain getters and setters, with no validation or
 * derived state; every field stays null until its setter is called, and each setter stores
 * whatever it is given, null or empty included.
 */
package com.callemex.toolbox.dealer.model.avnext.request;

public class RequestBodyUpdates {
	private String callerLanguage;
	private String callerType;
	private String updateType;
	private String vin;
	public String getCallerLanguage() {
		return callerLanguage;
	}
	public void setCallerLanguage(String callerLanguage) {
		this.callerLanguage = callerLanguage;
	}
	public String getCallerType() {
		return callerType;
	}
	public void setCallerType(String callerType) {
		this.callerType = callerType;
	}
	public String getUpdateType() {
		return updateType;
	}
	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}
	public String getVin() {
		return vin;
	}
	public void setVin(String vin) {
		this.vin = vin;
	}
}
