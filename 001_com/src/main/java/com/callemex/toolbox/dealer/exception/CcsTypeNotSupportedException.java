package com.callemex.toolbox.dealer.exception;

/**
 * Carries no message; the unsupported type is read back through getCcsType, which is 0 until
 * setCcsType is called.
 */
public class CcsTypeNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Type of ccs.
	 */
	private int ccsType;
	
	/**
	 * Get function
	 * 
	 * @return type of ccs
	 * 
	 * @see ccsType
	 */
	public int getCcsType() {
		return ccsType;
	}

	/**
	 * Set function
	 * 
	 * @param ccsType
	 *            type of ccs
	 * 
	 * @see ccsType
	 */
	public void setCcsType(int ccsType) {
		this.ccsType = ccsType;
	}	
}
