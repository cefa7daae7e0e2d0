/*
 * Checks a USB drive before updates are copied to it, then downloads an update file from the R-Box
 * into a local file and checks its checksum against the product catalog. downloadUpdate runs up to
 * MAX_CCS2_IVI_MAP_ATTEMPTS attempts. Each attempt calls checkAvailabilityAndRetrieveChecksum
 * (R-Box reachable, HEAD request on the file, catalog checksum), then downloadStepCCS2IvIMap
 * (proxy choice and transfer), then compares the uppercased checksums. A mismatch deletes the file
 * and retries; on the last attempt the file is moved to the error cache folder instead and an
 * exception is thrown. The USB checks run in this order: FAT32 partition, free space or emptiness,
 * then write permission. Each failure sends a log-backend entry before throwing a message-key
 * ToolboxException.
 */
package com.callemex.toolbox.dealer.service.updates.download;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IChecksumService;
import com.callemex.toolbox.dealer.service.IDownloadService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.rbox.IRboxService;
import com.callemex.toolbox.dealer.utils.RboxUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.UsbDeviceUsage;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * One shared instance per injector; all per-download values are local variables, so concurrent
 * downloads share only the injected services.
 */
@Singleton
public class CommonUpdatesDownloadService extends AbstractService implements ICommonUpdatesDownloadService {

	/**
	 * Fraction of the reported free space held back as a safety margin, e.g. 1000 MB free leaves
	 * 970 MB usable.
	 */
	private static final double SIZE_ESTIMATION_MARGIN = 0.03;

	/**
	 * Compared by exact, case-sensitive equality with the partition type reported by
	 * usbDriveService.
	 */
	private static final String FAT32 = "FAT32";

	/**
	 * Counts total attempts, not retries: with 2 there is one download plus at most one
	 * re-download after a checksum mismatch.
	 */
	private static final int MAX_CCS2_IVI_MAP_ATTEMPTS = 2;
	
	
	private IUsbDriveService usbDriveService;
	private IRboxService rboxService;
	private IChecksumService checksumService;
	private IDownloadService downloadService;
	private ILocalCacheService localCacheService;

	/**
	 * logBackendService and settingsService are fields inherited from AbstractService;
	 * settingsService supplies the R-Box URL and the proxy used below, so both must be set here.
	 */
	@Inject
	public CommonUpdatesDownloadService(IUsbDriveService usbDriveService, IRboxService rboxService, IChecksumService checksumService,
			IDownloadService downloadService, ILocalCacheService localCacheService, ILogBackendService logBackendService, ISettingsService settingsService) {
		super();
		this.usbDriveService = usbDriveService;
		this.rboxService = rboxService;
		this.checksumService = checksumService;
		this.downloadService = downloadService;
		this.localCacheService = localCacheService;
		this.logBackendService = logBackendService;
		this.settingsService = settingsService;
	}

	/**
	 * Throws on the first failed check. When ccsType is not 2 and OTS mode is off, the ||
	 * short-circuits and the drive is never listed, so only space and write access matter.
	 * Otherwise the drive must have no visible entries before the space check runs. Example:
	 * ccsType 2 and a drive holding one visible file leads to the "notempty" exception.
	 */
	@Override
	public void performUsbChecks(USBStorageDevice usbDevice, long neededSpace, int ccsType) throws ToolboxException {
		// first, check USB Partition is FAT32
		checkUsbPartitionType(usbDevice);

		// CCS2 and OTS updates need an empty USB drive,
		// the other ones only need enough free space
		if ((ccsType != 2 && !Context.getInstance().isModeConnexionOTS()) || isUsbEmpty(usbDevice)) {
			UsbDeviceUsage usbUsage = usbDriveService.getSpaceOnStorage(usbDevice);

			// Remove the size estimation margin from the size actually free,
			// and calculate if there is enough space
			if (usbUsage.getFreeSpace() - (usbUsage.getFreeSpace() * SIZE_ESTIMATION_MARGIN) < neededSpace) {
				logger.error("Not enough space on usb device. Needed Space : {} , Free space : {}", neededSpace,
						usbUsage.getFreeSpace());
				String logDescription = "There is not enough free space on your USB drive to complete the update. Please use a different USB drive. (0010)";
				sendLogbackEnd(LogTypeEnum.ERROR,
						logDescription,
						TbxLogEventTypeEnum.USB_COPY,
						"usb.not.enough.space.0010",
						TbxComTagEnum.TBX_USB,
						CommonUpdatesDownloadService.class.getSimpleName() + "." + "performUsbChecks");

				throw new ToolboxException("screen.updateslist.download.usbchecks.not.enough.space");
			}
			// check write permission
			checkUsbWritePermission(usbDevice);
			// Returning here skips the not-empty error below, which is reached only when emptiness
			// was required and failed.
			return;
		}

		logger.error("USB is not empty, it must be formatted");
		throw new ToolboxException("screen.updateslist.download.usbchecks.notempty");
	}

