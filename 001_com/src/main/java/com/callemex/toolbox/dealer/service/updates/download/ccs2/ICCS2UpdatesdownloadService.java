package com.callemex.toolbox.dealer.service.updates.download.ccs2;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.util.Properties;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * Interface to prepare CCS2 update on usb stick: download, copy on usb and
 * checksum checks
 * 
 *
 */
public interface ICCS2UpdatesdownloadService {

    /**
     * Download update to the destination file (unless it is already in the
     * toolbox storage), check update file after download, copy update to usb
     * and check its checksum on the usb
     * 
     * @param updateToDownload          the update to DOWNLOAD
     * @param destFile                  the destination file
     * @param usbStorageDevice          the usb device
     * @param messageProperties         the message properties
     * @param uiProgressionBeanToUpdate the UI progression bean to update
     * @throws ToolboxException exception during copy
     */
    public void prepareCCS2Update(UpdatesListDescriptionEntity updateToDownload, File destFile,
                                  USBStorageDevice usbStorageDevice, Properties messageProperties,
                                  TaskMonitoringBean uiProgressionBeanToUpdate) throws ToolboxException, TechnicalException;
}
