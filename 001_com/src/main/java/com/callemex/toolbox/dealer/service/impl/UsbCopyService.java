/*
 * Copies either one file or the contents of a folder tree onto a USB destination, reporting
 * progress and turning copy failures into TechnicalException. copyToUsb records the request in the
 * backend log, then takes the folder path when both arguments are directories, or the single-file
 * path when the source is a regular file. The folder path stores the total byte count in the
 * shared ProcessProgression first, then walks each entry recursively through copyFileToDirectory,
 * which returns a running processed-byte total. IOExceptions are passed to UsbCopyUtils with the
 * source length and destination free space, and the drive exceptions caught in copyToUsb become
 * logged errors.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.google.common.base.Strings;
import com.google.inject.Singleton;
import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.exception.CorruptedDriveException;
import com.callemex.toolbox.dealer.exception.FileSizeLimitException;
import com.callemex.toolbox.dealer.exception.NoSpaceLeftException;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IUsbCopyService;
import com.callemex.toolbox.dealer.utils.FileSizeUtils;
import com.callemex.toolbox.dealer.utils.FilesUtils;
import com.callemex.toolbox.dealer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.dealer.utils.UsbCopyUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Class Service which manages the file copy.
 * 
 */
@Singleton
public class UsbCopyService extends AbstractService implements IUsbCopyService {
	/**
	 * Message keys passed to TechnicalException, one per failure kind; every failure uses the same
	 * code 4.
	 */
	private static final String MSG_ERROR_USB_COPY_REMOVEDSTICK = "msg.error.usb.copy.removedstick";
	private static final String MSG_ERROR_USB_COPY_CORRUPTED = "msg.error.usb.copy.corrupted";
	private static final String MSG_ERROR_USB_COPY_TOOLARGE = "msg.error.usb.copy.toolarge";
	private static final String MSG_ERROR_USB_COPY_NOSPACE = "msg.error.usb.copy.nospace";
	
	/**
	 * Instantiates a new copy service.
	 *
	 * @param logBackendService the backend logging service.
	 */
	@Inject
	public UsbCopyService(final LogBackendService logBackendService) {
		this.logBackendService=logBackendService;
	}

