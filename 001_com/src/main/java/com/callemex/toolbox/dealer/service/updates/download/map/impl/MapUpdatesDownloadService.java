package com.callemex.toolbox.dealer.service.updates.download.map.impl;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.exception.ChecksumException;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IArchiveService;
import com.callemex.toolbox.dealer.service.IChecksumService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IUncompressService;
import com.callemex.toolbox.dealer.service.updates.download.ICommonUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.map.IMapUpdatesdownloadService;
import com.callemex.toolbox.dealer.utils.FilesUtils;
import com.callemex.toolbox.dealer.utils.MapUpdateUtils;
import com.callemex.toolbox.dealer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.dealer.utils.UpdatesDownloadUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.sf.sevenzipjbinding.ArchiveFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Prepares a full map update: downloads the archive once into the storage cache, extracts it onto
 * the USB device, and verifies it against the archive's files.chk, extracting once more if a
 * checksum fails.
 */
public class MapUpdatesDownloadService extends AbstractService implements IMapUpdatesdownloadService {

	/** Name of the folder where to extract maps on USB device */
	private static final String FULL_MAP_EXTRACT_FOLDER = "TomTomNDSFull";

	/** Name of the file containing the files to checksum on a map */
	private static final String FILES_CHK = "files.chk";

	/** Separator between file checksum and file path in files.chk file */
	private static final String FILES_CHK_SEPARATOR = "  ";

	/** Copy type passed to the download and USB check services */
	private static final int CCSTYPE = 1;

	/** Instance of local cache service */
	private ILocalCacheService localCacheService;

	/** Instance of common updates download service */
	private ICommonUpdatesDownloadService commonUpdatesDownloadService;

	/** Instance of archive service */
	private IArchiveService archiveService;

	/** Instance of checksum service */
	private IChecksumService checksumService;

	/** Instance of uncompress service */
	private IUncompressService uncompressService;

