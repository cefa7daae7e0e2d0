/*
 * Unpacks tar archives and ISO 9660 images onto a destination folder, usually a USB drive, while
 * reporting progress through a shared ProcessProgression. The three tar methods read entries one
 * by one from a TarArchiveInputStream, and the ISO method walks an Iso9660FileSystem and returns a
 * checksum for each file it writes. Before any file is written, its canonical path is checked
 * against the destination folder, and an out-of-tree entry aborts the run with a
 * TechnicalException. An IOException raised while writing an entry goes to UsbCopyUtils, which
 * sorts it into a removed, full, too-large or corrupted drive case. Each case is logged, reported
 * through sendLogbackEnd and rethrown as a TechnicalException carrying a message key.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.github.stephenc.javaisotools.loopfs.iso9660.Iso9660FileEntry;
import com.github.stephenc.javaisotools.loopfs.iso9660.Iso9660FileSystem;
import com.google.inject.Singleton;
import com.callemex.toolbox.dealer.exception.CorruptedDriveException;
import com.callemex.toolbox.dealer.exception.FileSizeLimitException;
import com.callemex.toolbox.dealer.exception.NoSpaceLeftException;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IChecksumService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.IUncompressService;
import com.callemex.toolbox.dealer.utils.FilesUtils;
import com.callemex.toolbox.dealer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.dealer.utils.UsbCopyUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * {@link IUncompressService} implementation.
 *
 * Service in charge to uncompress tar and iso files
 */
@Singleton
public class UncompressService extends AbstractService implements IUncompressService {


	/**
	 * Message keys given to TechnicalException when a USB copy failure has been sorted into one of
	 * these four cases, both in manageExceptionByTypeException and in uncompressIsoFile.
	 */
	private static final String MSG_ERROR_USB_COPY_REMOVEDSTICK = "msg.error.usb.copy.removedstick";
	private static final String MSG_ERROR_USB_COPY_CORRUPTED = "msg.error.usb.copy.corrupted";
	private static final String MSG_ERROR_USB_COPY_TOOLARGE = "msg.error.usb.copy.toolarge";
	private static final String MSG_ERROR_USB_COPY_NOSPACE = "msg.error.usb.copy.nospace";
	/**
	 * Used by uncompressTarFileOptimized to checksum files already on the device, and by streamIso
	 * to checksum ISO entry bytes.
	 */
	private IChecksumService checksumService;

