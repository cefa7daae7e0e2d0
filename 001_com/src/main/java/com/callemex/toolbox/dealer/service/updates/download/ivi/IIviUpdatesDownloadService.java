package com.callemex.toolbox.dealer.service.updates.download.ivi;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * Contract for preparing an IVI update on a USB device: fetch the archive unless it is already in
 * storage, copy its content to the device root, then verify it against the checksums in BOSCH.XML.
 */
public interface IIviUpdatesDownloadService {

	/**
	 * Perform the following operations
	 * - Download update archive from the network
	 * - Check integrity
	 * - Extract archive to USB key (to the root directly)
	 */
	void prepareIviUpdate(UpdatesListDescriptionVinEntity updateToDownload, File destFile,
			USBStorageDevice usbStorageDevice, Properties messageProperties, TaskMonitoringBean monitor)
			throws ToolboxException, TechnicalException, IOException;
}
