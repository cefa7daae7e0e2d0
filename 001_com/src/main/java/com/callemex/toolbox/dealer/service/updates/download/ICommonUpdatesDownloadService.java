/*
 * Contract for the shared steps of an update download: USB drive checks, R-Box availability and
 * catalog checksum lookup, download with integrity check, moving a failed file aside, and the
 * emptiness test. ccsType is passed wherever the rules or catalog depend on the unit type.
 */
package com.callemex.toolbox.dealer.service.updates.download;

import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

public interface ICommonUpdatesDownloadService {

    void performUsbChecks(USBStorageDevice usbDevice, long neededSpace, int ccsType) throws ToolboxException;

    void performUsbChecksFromListOfExistingFiles(USBStorageDevice usbDevice, long neededSpace,
            List<String> listOfFiles, int ccsType) throws ToolboxException;

    String downloadUpdate(URL url, File destFile, Properties messageProperties, TaskMonitoringBean monitor,
            Set<Thread> setOfThreadToMonitor, int ccsType, String updateType) throws ToolboxException;

    /**
     * Declares no checked exception.
     */
    void renameFileInError(File fileToRename);

    String checkAvailabilityAndRetrieveChecksum(URL url, int ccsType) throws ToolboxException;

    boolean isUsbEmpty(USBStorageDevice usbDevice) throws ToolboxException;

}
