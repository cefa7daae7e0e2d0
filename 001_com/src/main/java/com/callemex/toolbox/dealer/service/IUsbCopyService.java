/*
 * Contract for copying an ISO file to a USB path under a new file name, with progress reporting;
 * failures are reported as TechnicalException.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.util.Properties;

public interface IUsbCopyService {

    public File copyToUsb(final File isoFile, final File usbPath, final ProcessProgression progression, final Properties properties, final String newFileName)
            throws TechnicalException;
}
