/*
 * Prepares an IVI update on a USB key. It resolves the download URL, then downloads the archive
 * into the cache's storage folder unless a file of that name is already there. Holding a lock on
 * the USB device, it runs space checks and extracts the archive to the device root. When the key
 * already carries an update whose bosch.xml matches the digest in the archive's alliance.xml, only
 * flash items that are absent or whose SHA-256 differs are rewritten. Afterwards bosch.xml is read
 * back from the key, every file it lists is checksummed, and progress and timings go to the
 * monitor and the log backend.
 */
package com.callemex.toolbox.dealer.service.updates.download.ivi.impl;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.exception.ChecksumException;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.dealer.model.xml.alliance.AllianceModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschDeviceModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschFlashItemModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschModuleModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschSubmoduleModelXml;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IArchiveService;
import com.callemex.toolbox.dealer.service.IChecksumService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.updates.download.ICommonUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ivi.IIviUpdatesDownloadService;
import com.callemex.toolbox.dealer.utils.IviUpdatesUtils;
import com.callemex.toolbox.dealer.utils.MapUpdateUtils;
import com.callemex.toolbox.dealer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.dealer.utils.UpdatesDownloadUtils;
import com.callemex.toolbox.dealer.utils.XmlUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.sf.sevenzipjbinding.ArchiveFormat;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Guice singleton: one instance serves every preparation, and its fields are set only by the
 * constructor.
 */
@Singleton
public class IviUpdatesDownloadService extends AbstractService implements IIviUpdatesDownloadService {

	/**
	 * Passed unchanged to downloadUpdate as its numeric type argument; its meaning lies in that
	 * service.
	 */
	private static final int CCSTYPE = 1;

	private ILocalCacheService localCacheService;
	private IArchiveService archiveService;
	private ICommonUpdatesDownloadService commonUpdatesDownloadService;
	private IChecksumService checksumService;

	/**
	 * Guice injects the collaborators; logBackendService is an inherited field from
	 * AbstractService, not declared in this class.
	 */
	@Inject
	public IviUpdatesDownloadService(ILocalCacheService localCacheService, IArchiveService archiveService,
			ICommonUpdatesDownloadService commonUpdatesDownloadService, IChecksumService checksumService,
			ILogBackendService logBackendService) {
		this.localCacheService = localCacheService;
		this.archiveService = archiveService;
		this.commonUpdatesDownloadService = commonUpdatesDownloadService;
		this.checksumService = checksumService;
		this.logBackendService = logBackendService;
	}

	/*
	 * (non-Javadoc)
	 * @see com.callemex.toolbox.dealer.service.updates.download.ivi.IIviUpdatesDownloadService#prepareIviUpdate(
	 * com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity, java.io.File,
	 * net.samuelcampos.usbdrivedetector.USBStorageDevice, java.util.Properties,
	 * com.callemex.toolbox.dealer.model.TaskMonitoringBean)
	 */
	@Override
	public void prepareIviUpdate(UpdatesListDescriptionVinEntity updateToDownload, File destFile,
			USBStorageDevice usbStorageDevice, Properties messageProperties, TaskMonitoringBean monitor)
			throws ToolboxException, TechnicalException, IOException {
		URL url;

		try {
			// An unparseable URL is logged locally and to the backend, then raised as
			// TechnicalException(4), so no download or USB work starts.
			url = new URL(updateToDownload.getDownloadURL());
		} catch (MalformedURLException e) {
			logger.error("Malformed download URL : {}", e);
			String logDescription = "Malformed download URL : " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
					"error.malformed.download.url", TbxComTagEnum.TBX_KMR,
					"IviUpdatesDownloadService.prepareIviUpdate");
			throw new TechnicalException(4, e);
		}

		// Destination file in storage folder
		File destFileInStorage = new File(localCacheService.getFolderFromCache(CacheFolder.storage),
				FilenameUtils.getName(destFile.getAbsolutePath()));
		// The cached archive is found by file name only: a destFile of /tmp/x/update.iso maps to
		// update.iso in the storage folder. This flag selects which USB check runs inside the lock
		// below.
		boolean fileAlreadyExistsOnStorage = false;

