package com.callemex.toolbox.dealer.constants;

/**
 * Values are method names of the service API, not full URLs; their exact spelling and case matter.
 */
public class CvcApiMethodConstant {
	/**
	 * The constructor.
	 */
	private CvcApiMethodConstant() {
	}
	/**
	 * The get Updates available method.
	 */
	public static final String GET_UPDATES = "updates";
	/**
	 * Open Campaign Com service Get packages method.
	 */
	public static final String PACKAGES = "packages";

	/** The upload report method. */
	public static final String UPLOAD_REPORT = "uploadreport";
}
