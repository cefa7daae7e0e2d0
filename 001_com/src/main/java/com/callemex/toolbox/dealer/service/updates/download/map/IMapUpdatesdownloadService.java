package com.callemex.toolbox.dealer.service.updates.download.map;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.util.Properties;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * Service to prepare application and area maps updates over USB
 */
public interface IMapUpdatesdownloadService {

	/**
	 * Method which prepare full MAP update (download to local storage and copy on USB)
	 * 
	 * @param updateToDownload instance of {@link UpdatesListDescriptionVinEntity} for the update
	 * @param destFile the destination file
	 * @param usbDevice the USB device on which files must be copied
	 * @param messageProperties resource bundle with translations
	 * @param monitor task monitoring utility instance
	 * 
	 * @throws ToolboxException if unable to create parent directory for USB or if checksum verification fails
	 * @throws TechnicalException in case of malformed URL or missing file
	 */
	public void prepareFullMapUpdate(UpdatesListDescriptionVinEntity updateToDownload, File destFile,
			USBStorageDevice usbDevice, Properties messageProperties, TaskMonitoringBean monitor)
					throws ToolboxException, TechnicalException;
}
