package com.callemex.toolbox.dealer.constants;

public class UploadReportConstant {
	
	/** The update report source. */
	public static final String UPDATE_REPORT_SOURCE = "SIMU";
	
	/** The update report blob sent from USB. */
	public static final String UPDATE_REPORT_BLOB_FROM_USB = "String describing what happened";
	
	/**
	 * Status "0" pairs with the confirm detail text, and "999" pairs with the dismiss text; the
	 * two must be sent together.
	 */
	public static final String UPDATE_STATUS_CODE_FOR_CONFIRM = "0";

	public static final String UPDATE_REPORT_DETAIL_FOR_CONFIRM = "All good";
	
	/** The Constant UPDATE_STATUS_CODE_FOR_DISMISS. */
	public static final String UPDATE_STATUS_CODE_FOR_DISMISS = "999";
	
	/** The Constant UPDATE_REPORT_DETAIL_FOR_DISMISS. */
	public static final String UPDATE_REPORT_DETAIL_FOR_DISMISS = "Content not compatible";
	
	

	/**
	 * Instantiates a new upload report constant.
	 */
	private UploadReportConstant() {
		throw new IllegalAccessError("Constant class");
	}
}
