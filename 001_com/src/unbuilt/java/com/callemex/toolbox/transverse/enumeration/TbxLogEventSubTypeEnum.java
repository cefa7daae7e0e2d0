package com.callemex.toolbox.transverse.enumeration;

/**
 * The Enum TbxLogEventSubTypeEnum.
 */
public enum TbxLogEventSubTypeEnum {

	/** The tbx install. */
	TBX_INSTALL("ToolboxInstallation"), 
 
 /** The tbx update. */
 TBX_UPDATE("ToolboxUpDate"), 
 
 /** The tbx launching. */
 TBX_LAUCH("ToolboxLaunching"), 
 
 /** The veh auth by vin. */
 VEH_AUTH_VIN("VehicleAuthenticationByVIN"), 
 
 /** The veh auth by fingerprint. */
 VEH_AUTH_FP("VehicleAuthenticationByFingerprint"), 
 
 /** The updates display. */
 UPDATES_DISPLAY("UpdatesDisplay"), 
 
 /** The updates downloading. */
 UPDATES_DOWNLOAD("UpdatesDownloading"), 
 
 /** The checksum local. */
 CHECKSUM_LOCAL("ChecksumLocal"),
 DOWNLOAD_USB("DownloadUsb"),
 /**
  * The value ends with a trailing space, so exact string matches against "ChecksumUsb" will fail;
  * keep it as is unless every consumer changes with it.
  */
 CHECKSUM_USB("ChecksumUsb "),
 UPDATES_GENERAL("UpDateGeneral"),
 
 /** The undefined. */
 UNDEFINED("--"), 
 /**
  * This constant is declared after UNDEFINED, so any code that depends on ordinal() or declaration
  * order must take that into account.
  */
 UPDATES_NETWORK("UpDateNetwork");
 
 
 
 
 /**
  * Readable label logged for the sub-type; several values differ from the constant names
  * (TBX_LAUCH is "ToolboxLaunching", for example).
  */
 private final String value;
 
 private TbxLogEventSubTypeEnum(String value){
  this.value = value;
 }
 
 /**
  * Gets the value.
  *
  * @return the value
  */
 public String getValue() {
  return value;
 }
}
