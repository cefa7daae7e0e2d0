/*
 * Picks, from the detected USB storage devices, the one whose root file store has the most usable
 * space.
 */
package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.List;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsbDeviceUtils {

    protected static final Logger logger = LoggerFactory.getLogger(UsbDeviceUtils.class);

    private UsbDeviceUtils() {
    }

    public static USBStorageDevice getUsbDeviceWithMaxFreeSpace(List<USBStorageDevice> list) throws TechnicalException {
        USBStorageDevice deviceWithMaxFreeSpace = null;
        if (list != null && !list.isEmpty()) {
            // Starting at 0 with a strict comparison means devices with no usable space are never
            // chosen. When usable space is equal, the earlier device wins. The method returns null
            // for a null or empty list, or when no device has any space.
            long maxFreeSpace = 0;
            for (USBStorageDevice device : list) {
                FileStore store;
                try {
                    // Null entries in the list are skipped.
                    if (device != null) {
                        store = Files.getFileStore(device.getRootDirectory().toPath());
                        if (store.getUsableSpace() > maxFreeSpace) {
                            maxFreeSpace = store.getUsableSpace();
                            deviceWithMaxFreeSpace = device;
                        }
                    }
                } catch (IOException e) {
                    final String logMsg = "Unable to get free space on directory : " + device.getRootDirectory() + ", " + e.getMessage();
                    logger.error(logMsg);
                    // A single device whose file store cannot be read stops the whole search, and
                    // no partial result is returned.
                    throw new TechnicalException(4, e);
                }
            }
        }
        return deviceWithMaxFreeSpace;
    }

}
