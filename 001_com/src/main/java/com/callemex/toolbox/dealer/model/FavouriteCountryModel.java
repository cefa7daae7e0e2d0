package com.callemex.toolbox.dealer.model;

import java.util.Objects;

/**
 * A country the user can choose as favourite: its code and the label shown for it.
 */
public class FavouriteCountryModel {

	/**
	 * Country code, e.g. "FR"; empty for no country
	 */
	private String code;

	/**
	 * Label shown to the user
	 */
	private String label;

	public FavouriteCountryModel(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The label, as shown in the combo boxes.
	 */
	@Override
	public String toString() {
		return label;
	}

	/**
	 * Two countries are equal when their codes are.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Labels are ignored, so one code under two labels is one country; two null codes are
		// equal.
		return Objects.equals(code, ((FavouriteCountryModel) obj).code);
	}

	@Override
	public int hashCode() {
		// Hashes the code only, to stay in line with equals.
		return Objects.hashCode(code);
	}
}
