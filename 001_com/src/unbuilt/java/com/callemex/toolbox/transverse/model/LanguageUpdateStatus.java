package com.callemex.toolbox.transverse.model;

/**
 * 
 * Saves update information for a given language
 */
public class LanguageUpdateStatus {

	
	/**
	 * Both flags start false and only the setters change them; the language code is fixed when the
	 * object is built.
	 */
	private boolean languageUpdated;
	private String languageCode;
	private boolean legalUpdate;
	
	
	/**
	 * Instantiates a new language update status.
	 *
	 * @param languageCode the language code
	 */
	public LanguageUpdateStatus(String languageCode){
		// The code is stored as given, with no check for null or format.
		this.languageCode=languageCode;
	}
	
	/**
	 * Checks if is language updated.
	 *
	 * @return true, if is language updated
	 */
	public boolean isLanguageUpdated() {
		return languageUpdated;
	}
	
	/**
	 * Gets the language code.
	 *
	 * @return the language code
	 */
	public String getLanguageCode() {
		return languageCode;
	}
	
	/**
	 * Checks if is legal update.
	 *
	 * @return true, if is legal update
	 */
	public boolean isLegalUpdate() {
		return legalUpdate;
	}
	
	/**
	 * Sets the language updated.
	 *
	 * @param languageUpdated the new language updated
	 */
	public void setLanguageUpdated(boolean languageUpdated) {
		this.languageUpdated = languageUpdated;
	}
	
	/**
	 * Sets the legal update.
	 *
	 * @param legalUpdate the new legal update
	 */
	public void setLegalUpdate(boolean legalUpdate) {
		this.legalUpdate = legalUpdate;
	}
}