	/**
	 * Besides checksumService, it fills the logBackendService and settingsService fields inherited
	 * from AbstractService.
	 */
	@Inject
	public UncompressService(ISettingsService settingsService, IChecksumService checksumService, ILogBackendService logBackendService) {
		super();
		this.checksumService = checksumService;
		this.logBackendService = logBackendService;
		this.settingsService = settingsService;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public String uncompressTarFile(File fileToUncompress, String rootFolder, ProcessProgression processProgression, Properties messageProperties)	throws TechnicalException {
		// Extracts every entry under rootFolder and returns that folder's absolute path, and the
		// progress total is set to the archive's byte length.
		logger.info("Init uncompress tar File : {} to usbStorageDevice : {}", fileToUncompress.getName(), rootFolder);
		logger.debug("Download process identifier : {} (current thread ID = {})", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())), Thread.currentThread().getId());
		// Logback Begin
		String logDescription = "Uncompress tar File : " + fileToUncompress.getName() + " to usbStorageDevice : " + rootFolder;
		sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.USB_COPY, "msg.general.info", TbxComTagEnum.TBX_USB, "UncompressService.uncompressTarFile");
		// Logback End
		long startTimex = System.currentTimeMillis();

		// mkdir creates only the last path element, so the parent of rootFolder must already
		// exist.
		File parentFolder  = new File(rootFolder);
		if (!parentFolder.exists()) {
			parentFolder.mkdir();
		}

		try (InputStream is = new FileInputStream(fileToUncompress)) {
			List<File> untaredFiles = new LinkedList<>();
			// The factory builds a tar reader on the raw file stream, so the archive must be
			// uncompressed tar.
			TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
			TarArchiveEntry entry;
			long totalSize = fileToUncompress.length();
			processProgression.setTotalSize(totalSize);
			// Pauses for the configured number of milliseconds once the total size is set. A value
			// Long.valueOf cannot parse raises NumberFormatException, which the catch below does
			// not include.
			Thread.sleep(Long.valueOf(getConfig().getProperty("process.time.estimation.calculate.time.ms")));
			while ((entry = (TarArchiveEntry) debInputStream.getNextEntry()) != null) {
				// Entry names are resolved relative to parentFolder, so "maps/a.bin" under
				// "/mnt/usb" becomes "/mnt/usb/maps/a.bin".
				final File outputFile = new File(parentFolder, entry.getName());
				try {
					// Directory entries are created with all missing parents, and a failure to
					// create one is only logged before the next entry is read.
					if (entry.isDirectory()) {
						logger.info("Attempting to write output directory: {}", outputFile.getAbsolutePath());
						if (!outputFile.exists()) {
							if (!outputFile.mkdirs()) {
								logger.warn("Couldn't create directory : {}", outputFile.getAbsolutePath());
							}
						}
					} else {
						// A TechnicalException from this check is caught neither by the
						// IOException handler nor by the outer catch, so extraction stops at this
						// entry; try-with-resources still closes the file stream.
						checkCanonicalPath(parentFolder, entry, outputFile);

						final long startTimexx = System.currentTimeMillis();
						logger.info("Init :  creating output file: {}", outputFile.getAbsolutePath());
						// The helper reads the current entry's bytes from the tar stream, so it
						// must run before getNextEntry moves on.
						FilesUtils.customWriteByteArrayToFile(debInputStream, outputFile, processProgression, messageProperties);
						long timeElapsed = System.currentTimeMillis() - startTimexx;
						logger.info(String.format("End : Creating output file duration: %.3f s", timeElapsed / 1000.0));
					}
					untaredFiles.add(outputFile);
				} catch (IOException e) {
					logger.error("IOException : {}", e);
					manageExceptionByTypeException(fileToUncompress, outputFile, e);
				}
			}
			debInputStream.close();
		} catch (IOException | ArchiveException | InterruptedException e) {
			logger.error("Unexepected exception : {}", e);
			logDescription = "Unexepected exception  " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY, "toolbox.technical.exception", TbxComTagEnum.TBX_USB, "UncompressService.uncompressTarFile");
			throw new TechnicalException(4, e);
		}
		final long timeElapsed = System.currentTimeMillis() - startTimex;
		logger.info(String.format("End uncompress tar File duration: %.3f s", timeElapsed / 1000.0));
		return parentFolder.getAbsolutePath();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public File extractSpecificFileFromTar(String fileNameToExtract, File destFolder, File tarToUncompress) throws FileNotFoundException, TechnicalException {
		// Scans the tar for the first entry whose base name equals fileNameToExtract, ignoring
		// case, and copies only that entry. For example, "conf/Version.TXT" matches "version.txt".
		logger.info("Attempt to extract {} from {}", fileNameToExtract, tarToUncompress);
		logger.debug("Download process identifier : {} (current thread ID = {})", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())), Thread.currentThread().getId());
		try(InputStream is = new FileInputStream(tarToUncompress)) {
			TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
			TarArchiveEntry entry;
			logger.info("Searching for {} entry inside archive", fileNameToExtract);
			while ((entry = (TarArchiveEntry) debInputStream.getNextEntry()) != null) {
				logger.debug("Checking entry : {}", entry.getName());
				if (FilenameUtils.getName(entry.getName()).equalsIgnoreCase(fileNameToExtract)) {
					logger.info("Found {} file", fileNameToExtract);
					// Only the base name is kept, so the file lands directly in destFolder
					// whatever folder it had inside the archive.
					final File outputFile = new File(destFolder, FilenameUtils.getName(entry.getName()));
					logger.info("Extracting file to {}", outputFile.getAbsolutePath());
					FilesUtils.nioBufferCopy(debInputStream, outputFile);
					// Returning inside the try closes the file stream at once, and any later
					// entries are never read.
					return outputFile;
				}
			}
		} catch (IOException | ArchiveException e) {
			logger.error("An exception has occurred : {}", e);
			final String logDescription = "Unexepected exception  " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_USB, "UncompressService.extractSpecificFileFromTar");
			throw new TechnicalException(4);
		}
		// Reached only when every entry was read without a match.
		logger.error("{} was not found in {} archive", fileNameToExtract, tarToUncompress.getAbsolutePath());
		throw new FileNotFoundException();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public File uncompressTarFileOptimized(File tarToUncompress, File destFolder, Map<String, String> listOfFilesWithChecksum, ProcessProgression processProgression, Properties messageProperties) throws FileNotFoundException, TechnicalException {
		// Like uncompressTarFile, but it rewrites an existing file only when its checksum differs
		// from the expected value in listOfFilesWithChecksum, and it returns destFolder.
		logger.info("Partial extraction of {} TAR archive to {}", tarToUncompress.getAbsolutePath(), destFolder.getAbsolutePath());
		logger.debug("Download process identifier : {} (current thread ID = {})", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())), Thread.currentThread().getId());
		long startTimex = System.currentTimeMillis();

		// This check runs before the try block, so a missing folder surfaces as
		// FileNotFoundException rather than TechnicalException.
		if(!destFolder.exists()) {
			logger.error("Target folder {} does not exist. Cannot perform optimized extraction", destFolder.getAbsolutePath());
			throw new FileNotFoundException();
		}

		try (InputStream is = new FileInputStream(tarToUncompress)) {
			TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
			TarArchiveEntry entry;
			long totalSize = tarToUncompress.length();
			processProgression.setTotalSize(totalSize);
			Thread.sleep(Long.valueOf(getConfig().getProperty("process.time.estimation.calculate.time.ms")));
			// processedSize takes the value returned by the write helper after each written entry,
			// and kept files add their own length to it before it is pushed to processProgression.
			long processedSize = 0L;
			while ((entry = (TarArchiveEntry) debInputStream.getNextEntry()) != null) {
				final File outputFile = new File(destFolder, entry.getName());
				try {
					if (entry.isDirectory()) {
						logger.info("Attempting to write output directory: {}", outputFile.getAbsolutePath());
						if (!outputFile.exists()) {
							if (!outputFile.mkdirs()) {
								logger.warn("Couldn't create directory : {}", outputFile.getAbsolutePath());
							}
						}
					} else {
						checkCanonicalPath(destFolder, entry, outputFile);
						final long startTimexx = System.currentTimeMillis();
						// A file absent from the device is always extracted, and no checksum is
						// computed for it.
						if(!outputFile.exists()) {
							logger.info("{} does not exist on device or is too large to perform optimized extraction", outputFile.getAbsolutePath());
							logger.debug("Init :  creating output file: {}", outputFile.getAbsolutePath());
							processedSize = FilesUtils.customWriteByteArrayToFile(debInputStream, outputFile, processProgression, messageProperties);
							long timeElapsed = System.currentTimeMillis() - startTimexx;
							logger.debug(String.format("End : Creating output file duration: %.3f s", timeElapsed / 1000.0));
						} else {
							logger.info("{} already exists on {}", outputFile.getAbsolutePath(), destFolder.getAbsolutePath());
							logger.info("Checking file checksum");
							final String calculatedChecksum = checksumService.getChecksumOfFile(outputFile);
							// Keys are compared as absolute path strings, so the map must be keyed
							// exactly as outputFile.getAbsolutePath(), for example
							// "/mnt/usb/maps/a.bin".
							final String expectedChecksum = listOfFilesWithChecksum.get(outputFile.getAbsolutePath());
							// When the path has no key, expectedChecksum is null and
							// equalsIgnoreCase returns false, so the file is rewritten.
							if(!calculatedChecksum.equalsIgnoreCase(expectedChecksum)) {
								logger.info("Checksum of file on device is not matching. Expected {} got {}", expectedChecksum, calculatedChecksum);
								logger.info("Overwritting ...");
								// Deletes the stale copy first, so the entry is written into a new
								// file.
								Files.delete(outputFile.toPath());
								processedSize = FilesUtils.customWriteByteArrayToFile(debInputStream, outputFile, processProgression, messageProperties);
							} else {
								logger.info("Checksum of {} is valid on device. Keep original file", outputFile.getAbsolutePath());
								// The entry's bytes are never read here, and the next getNextEntry
								// call skips past them in the tar stream.
								processedSize = processedSize + outputFile.length();
								processProgression.setProcessedSize(processedSize);
								ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);
							}
						}						
					}
				} catch (IOException e) {
					logger.error("IOException : {}", e);
					manageExceptionByTypeException(tarToUncompress, outputFile, e);
				}
			}
			debInputStream.close();
		} catch (IOException | ArchiveException | InterruptedException e) {
			logger.error("Unexpected exception : {}", e);
			final String logDescription = "Unexpected exception  " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UncompressService.uncompressTarFileOptimized");
			throw new TechnicalException(4, e);
		}
		final long timeElapsed = System.currentTimeMillis() - startTimex;
		logger.info(String.format("End uncompress tar File duration: %.3f s", timeElapsed / 1000.0));
		return destFolder;
	}

	/**
	 * Method to check that target file write is inside destination folder.
	 * @param destFolder
	 * @param entry
	 * @param outputFile
	 * @throws IOException
	 * @throws TechnicalException 
	 */
	private void checkCanonicalPath(File destFolder, final TarArchiveEntry entry, final File outputFile) throws IOException, TechnicalException {
		// Canonical paths resolve ".." and symbolic links. For example, entry "../x" under
		// "/mnt/usb" becomes "/mnt/x" and is rejected.
		String canonicalDestinationDirPath = destFolder.getCanonicalPath();
		String canonicalDestinationFile = outputFile.getCanonicalPath();
		// Adding the separator stops a sibling such as "/mnt/usb2/x" from passing as inside
		// "/mnt/usb". It also rejects a path equal to the folder itself.
		if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
			logger.error(" canonicalDestinationFile    ====>>>>> {} ", canonicalDestinationFile);
			logger.error(" canonicalDestinationDirPath ====>>>>> {} ", canonicalDestinationDirPath.concat(File.separator));
			logger.error(" Entry is outside of the target dir: {}", entry.getName());
			final String logDescription = "zip-slip-vulnerability : Entry is outside of the target dir  " + entry.getName();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UncompressService.checkCanonicalPath");
			throw new TechnicalException(1, "screen.updateslist.download.error.bad.structure.tar");
		}
	}

	/**
	 * The method that throws the exceptions.
	 *
	 * @param fileToUncompress the file to uncompress
	 * @param outputFile
	 * @param e the e
	 * @throws TechnicalException the technical exception
	 */
	private void manageExceptionByTypeException(File fileToUncompress, File outputFile, IOException e) throws TechnicalException {
		// Sorts a write failure using the archive's full length and the free space where
		// outputFile lives. Each sorted case rethrows with the original IOException as cause, not
		// the sorted exception.
		try {
			// If the helper throws none of the four exceptions, this method returns normally and
			// the caller treats the entry as finished.
			UsbCopyUtils.checkExceptionOnUsbDriveCopy(e, fileToUncompress.length(), outputFile.getUsableSpace());
		} catch (FileNotFoundException fne) {
			logger.error("Target file not found ! {}", fne);
			sendLogbackEnd(LogTypeEnum.ERROR, "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)", TbxLogEventTypeEnum.USB_COPY, "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB, "UncompressService.manageExceptionByTypeException");
			// Error thrown
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_REMOVEDSTICK, e);
		} catch (NoSpaceLeftException nse) {
			logger.error("No space left on device : {}", nse);
			sendLogbackEnd(LogTypeEnum.ERROR, "There is not enough free space on your USB drive to complete the update. Please use a different USB drive. (0010)", TbxLogEventTypeEnum.USB_COPY, "usb.not.enough.space.0010", TbxComTagEnum.TBX_USB, "UncompressService.manageExceptionByTypeException");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_NOSPACE, e);
		} catch (FileSizeLimitException fe) {
			logger.error("Attempt to copy too large file : {}", fe);
			sendLogbackEnd(LogTypeEnum.ERROR, "There is not enough free space on your USB drive to complete the update. Please use a different USB drive. (0010)", TbxLogEventTypeEnum.USB_COPY, "usb.not.enough.space.0010", TbxComTagEnum.TBX_USB, "UncompressService.manageExceptionByTypeException");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_TOOLARGE, e);
		} catch (CorruptedDriveException ce) {
			logger.error("Corrupted device : {}", ce);
			sendLogbackEnd(LogTypeEnum.ERROR, "The USB drive is corrupted. Please use a different USB drive. (0016)", TbxLogEventTypeEnum.USB_COPY, "usb.copy.corrupted.0016", TbxComTagEnum.TBX_USB, "UncompressService.manageExceptionByTypeException");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_CORRUPTED, e);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	///////////////// 		To extract an ISO image      ///////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Extracts an ISO image to the destination folder.
	 *
	 * @param fileToUncompress
	 * @param destFolder
	 * @param processProgression
	 * @param messageProperties
	 * @return the checksum of each extracted file, keyed by its path
	 * @throws TechnicalException
	 */
	@Override
	public Map<String, String> uncompressIsoFile(File fileToUncompress, String destFolder, ProcessProgression processProgression, Properties messageProperties) throws TechnicalException {
		// Extracts every ISO entry under destFolder and returns a map from each written file's
		// path to the checksum of the bytes read from the image.
		logger.info(" Init  [ uncompressIsoFile ]  fileToUncompress  : {}  - destFolder : {}", fileToUncompress.getAbsoluteFile(), destFolder);
		logger.debug("Download process identifier : {} (current thread ID = {})", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())), Thread.currentThread().getId());
		// Logback Begin
		String logDescription = "Uncompress iso File : " + fileToUncompress.getName() + " to usbStorageDevice : " + destFolder;
		sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.USB_COPY, "msg.general.info",TbxComTagEnum.TBX_USB, "UncompressService.uncompressIsoFile");
		// Logback End
		long startTimex = System.currentTimeMillis();
		// Keys are built as destinationPath + separator + entry path, the same string streamIso
		// writes to.
		Map<String, String> checksumMap = new HashMap<>();
		File folder = new File(destFolder);
		// createDirectories builds every missing level, unlike the single mkdir in
		// uncompressTarFile.
		if (!folder.exists()) {
			try {
				Files.createDirectories(folder.toPath());
			} catch (IOException e) {
				logger.error("Unable to create parent directory : {}", e);
				logDescription = "Unable to create parent directory : " + e.getMessage();
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY, "toolbox.technical.exception", TbxComTagEnum.TBX_USB, "UncompressService.uncompressIsoFile");
				throw new TechnicalException(4, e);
			}
		}
		String destinationPath = folder.getAbsolutePath();
		logger.debug("Test of JAVAISOTOOL/LOOPY librairies for the extraction of .ISO file");
		try(Iso9660FileSystem sysLoopy = new  Iso9660FileSystem(fileToUncompress, true);) {
			long totalSize = fileToUncompress.length();
			processProgression.setTotalSize(totalSize);
			Thread.sleep(Long.valueOf(getConfig().getProperty("process.time.estimation.calculate.time.ms")));
			// Directories are created and files are copied in the order the image lists them.
			for (final Iso9660FileEntry entry : sysLoopy) {
				final String filePathName = destinationPath + File.separator + entry.getPath();
				// Each entry's size is added before its type is checked, so directories and "."
				// entries also move the progress forward.
				processProgression.addProcessedSize(entry.getSize());
				// Every entry named "." reaches the else branch, whether or not it is a directory,
				// and is skipped there.
				if ( (!".".equals(entry.getName())) &&  entry.isDirectory()) {
					File newFile = new File(filePathName);
					checkIsoEntryPath(folder, entry, newFile);
					boolean succesCreatedFile = newFile.mkdirs();
					logger.info("Directory {} is created : {} ", newFile.getName(), succesCreatedFile);
				} else {
					// The continue also skips the progress update below, even though its size was
					// already added.
					if (".".equals(entry.getName())) {
						continue;
					}					
					checkIsoEntryPath(folder, entry, new File(filePathName));
					// Sorted failures from streamIso propagate to the matching catch blocks below.
					streamIso(checksumMap, sysLoopy, entry, filePathName);
				}
				// Publishes the progress after each directory or file entry.
				ProcessProgressionUtils.updateProcessProgression(processProgression,messageProperties);
			}
			sysLoopy.close();
		} catch (FileNotFoundException e) {
			logger.error("Target file not found ! {}", e);
			sendLogbackEnd(LogTypeEnum.ERROR, "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)", TbxLogEventTypeEnum.USB_COPY, "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB, "UncompressService.uncompressIsoFile");
			// Error thrown
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_REMOVEDSTICK, e);
		} catch (FileSizeLimitException e) {
			logger.error("Attempt to copy too large file : {}", e);
			sendLogbackEnd(LogTypeEnum.ERROR, "There is not enough free space on your USB drive to complete the update. Please use a different USB drive. (0010)", TbxLogEventTypeEnum.USB_COPY, "usb.not.enough.space.0010", TbxComTagEnum.TBX_USB, "UncompressService.uncompressIsoFile");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_TOOLARGE, e);
		} catch (NoSpaceLeftException e) {
			logger.error("No space left on device : {}", e);
			sendLogbackEnd(LogTypeEnum.ERROR, "There is not enough free space on your USB drive to complete the update. Please use a different USB drive. (0010)", TbxLogEventTypeEnum.USB_COPY, "usb.not.enough.space.0010", TbxComTagEnum.TBX_USB, "UncompressService.uncompressIsoFile");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_NOSPACE, e);
		} catch (CorruptedDriveException e) {
			logger.error("Corrupted device : {}", e);
			sendLogbackEnd(LogTypeEnum.ERROR, "The USB drive is corrupted. Please use a different USB drive. (0016)", TbxLogEventTypeEnum.USB_COPY, "usb.copy.corrupted.0016", TbxComTagEnum.TBX_TBX, "UncompressService.uncompressIsoFile");
			throw new TechnicalException(4, MSG_ERROR_USB_COPY_CORRUPTED, e);
		} catch (Exception e) {
			logDescription = "An unknwon exception has occured : " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UncompressService.uncompressIsoFile");
			logger.error("An unknwon exception has occured : {}", e);
			throw new TechnicalException(4, e);
		}
		final long timeElapsed = System.currentTimeMillis() - startTimex;
		logger.info("End  [ uncompressIsoFile ]   {} ",String.format("duration: %.3f s", timeElapsed / 1000.0));
		return checksumMap;
	}


	/**
	 * Method to check that an ISO entry is written inside destination folder.
	 * @param destFolder
	 * @param entry
	 * @param outputFile
	 * @throws IOException
	 * @throws TechnicalException
	 */
	private void checkIsoEntryPath(File destFolder, final Iso9660FileEntry entry, final File outputFile) throws IOException, TechnicalException {
		// Uses the same canonical-path rule as checkCanonicalPath, applied to an ISO entry path,
		// and it is checked for directories as well as files.
		String canonicalDestinationDirPath = destFolder.getCanonicalPath();
		String canonicalDestinationFile = outputFile.getCanonicalPath();
		if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
			logger.error(" Entry is outside of the target dir: {}", entry.getPath());
			final String logDescription = "Entry is outside of the target dir  " + entry.getPath();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY, "toolbox.technical.exception", TbxComTagEnum.TBX_USB, "UncompressService.checkIsoEntryPath");
			throw new TechnicalException(1, "screen.updateslist.download.error.bad.structure.tar");
		}
	}

	/**
	 * Writes one ISO entry to filePathName and records its checksum in checksumMap. An IOException
	 * goes to UsbCopyUtils, and if that helper throws nothing, outFile is still returned.
	 */
	private File streamIso(Map checksumMap, Iso9660FileSystem sysLoopy, final Iso9660FileEntry entry, final String filePathName) throws FileNotFoundException, NoSpaceLeftException, FileSizeLimitException, CorruptedDriveException {
		logger.info(" Init  [ streamIso ]  filePathName  : {} ", filePathName);
		final long startTime = System.currentTimeMillis();
		final File outFile = new File(filePathName);

		try(FileOutputStream outStream = new FileOutputStream(outFile) ;){

			final InputStream stream = sysLoopy.getInputStream(entry);
			// The whole entry is held in memory, so memory use grows with the largest file in the
			// image.
			byte[] byteArr = IOUtils.toByteArray(stream);
			logger.info("Attempting to write output file: {}", outFile.getAbsolutePath());
			// The checksum is taken from the bytes read out of the image and stored before the
			// write, so the map has this entry even if writing then fails.
			checksumMap.put(filePathName, checksumService.getIsoFileChecksum(byteArr));
			outStream.write(byteArr);
			outStream.flush();
			stream.close();
		} catch (IOException e) {
			// The entry's own size and the free space at the target are passed in to decide which
			// USB failure occurred.
			UsbCopyUtils.checkExceptionOnUsbDriveCopy(e, entry.getSize(), outFile.getUsableSpace());
		}
		final long timeElapsed = System.currentTimeMillis() - startTime;
		logger.info("End  [ streamIso ]   {} ",String.format("duration: %.3f s", timeElapsed / 1000.0));
		return outFile;
	}
}
