package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.UsbDeviceUsage;

import java.util.List;

import javafx.collections.ObservableList;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * Interface Service USB.
 *
 */
public interface IUsbDriveService {

    /**
     * List of the USB devices.
     *
     * @return the observable device USB list
     */
    public ObservableList<USBStorageDevice> usbDevicesList();

    /**
     * Get information of the used and free space on usbDevice*.
     * 
     * @param usbDevice
     *            the usb device to check
     *
     * @throws ToolboxException
     *             get usb storage error
     * @return The object representing the free space and used space on USB devices.
     */
    public UsbDeviceUsage getSpaceOnStorage(USBStorageDevice usbDevice) throws ToolboxException;

    /**
     * Gets the partition type of the selected usb.
     *
     * @param usbDevice
     *            the usb device selected
     * @return the partition type
     * @throws ToolboxException
     *             the toolbox exception for acquisition of the partition type of the selected USB.
     */
    public String getPartitionType(USBStorageDevice usbDevice) throws ToolboxException;

    /**
     * Check can write on selected usb.
     *
     * @param usbDevice
     *            the usb device
     * @return true, if successful
     */
    boolean canWriteOnUsbDrive(USBStorageDevice usbDevice);

    /**
     * Checks the usb on size > requiredSpace and write permission.
     * 
     * @param usbDevice
     *            - the usb to check
     * @param requiredSpace
     *            - the required free space (bytes)
     * 
     * @throws ToolboxException
     *             usb Space control fails
     */
    public void performUsbChecks(USBStorageDevice usbDevice, long requiredSpace) throws ToolboxException;

    /**
     * Format usb device.
     *
     * @param usbDevice
     *            the usb device to format
     * @throws ToolboxException
     *             the toolbox exception
     */
    void formatUsbDevice(USBStorageDevice usbDevice) throws ToolboxException;

    /**
     * Get the free Space/used space According to usb list of files.
     * 
     * @param usbDevice
     *            the usb device
     *
     * @param listOfFiles
     *            - an array list of files system paths to compute size
     *
     * @return the free and used space on the usb device
     *
     * @throws ToolboxException
     *             error occurred during USB allocation space request.
     */
    UsbDeviceUsage getSpaceOnStorageAccordingToPreparedListOfFiles(USBStorageDevice usbDevice, List<String> listOfFiles)
            throws ToolboxException;

}