	/**
	 * Each of the three steps sends its own log entry and throws a distinct message key, so the
	 * caller can tell "server down" from "file missing". The returned checksum is uppercased so
	 * that it can be compared with the uppercased computed checksum regardless of case.
	 */
	@Override
	public String checkAvailabilityAndRetrieveChecksum(URL url, int ccsType)
			throws ToolboxException {
		String resultChecksum;
		// check availability
		logger.info("Checking RBox availability ...");
		// The R-Box root is tested before the specific file, so an unreachable server is reported
		// as error 0024 and not as a missing file (0025).
		if (!rboxService.isServiceAvailable(settingsService.getRBoxUrl())) {
			logger.error("RBox service not available !");
			sendLogbackEnd(LogTypeEnum.ERROR,
					"Sorry, there is no connection to the R-Box. Please retry later. (0024)",
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
					"error.no.connection.0024",
					TbxComTagEnum.TBX_RBOX,
					CommonUpdatesDownloadService.class.getSimpleName() + "." + "downloadUpdate");
			throw new ToolboxException("screen.updateslist.download.error.noconnection");
		}

		logger.info("Checking resource availability ...");
		if (!isResourceAvailable(url)) {
			logger.error("Resource not available !");

			sendLogbackEnd(LogTypeEnum.ERROR,
					"Sorry, the file you requested is no longer available. Please retry later if the problem persists. (0025)",
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
					"error.file.not.found.0025",
					TbxComTagEnum.TBX_RBOX,
					CommonUpdatesDownloadService.class.getSimpleName() + "." + "downloadUpdate");
			throw new ToolboxException("screen.updateslist.download.error.nofile");
		}
		// retrieve the expected checksum from the product catalog
		String urlTemp = url.toString();
		String rboxUrl = settingsService.getRBoxUrl();
		// Removing the R-Box base URL leaves the catalog-relative name; e.g. a URL made of the
		// base followed by "maps/x.tar" gives "maps/x.tar". String.replace removes every
		// occurrence of the base, not only the leading one.
		String fullFileName = urlTemp.replace(rboxUrl, "");
		resultChecksum = rboxService.getChecksumFromProductCatalog(fullFileName, ccsType);
		resultChecksum = StringUtils.upperCase(resultChecksum);
		return resultChecksum;
	}

