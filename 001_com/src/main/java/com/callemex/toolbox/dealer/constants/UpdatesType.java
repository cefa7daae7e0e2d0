package com.callemex.toolbox.dealer.constants;

/**
 * The Enum UpdatesType.
 * 
 */
public enum UpdatesType {
	/** Value MAP. */
	MAP("MAP"),
	/** Value IVC. */
	IVC("IVC"),
	/** Value IVI. */
	IVI("IVI"),
	/** Value CCS2. */
	CCS2("CCS2"),
	/** Value OTS. */
	OTS("OTS");
	/** The value. */
	private String value;

	/**
	 * Instantiates a new updates type.
	 *
	 * @param value the value
	 */
	UpdatesType(final String value) {
		this.value = value;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// toString returns the wire value. Today it equals name(), but callers that serialize
		// through toString depend on this value staying stable.
		return this.value;
	}

}