	/**
	 * newFileName is used only for a single file and is ignored for folders; the result is the
	 * destination directory for a folder copy, the new file for a file copy, or null when neither
	 * case applies.
	 */
	@Override
	public File copyToUsb(final File source, final File destinationDirectory, final ProcessProgression processProgression,
			final Properties messageProperties, final String newFileName) throws TechnicalException {
		
		logger.info(" Init copy file  sourceDirectory : {} to usbStorageDevice : {}", source.getName(),
						destinationDirectory);
		final String logDescription=String.format("copy file  sourceDirectory : %s to usbStorageDevice : %s",
				source.getName(),destinationDirectory);
		// Logged before any checks, so every attempt is recorded even when nothing is copied.
		sendLogbackEnd(LogTypeEnum.INFO, logDescription,
				TbxLogEventTypeEnum.USB_COPY, "copy.to.usb.msg",
				TbxComTagEnum.TBX_USB, "UsbCopyService.copyToUsb");
		try {
			// Both must be directories; a directory source with a non-directory destination skips
			// both branches and reaches the null return.
			if (FilesUtils.isDirectory(source) && FilesUtils.isDirectory(destinationDirectory)) {
				return copyFolderToUsb(source,processProgression,destinationDirectory,messageProperties);

			}

			if (source.isFile()) {
				return copyFiletoUsb(source, destinationDirectory, newFileName);
			}


		} catch (final FileNotFoundException fileNotFoundException) {
			// A missing target is reported as the stick having been removed during the copy.
			logger.error("Target file not found ! {}",fileNotFoundException);
			sendLogbackEnd(LogTypeEnum.ERROR, "The USB drive was removed during preparation. "
					+ "Please check it is installed correctly and retry later. (0012)",
					TbxLogEventTypeEnum.USB_COPY, "error.usb.copy.removedstick.0012",
					TbxComTagEnum.TBX_USB, "UsbCopyService.copyToUsb");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_REMOVEDSTICK ,
					fileNotFoundException);
		}
		catch (final FileSizeLimitException fileSizeLimitException) {
			logger.error("Attempt to copy too large file : {}",fileSizeLimitException);
			// Size-limit and no-space failures share the same backend text and event key but carry
			// different message keys.
			sendLogbackEnd(LogTypeEnum.ERROR, "There is not enough free space on your USB drive to complete the update."
					+ " Please use a different USB drive. (0010)",
					TbxLogEventTypeEnum.USB_COPY, "usb.not.enough.space.0010",
					TbxComTagEnum.TBX_USB, "UsbCopyService.copyToUsb");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_TOOLARGE ,fileSizeLimitException);
		}
		catch (final NoSpaceLeftException noSpaceLeftException) {
			logger.error("No space left on device : {}",noSpaceLeftException);
			sendLogbackEnd(LogTypeEnum.ERROR, "There is not enough free space on your USB drive to complete the update."
					+ " Please use a different USB drive. (0010)",
					TbxLogEventTypeEnum.USB_COPY, "usb.not.enough.space.0010",
					TbxComTagEnum.TBX_USB, "UsbCopyService.copyToUsb");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_NOSPACE ,noSpaceLeftException);
		}
		catch (final CorruptedDriveException corruptedDriveException) {
			logger.error("Corrupted device : {}",corruptedDriveException);
			sendLogbackEnd(LogTypeEnum.ERROR, "The USB drive is corrupted. "
					+ "Please use a different USB drive. (0016)",
					TbxLogEventTypeEnum.USB_COPY, "usb.copy.corrupted.0016",
					TbxComTagEnum.TBX_USB, "UsbCopyService.copyToUsb");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_CORRUPTED ,corruptedDriveException);
		}
		// Reached when the source is neither a directory paired with a directory destination nor a
		// regular file.
		return null;
	}
	

	private File copyFiletoUsb(final File source, final File destDirectory, final String destFileName)
			throws FileNotFoundException, NoSpaceLeftException, FileSizeLimitException, CorruptedDriveException {
		logger.info(" Init  [ copyFiletoUsb ]  File source  : {} to usbStorageDevice : {}", source.getName(),
				destDirectory.getAbsolutePath());
		final long startTime = System.currentTimeMillis();

		String destinationFileName=destFileName;
		// A null or empty name falls back to the source's own name, so /tmp/update.bin becomes
		// update.bin in the destination.
		if (Strings.isNullOrEmpty(destinationFileName)) {
			destinationFileName=FilenameUtils.getName(source.getAbsolutePath());
		}
		final File destFile = new File(destDirectory, destinationFileName);
		try {
			// false leaves the copy with a fresh modification date instead of the source's.
			FileUtils.copyFile(source, destFile, false);
		} catch (final IOException e) {
			// The failure is classified from the source size and the usable space at the
			// destination; if this call returns without throwing, destFile is still returned.
			UsbCopyUtils.checkExceptionOnUsbDriveCopy(e,source.length(),  destFile.getUsableSpace());			
		}
		final long timeElapsed = System.currentTimeMillis() - startTime;
		logger.info("End  [ copyFiletoUsb ]   {} ",
				String.format("duration: %.3f s", timeElapsed / 1000.0));
		return destFile;
	}

	private File copyFolderToUsb(File source, ProcessProgression processProgression, File destinationDirectory,
			Properties messageProperties) throws FileNotFoundException, NoSpaceLeftException, FileSizeLimitException, CorruptedDriveException {
		logger.info(" Init  [ copyFolderToUsb ]  File source  : {} to destinationDirectory : {}", source.getName(),
				 destinationDirectory.getAbsolutePath());
		final long startTimex = System.currentTimeMillis();
		
		try {
			// The total is computed up front and stored before any processed size is set, so
			// progress can be measured against it.
			final long totalSize=FilesUtils.folderSize(source);
			logger.info("Total size to copy : {}",FileSizeUtils.convertValue(totalSize, FileSizeUnits.B, FileSizeUnits.MB));
			processProgression.setTotalSize(totalSize);
			 // An interruption during this pause is caught below; the interrupt flag is restored
			 // and the destination directory is still returned.
			 Thread.sleep(1000);
			// The children of source are copied, not source itself, so they land directly in the
			// destination.
			File[] files = source.listFiles();
			for (final File file : files) {
				// Each call returns a cumulative total seeded from the current processed size, not
				// the size of one entry; with 100 bytes processed and a 50-byte file, it returns
				// 150.
				processProgression.setProcessedSize( copyFileToDirectory(file, destinationDirectory,processProgression,messageProperties));
			}
						
		} catch (final IOException e) {
			UsbCopyUtils.checkExceptionOnUsbDriveCopy(e,source.length(),  destinationDirectory.getUsableSpace());			
		}
		catch (final InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			logger.error("Interrupted thread : {}",e);
		}
		final long timeElapsed = System.currentTimeMillis() - startTimex;
		logger.info("End  [ copyFolderToUsb ]   {} ",
				String.format("duration: %.3f s", timeElapsed / 1000.0));
		return destinationDirectory;
	}
	

	/**
	 * Recursive helper that returns a processed-byte count and lets IOException propagate to
	 * copyFolderToUsb for classification.
	 */
	private long copyFileToDirectory(final File src, final File dest,final ProcessProgression processProgression, final Properties messageProperties) throws IOException{
		logger.info(" Init  [ copyFileToDirectory ]  File src  : {} to file dest  : {}", src.getName(),
				dest.getAbsolutePath());
		 // Starts from the progression's processed size; a file adds its length to it.
		 long copiedSize=processProgression.getProcessedSize();
		final long startTimex = System.currentTimeMillis();
		if (src.isDirectory()) {
			final File[] files = src.listFiles();
			for (final File file : files) {
				 // Each subdirectory is rebuilt under dest by its own name, so entries of a folder
				 // maps end up under dest/maps.
				 copiedSize=copyFileToDirectory(file,
						new File(dest.getPath(), FilenameUtils.getName(src.getName())),processProgression,messageProperties);
			}
		} else {
			logger.debug("Copy file : {} to root USB : {}",src.getName(), dest);
			// Commons IO creates the destination directory if it is absent; false leaves the copy
			// with a fresh modification date.
			FileUtils.copyFileToDirectory(src, dest, false);			
			// Progress is refreshed once per copied file, after the file has been written.
			ProcessProgressionUtils.updateProcessProgression(processProgression,messageProperties);
		    copiedSize+=src.length();
			
		}
		final long timeElapsed = System.currentTimeMillis() - startTimex;
		logger.info("End  [ copyFileToDirectory ]   {} ",
				String.format("duration: %.3f s", timeElapsed / 1000.0));
        return copiedSize;
	}
}
