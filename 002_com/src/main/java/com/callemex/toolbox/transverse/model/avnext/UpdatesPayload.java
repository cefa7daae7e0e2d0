package com.callemex.toolbox.transverse.model.avnext;

/**
 * Either built field by field through the setters or all at once with the four-argument
 * constructor.
 */
public class UpdatesPayload {
	
    private String vin;
    
    private String fingerPrint;
    
    private String callerType;
    
    private String languageCode;

	/**
	 * @return the vin
	 */
	public String getVin() {
		return vin;
	}

	/**
	 * @param vin the vin to set
	 */
	public void setVin(String vin) {
		this.vin = vin;
	}
	
	/**
	 * @return the fingerPrint
	 */
	public String getFingerPrint() {
		return fingerPrint;
	}

	/**
	 * @param fingerPrint the fingerPrint to set
	 */
	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}
	
	/**
	 * @return the callerType
	 */
	public String getCallerType() {
		return callerType;
	}

	/**
	 * @param callerType the callerType to set
	 */
	public void setCallerType(String callerType) {
		this.callerType = callerType;
	}

	/**
	 * Default Constructor
	 */
	public UpdatesPayload() {
		//Default constructor
	}

	/**
	 * @param vin
	 * @param fingerPrint
	 * @param callerType
	 * @param languageCode
	 */
	public UpdatesPayload(String vin, String fingerPrint, String callerType, String languageCode) {
		super();
		this.vin = vin;
		this.fingerPrint = fingerPrint;
		this.callerType = callerType;
		this.languageCode = languageCode;
	}

	/**
	 * @return the languageCode
	 */
	public String getLanguageCode() {
		return languageCode;
	}

	/**
	 * @param languageCode the languageCode to set
	 */
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	
}