	/**
	 * Returns the catalog checksum only after it matched the downloaded file: a mismatch on the
	 * last attempt throws, and an IOException while hashing throws at once without a retry.
	 * Availability and the expected checksum are fetched again on every attempt.
	 */
	@Override
	public String downloadUpdate(URL url, File destFile, Properties messageProperties, TaskMonitoringBean monitor,
			Set<Thread> setOfThreadToMonitor, int ccsType, String updateType) throws ToolboxException{
		int nbOfAttempts = 0;
		boolean isProcessOK = false;
		String expectedChecksum = null;
		long startTime;
		long endTime;
		// Appended to the log source name of every metric and error below, e.g. ccsType 2 with the
		// IVI label gives "_CCS2_IVI".
		String updateTypeSuffix = getUpdateTypeSuffix(ccsType, updateType);

		// nbOfAttempts is incremented at the top of the loop, so it equals
		// MAX_CCS2_IVI_MAP_ATTEMPTS during the final attempt, which the mismatch branch relies on.
		while (!isProcessOK && nbOfAttempts < MAX_CCS2_IVI_MAP_ATTEMPTS) {
			nbOfAttempts++;
			// check availability
			expectedChecksum = checkAvailabilityAndRetrieveChecksum(url,ccsType);

			logger.info("Started download");
            // Start measurement
            startTime = System.currentTimeMillis();
            // Returns the total size recorded by the progression tracker; only the transfer itself
            // falls between the two timestamps.
            long totalSize = downloadStepCCS2IvIMap(url, destFile, messageProperties, monitor, setOfThreadToMonitor);
            // End measurement
            endTime = System.currentTimeMillis();
            // Unit convertion (size in megabytes)
            BigDecimal downloadedFilesSize = new BigDecimal(totalSize).divide(new BigDecimal(1_048_576), 6);
            logger.info("Downloaded files size : {} MB.", downloadedFilesSize);

            // Log metric: size of the files in cache
            String description = String.format("Size of downloaded files [tbxDownloadUUID:%s]",  Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
            sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, description,
                    TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "size.file.cache",
                    TbxComTagEnum.TBX_RBOX,
                    CommonUpdatesDownloadService.class.getSimpleName() + ".downloadUpdate" + updateTypeSuffix,
                    "Megabytes",
                    String.valueOf(downloadedFilesSize));

            // Unit convertion (time in seconds)
            BigDecimal downloadToCacheTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
            logger.info("Download to cache time : {} seconds.", downloadToCacheTime);

            String descriptionDownloadToCache =String.format("Duration of the download to cache [tbxDownloadUUID:%s]",  Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
            sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDownloadToCache,
                    TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "process.cache.duration",
                    TbxComTagEnum.TBX_TBX,
                    CommonUpdatesDownloadService.class.getSimpleName() + ".downloadUpdate" + updateTypeSuffix,
                    "Seconds",
                    String.valueOf(downloadToCacheTime));

            logger.info("Download succesfull!");

			logger.info("Checking file integrity ...");

			// Both the progress label and the in-process message show the checksum text from the
			// message bundle while hashing runs; every outcome below clears the in-process message
			// again.
			monitor.processProgressionMessageProperty()
					.set(messageProperties.getProperty("screen.updateslist.download.running.checksum"));
			monitor.messageDuringProcessProperty()
					.set(messageProperties.getProperty("screen.updateslist.download.running.checksum"));

			try {

                // Start measurement - checksum step
                startTime = System.currentTimeMillis();

				// Hashing reads the whole downloaded file, which is why it is timed and reported
				// separately from the download.
				String calculatedChecksum = checksumService.getChecksumOfFile(destFile);
				calculatedChecksum = StringUtils.upperCase(calculatedChecksum);

                // End measurement - checksum step
                endTime = System.currentTimeMillis();

                // Unit convertion (time in seconds)
                BigDecimal checksumOnCacheTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
                logger.info("Checksum on cache time : {} seconds.", checksumOnCacheTime);
                // Log metric: duration of the checksum
                String description2 = String.format("Duration of the checksum on the cache [tbxDownloadUUID:%s]",  Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
                sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, description2,
                        TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                        "checksum.cache.duration",
                        TbxComTagEnum.TBX_TBX,
                        CommonUpdatesDownloadService.class.getSimpleName() + ".downloadUpdate" + updateTypeSuffix,
                        "Seconds",
                        String.valueOf(checksumOnCacheTime));

				// Both sides are uppercased, so hex case does not matter.
				if (expectedChecksum.equals(calculatedChecksum)) {
					logger.info("File integrity check successfull!");
					isProcessOK = true;
					monitor.messageDuringProcessProperty().set("");
				} else {
					// On the final attempt the file is kept for inspection by moving it to the
					// error folder rather than deleting it. The error key ends with the lowercased
					// extension, e.g. "update.ISO" gives "...rbox.checksum.iso". The extension is
					// read from destFile's original path, so the move does not affect it.
					if(nbOfAttempts == MAX_CCS2_IVI_MAP_ATTEMPTS) {
						logger.error("Error : unable to get correct checksum after {} attempts. Process will be aborted", MAX_CCS2_IVI_MAP_ATTEMPTS);
						renameFileInError(destFile);
						String extension = StringUtils.lowerCase(FilenameUtils.getExtension(destFile.getAbsolutePath()));
						monitor.messageDuringProcessProperty().set("");
						
						String logDescription = "Error. The checksum of a file in the "+ extension + "is not consistent with the checksum of the productcatalog.xml. Please retry to copy. (0085)";
						sendLogbackEnd(LogTypeEnum.ERROR,
								logDescription,
								TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
								"erro.rbox.checksum.0085",
								TbxComTagEnum.TBX_RBOX,
								CommonUpdatesDownloadService.class.getSimpleName() + ".downloadUpdate" + updateTypeSuffix);

						throw new ToolboxException("screen.updateslist.download.error.rbox.checksum." + extension);
					}
					
					String logDescription = String.format("Wrong checksum for downloaded file. Expected checksum : %s ; Calculated checksum : %s", expectedChecksum, calculatedChecksum);
					sendLogbackEnd(LogTypeEnum.ERROR,
							logDescription,
							TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
							"wrong.checksum.downloaded.file",
                            TbxComTagEnum.TBX_RBOX,
                            CommonUpdatesDownloadService.class.getSimpleName() + ".downloadUpdate" + updateTypeSuffix);

					logger.warn("Wrong checksum for downloaded file. Expected checksum : {} ; Calculated checksum : {}",
							expectedChecksum, calculatedChecksum);
					// Prints the number of the coming attempt, e.g. after attempt 1 it logs
					// "Attempt 2 / 2".
					logger.warn("Deleting temporary file and restarting download... (Attempt {} / {})",
							nbOfAttempts + 1, MAX_CCS2_IVI_MAP_ATTEMPTS);
					// Removes the corrupt file so the next attempt downloads afresh to the same
					// path.
					destFile.delete();

					monitor.messageDuringProcessProperty().set("");

				}
			} catch (IOException ioException) {
				logger.error("An exception has occurred when reading {}", destFile.getAbsolutePath(), ioException);
				String logDescription = String.format("Unable to find %s", destFile.getAbsolutePath());
				sendLogbackEnd(LogTypeEnum.ERROR,
						logDescription,
						TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
						"error.reading.file",
						TbxComTagEnum.TBX_TBX,
						CommonUpdatesDownloadService.class.getSimpleName() + ".downloadUpdate" + updateTypeSuffix);

				monitor.messageDuringProcessProperty().set("");
				// Read errors are not retried: the loop ends here with a generic technical error.
				throw new ToolboxException("toolbox.technical.error");
			}
		}

		return expectedChecksum;
	}
	
