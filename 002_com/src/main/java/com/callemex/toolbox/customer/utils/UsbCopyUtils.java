/*
 * Turns an IOException from copying a file to a USB drive into a TechnicalException with code 4
 * and a message key that names the likely cause.
 */
package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class UsbCopyUtils {

    private UsbCopyUtils() {
    }

    /**
     * Always throws. The checks run in order and the first match decides the message key.
     */
    public static void checkExceptionOnUsbDriveCopy(IOException e, long fileToCopySize, long remainingSpace)
            throws TechnicalException {
        // Zero remaining space is treated as a removed drive, and this check runs before the
        // no-space check.
        if (e instanceof FileNotFoundException || remainingSpace == 0) {
            // file not found exception means that drive was removed during copy operation
            throw new TechnicalException(4, "msg.error.usb.copy.removedstick", e);
        } else if (fileToCopySize >= remainingSpace) {
            throw new TechnicalException(4, "msg.error.usb.copy.nospace", e);
        } else if (FileSizeUtils.convertValue(fileToCopySize, FileSizeUnits.B, FileSizeUnits.GB) > 4) {
            throw new TechnicalException(4, "msg.error.usb.copy.toolarge", e);
        } else {
            throw new TechnicalException(4, "msg.error.usb.copy.corrupted", e);
        }
    }
}
