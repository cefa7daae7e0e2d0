package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.exception.CorruptedDriveException;
import com.callemex.toolbox.dealer.exception.FileSizeLimitException;
import com.callemex.toolbox.dealer.exception.NoSpaceLeftException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maps a failed USB copy to a more specific exception. The method always throws, so its int return
 * is never reached.
 */
public class UsbCopyUtils {

  private UsbCopyUtils() {
  }

  /**
   * Check on what value the exception was thrown and throws a specific exception inside the method according to
   * <ul>
   * <li>Whether the file was not found or no space is reported</li>
   * <li>Whether it's the space left</li>
   * <li>Whether the copied file is larger than 4GB</li>
   * </ul>
   *

   * @param e already occured exception
   * @param fileToCopySize size of the file which has to be copied
   * @param remainingSpace remaining space on the device
   * @throws FileNotFoundException throws an exception if the file was not found or the remaining space is 0
   * @throws NoSpaceLeftException throws an exception if the size of the file is larger than the space left on the disk
   * @throws FileSizeLimitException throws an exception if the file size is bigger than the usb key size limit
   * @throws CorruptedDriveException throws an simple exception witch means that the drive can be corrupted
   */
  public static int checkExceptionOnUsbDriveCopy(IOException e, long fileToCopySize, long remainingSpace)
      throws FileNotFoundException, NoSpaceLeftException, FileSizeLimitException, CorruptedDriveException {

    // The order matters: a missing file or zero space is reported first, before any size check.
    if (e instanceof FileNotFoundException || remainingSpace == 0) {
      throw new FileNotFoundException();
    }
    else if (fileToCopySize >= remainingSpace) {
      throw new NoSpaceLeftException(e);
    }
    else if (FileSizeUtils.convertValue(fileToCopySize, FileSizeUnits.B, FileSizeUnits.GB) > 4) {
      throw new FileSizeLimitException(e);
    }
    else {
      throw new CorruptedDriveException(e);
    }
  }
}
