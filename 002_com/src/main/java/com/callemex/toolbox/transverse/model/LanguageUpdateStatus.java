package com.callemex.toolbox.transverse.model;

import java.util.List;

/**
 * The language code is fixed at construction; the other fields start false or null.
 */
public class LanguageUpdateStatus {

	private boolean languageUpdated;

	private String languageCode;
	
	private boolean legalUpdate;
	
	/**
	 * Stays null until set, so callers should not assume an empty list.
	 */
	private List<String> legalCountriesUpdated;
	
	/**
	 * Constructor
	 * @param languageCode
	 */
	public LanguageUpdateStatus(String languageCode) {
		this.languageCode = languageCode;
	}

	/**
	 * @return the languageUpdated
	 */
	public boolean isLanguageUpdated() {
		return languageUpdated;
	}

	/**
	 * @param languageUpdated the languageUpdated to set
	 */
	public void setLanguageUpdated(boolean languageUpdated) {
		this.languageUpdated = languageUpdated;
	}

	/**
	 * @return the languageCode
	 */
	public String getLanguageCode() {
		return languageCode;
	}
	
	/**
	 * @return the legalUpdate
	 */
	public boolean isLegalUpdate() {
		return legalUpdate;
	}

	/**
	 * @param legalUpdate the legalUpdate to set
	 */
	public void setLegalUpdate(boolean legalUpdate) {
		this.legalUpdate = legalUpdate;
	}

	/**
	 * @return the legalCountriesUpdated
	 */
	public List<String> getLegalCountriesUpdated() {
		return legalCountriesUpdated;
	}

	/**
	 * @param legalCountriesUpdated the legalCountriesUpdated to set
	 */
	public void setLegalCountriesUpdated(List<String> legalCountriesUpdated) {
		this.legalCountriesUpdated = legalCountriesUpdated;
	}

}