	/**
	 * Constructor with parameters.
	 */
	@Inject
	public MapUpdatesDownloadService(ILocalCacheService localCacheService,
			ICommonUpdatesDownloadService commonUpdatesDownloadService, IArchiveService archiveService,
			IChecksumService checksumService, IUncompressService uncompressService,
			ILogBackendService logBackendService) {
		super();
		this.localCacheService = localCacheService;
		this.commonUpdatesDownloadService = commonUpdatesDownloadService;
		this.archiveService = archiveService;
		this.checksumService = checksumService;
		this.uncompressService = uncompressService;
		this.logBackendService = logBackendService;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareFullMapUpdate(UpdatesListDescriptionVinEntity updateToDownload, File destFile,
			USBStorageDevice usbStorageDevice, Properties messageProperties, TaskMonitoringBean monitor)
					throws ToolboxException, TechnicalException {
		URL url;
		try {
			// The URL is parsed before anything else, so a malformed URL fails before any download
			// or USB access.
			url = new URL(updateToDownload.getDownloadURL());
		} catch (MalformedURLException e) {
			logger.error("Malformed download URL : {}", e);
			String logDescription = "Malformed download URL : " + e.getMessage();
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
					"error.malformed.download.url", TbxComTagEnum.TBX_RBOX,
					"MapUpdatesDownloadService.prepareFullMapUpdate");
			throw new TechnicalException(4, e);
		}

		// Check if file is already present in storage folder
		File destFileInStorage = new File(localCacheService.getFolderFromCache(CacheFolder.storage),
				FilenameUtils.getName(destFile.getAbsolutePath()));
		boolean fileAlreadyExistsOnStorage = false;

		// If file is not in storage, we download it
		if (!destFileInStorage.exists()) {
			logger.info("File does not exist in storage. Starting new download");

			commonUpdatesDownloadService.downloadUpdate(url, destFile, messageProperties, monitor,
					Context.getInstance().getRunningDownloads().get(updateToDownload), CCSTYPE,
					updateToDownload.getUpdateName());

			// The download is checked before it moves into storage, so a bad download never enters
			// the cache and is not reused by a later run.
			UpdatesDownloadUtils.checkDownloadedFile(updateToDownload.getUpdateType(), destFile);

			logger.info("Moving downloaded file to storage ...");
			try {
				// After the move, destFile no longer exists at its old path; everything that
				// follows works on the copy in storage.
				Files.move(destFile, destFileInStorage);
			} catch (IOException e) {
				logger.error("An error has occurred during copy to storage : {}", e);
				this.sendLogbackEnd(LogTypeEnum.ERROR,
						"Sorry, the file was not copied to the USB drive. Please retry later. (0029)",
						TbxLogEventTypeEnum.USB_COPY, "archive.copy.not.valid.0029", TbxComTagEnum.TBX_USB,
						"MapUpdatesDownloadService.prepareFullMapUpdate");
				throw new ToolboxException("toolbox.technical.error");
			}
		} else {
			logger.info("file already exists in storage.");
			fileAlreadyExistsOnStorage = true;
		}

		// We now use destination file from storage for following operations
		destFile = destFileInStorage;

		// The size used for progress always assumes a TAR, whatever the update type.
		ArchiveFormat archiveFormatToGetSize = ArchiveFormat.TAR;

		long totalSize = archiveService.getArchiveFilesTotalSize(destFile.getAbsolutePath(), archiveFormatToGetSize);

		// Prepare task progression
		ProcessProgression taskProgression = new ProcessProgression(monitor.processProgressionProperty(), 0.4,
				monitor.processProgressionMessageProperty(), 0.4,
				"screen.updateslist.process.steps.usbcopy", totalSize);

		// Wait for time estimation thread to be initialized
		UpdatesDownloadUtils.waitForTimeEstimationInitialization();

		/*
		 * We lock the USB with synchronized statement to prevent other threads from writing to it right now.
		 */
		synchronized (usbStorageDevice) {

			// The checks depend on how the archive got here: a reused archive may already have
			// files on the device, while a new download gets the plain space checks.
			if (fileAlreadyExistsOnStorage) {
				logger.info("File was already present in storage folder. Checking files present on USB device ...");

				// The archive format is chosen by update type here only to list the entries
				// already present on the USB device.
				ArchiveFormat archiveFormat = UpdatesType.IVI.equals(updateToDownload.getUpdateType())
						? ArchiveFormat.ISO : ArchiveFormat.TAR;
				List<String> listOfFiles = archiveService.getArchiveListOfFiles(destFile.getAbsolutePath(),
						archiveFormat);

				if (UpdatesType.MAP.equals(updateToDownload.getUpdateType())) {
					// Map entries get the update-name prefix so the listed paths line up with the
					// folder layout used on the USB device.
					listOfFiles = MapUpdateUtils.addUpdateNamePrefixToListOfFiles(listOfFiles, destFile);
				}

				commonUpdatesDownloadService.performUsbChecksFromListOfExistingFiles(usbStorageDevice,
						destFile.length(), listOfFiles, CCSTYPE);
			} else {
				// Perform USB checks for the newly downloaded file
				commonUpdatesDownloadService.performUsbChecks(usbStorageDevice, destFile.length(), CCSTYPE);
			}

			// Perform copy to usb device and checksum verification (with a second try on failure)
			extractAndCheckFullMapUpdate(destFile, usbStorageDevice, messageProperties, taskProgression, monitor);
			logger.info("Checksum OK!");
		}
		// Set the process progression to 100%
		monitor.processProgressionMessageProperty()
				.set(messageProperties.getProperty("screen.updateslist.download.done"));
		// Progress is set to 100% only when no exception came out of the copy and checksum steps
		// above.
		monitor.processProgressionProperty().set(1.0);
	}

