/*
 * Defines string tags for screens and popups; each value is identical to its constant's name, so a
 * tag can be compared or logged as-is.
 */
package com.callemex.toolbox.customer.constantes;

public class TagScreenNames {
	
	public static final String SPLASH_SCREEN = "SPLASH_SCREEN";
	public static final String CAR_IDENTIFICATION = "CAR_IDENTIFICATION";
	public static final String INPUT_VIN = "INPUT_VIN";
	public static final String FINGER_PRINT = "FINGER_PRINT";
	public static final String MANAGE_COUNTRIES = "MANAGE_COUNTRIES";
	public static final String DOWNLOAD_UPDATES = "DOWNLOAD_UPDATES";
	public static final String CONFIRMATION = "CONFIRMATION";
	public static final String SETTINGS = "SETTINGS";
	public static final String POPUP_WARNING = "POPUP_WARNING";
	public static final String POPUP_WARNING_DISCARD = "POPUP_WARNING_DISCARD";

	
	/**
	 * As in ScreenNames, any call to this constructor, including one made through reflection,
	 * throws IllegalAccessError.
	 */
	private TagScreenNames() {
		throw new IllegalAccessError("Utility class");
	}

}
