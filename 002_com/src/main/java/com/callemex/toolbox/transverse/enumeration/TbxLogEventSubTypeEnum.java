package com.callemex.toolbox.transverse.enumeration;

public enum TbxLogEventSubTypeEnum { 

	// Sub event type for Toolbox Install and Launch	
	TBX_INSTALL("ToolboxInstallation"),
	/**
	 * Names and values here repeat those of TbxLogEventTypeEnum for install, update and launch, so
	 * the same text can appear as type and sub type.
	 */
	TBX_UPDATE("ToolboxUpDate"),
	TBX_LAUCH("ToolboxLaunching"),
	
	// Sub event type for authentication
	VEH_AUTH_VIN("VehicleAuthenticationByVIN"),
	VEH_AUTH_FP("VehicleAuthenticationByFingerprint"),
	
	// Updated Display
	UPDATES_DISPLAY("UpdatesDisplay"),		
	
	// Updated Downloading 
	UPDATES_DOWNLOAD("UpdatesDownloading "),
	
	//Local Checksum 
	CHECKSUM_LOCAL( "ChecksumLocal"),
	
	//USB Copy
	DOWNLOAD_USB("DownloadUsb"),
	/**
	 * The value ends with a space, as does UPDATES_DOWNLOAD; anything matching these strings must
	 * keep it.
	 */
	CHECKSUM_USB("ChecksumUsb "), 
	
	UPDATES_GENERAL("UpDateGeneral"), 
	
	//No SubEvent
	UNDEFINED("--"),
	
	//Update Network
	UPDATES_NETWORK("UpDateNetwork");
	
	
	
	/**
	 * UNDEFINED carries "--" rather than an empty string, so a missing sub event still prints as a
	 * visible value.
	 */
	private final String value;

	/**
	 * Constructor
	 * @param value : the argument of the constructor
	 */
	TbxLogEventSubTypeEnum( String value )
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