	/**
	 * Method which extract TAR archive and check the checksums If a corruption is detected, files are deleted and we
	 * restart full extraction and checksum verification
	 * 
	 * @param mapUpdateArchive the map update archive
	 * @param usbStorageDevice the destination usb device
	 * @param messageProperties resource bundle with translations
	 * @param taskProgression process progression instance
	 * @param monitor task monitoring utility instance
	 * 
	 * @throws TechnicalException in case of problem during checksum
	 * @throws ToolboxException if unable to create parent directory for USB
	 */
	private void extractAndCheckFullMapUpdate(File mapUpdateArchive, USBStorageDevice usbStorageDevice,
			Properties messageProperties, ProcessProgression taskProgression, TaskMonitoringBean monitor)
					throws TechnicalException, ToolboxException {

		// The layout on the USB device is <root>/TomTomNDSFull/<archive name without extension>.
		File parentDestFolder = new File(usbStorageDevice.getRootDirectory().getAbsolutePath(),
				FULL_MAP_EXTRACT_FOLDER);
		File destFolderFile = new File(parentDestFolder, FilenameUtils.getBaseName(mapUpdateArchive.getAbsolutePath()));

		// Create map parent folder if it does not exist
		if (!parentDestFolder.exists()) {
			logger.info("Creating {} folder", parentDestFolder.getAbsolutePath());
			try {
				FileUtils.forceMkdir(parentDestFolder);
			} catch (IOException e) {
				logger.error("Unable to create parent directory : {}", e);
				String logDescription = "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
				this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
						"error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
						"MapUpdatesDownloadService.extractAndCheckFullMapUpdate");
				throw new ToolboxException("msg.error.usb.copy.removedstick");
			}
		}

		String extractedFolder;
		
		long startTime;
		long endTime;
		BigDecimal usbCopyTime;
		String descriptionCopyUsb;
		
		String msgLog = "Sorry, the downloaded file could not be validated. Please try again and use a different USB drive if the problem persists. (0020)";

		// If the map folder exists we use optimized uncompress method with files.chk comparison
		if (destFolderFile.exists()) {
			logger.info("{} already exists. Perform optimized extraction", destFolderFile.getAbsolutePath());

			// files.chk is extracted into the storage folder that holds the archive, not onto the
			// USB device.
			Map<String, String> fileChk = getFileChkValuesFromTar(destFolderFile.getAbsolutePath(), mapUpdateArchive,
					mapUpdateArchive.getParentFile());

			try {
				startTime = System.currentTimeMillis();
				extractedFolder = uncompressService.uncompressTarFileOptimized(mapUpdateArchive, destFolderFile,
						fileChk, taskProgression, messageProperties).getAbsolutePath();
				endTime = System.currentTimeMillis();
				// Elapsed milliseconds divided by 1000 with rounding mode 6
				// (BigDecimal.ROUND_HALF_EVEN); for example 12345 ms gives 12.345 seconds.
				usbCopyTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
				logger.info("USB copy time : {} seconds.", usbCopyTime);
				
				descriptionCopyUsb = String.format("Duration of the copy to USB [tbxDownloadUUID:%s]", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
				this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionCopyUsb, TbxLogEventTypeEnum.USB_COPY, "copy.usb.duration", TbxComTagEnum.TBX_USB,
						"MapUpdatesDownloadService.extractAndCheckFullMapUpdate", "Seconds", String.valueOf(usbCopyTime));
				
			} catch (FileNotFoundException e) {
				logger.error("File not found : {}", e);
				throw new TechnicalException(1, e);
			}
		} else {
			logger.info("{} does not exist. Perform full extraction", destFolderFile.getName());

			extractedFolder = uncompressService.uncompressTarFile(mapUpdateArchive, destFolderFile.getAbsolutePath(),
					taskProgression, messageProperties);
		}
		

		// Update metadata file from archive
		String metadataFileName = FilenameUtils.getBaseName(mapUpdateArchive.getAbsolutePath()) + ".meta.xml";

		logger.info("Extracting metadata file : {}", metadataFileName);
		try {
			// The metadata file goes into the parent map folder, beside the extracted folder
			// rather than inside it, and is extracted again on every run so it always matches the
			// archive.
			uncompressService.extractSpecificFileFromTar(metadataFileName, parentDestFolder, mapUpdateArchive);
		} catch (FileNotFoundException e) {
			logger.error("{} file not found in MAP ARCHIVE {} : {}", metadataFileName,
					mapUpdateArchive.getAbsolutePath(), e);

			throw new ToolboxException("screen.updateslist.download.checksum.maps.full.missing.chk");

		}
		
