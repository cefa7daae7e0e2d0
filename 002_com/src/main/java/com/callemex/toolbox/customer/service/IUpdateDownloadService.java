package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.transverse.exception.InsufficientDiskSpaceException;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.util.List;
import java.util.Properties;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * Service interface for downloading map updates for a specific Vehicle VIN to a USB drive.
 * <p>
 * Implementations of this interface should provide methods to perform both full and partial
 * map updates, as well as to cancel any ongoing downloads.
 * </p>
 *
 */
public interface IUpdateDownloadService {

    /**
     * Downloads a full map update for the given VIN to the specified USB storage device.
     *
     * @param vin            the Vehicle VIN for which maps should be downloaded
     * @param language       the language
     * @param usbDevice      the USB storage device to write the update files to
     * @param properties     additional download options
     * @throws ToolboxException if a general error occurs
     * @throws ProxyAuthenticationException if proxy authentication fails
     * @throws InsufficientDiskSpaceException if there is not enough disk space
     * @throws BffException if an unexpected BFF service error occurs
     */
    void downloadFullMapUpdate(String vin, String language, USBStorageDevice usbDevice, Properties properties) throws ToolboxException, ProxyAuthenticationException, InsufficientDiskSpaceException, BffException;

    /**
     * Downloads partial map updates for the given VIN to the specified USB storage device.
     *
     * @param vin                   the VIN for which maps should be downloaded
     * @param listOfPackageToUpdate  the selected partial updates
     * @param usbDevice             the USB storage device to write the update files to
     * @param properties            additional download options
     * @throws ToolboxException if a general error occurs
     * @throws ProxyAuthenticationException if proxy authentication fails
     * @throws InsufficientDiskSpaceException if there is not enough disk space
     * @throws BffException if an unexpected BFF service error occurs
     */
    void downloadPartialMapUpdates(String vin, List<String> listOfPackageToUpdate, USBStorageDevice usbDevice, Properties properties) throws ToolboxException, ProxyAuthenticationException, InsufficientDiskSpaceException, BffException;

    /**
     * Cancels all ongoing update downloads managed by this service.
     *
     * @throws ToolboxException if cancellation fails
     */
    void cancelRunningDownloads() throws ToolboxException;

}
