package com.callemex.toolbox.dealer.service.updates.download;

/**
 * Shared constants for the download flow.
 */
public interface UpdatesDownloadConstants {

	/**
	 * Shares of the overall progress bar given to each step, each between 0 and 1.
	 */
	public interface Ratio {
		double RBOX_DOWNLOAD_RATIO = 0.4; // Ratio representing the download from the
										// RBox
		double VCPS_DOWNLOAD_RATIO = 0.8; // Total Ratio representing the download : 40%
										// ( RBOX ) + 40% ( USB )
		double CHECKSUM_RATIO = 0.2; // Ratio representing the checksum
		double RBOX_USB_COPY_RATIO = 0.4; // Ratio representing the copy from the
										// RBox to the USB

	}

	public interface Errors {
		String MSG_ERROR_USB_COPY_REMOVEDSTICK = "msg.error.usb.copy.removedstick";

	}

	/**
	 * Upper-case file extensions expected for each update type.
	 */
	public interface Extensions{
		String MAP_UPDATE_EXTENSION = "TAR";
		String IVI_UPDATE_EXTENSION = "ISO";
		String IVC_UPDATE_EXTENSION = "ZIP";
		String CCS2_UPDATE_EXTENSION = "ZIP";
		String OTS_UPDATE_EXTENSION = "ZIP";
    }

}