		// If the file was previously downloaded we don't need to redownload it
		if (!destFileInStorage.exists()) {
			logger.info("File does not exist in storage. Starting new download");
			// Downloads into destFile, not into storage, passing the running-download entry that
			// Context holds for this update entity.
			commonUpdatesDownloadService.downloadUpdate(url, destFile, messageProperties, monitor,
					Context.getInstance().getRunningDownloads().get(updateToDownload), CCSTYPE,
					updateToDownload.getUpdateName());

			// Runs before the move; if it throws, the file never reaches storage, where later runs
			// would reuse it without downloading.
			UpdatesDownloadUtils.checkDownloadedFile(updateToDownload.getUpdateType(), destFile);

			logger.info("Moving downloaded file to storage ...");
			try {
				// Guava's move; any IOException becomes a ToolboxException, and the partially
				// handled destFile is left where it was.
				Files.move(destFile, destFileInStorage);
			} catch (IOException e) {
				logger.error("An error has occurred during copy to storage : {}", e);
				sendLogbackEnd(LogTypeEnum.ERROR,
						"Sorry, the file was not copied to the USB drive. Please retry later. (0029)",
						TbxLogEventTypeEnum.USB_COPY, "archive.copy.not.valid.0029", TbxComTagEnum.TBX_USB,
						"IviUpdatesDownloadService.prepareIviUpdate");
				throw new ToolboxException("toolbox.technical.error");
			}
		} else {
			logger.info("file already exists in storage.");
			// No download happened, so the USB check below works from the archive's file listing
			// instead of only its length.
			fileAlreadyExistsOnStorage = true;
		}

		// target file is the one in storage
		destFile = destFileInStorage;

		// Total size of the ISO archive content
		ArchiveFormat archiveFormatToGetSize = ArchiveFormat.ISO;
		// The size is read as an ISO whatever the update type and sizes the copy progression
		// created next.
		long totalSize = archiveService.getArchiveFilesTotalSize(destFile.getAbsolutePath(), archiveFormatToGetSize);

		// Extraction progression
		ProcessProgression taskProgression = new ProcessProgression(monitor.processProgressionProperty(), 0.4,
				monitor.processProgressionMessageProperty(), 0.4, "screen.updateslist.process.steps.usbcopy",
				totalSize);

		// Wait for time estimation initialization before starting to copy to USB
		UpdatesDownloadUtils.waitForTimeEstimationInitialization();

		// Perform USB checks after download
		synchronized (usbStorageDevice) {
			// Holding the device object's monitor makes other threads that synchronize on the same
			// USBStorageDevice wait, so the space checks and the extraction see the key unchanged
			// by them.
			if (fileAlreadyExistsOnStorage) {
				logger.info("File was already present in storage folder. Checking files present on USB device ...");
				// IVI updates are listed as ISO, anything else as TAR; MAP listings are then
				// rewritten by MapUpdateUtils using the archive file before the check.
				ArchiveFormat archiveFormat = UpdatesType.IVI.equals(updateToDownload.getUpdateType())
						? ArchiveFormat.ISO
						: ArchiveFormat.TAR;

				List<String> listOfFiles = archiveService.getArchiveListOfFiles(destFile.getAbsolutePath(),
						archiveFormat);

				if (UpdatesType.MAP.equals(updateToDownload.getUpdateType())) {
					listOfFiles = MapUpdateUtils.addUpdateNamePrefixToListOfFiles(listOfFiles, destFile);
				}
				// Gets the archive length together with the names it contains, so the check can
				// take files already on the key into account; the trailing 1 is passed unchanged.
				commonUpdatesDownloadService.performUsbChecksFromListOfExistingFiles(usbStorageDevice,
						destFile.length(), listOfFiles, 1);
			} else {
				// A fresh download is checked against the archive length alone.
				commonUpdatesDownloadService.performUsbChecks(usbStorageDevice, destFile.length(), 1);
			}

			// Extract update to USB device and check its integrity
			extractAndCheckIviUpdate(destFile, usbStorageDevice, messageProperties, taskProgression, monitor);

			// Reached only if extraction and every checksum succeeded; any exception leaves the
			// synchronized block and releases the lock.
			logger.info("Checksum OK!");
		}

