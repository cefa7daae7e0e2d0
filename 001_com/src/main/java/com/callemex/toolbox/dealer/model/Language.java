package com.callemex.toolbox.dealer.model;

/**
 * A language offered to the user: its code and the label shown for it.
 */
public class Language {

	/**
	 * Language code, e.g. "en"
	 */
	private String code;

	/**
	 * Label shown to the user
	 */
	private String label;

	/**
	 * No equals is defined, so two languages with the same code are different objects.
	 */
	public Language(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The label, as shown in the combo box.
	 */
	@Override
	public String toString() {
		return label;
	}
}
