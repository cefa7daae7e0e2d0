package com.callemex.toolbox.customer.model.avnext;

public class AvailableRegionRequestBody {
	/**
	 * None of these fields carries an annotation, so their property names come from the getters
	 * and setters. Renaming an accessor renames the property.
	 */
	private String callerType, fingerPrint, language, vin;

	/**
	 * @return the callerType
	 */
	public String getCallerType() {
		return callerType;
	}

	/**
	 * @param callerType the callerType to set
	 */
	public void setCallerType(String callerType) {
		this.callerType = callerType;
	}

	/**
	 * @return the fingerPrint
	 */
	public String getFingerPrint() {
		return fingerPrint;
	}

	/**
	 * @param fingerPrint the fingerPrint to set
	 */
	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @return the vin
	 */
	public String getVin() {
		return vin;
	}

	/**
	 * @param vin the vin to set
	 */
	public void setVin(String vin) {
		this.vin = vin;
	}

}