		// Final message and full progress are set after the lock is released.
		monitor.processProgressionMessageProperty().set(messageProperties.getProperty("screen.updateslist.download.done"));
		monitor.processProgressionProperty().set(1.0);
	}

	/**
	 * Extracts the update to the USB device (optimized when an update is already present) and checks its integrity.
	 */
	private void extractAndCheckIviUpdate(File destFile, USBStorageDevice usbStorageDevice,
			Properties messageProperties, ProcessProgression taskProgression, TaskMonitoringBean monitor)
			throws TechnicalException, ToolboxException, IOException {

		// Root of the key: bosch.xml, alliance.xml and every flash item path are resolved against
		// it.
		String destFolder = usbStorageDevice.getRootDirectory().getAbsolutePath();
		File allianceXmlFileFromArchive = new File(
				localCacheService.getFolderFromCache(CacheFolder.working).getAbsolutePath(), "alliance.xml");

		// delete alliance.xml file in working folder if exists
		if (allianceXmlFileFromArchive.exists()) {
			// Removing the earlier copy means the file read later can only come from this archive;
			// if extraction yields nothing, getBoschXml finds no file and returns null.
			allianceXmlFileFromArchive.delete();
		}

		// extract ALLIANCE.XML file only
		archiveService.extractSpecificFileFromArchive(destFile.getAbsolutePath(),
				localCacheService.getFolderFromCache(CacheFolder.working), taskProgression, messageProperties,
				"alliance.xml");

		logger.info("Checking presence of A-IVI update on USB device ...");
		// An existing bosch.xml on the key is replaced by the archive's copy, so the optimized
		// path below follows this archive's file list.
		File boschXmlFileOnUsb = new File(destFolder, "bosch.xml");

		if (boschXmlFileOnUsb.exists()) {
			// Delete existing bosch.xml if it exists
			logger.info("An A-IVI update is already present on USB device");
			logger.info("{} exists. Overriding ...", boschXmlFileOnUsb.getAbsolutePath());

			// The delete result is only logged; the extraction that follows writes the archive's
			// copy either way.
			boolean deleted = boschXmlFileOnUsb.delete();
			logger.debug("{} deleted : {}", boschXmlFileOnUsb.getAbsolutePath(), deleted);

			// Copy bosch.xml from archive
			archiveService.extractSpecificFileFromArchive(destFile.getAbsolutePath(), new File(destFolder),
					taskProgression, messageProperties, "bosch.xml");
		}

		File allianceXmlFileOnUsb = new File(destFolder, "alliance.xml");

		// alliance.xml on the key is refreshed only if one is already there; when absent it
		// arrives with the full extraction.
		if (allianceXmlFileOnUsb.exists()) {
			// Delete existing alliance.xml if it exists
			logger.info("Remove existing {} file on USB", "alliance.xml");
			boolean deleted = allianceXmlFileOnUsb.delete();
			logger.debug("{} deleted : {}", allianceXmlFileOnUsb.getAbsolutePath(), deleted);

			// Copy alliance.xml from archive
			archiveService.extractSpecificFileFromArchive(destFile.getAbsolutePath(), new File(destFolder),
					taskProgression, messageProperties, "alliance.xml");
		}

		// Retrieve BOSCH.XML from USB volume if present and valid
		BoschModelXml boschXml = getBoschXml(destFolder, allianceXmlFileFromArchive);

		// Timing starts after the small XML extractions, so the metric covers only the main copy.
		long startTime = System.currentTimeMillis();
		// Non-null means the key's bosch.xml matches the digest in the archive's alliance.xml, so
		// the optimized per-file copy is used; otherwise the whole ISO is extracted.
		if (boschXml != null) {

			// Update is already present on USB device, doing an optimised copy
			extractExistingIvi(destFile, usbStorageDevice, messageProperties, taskProgression, destFolder, boschXml);
		} else {
			// Extract whole archive to USB key
			archiveService.extractArchiveWithMonitoring(destFile.getAbsolutePath(), new File(destFolder),
					ArchiveFormat.ISO, taskProgression, messageProperties);
		}
		long endTime = System.currentTimeMillis();

		// This divide overload takes a rounding mode, not a scale: 6 is ROUND_HALF_EVEN and the
		// result keeps the dividend's scale 0. So 2500 ms gives 2, 2600 ms gives 3.
		BigDecimal usbCopyTime = new BigDecimal((endTime - startTime)).divide(new BigDecimal(1000), 6);
		logger.info("USB copy time : {} seconds.", usbCopyTime);
		// The download identifier is looked up by the current thread's id as text, so it is found
		// only for the thread that registered it.
		String descriptionCopyUsb = String.format("Duration of the copy to USB [tbxDownloadUUID:%s]",
				Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
		sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionCopyUsb, TbxLogEventTypeEnum.USB_COPY,
				"copy.usb.duration", TbxComTagEnum.TBX_USB,
				"IviUpdatesDownloadService.extractAndCheckIviUpdate", "Seconds", String.valueOf(usbCopyTime));

		// Get BOSCH.XML from USB device
		boschXml = getBoschXml(destFolder, allianceXmlFileFromArchive);

		// Deleting alliance.xml file from working folder
		allianceXmlFileFromArchive.delete();

		// The working alliance.xml is deleted just above, before this test, so it is removed on
		// both the success and failure paths. A null here means bosch.xml is missing on the key or
		// its digest does not match.
		if (boschXml == null) {
			logger.error("Unable to find BOSCH.XML file at {}. Integrity can not be checked", destFolder);
			throw new ToolboxException("screen.updateslist.downlad.checksum.ivi.incorrect");
		}

		// Checksum checks (against files ON USB)
		try {
			logger.info("Starting new checksum verification attempt");
			startTime = System.currentTimeMillis();
			// A ChecksumException from here is caught below; missing files and read errors
			// propagate as ToolboxException or TechnicalException.
			performIsoChecksumChecks(boschXml, messageProperties, monitor, usbStorageDevice);
			endTime = System.currentTimeMillis();

			BigDecimal usbChecksumTime = new BigDecimal((endTime - startTime)).divide(new BigDecimal(1000), 6);
			logger.info("USB checksum time : {} seconds.", usbChecksumTime);
			String descriptionChecksumUsb = String.format("Duration of the checksum on USB [tbxDownloadUUID:%s]",
					Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
			sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionChecksumUsb,
					TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration", TbxComTagEnum.TBX_USB,
					"IviUpdatesDownloadService.extractAndCheckIviUpdate", "Seconds", String.valueOf(usbChecksumTime));

		} catch (ChecksumException e) {
			logger.error("checksum error for {} : {}", e.getFileInError().getAbsolutePath(), e);

			// The failing file goes to renameFileInError before a generic ToolboxException is
			// thrown, so callers see only the message key.
			commonUpdatesDownloadService.renameFileInError(e.getFileInError());
			throw new ToolboxException("screen.updateslist.downlad.checksum.ivi.incorrect");
		}
	}

	/**
	 * Reads ALLIANCE.XML file (from archive) and check if update is present on USB key. Reads BOSCH.XML from USB key if
	 * present and returns the read object
	 *
	 * @return <code>null</code> if ALLIANCE.XML or BOSCH.XML not present or if the one present does not match the one
	 *         from the archive.<br/>
	 *         A BoschModelXml object otherwise
	 */
	private BoschModelXml getBoschXml(String destFolder, File allianceXmlFile) throws ToolboxException, IOException {
		// Remains null unless every step below succeeds: alliance.xml exists and parses, the named
		// file exists on the key, and its digest matches.
		BoschModelXml boschXml = null;

		AllianceModelXml allianceXml = null;

		if (allianceXmlFile.exists()) {
			// The name of the file on the key and its expected digest both come from this parsed
			// alliance.xml.
			allianceXml = (AllianceModelXml) XmlUtils.mapXmlFileToObject(allianceXmlFile, AllianceModelXml.class);
		}

		if (allianceXml != null) {
			// ALLIANCE.XML was read. We have to verify if BOSCH.XML is also present on USB device and correct

			// Retrieve BOSCH.XML file given the name written in ALLIANCE.XML file
			File boschXmlFile = new File(destFolder, allianceXml.getFile().getName());

			logger.debug("ALLIANCE.XML file exists. Expected checksum : {} ({})",
					allianceXml.getFile().getDigest(), allianceXml.getFile().getDigestType());

			if (boschXmlFile.exists()) {
				String calculatedChecksum = "";

				try {
					// MD5 is computed with commons-codec; SHA256 and every other declared
					// algorithm go through checksumService.
					switch (allianceXml.getFile().getDigestAlgorithm()) {
					case MD5:
						calculatedChecksum = DigestUtils.md5Hex(new FileInputStream(boschXmlFile));
						break;
					case SHA256:
						calculatedChecksum = checksumService.getChecksumOfFile(boschXmlFile);
						break;
					default:
						calculatedChecksum = checksumService.getChecksumOfFile(boschXmlFile);
						break;
					}
				} catch (IOException e) {
					// A read failure is only logged; calculatedChecksum keeps its initial value
					// and the comparison below decides the result.
					logger.error("Unable to get calculated checksum", e);
				}

				// The comparison ignores case, so upper- and lower-case hex digests both match.
				logger.debug("Calculated checksum of {} : {}", boschXmlFile.getAbsolutePath(), calculatedChecksum);
				// Check checksum of file on USB against the one from ALLIANCE.XML
				if (calculatedChecksum.equalsIgnoreCase(allianceXml.getFile().getDigest())) {
					// OK we got the xml from USB device !
					boschXml = (BoschModelXml) XmlUtils.mapXmlFileToObject(boschXmlFile, BoschModelXml.class);
				}
			}
		}

		return boschXml;
	}

	/**
	 * Walks devices, modules, submodules and flash items from the key's bosch.xml. Each distinct
	 * file name is handled once: kept if its SHA-256 matches, otherwise deleted and re-extracted,
	 * or extracted if absent.
	 */
	private void extractExistingIvi(File destFile, USBStorageDevice usbStorageDevice, Properties messageProperties,
			ProcessProgression taskProgression, String destFolder, BoschModelXml boschXml)
			throws ToolboxException, TechnicalException {
		logger.info("{} USB device already contains an A-IVI update. Performing optimized extraction ...",
				usbStorageDevice.getDeviceName());

		// Holds file names already handled, because the same file can be listed under several
		// submodules.
		Set<String> verifiedFiles = new HashSet<>();

		// For optimized update
		for (BoschDeviceModelXml device : boschXml.getRelease().getListOfDevices()) {
			for (BoschModuleModelXml module : device.getListOfModule()) {
				for (BoschSubmoduleModelXml subModule : module.getListOfSubModules()) {
					for (BoschFlashItemModelXml flashItem : subModule.getFlashItems().getListOfFlashItem()) {

						// Check if current file has already been verified
						if (verifiedFiles.contains(flashItem.getFilename())) {
							logger.debug("{} file already verified. Continue ...", flashItem.getFilename());
							continue;
						}

						logger.debug("Reading new element from BOSCH.XML : FILENAME = {} ; CHECKSUM ALGORITHM = {}",
								flashItem.getFilename(), flashItem.getChecksumData().getDigestAlgorithm());

						// Check existence of file on USB given Filename
						File fileToExtract = new File(destFolder, flashItem.getFilename());

						int bytesAmount = 0;

						if (fileToExtract.exists()) {
							int totalReadBytes = 0;

							// File exists on usb device. Compute checksum and compare it to the one in bosch.xml
							logger.info("{} file already exists. Checking hash ...", fileToExtract.getAbsolutePath());
							// The file is read in chunks of the item's declared segment length.
							byte[] buffer = new byte[flashItem.getChecksumData().getSegmentLength()];

							// open file for reading
							try (FileInputStream fis = new FileInputStream(fileToExtract);
									BufferedInputStream bis = new BufferedInputStream(fis);) {
								// Always SHA-256, whatever algorithm the item declares; the
								// declared algorithm only appears in log messages.
								MessageDigest digest = MessageDigest.getInstance("SHA-256");

								// Reset digest in case it has previously been used
								digest.reset();

								// read returns -1 at end of file, which ends the loop.
								while ((bytesAmount = bis.read(buffer)) > 0) {
									digest.update(buffer, 0, bytesAmount);
									totalReadBytes += buffer.length;
									// Progress grows per chunk as the file is hashed, so verifying
									// a kept file advances the copy progress like copying it
									// would.
									taskProgression.addProcessedSize(buffer.length);
									ProcessProgressionUtils.updateProcessProgression(taskProgression, messageProperties);
								}

								// close file reader
								bis.close();

								// printHexBinary yields upper-case hex, hence the case-insensitive
								// comparison below.
								String calculatedChecksum = DatatypeConverter.printHexBinary(digest.digest());

								// Only the last entry of the checksum value list is used; with
								// three entries that is index 2.
								String expectedChecksum = flashItem.getChecksumData().getChecksumValue()
										.get(flashItem.getChecksumData().getChecksumValue().size() - 1);
								if (!calculatedChecksum.equalsIgnoreCase(expectedChecksum)) {
									logger.error(
											"{} file has invalid checksum. EXPECTED = {} ; ACTUAL = {}; Rewriting ...",
											fileToExtract.getAbsolutePath(), expectedChecksum, calculatedChecksum);

									// The bytes counted while hashing are taken back out so the
									// re-extraction, which reports through the same progression,
									// does not count the file twice.
									taskProgression.setProcessedSize(
											taskProgression.getProcessedSize() - Math.abs(totalReadBytes));

									// Deleted before extracting so the archive's copy replaces the
									// bad one.
									new File(destFolder, flashItem.getFilename()).delete();

									archiveService.extractSpecificFileFromArchive(destFile.getAbsolutePath(),
											new File(destFolder), taskProgression, messageProperties,
											flashItem.getFilename());
								} else {
									logger.info("{} file is valid ! keeping original", fileToExtract.getAbsolutePath());
								}
							} catch (IOException e) {
								logger.error("Unable to read file : {}", e);
								// Any read error during hashing is reported as a removed USB
								// stick.
								throw new ToolboxException("msg.error.usb.copy.removedstick");
							} catch (NoSuchAlgorithmException e) {
								// This should never happen
								logger.error("No such HASH algorithm : {} => {}",
										flashItem.getChecksumData().getDigestAlgorithm(), e);
								throw new TechnicalException(4);
							}
						} else {
							// Extract file from archive
							logger.info("{} file does not exist. Extracting ...", fileToExtract.getAbsolutePath());
							// A file absent from the key is extracted on its own, without touching
							// the rest.
							archiveService.extractSpecificFileFromArchive(destFile.getAbsolutePath(),
									new File(destFolder), taskProgression, messageProperties, flashItem.getFilename());
						}

						// Recorded after every branch, so a later listing of the same name is
						// skipped whether the file was kept, rewritten or newly extracted.
						verifiedFiles.add(flashItem.getFilename());

					}
				}
			}
		}
	}

	/**
	 * Checks the checksum of every file listed in BOSCH.XML against the files present on the USB device.
	 */
	private void performIsoChecksumChecks(BoschModelXml boschXml, Properties messageProperties, TaskMonitoringBean monitor,
			USBStorageDevice usbStorageDevice) throws ToolboxException, TechnicalException, ChecksumException {

		// The total byte count to verify, taken from bosch.xml, sizes the checksum progression.
		long totalSize = IviUpdatesUtils.getTotalSizeToCheck(boschXml);
		ProcessProgression checksumProgression = new ProcessProgression(monitor.processProgressionProperty(), 0.2,
				monitor.processProgressionMessageProperty(), 0.8, "screen.updateslist.process.steps.checksum",
				totalSize);

		// Wait for time estimation initialization before starting to compute checksum
		UpdatesDownloadUtils.waitForTimeEstimationInitialization();

		logger.info("Starting checksum check ...");

		// Get list of files to check from bosch.xml
		Map<File, String> listOfFilesToCheck = IviUpdatesUtils
				.getListOfFilesToCheckFromBoschXml(usbStorageDevice, boschXml);

		// Each entry maps a file on the key to its expected checksum, both taken from bosch.xml.
		for (Map.Entry<File, String> fileToCheckEntry : listOfFilesToCheck.entrySet()) {
			// A file is reported missing only when its parent folder exists. If the folder is gone
			// too, the checksum call fails with a not-found exception, reported below as a removed
			// drive.
			File fileToCheck = fileToCheckEntry.getKey();

			// check if file exists
			if (fileToCheck.getAbsoluteFile().getParentFile().exists() && !fileToCheck.exists()) {
				logger.error("{} is missing !", fileToCheck.getAbsolutePath());
				throw new ToolboxException("screen.updateslist.downlad.checksum.ivi.file.missing");

			}

			String expectedChecksum = fileToCheckEntry.getValue();
			String calculatedChecksum;
			try {
				// This pass reports progress; the second, silent computation below runs only when
				// this one does not match.
				calculatedChecksum = checksumService.getChecksumOfFileWithProcessProgression(fileToCheck,
						checksumProgression, messageProperties);
			

				// Thanks to the short-circuit, a file passes if either computation matches,
				// costing a second full read only on a first mismatch.
				if (!expectedChecksum.equalsIgnoreCase(calculatedChecksum)
						&& !expectedChecksum.equalsIgnoreCase(checksumService.getChecksumOfFile(fileToCheck))) {

					logger.error("Invalid checksum for {}", fileToCheck.getAbsolutePath());
					logger.error("Expected checksum : {} ; Calculated checksum : {}", expectedChecksum,
							calculatedChecksum);

					String logDescription = String.format(
							"Invalid checksum for %s . Expected checksum : %s ; Calculated checksum : %s",
							fileToCheck.getAbsolutePath(), expectedChecksum, calculatedChecksum);

					sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
							"checksum.map.incorrect.0046", TbxComTagEnum.TBX_USB,
							"IviUpdatesDownloadService.performIsoChecksumChecks");
					// Caught in extractAndCheckIviUpdate, which renames the named file.
					throw new ChecksumException(fileToCheck);
				} else {
					logger.info("{} is valid !", fileToCheck.getAbsolutePath());
				}
			} catch (FileNotFoundException | NoSuchFileException e) {
				// This catch must come before the IOException catch below, since both types are
				// IOException subclasses.
				logger.error("Unable to find {}", fileToCheck.getAbsolutePath(), e);

				String logDescription = "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
						"error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
						"IviUpdatesDownloadService.performIsoChecksumChecks");
				
				throw new ToolboxException("msg.error.usb.copy.removedstick");
			} catch (IOException e) {
				logger.error("An IOException has occured when calculating checksum of {}",
						fileToCheck.getAbsolutePath());

				String logDescription = "An IOException has occured when calculating checksum."
						+ "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
						"error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
						"IviUpdatesDownloadService.performIsoChecksumChecks");
				// Any other read error becomes TechnicalException(4), keeping the original as its
				// cause.
				throw new TechnicalException(4, e);
			}
		}
	}
}
