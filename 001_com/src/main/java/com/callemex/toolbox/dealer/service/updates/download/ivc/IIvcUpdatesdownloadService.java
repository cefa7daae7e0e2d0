/*
 * Contract for preparing an IVC update. It takes the update description, a local destination
 * folder, a USB device, message properties for progress text, a task monitor and the current
 * scene. The implementation either leaves the package on the drive or throws ToolboxException or
 * TechnicalException.
 */
package com.callemex.toolbox.dealer.service.updates.download.ivc;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.util.Properties;

import javafx.scene.Scene;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

public interface IIvcUpdatesdownloadService {

	void prepareIvcUpdate(UpdatesListDescriptionVinEntity description, File destinationDirectory,
			USBStorageDevice usbStorageDevice, Properties properties, TaskMonitoringBean monitor, Scene prevScene)
			throws ToolboxException, TechnicalException;

}
