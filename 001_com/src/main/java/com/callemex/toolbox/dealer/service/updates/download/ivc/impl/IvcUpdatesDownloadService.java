/*
 * Prepares an IVC update package on a USB drive. It asks the regionalization service to generate a
 * package for the update and VIN, polls until a download URL appears, and downloads the file to a
 * local folder. It then checks the file's MD5 against one taken from the response headers, copies
 * it to the USB root and checks the copy again. prepareIvcUpdate drives this path, calling
 * secondPackageGenerationWaiting between polls, downloadIvcUpdate for the transfer,
 * getIvcUpdateChecksum for the expected hash and deleteIVCFilesOnUSBDrive before the copy. The
 * update is registered in the shared Context before any remote call, and each stage's duration is
 * sent as a metric log.
 */
package com.callemex.toolbox.dealer.service.updates.download.ivc.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.dealer.model.UpdateGenerationModel;
import com.callemex.toolbox.dealer.model.VehiclePackageModel;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IDownloadService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IRegionalizationService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.IUsbCopyService;
import com.callemex.toolbox.dealer.service.updates.download.ICommonUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ivc.IIvcUpdatesdownloadService;
import com.callemex.toolbox.dealer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.utils.Base64Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javafx.scene.Scene;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

@Singleton
public class IvcUpdatesDownloadService extends AbstractService implements IIvcUpdatesdownloadService {

	/**
	 * Message key used as the ToolboxException text whenever the cached file's or the USB copy's
	 * MD5 differs from the expected checksum.
	 */
	private static final String SCREEN_UPDATESLIST_DOWNLOAD_ERROR_IVC_CHECKSUM = "screen.updateslist.download.error.ivc.checksum";
	/**
	 * Prefix the copied package's base name must start with to pass validation; with the .zip
	 * suffix below it also selects the old packages deleted from the USB root.
	 */
	private static final String IVC_UPDATE_FILENAME_PREFIX = "rb_update_";
	private static final String IVC_UPDATE_FILENAME_SUFFIXE = ".zip";
	private static final String AN_IOEXCEPTION_HAS_OCCURED_WHEN_READING_FILE = "An IOexception has occured when reading file : {}";

	/**
	 * Passed unchanged as the last argument of performUsbChecks, next to the package size in
	 * bytes.
	 */
	private static final int CCSTYPE = 1;

	private IRegionalizationService regionalizationService;
	private IDownloadService downloadService;
	private IUsbCopyService usbCopyService;
	private ICommonUpdatesDownloadService commonUpdatesDownloadService;

	/**
	 * Guice supplies every collaborator; the last two are stored in fields inherited from
	 * AbstractService, which the proxy lookup and backend logging in this class rely on.
	 */
	@Inject
	public IvcUpdatesDownloadService(IRegionalizationService regionalizationService, IDownloadService downloadService,
			IUsbCopyService usbCopyService, ICommonUpdatesDownloadService commonUpdatesDownloadService,
			ILogBackendService logBackendService, ISettingsService settingsService) {
		this.regionalizationService = regionalizationService;
		this.downloadService = downloadService;
		this.usbCopyService = usbCopyService;
		this.commonUpdatesDownloadService = commonUpdatesDownloadService;
		this.logBackendService = logBackendService;
		this.settingsService = settingsService;
	}