	/**
	 * Moves the file into the cache's error folder as base name, "-", a timestamp, ".error." and
	 * the extension, e.g. "map.tar" becomes "map-<yyyy.MM.dd.HH.mm.ss>.error.tar". A failed move
	 * is logged and reported but not thrown, so the caller's own error handling still goes ahead.
	 */
	@Override
    public void renameFileInError(File fileToRename) {
		String filename = FilenameUtils.getBaseName(fileToRename.getAbsolutePath());
		String extension = FilenameUtils.getExtension(fileToRename.getAbsolutePath());
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		String timestamp = timestampDateFormat.format(new Timestamp(System.currentTimeMillis()));
		try {
			// Guava's Files.move renames when it can and otherwise copies the file and then
			// deletes the source.
			Files.move(fileToRename, new File(localCacheService.getFolderFromCache(CacheFolder.error), filename + "-" + timestamp + ".error."+ extension) );
		} catch (IOException e) {
			logger.error("{} has not been renamed to error format", fileToRename.getAbsolutePath());
			logger.error("IO exception {}", e);
			String logDescription = "{} has not been renamed to error format" + fileToRename.getAbsolutePath();
			sendLogbackEnd(LogTypeEnum.ERROR,
					logDescription,
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
					"error.renamed.file",
					TbxComTagEnum.TBX_TBX,
					CommonUpdatesDownloadService.class.getSimpleName() + ".renameFileInError");
		}
    }

