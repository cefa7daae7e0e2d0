package com.callemex.toolbox.transverse.enumeration;

/**
 * The Enum TbxComTagEnum.
 */
public enum TbxComTagEnum {

	/** The tbx kmr. */
	TBX_KMR("TBX_KMR"),
	
	/** The tbx kauth. */
	TBX_KAUTH("TBX_KAUTH"),
	
	/** The tbx kca. */
	TBX_KCA("TBX_KCA"),
	
	/** The tbx rnet. */
	TBX_RNET("TBX_RNET"),
	
	/** The tbx vectury. */
	TBX_VECTURY("TBX_VECTURY"),
	
	/** The tbx idp. */
	TBX_IDP("TBX_IDP"),
	
	/** The tbx vespa. */
	TBX_VESPA("TBX_VESPA"),
	
	/** The tbx tbx. */
	TBX_TBX("TBX_TBX"),
	
	/** The tbx rbox. */
	TBX_RBOX("TBX_RBOX"),
	
	/** The tbx usb. */
	TBX_USB("TBX_USB"),
	
	/** The tbx int. */
	TBX_INT("TBX_INTERNET");

	/**
	 * Label sent for the tag; it matches the constant name except for TBX_INT, whose value is
	 * "TBX_INTERNET", so never rely on name() in place of getValue().
	 */
	private final String value;
	
	private TbxComTagEnum(String value) {
	this.value = value;
	}
	
	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public String getValue()
	{
		return value;
	}
	

}
