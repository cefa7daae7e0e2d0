package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.transverse.exception.InsufficientDiskSpaceException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatesDownloadUtils {

    private final static Logger logger = LoggerFactory.getLogger(UpdatesDownloadUtils.class.getName());

    private UpdatesDownloadUtils() {
    }

    /**
     * Check remaining space on working directory when adding a new file
     * 
     * @param workingDirectory current download working directory
     * @param neededSize       size needed to add to working directory in bytes
     * @throws InsufficientDiskSpaceException if needed size plus a 20% margin is
     *                                        superior than the free space
     *                                        currently on disk
     */
    public static void checkRemainingSpaceOnWorkingDirectory(File workingDirectory, long neededSize)
            throws InsufficientDiskSpaceException {
        // free space on disk
        logger.info("Checking remaining space on {}", workingDirectory.getAbsolutePath());
        logger.info("File size : {} bytes", neededSize);
        long freeSpace = workingDirectory.getFreeSpace();
        logger.info("Free space on partition : {}", freeSpace);
        // add 20% of file size as a margin
        long neededSizeIncludingAdditionalPart = neededSize + (neededSize / 5);
        logger.info("Required size including additional part is {} bytes", neededSizeIncludingAdditionalPart);
        // Equal free space passes; only strictly less throws.
        if (freeSpace < neededSizeIncludingAdditionalPart) {
            logger.error("Not enough remaining space on disk ! Required : {} bytes / Actual : {} bytes",
                    neededSizeIncludingAdditionalPart, freeSpace);
            throw new InsufficientDiskSpaceException(neededSizeIncludingAdditionalPart, freeSpace);
        }
        logger.info("Remaining space check successful !");
    }

}
