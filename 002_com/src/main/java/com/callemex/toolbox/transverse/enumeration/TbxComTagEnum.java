package com.callemex.toolbox.transverse.enumeration;

/**
 * This enumeration defines the list of the tags of communication
 * 
 *
 */
public enum TbxComTagEnum {

	TBX_KMR("TBX_KMR"),
	TBX_KAUTH("TBX_KAUTH"),
	TBX_KCA("TBX_KCA"),
	TBX_RNET("TBX_RNET"),
	TBX_VECTURY("TBX_VECTURY"),
	TBX_IDP("TBX_IDP"),
	TBX_BFF("TBX_BFF"),
	TBX_VESPA("TBX_VESPA"),
	
	// TBX Communication
	TBX_TBX("TBX_TBX"),
	
	// Log from RBox
	TBX_RBOX("TBX_RBOX"),
	
	//USB Usage by TBX 
	TBX_USB("TBX_USB"),
	
	//Toolbx internet
	TBX_INT("TBX_INTERNET");
	
	/**
	 * The value is what gets written out, not the constant name; TBX_INT maps to "TBX_INTERNET",
	 * so the two differ for that tag.
	 */
	private final String value;

	/**
	 * Constructor
	 * @param value : the argument of the constructor
	 */
	TbxComTagEnum( String value )
	{
		this.value = value;
	}

	/**
	 * @return the value of the enumeration
	 */
	public String getValue()
	{
		return value;
	}
}
