package com.callemex.toolbox.transverse.enumeration;

/**
 * The Enum TbxLogEventTypeEnum.
 */
public enum TbxLogEventTypeEnum {

	/** The tbx install. */
	TBX_INSTALL("ToolboxInstallation"), 
	
	/** The tbx update. */
	TBX_UPDATE("ToolboxUpDate"), 
	
	/** The tbx launching. */
	TBX_LAUCH("ToolboxLaunching"), 
	
	/** The tbx auth. */
	TBX_AUTH("ToolboxAuthentication"), 
	
	/** The update list. */
	UPDATE_LIST("UpdatesList"), 
	
	/** The download process. */
	DOWNLOAD_PROCESS("DownloadProcess"), 
	
	/** The undefined. */
	UNDEFINED("--"), 
	
	/** The settings. */
	SETTINGS("Settings"), 
	
	/** The usb copy. */
	USB_COPY("CopyToUsb");

	/**
	 * Label logged for the event type; UNDEFINED maps to "--" and is kept apart from a missing
	 * (null) type.
	 */
	private final String value;
	
	private TbxLogEventTypeEnum(String value){
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public String getValue() {
		return value ;
	}
}