	@Override
	public void prepareIvcUpdate(UpdatesListDescriptionVinEntity updateToDownload, File destFolder,
			USBStorageDevice usbStorageDevice, Properties messageProperties, TaskMonitoringBean monitor,
			Scene currentScene) throws ToolboxException, TechnicalException {
		monitor.processProgressionMessageProperty().set(
				messageProperties.getProperty("screen.updatelist.update.download.packaging"));
		// The description's download URL field is sent as the identifier of the update to
		// generate; the address actually fetched comes later from vehiclePackages.
		String updateIdToGenerate = updateToDownload.getDownloadURL();

		// A fresh set replaces any earlier entry for this update and receives the current thread;
		// this same set is later handed to downloadFile.
		Context.getInstance().getRunningDownloads().put(updateToDownload, new HashSet<Thread>());
		Context.getInstance().getRunningDownloads().get(updateToDownload).add(Thread.currentThread());
		logger.info("Adding {} update to list of locked updates that should be released when closing application",
				updateToDownload.getUpdateType());
		// The update is queued in the shared list of updates waiting for confirmation before the
		// generation request is made.
		Context.getInstance().getUpdatesWaitingForConfirmation().add(updateToDownload);

		logger.info("Requesting update generation for {} ", updateIdToGenerate);
		// The response supplies the expected generation time in seconds and the update id used for
		// every poll below.
		UpdateGenerationModel updateGenerationModel = regionalizationService.updateGeneration(updateIdToGenerate,
				updateToDownload.getVinNumber(), currentScene);
		logger.debug("Got response from Vcps. Waiting time : {} seconds", updateGenerationModel.getGenerationTime());
		logger.debug("Waiting ...");
		// Waiting
		VehiclePackageModel vehiclePackageModel = null;
		int waitingAttempts = 0;
		boolean success = false;

		// At most three counted attempts. A null package or blank URL, a ToolboxException and an
		// interruption each add one; only a non-blank URL sets success.
		while ((!success) && (waitingAttempts < 3)) {
			try {
				logger.info("Waiting for package generation, max of {} and {} => {} seconds",
						updateGenerationModel.getGenerationTime(),
						getConfig().getProperty("ivc.minimum.waiting.time.seconds"),
						Math.max(updateGenerationModel.getGenerationTime() * 1000L,
								Long.valueOf(getConfig().getProperty("ivc.minimum.waiting.time.seconds"))));
				// Sleeps the larger of the generation time and the configured minimum, both in
				// seconds turned into ms: a generation time of 30 and a minimum of 60 give 60000
				// ms. The property must parse as a long or Long.valueOf throws
				// NumberFormatException.
				Thread.sleep(Math.max(updateGenerationModel.getGenerationTime() * 1000L,
						Long.valueOf(getConfig().getProperty("ivc.minimum.waiting.time.seconds")) * 1000L));
				// Fetch file
				logger.info("Requesting vehicle package");
				try {
					vehiclePackageModel = regionalizationService.vehiclePackages(updateGenerationModel.getUpdateId(),
							updateToDownload.getVinNumber(), currentScene);
					if ((vehiclePackageModel == null) || (StringUtils.isBlank(vehiclePackageModel.getDownloadURL()))) {
						// Package not ready yet, wait before the next attempt
						secondPackageGenerationWaiting(updateGenerationModel);
						waitingAttempts++;
					} else {
						success = true;
					}
				} catch (ToolboxException e) {
					waitingAttempts++;
					// Empty responses count too, so the exception is rethrown whenever it is the
					// one that brings the counter to 2, for example after one empty response or
					// one earlier exception. An exception that makes the counter 1 or 3 is only
					// logged and followed by a wait.
					if (waitingAttempts == 2) {
						logger.error("An error has occurred after second vehicle-packages request : ", e);
						throw e;
					} else {
						logger.warn("An error has occurred during vehicle-packages request : ", e);
						secondPackageGenerationWaiting(updateGenerationModel);
					}
				}
			} catch (InterruptedException e) {
				logger.error("Interrupted exception : {}", e);
				// Restores the interrupt flag; while it is set, the next Thread.sleep throws
				// InterruptedException at once, so the remaining attempts pass without waiting.
				Thread.currentThread().interrupt();
				waitingAttempts++;
			}
		}

		// True only when the loop ended with success; otherwise the else branch at the end throws
		// TechnicalException.
		if ((vehiclePackageModel != null) && (!StringUtils.isBlank(vehiclePackageModel.getDownloadURL()))) {// Download
			logger.debug("Vehicle package download URL : {}", vehiclePackageModel.getDownloadURL());
			String downloadURL = vehiclePackageModel.getDownloadURL();
			String downloadURLWithoutParameters = "";
			if (StringUtils.isNotBlank(downloadURL)) {
				// Query parameters are dropped only to name the local file; the download itself
				// uses the full URL. A URL whose path ends in rb_update_a.zip?token=b gives the
				// cache file rb_update_a.zip inside destFolder.
				downloadURLWithoutParameters = downloadURL.split("[?]")[0];
			}			
			String destFilename = destFolder.getAbsolutePath() + java.io.File.separator
					+ FilenameUtils.getBaseName(downloadURLWithoutParameters) + "."
					+ FilenameUtils.getExtension(downloadURLWithoutParameters);			
			long startTime = System.currentTimeMillis();
			File destFile = new File(destFilename);
			HttpResponse httpResponse = downloadIvcUpdate(downloadURL,destFile, messageProperties, monitor,
					Context.getInstance().getRunningDownloads().get(updateToDownload));

			long endTime = System.currentTimeMillis();			
			long downloadedFilesSize;

			// The size metric needs the response's Content-Length header; without it only a
			// warning is logged and the flow goes on.
			Header contentLengthHeader = httpResponse.getFirstHeader("Content-Length");			
			
			if(contentLengthHeader != null) {

				long size = Long.valueOf(contentLengthHeader.getValue());

				downloadedFilesSize = FileSizeUtils.convertValue(size, FileSizeUnits.B, FileSizeUnits.MB);
				logger.info("Downloaded files size : {} MB.", downloadedFilesSize);

				// The download UUID is looked up in the shared Context by the current thread's id
				// as a string, so this must run on the thread registered for the download.
				String descriptionSizeOfDownloadedFiles = String.format(
					"Size of downloaded files [tbxDownloadUUID:%s]",
					Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));

				sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionSizeOfDownloadedFiles,
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "size.file.cache",
					TbxComTagEnum.TBX_TBX,"IvcUpdatesDownloadService.prepareIvcUpdate", "Megabytes",
					String.valueOf(downloadedFilesSize));

			}else{
				logger.warn("Received NULL content-length header from backend. Unable to send metric log to platform");
			}