	/**
	 * Perform checks with the list of files to copy instead of destination folder to determine the needed space
	 * 
	 * @param usbDevice
	 * @param neededSpace
	 * @param listOfFiles
	 * @throws ToolboxException
	 */
	@Override
	public void performUsbChecksFromListOfExistingFiles(USBStorageDevice usbDevice, long neededSpace, List<String> listOfFiles, int ccsType)
			throws ToolboxException {
		// Same rules as performUsbChecks; only the free space is computed by usbDriveService from
		// the prepared list of files instead of the drive's plain free space.
		UsbDeviceUsage usbUsage;

		checkUsbPartitionType(usbDevice);


		// CCS2 and OTS updates need an empty USB drive,
		// the other ones only need enough free space
		if ((ccsType != 2 && !Context.getInstance().isModeConnexionOTS()) || isUsbEmpty(usbDevice)) {

			usbUsage = usbDriveService.getSpaceOnStorageAccordingToPreparedListOfFiles(usbDevice, listOfFiles);


			// Remove the size estimation margin from the size actually free,
			// and calculate if there is enough space
			if (usbUsage.getFreeSpace() - (usbUsage.getFreeSpace() * SIZE_ESTIMATION_MARGIN) < neededSpace) {
				logger.error("Not enough space on usb device. Needed Space : {} , Free space : {}", neededSpace,
						usbUsage.getFreeSpace());
				String logDescription = "There is not enough free space on your USB drive to complete the update. Please use a different USB drive. (0010)";
				sendLogbackEnd(LogTypeEnum.ERROR,
						logDescription,
						TbxLogEventTypeEnum.USB_COPY,
						"usb.not.enough.space.0010",
						TbxComTagEnum.TBX_USB,
						CommonUpdatesDownloadService.class.getSimpleName() + "." + "performUsbChecksFromListOfExistingFiles");

				throw new ToolboxException("screen.updateslist.download.usbchecks.not.enough.space");
			}
			// check write permission
			checkUsbWritePermission(usbDevice);
			return;
		}

		logger.error("USB is not empty, it must be formatted");
		throw new ToolboxException("screen.updateslist.download.usbchecks.notempty");
	}

	/**
	 * Last check in both USB flows, reached only after partition and space checks pass.
	 */
	private void checkUsbWritePermission(USBStorageDevice usbDevice) throws ToolboxException {
		// check write permission
		if (!this.usbDriveService.canWriteOnUsbDrive(usbDevice)) {
			logger.error("No write permission on usb device");
			String logDescription ="Please remove the write protection on the USB drive or use a different one. (0031)";
			sendLogbackEnd(LogTypeEnum.ERROR,
					logDescription,
					TbxLogEventTypeEnum.USB_COPY,
					"usb.no.write.permission.0031",
					TbxComTagEnum.TBX_USB,
					CommonUpdatesDownloadService.class.getSimpleName() + "." + "checkUsbWritePermission");
			throw new ToolboxException("screen.updateslist.download.usbchecks.nowritepermission");
		}
	}

	/**
	 * Runs first in both USB flows, so a wrong format is reported before any space or emptiness
	 * result.
	 */
	private void checkUsbPartitionType(USBStorageDevice usbDevice) throws ToolboxException {
		// check partition is fat32
				String partitionType = usbDriveService.getPartitionType(usbDevice);
				if (!FAT32.equals(partitionType)) {
					logger.error("Wrong partition format : {}", partitionType);

					sendLogbackEnd(LogTypeEnum.ERROR,
							"Please use a USB drive that is formatted to FAT32. (0084)",
							TbxLogEventTypeEnum.USB_COPY,
							"usb.wrong.partition.0084",
                            TbxComTagEnum.TBX_TBX,
                            CommonUpdatesDownloadService.class.getSimpleName() + "." + "checkUsbPartitionType");

					throw new ToolboxException("screen.updateslist.download.usbchecks.wrong.partition");
				}
	}


	/**
	 * Check resource availability with a HEAD request.
	 * 
	 * @return Returns TRUE if the resource answers with a 2xx status, FALSE else
	 */
	private boolean isResourceAvailable(URL url) {
		boolean isAvailable;
		try {
			HttpHead httpHead = new HttpHead(url.toURI());

			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

			if (rboxService.isProfileDtbCloud() || RboxUtils.useProxy(url.toURI().toString())) {
				setupRequestViaProxy(httpHead, httpClientBuilder);
			}

			logger.info("Requesting {} ...", url.getPath());
			// A new client is built for every check; nothing is pooled between calls.
			HttpClient httpClient = httpClientBuilder.build();

			HttpResponse response = httpClient.execute(httpHead);
			logger.info("Status code : {}", response.getStatusLine().getStatusCode());

			isAvailable = response.getStatusLine().getStatusCode() / 100 == 2;
		} catch (IOException e) {
			logger.error("Error when during the request  : {}", e);
			isAvailable = false;
		} catch (URISyntaxException e) {
			logger.error("Error when parsing URL : {}", e);
			isAvailable = false;
		}
		return isAvailable;
	}

