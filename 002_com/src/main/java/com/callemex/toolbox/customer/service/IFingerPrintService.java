package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.util.List;
import java.util.Map;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * Functional interface for services that generate fingerprint identifiers for USB storage devices.
 * <p>
 * Implementations must provide a method to generate a fingerprint for a given list of USB devices,
 * mapping each device to its fingerprint string.
 * </p>
 *
 */
@FunctionalInterface
public interface IFingerPrintService {

    /**
     * Generates a fingerprint for each device in the provided list.
     *
     * @param listOfDevicesUSB the list of USB storage devices
     * @return a map of USBStorageDevice to fingerprint string
     * @throws TechnicalException if fingerprinting fails
     */
    Map<USBStorageDevice, String> getFingerPrint(List<USBStorageDevice> listOfDevicesUSB) throws TechnicalException;
}