			// The two-argument divide takes 6 as a rounding mode (half-even), not as a scale, so
			// with the dividend's scale of 0 the result is whole seconds: 2500 ms gives 2 and 3500
			// ms gives 4. The other timings below are computed the same way.
			BigDecimal downloadToCacheTime = new BigDecimal((endTime - startTime))
					.divide(new BigDecimal((1000)), 6);
			logger.info("Download to cache time : {} seconds.", downloadToCacheTime);

			String descriptionDownload = String.format("Duration of the download to cache [tbxDownloadUUID:%s]",
					Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
			sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDownload,
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "process.cache.duration",
					TbxComTagEnum.TBX_TBX, "IvcUpdatesDownloadService.prepareIvcUpdate", "Seconds",
					String.valueOf(downloadToCacheTime));

			// Taken from the download response's headers; it is an empty string when no
			// MD5-bearing header is present.
			String expectedCheckSum = getIvcUpdateChecksum(httpResponse);			
			String calculatedChecksum;
			try {

				startTime = System.currentTimeMillis();
				// The whole cached file is read into memory to be hashed, so memory use grows with
				// the package size.
				calculatedChecksum = DigestUtils.md5Hex(Files.readAllBytes(destFile.toPath()));
				endTime = System.currentTimeMillis();
				BigDecimal checksumOnCacheTime = new BigDecimal((endTime - startTime))
						.divide(new BigDecimal((1000)), 6);
				logger.info("Checksum on cache time : {} seconds.", checksumOnCacheTime);

				String descriptionChecksum = String.format("Duration of the checksum on the cache [tbxDownloadUUID:%s]",
						Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));

				sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionChecksum,
						TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "checksum.cache.duration",
						TbxComTagEnum.TBX_USB, "IvcUpdatesDownloadService.prepareIvcUpdate", "Seconds",
						String.valueOf(checksumOnCacheTime));
				
				// Mismatch is tested before blankness. A non-blank, differing checksum renames the
				// cache file through renameFileInError and fails; a blank one fails without
				// renaming. Only a non-blank match lets the USB stage start.
				if (StringUtils.isNotBlank(expectedCheckSum) && !expectedCheckSum.equalsIgnoreCase(calculatedChecksum)) {
					commonUpdatesDownloadService.renameFileInError(destFile);
					String logDescription = "Sorry, the validation failed. Please retry later. (0087)";
					sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
							"checksum.ivc.incorrect.0087", TbxComTagEnum.TBX_USB,
							"IvcUpdatesDownloadService.prepareIvcUpdate");
					throw new ToolboxException(SCREEN_UPDATESLIST_DOWNLOAD_ERROR_IVC_CHECKSUM);
				}
				if(StringUtils.isBlank(expectedCheckSum)) {
					logger.error("Expected checksum is blank ! {}", expectedCheckSum);
					String logDescription = "Expected checksum is blank for the file "+destFilename;
					sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
							"checksum.ivc.incorrect.0087", TbxComTagEnum.TBX_USB,
							"IvcUpdatesDownloadService.prepareIvcUpdate");
					throw new ToolboxException("toolbox.technical.error");
				}
				
			} catch (FileNotFoundException | NoSuchFileException e) {				
				// A missing cache file is reported with the USB removal description and rethrown
				// under its message key.
				logger.error("File not found {}", e);

				logger.error("Unable to find {}", destFile.getAbsolutePath());
				String logDescription = "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
						"error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
						"IvcUpdatesDownloadService.prepareIvcUpdate");
				throw new ToolboxException("msg.error.usb.copy.removedstick");
			} catch (IOException e) {
				logger.error(AN_IOEXCEPTION_HAS_OCCURED_WHEN_READING_FILE, e);
				String logDescription = "An IOexception has occured when reading file : {}" + e.getMessage();
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
						"error.reading.file", TbxComTagEnum.TBX_USB, "IvcUpdatesDownloadService.prepareIvcUpdate");
				throw new ToolboxException("toolbox.technical.error");
			}

			// The capacity check, cleanup, copy and verification all hold this device object's
			// monitor, so other threads synchronizing on the same object wait until this package
			// is verified or fails.
			synchronized(usbStorageDevice){

			//USB capacity check
			commonUpdatesDownloadService.performUsbChecks(usbStorageDevice,destFile.length(),CCSTYPE);

			// First delete IVC files on USB drive (if found)
			deleteIVCFilesOnUSBDrive(usbStorageDevice);

			startTime = System.currentTimeMillis();
			// Copy to USB
			monitor.processProgressionMessageProperty()
					.set(messageProperties.getProperty("screen.updateslist.process.steps.usbcopy"));
			// Copies the cache file to the drive root; the returned File is what the extension,
			// prefix and checksum checks below inspect.
			File createdFile = usbCopyService.copyToUsb(new File(destFilename), usbStorageDevice.getRootDirectory(),
					null, messageProperties, null);

			endTime = System.currentTimeMillis();
			BigDecimal usbCopyTime = new BigDecimal((endTime-startTime)).divide(new BigDecimal((1000)), 6);
			logger.info("USB copy time : {} seconds.", usbCopyTime);

			String descriptionCopyUsb = String.format("Duration of the copy to USB [tbxDownloadUUID:%s]",
					Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));

			sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionCopyUsb,
					TbxLogEventTypeEnum.USB_COPY, "copy.usb.duration",
					TbxComTagEnum.TBX_USB, "IvcUpdatesDownloadService.prepareIvcUpdate",
					"Seconds", String.valueOf(usbCopyTime));
			
			// Check file extension and filename
			monitor.processProgressionMessageProperty()
					.set(messageProperties.getProperty("screen.updateslist.process.steps.checksum"));

			// The extension test ignores case, so .ZIP and .zip both pass; the prefix test below
			// is case-sensitive.
			if (!"ZIP".equalsIgnoreCase(FilenameUtils.getExtension(createdFile.getAbsolutePath()))) {
				logger.error("Wrong file extension for IVC package. Got {} expected {}",
						FilenameUtils.getExtension(createdFile.getAbsolutePath()), "ZIP");

				String logDescription = "Error. The archive IVC isn't a .zip format. Please retry later. (0116)";
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
						"ivc.wrong.file.extension.0116", TbxComTagEnum.TBX_USB,
						"IvcUpdatesDownloadService.prepareIvcUpdate");

				throw new ToolboxException("screen.updateslist.download.ivc.wrong.file.extension");
			}
			if (!FilenameUtils.getBaseName(createdFile.getAbsolutePath()).startsWith(IVC_UPDATE_FILENAME_PREFIX)) {

				logger.error("Wrong filename prefix for IVC package. Got {} expected {}",
						FilenameUtils.getBaseName(createdFile.getAbsolutePath()), IVC_UPDATE_FILENAME_PREFIX);

				String logDescription = "Error. The IVC file is not consistent. Please retry later. (0117)";
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
						"ivc.wrong.file.prefix.0017", TbxComTagEnum.TBX_USB,
						"IvcUpdatesDownloadService.prepareIvcUpdate");
				throw new ToolboxException("screen.updateslist.download.ivc.wrong.file.prefix");

			} else {
				// Check file checksum
				try {

					startTime = System.currentTimeMillis();
					String checksumOfFile = DigestUtils.md5Hex(Files.readAllBytes(createdFile.toPath()));
					endTime = System.currentTimeMillis();
					BigDecimal usbChecksumTime = new BigDecimal((endTime - startTime))
							.divide(new BigDecimal((1000)), 6);
					logger.info("USB checksum time : {} seconds.", usbChecksumTime);

					String descriptionChecksumUsb = String.format("Duration of the checksum on USB [tbxDownloadUUID:%s]",
							Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));

					sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionChecksumUsb,
							TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration",
							TbxComTagEnum.TBX_USB, "IvcUpdatesDownloadService.prepareIvcUpdate", "Seconds",
							String.valueOf(usbChecksumTime));

					// Compared with the header checksum, which is known to be non-blank here;
					// md5Hex yields lowercase hex and the comparison ignores case anyway.
					if (!checksumOfFile.equalsIgnoreCase(expectedCheckSum)) {
						commonUpdatesDownloadService.renameFileInError(createdFile);

						String logDescription = "Sorry, the validation failed. Please retry later. (0087)";
						sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
								"checksum.ivc.incorrect.0087", TbxComTagEnum.TBX_USB,
								"IvcUpdatesDownloadService.prepareIvcUpdate");

						throw new ToolboxException(SCREEN_UPDATESLIST_DOWNLOAD_ERROR_IVC_CHECKSUM);
					} else {
						logger.info("Process finished. Deleting IVC file");
						// On a match only the local cache file is force-deleted and the monitor is
						// set to full progress 1; the USB copy stays.
						FileUtils.forceDelete(destFile);
						monitor.processProgressionMessageProperty()
								.set(messageProperties.getProperty("screen.updateslist.download.done"));
						monitor.processProgressionProperty().set(1);
					}
				} catch (FileNotFoundException e) {					
					logger.error("Unable to find {}", destFile.getAbsolutePath(), e);
					String logDescription = "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
					sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
							"error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
							"IvcUpdatesDownloadService.prepareIvcUpdate");
					throw new ToolboxException("msg.error.usb.copy.removedstick");
				} catch (IOException e) {					
					String logDescription = String.format("An IOexception has occured when reading file : %s",
							destFile.getAbsolutePath());
					sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
							"error.reading.file", TbxComTagEnum.TBX_USB,
							"IvcUpdatesDownloadService.prepareIvcUpdate");
					logger.error(AN_IOEXCEPTION_HAS_OCCURED_WHEN_READING_FILE, destFile.getAbsolutePath(), e);
					throw new ToolboxException("toolbox.technical.error");
				}
			}
			}
		} else {
			// Reached when every attempt ended without a non-blank download URL.
			logger.error("No download URL found in response !");
			throw new TechnicalException(4);
		}
	}

	/**
	 * Extra delay between polls: the larger of the rounded 10% of the generation time and the
	 * configured default, in seconds. A generation time of 300 with a default of 20 gives
	 * round(30.0) = 30 s; a generation time of 40 gives 4, so the default 20 applies.
	 */
	private void secondPackageGenerationWaiting(UpdateGenerationModel updateGenerationModel)
			throws InterruptedException {
		// More wait time
		long generationTimeRatio = Math.round(updateGenerationModel.getGenerationTime() * 0.1);
		long defaultWaitingTime = Long.valueOf(getConfig().getProperty("ivc.default.waiting.time.seconds"));
		// Taking the greater duration
		long waitTimeSeconds = Math.max(generationTimeRatio, defaultWaitingTime);
		logger.info("Waiting for {} more seconds ...", waitTimeSeconds);
		Thread.sleep(waitTimeSeconds * 1000);
	}

	private HttpResponse downloadIvcUpdate(String downloadURL,
			File destFile, Properties messageProperties, TaskMonitoringBean monitor, Set<Thread> threads)
			throws ToolboxException, TechnicalException {
		// Download progress is written through the monitor's own progress and message properties,
		// under the download step's message key.
		ProcessProgression downloadProcess = new ProcessProgression(monitor.processProgressionProperty(), 0.8,
		monitor.processProgressionMessageProperty(), 0,"screen.updateslist.process.steps.dowload",0);
		try {
			// The proxy is chosen for the download URL's URI, and the thread set from the shared
			// Context goes to downloadFile with the target file and progression. The HTTP response
			// is returned so the caller can read its headers.
			return downloadService.downloadFile(new URL(downloadURL), destFile, downloadProcess, messageProperties,
					settingsService.getProxyFromConfiguration(URI.create(downloadURL)), threads, null);
		} catch (MalformedURLException e) {
			logger.error("Malformed URL : {}", e);

			String logDescription = String.format("Malformed URL : %s ", e);
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
					"error.malformed.download.url", TbxComTagEnum.TBX_KMR,
					"IvcUpdatesDownloadService.downloadIvcUpdate");

			throw new TechnicalException(4, e);
		}
	}


	/**
	 * Scans headers in order and returns on the first Content-MD5 header, or x-goog-hash header
	 * containing md5=, whose value is non-blank. The md5= marker is removed, the remainder is
	 * decoded by Base64Utils.decodeOn16Octets, and a shorter result is left-padded with '0' to 32
	 * characters. Header names are matched case-sensitively.
	 */
	private String getIvcUpdateChecksum(HttpResponse response) {
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {
			if ("Content-MD5".equals(header.getName())
					|| ("x-goog-hash".equals(header.getName()) && header.getValue().contains("md5="))) {
				if (StringUtils.isNotBlank(header.getValue())) {
					return StringUtils.leftPad(
							Base64Utils.decodeOn16Octets(header.getValue().replace("md5=", "")), 32, '0');
				}
			}
		}
		// An empty result makes prepareIvcUpdate fail right after hashing the cached file.
		return "";
	}

	/**
	 * Only the drive's root is scanned, not subfolders, and names must start with rb_update_ and
	 * end with .zip, case-sensitively. The first failed deletion throws, leaving earlier deletions
	 * done and later matches in place.
	 */
	private void deleteIVCFilesOnUSBDrive(USBStorageDevice usbStorageDevice) throws ToolboxException {
		File destinationDirectory = usbStorageDevice.getRootDirectory();
		logger.debug("Researching IVC files on the USB drive...");
		for (File file : destinationDirectory.listFiles()) {
			String fileName = FilenameUtils.getName(file.getName());

			if (fileName.startsWith(IVC_UPDATE_FILENAME_PREFIX) && fileName.endsWith(IVC_UPDATE_FILENAME_SUFFIXE)) {
				try {
					logger.debug("A IVC file has been found on the USB drive, deleting...");
					Files.delete(file.toPath());
					logger.debug("Successful deleting");
				} catch (IOException e) {
					logger.error("Unable to delete the file {} : {}", file.getName(), e);					
					throw new ToolboxException("toolbox.technical.error");
				}
			}
		}
	}


}
