/*
 * Contract for downloading one or several updates to a USB device and for cancelling them.
 * Progress is reported through TaskMonitoringBean objects, and each call receives the JavaFX Scene
 * it works with. In the several-updates variant, each update description is mapped to its own
 * monitor.
 */
package com.callemex.toolbox.dealer.service.updates.download;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.scene.Scene;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

public interface IUpdatesDownloadService {

    /**
     * Only this single-update variant also declares IOException.
     */
    void downloadUpdate(UpdatesListDescriptionEntity updateDescription, USBStorageDevice usbDevice,
            Properties messageProperties, TaskMonitoringBean updateProcessTaskMonitoring, Scene scene)
            throws ToolboxException, IOException;

    void downloadSeveralUpdates(List<UpdatesListDescriptionEntity> updateDescriptions, USBStorageDevice usbDevice,
            Properties messageProperties, Map<UpdatesListDescriptionEntity, TaskMonitoringBean> updateProcessTaskMonitorings,
            Scene scene) throws ToolboxException;

    void cancelRunningDownloads(Scene scene) throws ToolboxException;

    /**
     * Cancel pending installations or downloads.
     * 
     * @param scene
     * @throws ToolboxException
     */
    void cancelPendingInstallations(Scene scene) throws ToolboxException;
}
