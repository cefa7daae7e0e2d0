package com.callemex.toolbox.transverse.enumeration;

public enum TbxLogEventTypeEnum {
	
	// Event type for Toolbox Install, update and Launch	
	TBX_INSTALL("ToolboxInstallation"),
	TBX_UPDATE("ToolboxUpDate"),
	TBX_LAUCH("ToolboxLaunching"),
	TBX_AUTH("ToolboxAuthentication"),
	
	// Event type for authentication
	VEH_AUTH("VehicleAuthentication"),
	
	// Event type for update process
	UPDATE_LIST("UpdatesList"),
	DOWNLOAD_PROCESS("DownloadProcess"),
	
	// Undefined event type
	UNDEFINED("--"),
	
	//Settings
	SETTINGS("Settings"),
	
	//USB Copy
	USB_COPY("CopyToUsb");
	
	
	
	/**
	 * UNDEFINED holds "--", the same text as in the sub type enumeration.
	 */
	private final String value;

	/**
	 * Constructor
	 * @param value : the argument of the constructor
	 */
	TbxLogEventTypeEnum( String value )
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