		try {
			startTime = System.currentTimeMillis();
			performTarChecksumChecks(extractedFolder, usbStorageDevice, monitor, messageProperties);
			endTime = System.currentTimeMillis();
			usbCopyTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
			logger.info("USB checksum time : {} seconds.", usbCopyTime);
			
			descriptionCopyUsb = String.format("Duration of the checksum on USB [tbxDownloadUUID:%s]", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
			this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionCopyUsb, TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration", TbxComTagEnum.TBX_USB,
					"MapUpdatesDownloadService.extractAndCheckFullMapUpdate", "Seconds", String.valueOf(usbCopyTime));
			
			logger.info("checksum verification success !");
		} catch (ChecksumException e) {

			logger.error("Checksum exception : {}", e);
			logger.error("Checksum failed for the file : {}", e.getFileInError().getAbsolutePath());

			logger.info("Deleting folder on USB device ...");
			// Log checksum error 
		    this.sendLogbackEnd(LogTypeEnum.ERROR, msgLog, TbxLogEventTypeEnum.USB_COPY, "checksum.map.incorrect.0020", TbxComTagEnum.TBX_USB,
		    		"MapUpdatesDownloadService.extractAndCheckFullMapUpdate");
			try {
				// The failed tree is removed before the second attempt so that the full extraction
				// below starts from empty. If the delete fails, the retry still goes ahead over
				// whatever is left.
				FileUtils.deleteDirectory(new File(extractedFolder));
				logger.info("{} successfully deleted", extractedFolder);
			} catch (IOException e1) {
				logger.warn("Unable to clean directory", e1);
			}

			logger.info("Starting second extraction attempt ...");

			// Perform a second extraction
			extractedFolder = uncompressService.uncompressTarFile(mapUpdateArchive, destFolderFile.getAbsolutePath(),
					taskProgression, messageProperties);
			// Perform a second checksum
			try {
				startTime = System.currentTimeMillis();
				performTarChecksumChecks(extractedFolder, usbStorageDevice, monitor, messageProperties);
				endTime = System.currentTimeMillis();
				usbCopyTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
				logger.info("USB checksum time : {} seconds.", usbCopyTime);
				
				descriptionCopyUsb = String.format("Duration of the checksum on USB [tbxDownloadUUID:%s]", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
				this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionCopyUsb, TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration", TbxComTagEnum.TBX_USB,
						"MapUpdatesDownloadService.extractAndCheckFullMapUpdate", "Seconds", String.valueOf(usbCopyTime));
				
				logger.info("checksum verification success !");
			} catch (ChecksumException e2) {
				logger.error("Second checksum exception {}", e2);

				logger.error("Checksum failed for {}", e2.getFileInError().getAbsolutePath());

				// If a second checksum verification failed, we send an error to the user, and rename the file
				commonUpdatesDownloadService.renameFileInError(e2.getFileInError());
				// Log checksum error 
				this.sendLogbackEnd(LogTypeEnum.ERROR, msgLog, TbxLogEventTypeEnum.USB_COPY, "checksum.map.incorrect.0020", TbxComTagEnum.TBX_USB,
						"MapUpdatesDownloadService.extractAndCheckFullMapUpdate");
				throw new ToolboxException("screen.updateslist.download.checksum.map.invalid");
			}
		}
	}

	/**
	 * Method which extract values from files.chk file inside the TAR archive. Values are then added into the Map and
	 * returned back to preceding method.
	 * 
	 * @param rootFolder the root folder for map update on USB device
	 * @param tarFile the TAR archive for map update
	 * @param workingDirectory the temporary working directory to use
	 * 
	 * @return the instance of Map with parsed values
	 * @throws TechnicalException in case of file not found or unable to read file
	 */
	private Map<String, String> getFileChkValuesFromTar(String rootFolder, File tarFile, File workingDirectory)
			throws TechnicalException {
		logger.info("Extraction {} from {}", FILES_CHK, tarFile.getAbsolutePath());

		Map<String, String> result = new HashMap<>();

		File rootFolderFile = new File(rootFolder);

		File filesChk = null;
		try {
			filesChk = uncompressService.extractSpecificFileFromTar(FILES_CHK, workingDirectory, tarFile);
		} catch (FileNotFoundException e) {
			logger.error("Error when extraction {} from {}. File not found : {}", FILES_CHK,
					tarFile.getAbsolutePath(), e);
			throw new TechnicalException(1);
		}

		// The lines stream holds the file open, so try-with-resources closes it before the delete
		// below runs and on any read error.
		try (Stream<String> stream = java.nio.file.Files.lines(filesChk.toPath())) {
			logger.info("Reading {}", filesChk.getAbsolutePath());

			stream.forEach(line -> {

				logger.debug("Reading new line : {}", line);

				// Each line is "<checksum><two spaces><relative path>"; a line without that
				// separator makes values[1] throw ArrayIndexOutOfBoundsException, which is not
				// caught here and aborts the whole preparation, unlike the guarded parsing in
				// ckecksumWithFilesChk.
				String[] values = line.split(FILES_CHK_SEPARATOR);

				logger.debug("Checksum : {} ; File : {}", values[0], values[1]);

				String checksum = values[0];
				// Keys are absolute paths under the existing map folder on the USB device, so the
				// optimized extraction can match each archive entry to the checksum it should have
				// once written.
				String destFileAbsolutePath = new File(rootFolderFile, values[1]).getAbsolutePath();

				logger.info("Adding new entry {} -> {}", destFileAbsolutePath, checksum);

				// A path listed twice keeps the checksum of its last line.
				result.put(destFileAbsolutePath, checksum);
			});

			logger.info("Cleaning {} ...", filesChk);
			// The extracted files.chk sits in the storage folder next to the archive; deleting it
			// keeps it from piling up there. A failed delete is only logged.
			boolean deleted = filesChk.delete();
			logger.info("Clean status = {}", deleted);
		} catch (IOException e) {
			logger.error("Error when reading {} file : {}", filesChk.getAbsolutePath(), e);
			throw new TechnicalException(4);
		}

		return result;
	}

	/**
	 * Method used to execute verification of a files.chk file in an extracted folder
	 * 
	 * @param folderPath the current folder where files.chk is
	 * @param usbDevice the destination USB device
	 * @param monitor current task monitoring utility instance
	 * @param messageProperties resource bundle with translations
	 * 
	 * @throws ToolboxException in case of any problem during checksum
	 * @throws ChecksumException in case of a corruption on a file
	 */
	private void performTarChecksumChecks(String folderPath, USBStorageDevice usbDevice, TaskMonitoringBean monitor,
			Properties messageProperties) throws ToolboxException, ChecksumException {
		// Initialize process progression for checksum step
		ProcessProgression checksumProgression = new ProcessProgression(monitor.processProgressionProperty(), 0.2,
				monitor.processProgressionMessageProperty(), 0.8,
				"screen.updateslist.process.steps.checksum",
				FilesUtils.folderSize(new File(folderPath)));

		// Wait for time estimation thread initialization
		UpdatesDownloadUtils.waitForTimeEstimationInitialization();

		File sourceDirectory = new File(folderPath);

		logger.info("Starting checksum check ...");
		// If either the extracted folder or the USB root is not a directory, the method returns
		// without checking anything and the caller logs success.
		if (sourceDirectory.isDirectory() && usbDevice.getRootDirectory().isDirectory()) {

			// files.chk must be present in the folder to perform checksum verification
			File filesChk = new File(sourceDirectory.getPath(), FilenameUtils.getName(FILES_CHK));

			logger.info("Checking if {} is present ...", filesChk.getAbsolutePath());
			if (!filesChk.exists()) {
				logger.error("{} was not found !, Unable to perform checksum verification", filesChk.getAbsolutePath());
				throw new ToolboxException("screen.updateslist.download.checksum.maps.full.missing.chk");
			} else {
				logger.info("{} found ! Use it for checksum verification ...", filesChk.getAbsolutePath());

				ckecksumWithFilesChk(sourceDirectory, filesChk, checksumProgression, messageProperties);

			}

		}
	}

	/**
	 * Method used to verify the files of a folder against the checksums listed in a files.chk file
	 * 
	 * @param sourceDirectory the current folder where files.chk is
	 * @param filesChk the files.chk file
	 * @param processProgression instance of process progression for USB checksums task
	 * @param messageProperties resource bundle with translations
	 * 
	 * @throws ToolboxException in case of any problem during checksum
	 * @throws ChecksumException in case of a corruption on a file
	 */
	private void ckecksumWithFilesChk(File sourceDirectory, File filesChk, ProcessProgression processProgression,
			Properties messageProperties) throws ToolboxException, ChecksumException {
		// Update total size to process
		long totalSize = FilesUtils.folderSize(sourceDirectory);
		// The total is set again from the folder itself, as in the initial value passed to the
		// progression.
		processProgression.setTotalSize(totalSize);

		try {
			List<String> lines = FileUtils.readLines(filesChk, "UTF-8");

			// Reading file.chk line by line
			for (String line : lines) {
				// Blank lines and lines without the two-space separator are skipped silently, so
				// they count neither as verified nor as missing.
				if (StringUtils.isNotBlank(line) && line.split(FILES_CHK_SEPARATOR).length >= 2) {
					// Each part is trimmed, so extra spaces around the checksum or path do not
					// cause a false mismatch.
					String ckecksum = StringUtils.trimToEmpty(line.split(FILES_CHK_SEPARATOR)[0]);
					String pathFileName = StringUtils.trimToEmpty(line.split(FILES_CHK_SEPARATOR)[1]);
					File fileUsb = new File(sourceDirectory.getPath(), pathFileName);
					// Calculate checksum of file
					String calculatedChecksum = checksumService.getChecksumOfFile(fileUsb);
					if (fileUsb.exists()) {
						// The comparison ignores case, so upper and lower case hex digests count
						// as equal.
						if (!ckecksum.equalsIgnoreCase(calculatedChecksum)) {
							logger.info("calculated Checksum : {} - file ckecksum : {} ", calculatedChecksum, ckecksum);
							// ChecksumException is the only failure the caller retries; a missing
							// file or an unreadable files.chk goes out as ToolboxException and
							// ends the preparation with no second attempt.
							throw new ChecksumException(fileUsb);
						}
					} else {
						logger.error("The file : {} doesn't exist on usb", pathFileName);
						String logDescription =  String.format("The file : %s doesn't exist on usb ", pathFileName);
						this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY, "file.not.found.usb.0094", TbxComTagEnum.TBX_USB,
								"MapUpdatesDownloadService.ckecksumWithFilesChk");
						throw new ToolboxException("screen.updateslist.download.checksum.maps.full.missing.file");
					}

					// Progress moves by the size of each verified file; the total is the whole
					// folder size, files.chk included, so the bar can stop a little short of its
					// end.
					processProgression.addProcessedSize(fileUsb.length());
					ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);
				}
			}
		} catch (FileNotFoundException e) {
			logger.error("A file declared on FILES.CHK is missing on USB stick : {}", e);
			String logDescription =  String .format("A file declared on FILES.CHK is missing on USB stick : %s ", e.getMessage());
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY, "file.not.found.usb.0094", TbxComTagEnum.TBX_USB,
					"MapUpdatesDownloadService.ckecksumWithFilesChk");
			throw new ToolboxException("screen.updateslist.download.checksum.maps.full.missing.file");
		} catch (NoSuchFileException e) {
			logger.error("Key removed : {}", e);
			String logDescription =  "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,"error.usb.copy.removedstick.0012",  TbxComTagEnum.TBX_USB,
					"MapUpdatesDownloadService.ckecksumWithFilesChk");
			throw new ToolboxException("msg.error.usb.copy.removedstick");
		} catch (IOException e) {
			logger.error("Unable to read {} : {}", filesChk.getAbsolutePath(), e);
			String logDescription =  "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,"error.usb.copy.removedstick.0012",  TbxComTagEnum.TBX_USB,
					"MapUpdatesDownloadService.ckecksumWithFilesChk");
			throw new ToolboxException("msg.error.usb.copy.removedstick");
		}
	}

}
