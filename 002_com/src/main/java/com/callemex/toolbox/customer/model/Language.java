package com.callemex.toolbox.customer.model;

/**
 * A language offered in the settings: its code (e.g. "en") and the name shown to the user.
 *
 */
public class Language {

	/** The language code, as in messages_&lt;code&gt;.properties **/
	private String code;
	/** The name shown to the user **/
	private String value;

	/**
	 * Creates a language.
	 *
	 * @param code  the language code
	 * @param value the name shown to the user
	 */
	public Language(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The shown value: it is the combo box text, read back when the settings are applied.
	 */
	@Override
	public String toString() {
		// Null when the language was built without a label, as getLanguages does when the messages
		// lack its key.
		return value;
	}
}