	/**
	 * Runs the actual transfer. ProcessProgression maps byte progress onto the monitor with weight
	 * RBOX_DOWNLOAD_RATIO (0.4), starting at 0. Its recorded total size is returned for the size
	 * metric. The proxy stays null when the R-Box is reached from the intranet.
	 */
	private long downloadStepCCS2IvIMap(URL url, File destFile, Properties messageProperties, TaskMonitoringBean monitor,
			Set<Thread> setOfThreadsToMonitor) throws ToolboxException {
		// initialize download progress to 0 in the overall process
		ProcessProgression taskProgression = new ProcessProgression(monitor.processProgressionProperty(),
				UpdatesDownloadConstants.Ratio.RBOX_DOWNLOAD_RATIO, monitor.processProgressionMessageProperty(), 0,
				"screen.updateslist.process.steps.dowload", 0);

		// Check if the URL must go through a proxy
		Proxy proxy = null;
		if (rboxService.isProfileDtbCloud() || RboxUtils.useProxy(url.toString())) {
			logger.info("R-Box is requested from the internet. Using proxy ...");
			try {
				proxy = settingsService.getProxyFromConfiguration(url.toURI());
			} catch (URISyntaxException e) {
				logger.error("Syntax error in URI : {}", e);
				// A malformed URI aborts with the generic technical error; the transfer is never
				// started.
				throw new ToolboxException("toolbox.technical.error");
			}
		} else {
			logger.info("R-Box is requested from intranet. Omitting proxy ...");
		}

		downloadService.downloadFile(url, destFile, taskProgression, messageProperties, proxy, setOfThreadsToMonitor,
				rboxService.getRboxCredentials());
		return taskProgression.getTotalSize();
	}

	/**
	 * Hidden entries are filtered out, so a drive holding only hidden system files counts as
	 * empty. A missing root, or a root that is not a directory, throws instead of returning false.
	 */
	@Override
	public boolean isUsbEmpty(USBStorageDevice usbDevice) throws ToolboxException {
		File[] files;
		if (usbDevice.getRootDirectory() != null && usbDevice.getRootDirectory().isDirectory()) {
			//get all visible files and folders
			files = usbDevice.getRootDirectory().listFiles(new FileFilter() { 
				public boolean accept(File file) {
					return !file.isHidden();
				}
			});

			return files.length == 0;
		}
		// should never happen, but just in case...
		throw new ToolboxException("toolbox.technical.exception");
	}
	
	/**
	 * Builds the log-name suffix from ccsType and the update type's message key. Any key other
	 * than the IVI, MAP or ASSETS labels falls to "IVC", e.g. ccsType 1 with an unrecognised label
	 * gives "_CCS1_IVC".
	 */
	private String getUpdateTypeSuffix(final int ccsType, String updateType){
		String cssType = "_CCS" + ccsType + "_";

		String updateTypeName;

		switch (updateType) {
			case UpdateTypesLabel.IVI_LABEL :
				updateTypeName = cssType + "IVI";
				break;
			case UpdateTypesLabel.MAP_LABEL :
				updateTypeName = cssType + "MAP";
				break;
			case UpdateTypesLabel.ASSETS_LABEL :
				updateTypeName = cssType + "ASSETS";
				break;
			default :
				updateTypeName = cssType + "IVC";
		}

		return updateTypeName;
	}

	/**
	 * Message keys of the update types that updateType is matched against; the private constructor
	 * prevents instances.
	 */
	private final class UpdateTypesLabel {

		public static final String IVC_LABEL = "labels.updates.types.ivc.full";
		public static final String IVI_LABEL = "labels.updates.types.ivi.full";
		public static final String MAP_LABEL = "labels.updates.types.map.full";
		public static final String ASSETS_LABEL = "labels.updates.types.assets.full";

		private UpdateTypesLabel() {

		}
	}
}
