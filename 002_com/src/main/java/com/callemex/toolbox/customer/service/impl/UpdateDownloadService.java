/*
 * Prepares map updates on a USB drive. For a full update it downloads one TAR archive into the
 * working directory, checks its extension and its MD5 against a response header, extracts it
 * straight onto the drive and verifies the files against a SHA-256 files.chk list, extracting once
 * more if that check fails. For partial updates it downloads several files, extracts each ISO into
 * the working directory, copies the result and the CHECKSUM.MD5 and ACTIONS.JSON metadata to the
 * drive, and verifies them by MD5 with one retry. Both paths report progress through
 * ProcessProgression objects bound to the shared Context properties, each stage owning a fixed
 * slice of the bar. The public entry points register the calling thread in Context's
 * running-downloads set so cancelRunningDownloads can interrupt it, and they reset that shared
 * state when they finish.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.constants.UpdateType;
import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.exception.ChecksumException;
import com.callemex.toolbox.customer.model.ChecksumFileKey;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.FileExtractionReport;
import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.customer.model.avnext.UpdateFile;
import com.callemex.toolbox.customer.service.IArchiveService;
import com.callemex.toolbox.customer.service.IChecksumService;
import com.callemex.toolbox.customer.service.IDownloadService;
import com.callemex.toolbox.customer.service.IHttpResourcesService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUncompressService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.customer.utils.FilesUtils;
import com.callemex.toolbox.customer.utils.PartialUpdateUtils;
import com.callemex.toolbox.customer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.customer.utils.UpdatesDownloadUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.InsufficientDiskSpaceException;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.callemex.toolbox.transverse.utils.Base64Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javafx.util.Pair;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Singleton, so one instance serves every download and keeps no per-download state in fields;
 * per-run data lives in locals and in the Context singleton, keyed by thread where needed.
 */
@Singleton
public class UpdateDownloadService extends AbstractService implements IUpdateDownloadService {

    /**
     * Matched case-insensitively, both against the update IDs returned for a partial request and
     * against downloaded file names, so "checksum.md5" also counts as this metadata file.
     */
    private static final String CHECKSUMS_MD5 = "CHECKSUM.MD5";
    /**
     * Partial-update metadata name, matched case-insensitively; on the drive this file is placed
     * inside the packages subfolder rather than at the folder root.
     */
    private static final String ACTIONS_JSON = "ACTIONS.JSON";

    /**
     * Subfolder name under the partial extraction folder: ISOs are extracted into it in the
     * working directory, and ACTIONS.JSON is copied into the same-named subfolder on the drive.
     */
    private static final String PACKAGES = "packages";
    /**
     * Appears only in the full-map retry log lines; the number of attempts is set by the nested
     * try blocks in prepareFullMapUpdate, so changing this value alone changes only the logged
     * text.
     */
    private static final int MAX_CHECKSUM_ATTEMPTS = 2;
    /**
     * Message key thrown whenever a write or read on the drive fails in a way the code treats as
     * the stick being pulled out.
     */
    private static final String MSG_ERROR_REMOVED_STICK = "msg.error.usb.copy.removedstick";

    /**
     * Progress slices, each passed to ProcessProgression as its share of the bar, with an offset.
     * Full map: download 0.4 from 0, extraction to USB 0.4 from 0.4, checksum 0.2 from 0.8.
     * Partial: download 0.4 from 0, extraction 0.2 from 0.4, USB copy 0.2 from 0.6, checksum 0.2
     * from 0.8. Each path sums to 1.0.
     */
    private static final double DOWNLOAD_RATIO = 0.4;
    private static final double USB_COPY_RATIO = 0.4;
    private static final double USB_COPY_PARTIAL_RATIO = 0.2;
    private static final double EXTRACTION_PARTIAL_RATIO = 0.2;
    private static final double CHECKSUM_RATIO = 0.2;
    /**
     * Reference list looked up inside the extracted full-map folder; each line holds a SHA-256
     * value and a relative path.
     */
    private static final String FILES_CHK = "files.chk";
    /**
     * Compared case-insensitively with FilenameUtils.getExtension, so "EU.tar" passes for a full
     * map and "A1.iso" for a partial one.
     */
    private static final String FULL_MAP_UPDATE_EXTENSION = "TAR";
    private static final String PARTIAL_MAP_UPDATE_EXTENSION = "ISO";
    /**
     * Folder names created at the root of the drive; the partial one is also used as the
     * extraction folder inside the working directory.
     */
    private static final String FULL_MAP_UPDATE_EXTRACT_FOLDER_TARGET = "TomTomNDSFull";
    private static final String PARTIAL_MAP_UPDATE_EXTRACT_FOLDER_TARGET = "TomTomNDSUpdate";
    /**
     * SLF4J-style pattern: the single {} is filled with the absolute path of the file that could
     * not be renamed.
     */
    private static final String HAS_NOT_BEEN_RENAMED_TO_ERROR_FORMAT = "{} has not been renamed to error format";

    /**
     * Tags passed to the log backend: the UPDATE_ constants go with error events, the UPDATES_
     * constants with the duration and size metrics.
     */
    private static final String UPDATE_FULL_MAP_UPDATE = "UpdateDownloadService.prepareFullMapUpdate";

    private static final String UPDATES_FULL_MAP_UPDATE = "UpdatesDownloadService.prepareFullMapUpdate";
    private static final String UPDATE_PARTIAL_MAP_UPDATE = "UpdateDownloadService.preparePartialMapUpdate";

    private static final String UPDATES_PARTIAL_MAP_UPDATE = "UpdatesDownloadService.preparePartialMapUpdate";

    /**
     * Configuration key whose value is parsed as a number of milliseconds and slept before the
     * partial USB copy and before each checksum pass; if the key is absent, parsing null throws
     * NumberFormatException.
     */
    private static final String PROCESS_TIME = "process.time.estimation.calculate.time.ms";
    /**
     * The %s is replaced by the per-run UUID so backend metrics from one run can be grouped.
     */
    private static final String DURATION_USB_CHECKSUM = "Duration of the USB checksum in seconds [tbxDownloadUUID:%s]";

    /**
     * Prefix for malformed-URL messages; the full-map path adds a further ": " after it.
     */
    private static final String MALFORMED_URL = "Malformed URL : ";
    private static final String SECONDS = "Seconds";
    private static final String LOG_USB_CHECKING = "Checking USB device ...";
    private static final String LOG_USB_COPY = "USB copy time : {} seconds.";
    private static final String LOG_USB_FAILED = "Check of USB failed: ";
    private static final String LOG_USB_CHECKSUM = "USB checksum time : {} seconds.";


    /**
     * Names passed to the ISO extractor as entries to skip, so they are not written into the
     * packages folder.
     */
    private static final Set<String> PARTIAL_MAP_FILES_TO_EXCLUDE = new HashSet<>(Arrays.asList("index.cms", "index.xml"));

    /**
     * Collaborators set once by the constructor and never reassigned.
     */
    private IUncompressService uncompressService;
    private IDownloadService downloadService;
    private IUsbDriveService usbDriveService;
    private IChecksumService checksumService;
    private ISystemService systemService;
    private IHttpResourcesService httpResourcesService;
    private IRegionalizationGeneriqueService regionalizationService;
    private IArchiveService archiveService;

    /**
     * Injected constructor; logBackendService is stored in a field declared in AbstractService
     * rather than here, since this class does not declare it.
     */
    @Inject
    public UpdateDownloadService(IDownloadService downloadService, IUsbDriveService usbDriveService,
                                 IUncompressService uncompressService, IChecksumService checksumService,
                                 ISystemService systemService, IHttpResourcesService httpResourcesService,
                                 IRegionalizationGeneriqueService regionalizationGeneriqueService,
                                 ILogBackendService logBackendService, IArchiveService archiveService) {
        super();
        this.downloadService = downloadService;
        this.usbDriveService = usbDriveService;
        this.uncompressService = uncompressService;
        this.checksumService = checksumService;
        this.systemService = systemService;
        this.httpResourcesService = httpResourcesService;
        this.regionalizationService = regionalizationGeneriqueService;
        this.logBackendService = logBackendService;
        this.archiveService = archiveService;
    }

    /**
     * Runs a full-map update on the calling thread. A TechnicalException is turned into a
     * ToolboxException carrying its user message, after the Context flags are reset; any other
     * exception passes through unchanged. In every case the finally block cleans the working
     * directory.
     */
    @Override
    public void downloadFullMapUpdate(String vin, String updateID, USBStorageDevice usbStorageDevice, Properties messageProperties)
            throws ToolboxException, ProxyAuthenticationException, InsufficientDiskSpaceException, BffException {
        initProcessProgression();
        // The set is cleared before adding, so cancelRunningDownloads interrupts only this thread
        // from here on.
        Context.getInstance().getRunningDownloads().clear();
        Context.getInstance().getRunningDownloads().add(Thread.currentThread());
        // The name shows up in the debug line that cancelRunningDownloads logs for each thread it
        // interrupts.
        Thread.currentThread().setName("FULL MAP UPDATE");
        logger.info("Starting download of a new FULL MAP update ...");
        try {
            // Everything from the server request to the final cleanup of the archive happens
            // inside this call.
            prepareFullMapUpdate(vin, updateID, usbStorageDevice, messageProperties);
        } catch (TechnicalException e) {
            String logMsg = "Technical exception has occured : " + e.getMessage();
            logger.error(logMsg);

            // These three resets are repeated after the try block because that copy runs only on
            // success, and the rethrow below would skip it.
            Context.getInstance().processingProperty().setValue(false);
            Context.getInstance().processProgressionMessageProperty().setValue("");
            Context.getInstance().getRunningDownloads().clear();

            throw new ToolboxException(e.getUserMessage());
        } finally {
            // Runs before the success-path resets below and also before a rethrown exception
            // leaves the method.
            systemService.cleanWorkingDirectory();
        }
        Context.getInstance().processingProperty().setValue(false);
        Context.getInstance().processProgressionMessageProperty().setValue("");
        Context.getInstance().getRunningDownloads().clear();
    }

    /**
     * Same shape as downloadFullMapUpdate, for a list of update IDs. TechnicalExceptions become
     * ToolboxExceptions, with a generic key when there is no user message. A ToolboxException with
     * a non-blank message is re-created from that message, which drops its original cause and
     * subclass.
     */
    @Override
    public void downloadPartialMapUpdates(String vin, List<String> listOfUpdateIDs, USBStorageDevice usbStorageDevice, Properties messageProperties)
            throws ToolboxException, ProxyAuthenticationException, InsufficientDiskSpaceException, BffException {
        initProcessProgression();
        Context.getInstance().getRunningDownloads().clear();
        Context.getInstance().getRunningDownloads().add(Thread.currentThread());
        Thread.currentThread().setName("PARTIAL MAP UPDATE");
        logger.info("Starting download of a new list of PARTIAL MAP updates");
        // Throws NullPointerException if the list is null, before any Context state beyond the
        // thread registration has changed.
        logger.info("Number of items to download : {}", listOfUpdateIDs.size());
        try {
            preparePartialMapUpdate(vin, listOfUpdateIDs, usbStorageDevice, messageProperties);
        } catch (TechnicalException e) {
            logger.error("A technical error has occured : ", e);
            Context.getInstance().processingProperty().setValue(false);
            Context.getInstance().processProgressionMessageProperty().setValue("");
            Context.getInstance().getRunningDownloads().clear();

            // A blank user message would give the UI no key to show, so "toolbox.technical.error"
            // is used instead.
            if (StringUtils.isNotBlank(e.getUserMessage())) {
                throw new ToolboxException(e.getUserMessage());
            } else {
                throw new ToolboxException("toolbox.technical.error");
            }
        } catch (ToolboxException e) {
            // Only the message survives the rewrap; a ToolboxException with a blank message is
            // rethrown as the same object.
            if (StringUtils.isNotBlank(e.getMessage())) {
                logger.error("An error has occured when preparePartialMapUpdate :  ", e);
                throw new ToolboxException(e.getMessage());
            }
            throw e;
        } finally {
            // Cleans the working directory on every exit, including after downloads already
            // completed or files already extracted.
            systemService.cleanWorkingDirectory();
        }
        Context.getInstance().processingProperty().setValue(false);
        Context.getInstance().processProgressionMessageProperty().setValue("");
        Context.getInstance().getRunningDownloads().clear();
    }

    /**
     * Runs the partial update in order: checks, server request, size estimate, download, MD5 check
     * of each ISO, USB check, ISO extraction into the working directory, copy to the drive,
     * metadata copy, checksum on the drive with one retry, then deletion of the downloaded files.
     * Any failure stops the chain, since each stage throws.
     */
    private void preparePartialMapUpdate(String vin, List<String> listOfUpdateIds, USBStorageDevice usbStorageDevice, Properties messageProperties)
            throws ToolboxException, TechnicalException, ProxyAuthenticationException, InsufficientDiskSpaceException, BffException {
        // The UUID is stored in Context under this thread's ID as a string, so other code can find
        // the identifier of the run on a given thread; here it only tags the metric descriptions.
        long threadId = Thread.currentThread().getId();
        String downloadIdentifier = UUID.randomUUID().toString();
        logger.debug("Generating download identifier for current thread = {} (thread ID = {})", downloadIdentifier, threadId);
        Context.getInstance().getDownloadIdentifiers().put(String.valueOf(threadId), downloadIdentifier);

        // Checks write permission and the configured minimum free space before any network call.
        checksBeforeDownload();
        pausableStep();
        logger.info("Requesting PARTIAL MAP PACKAGES");
        logger.info("Sending request :{} update IDs sent", listOfUpdateIds.size());
        // The returned list can include the ACTIONS.JSON and CHECKSUM.MD5 entries as well as the
        // ISOs; they are told apart later by their update ID.
        List<UpdateFile> listOfUpdatesToDownload = regionalizationService.requestMapPackages(vin, listOfUpdateIds);
        logger.info("Received response from Avnext. {} files to download", listOfUpdatesToDownload.size());

        logger.info("Estimate total size to download ...");
        // Sums the Content-Length of each resource to size the space check and the progress bar; a
        // malformed URL is only logged here and adds nothing, but the same URL throws a
        // TechnicalException when the download map is built below.
        long totalSize = 0;
        for (UpdateFile updateFile : listOfUpdatesToDownload) {
            try {
                totalSize += this.httpResourcesService.getResourceContentLength(new URL(updateFile.getDownloadUrl()));
            } catch (MalformedURLException e) {
                logger.error("Malformed URL : ", e);
            }
        }
        logger.info("Total size to download : {} Bytes", totalSize);

        File workingDirectoryFile = this.systemService.getWorkingDirectory();
        // The space check uses the download total only; the later extraction in the same directory
        // is not included in this figure.
        UpdatesDownloadUtils.checkRemainingSpaceOnWorkingDirectory(workingDirectoryFile, totalSize);
        pausableStep();
        // A single progression covers every file: its total is the summed size, so each
        // downloadFile call advances the same 0 to 0.4 slice.
        ProcessProgression downloadTaskProgression = new ProcessProgression(Context.getInstance().processProgressionProperty(), DOWNLOAD_RATIO,
                Context.getInstance().processProgressionMessageProperty(), 0, totalSize, new ArrayList<>(), "screen.display.map.process.steps.dowload",
                System.currentTimeMillis());

        List<File> listOfDownloadedFiles = new ArrayList<>();

        // Keyed by URL, so a duplicate URL collapses into one download, and iteration follows
        // HashMap order rather than the server's list order.
        Map<URL, File> mapOfUpdatesToDownload = new HashMap<>();
        for (UpdateFile updateFile : listOfUpdatesToDownload) {
            // The local name is the last path segment with any query string cut off:
            // ".../pkg/A1.ISO?sig=x" gives "A1.ISO". Two URLs ending in the same name share one
            // destination file.
            String[] fileName = FilenameUtils.getName(updateFile.getDownloadUrl()).split("\\?");
            File destFile = new File(this.systemService.getWorkingDirectory(), fileName[0]);
            try {
                mapOfUpdatesToDownload.put(new URL(updateFile.getDownloadUrl()), destFile);
            } catch (MalformedURLException e) {
                this.sendLogbackEnd(LogTypeEnum.ERROR,
                        MALFORMED_URL + e.getMessage(), TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                        "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UPDATE_PARTIAL_MAP_UPDATE);
                String logMsg = "MalformedURLException  : " + e.getMessage();
                logger.error(logMsg);
                throw new TechnicalException(4, e);
            }

        }
        // START - DOWNLOAD

        long startTime = System.currentTimeMillis();

        // Downloads run one after another on this thread, each given the running-downloads set so
        // cancellation reaches it.
        for (Map.Entry<URL, File> entry : mapOfUpdatesToDownload.entrySet()) {
            logger.debug("Downloading new item : {}", entry.getKey());
            downloadService.downloadFile(entry.getKey(), entry.getValue(), downloadTaskProgression, messageProperties, Context.getInstance().getRunningDownloads());
        }

        long endTime = System.currentTimeMillis();
        // BigDecimal.divide(BigDecimal, int) takes the int as a rounding mode (6 is half-even) and
        // keeps the dividend's scale of zero, so the result is a whole number of megabytes:
        // 1,572,864 bytes is 1.5 and logs as 2. The second division below behaves the same way, so
        // 2500 ms logs as 2 seconds.
        BigDecimal downloadedFilesSize = new BigDecimal(totalSize).divide(new BigDecimal(1024 * 1024), 6);
        logger.info("Downloaded files size : {} MB.", downloadedFilesSize);
        String descriptionSizeOfUpdate = "Size of the update downloaded in MB [tbxDownloadUUID:%s]";
        descriptionSizeOfUpdate = String.format(descriptionSizeOfUpdate, downloadIdentifier);

        this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionSizeOfUpdate,
                TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "download.file.size",
                TbxComTagEnum.TBX_TBX, UPDATES_PARTIAL_MAP_UPDATE, "Megabytes", String.valueOf(downloadedFilesSize));


        // Total time for download all the item 
        BigDecimal downloadToCacheTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
        logger.info("Download to cache time : {} seconds.", downloadToCacheTime);
        String descriptionDurationOfDownload = "Duration of the download to cache in seconds [tbxDownloadUUID:%s]";
        descriptionDurationOfDownload = String.format(descriptionDurationOfDownload, downloadIdentifier);

        this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDurationOfDownload, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "download.file.time",
                TbxComTagEnum.TBX_TBX, UPDATES_PARTIAL_MAP_UPDATE, "Seconds", String.valueOf(downloadToCacheTime));

        // START - CHECKSUM ON DOWNLOADED FILE
        startTime = System.currentTimeMillis();

        // Walks the server list rather than the map, so a file that was deduplicated above is
        // added to listOfDownloadedFiles once per list entry.
        for (UpdateFile updateFile : listOfUpdatesToDownload) {
            // Checking CANCEL
            pausableStep();

            String[] fileName = FilenameUtils.getName(updateFile.getDownloadUrl()).split("\\?");
            File destFile = new File(this.systemService.getWorkingDirectory(), fileName[0]);

            // Metadata entries are recognised by update ID and skip both checks, since they are
            // not ISOs; every other entry must end in ISO and match its MD5 header, or the run
            // stops.
            if (!ACTIONS_JSON.equalsIgnoreCase(updateFile.getUpdateId()) && !CHECKSUMS_MD5.equalsIgnoreCase(updateFile.getUpdateId())) {
                checkDownloadedFileExtension(destFile, UpdateType.PARTIAL_MAP);
                checkDownloadedFileChecksum(destFile, updateFile.getDownloadUrl(), messageProperties);
            }
            // Metadata files are collected too: getPartialMapMetadata later finds them in this
            // list by file name.
            listOfDownloadedFiles.add(destFile);
        }
        endTime = System.currentTimeMillis();

        BigDecimal checksumOnCacheTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
        logger.info("Checksum on cache time : {} seconds.", checksumOnCacheTime);
        String descriptionDurationOfCacheChecksum = "Duration of the cache checksum in seconds [tbxDownloadUUID:%s]";
        descriptionDurationOfCacheChecksum = String.format(descriptionDurationOfCacheChecksum, downloadIdentifier);

        this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDurationOfCacheChecksum, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "checksum.cache.duration",
                TbxComTagEnum.TBX_TBX, UPDATES_PARTIAL_MAP_UPDATE, "Seconds", String.valueOf(checksumOnCacheTime));


        // START - TEST USB
        logger.info(LOG_USB_CHECKING);
        try {
            // This first USB check uses the download size; it is repeated below with the size of
            // the extracted folder once that is known.
            usbDriveService.performUsbChecks(usbStorageDevice, totalSize);
        } catch (ToolboxException e) {
            String logMsg = LOG_USB_FAILED + e.getMessage();
            logger.error(logMsg);
            throw new ToolboxException(e.getMessage());
        }
        logger.info("USB device checks OK");

        // START - EXTRACTION

        File tomtomFolderOnWorkingDirectory = new File(workingDirectoryFile.getAbsolutePath(), PARTIAL_MAP_UPDATE_EXTRACT_FOLDER_TARGET);

        // Metadata is found by the downloaded file's name, not by update ID. Only CHECKSUM.MD5 is
        // required: a missing ACTIONS.JSON is not an error here.
        Map<String, File> metadataFiles = getPartialMapMetadata(listOfDownloadedFiles);
        if (!metadataFiles.containsKey(CHECKSUMS_MD5)) {
            logger.error("{} file not found !", CHECKSUMS_MD5);
            sendLogbackEnd(LogTypeEnum.ERROR,
                    CHECKSUMS_MD5 + " file not found !", TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UPDATE_PARTIAL_MAP_UPDATE);
            throw new ToolboxException("screen.display.map.download.checksum.file.chk.not.found.partial");
        }

        try {
            long extractionStartTime = System.currentTimeMillis();
            // The CHECKSUM.MD5 file is rewritten in place during extraction, so the copy placed on
            // the drive later is the filtered version.
            performPartialMapExtraction(listOfDownloadedFiles, new File(tomtomFolderOnWorkingDirectory, PACKAGES), messageProperties,
                    metadataFiles.get(CHECKSUMS_MD5));
            long extractionEndTime = System.currentTimeMillis();
            logger.debug("EXTRACTION PROCESS DURATION ====> {}", extractionEndTime - extractionStartTime);
        } catch (IOException e) {
            String logMsg = "An error has occurred during extraction : " + e.getMessage();
            logger.error(logMsg);
            sendLogbackEnd(LogTypeEnum.ERROR,
                    "An error has occurred during extraction :" + e.getMessage(),
                    TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UPDATE_PARTIAL_MAP_UPDATE);
            throw new TechnicalException(4, e);
        }

        // START - COPY TO USB

        long totalSizeToCopyOnUSB = FilesUtils.folderSize(tomtomFolderOnWorkingDirectory);
        // Checking CANCEL
        pausableStep();
        logger.info(LOG_USB_CHECKING);
        try {
            // Second USB check, now sized by the whole extracted folder in the working directory,
            // packages subfolder included.
            usbDriveService.performUsbChecks(usbStorageDevice, totalSizeToCopyOnUSB);
        } catch (ToolboxException e) {
            String logMsg = LOG_USB_FAILED + e.getMessage();
            logger.error(logMsg);
            throw new ToolboxException(e.getMessage());
        }
        logger.info("USB device checks OK");
        // The target folder on the drive is removed first so files from an earlier run cannot
        // remain beside the new ones and be missed by the checksum list.
        File tomTomFolderOnUsbDevice = new File(usbStorageDevice.getRootDirectory(), PARTIAL_MAP_UPDATE_EXTRACT_FOLDER_TARGET);

        if (tomTomFolderOnUsbDevice.exists()) {
            logger.info("{} already exists. Removing it ...", tomTomFolderOnUsbDevice.getAbsolutePath());
            try {
                FileUtils.deleteDirectory(tomTomFolderOnUsbDevice);
            } catch (IOException e) {
                String logMsg = "Unable to clean USB device : " + e.getMessage();
                logger.error(logMsg);

                this.sendLogbackEnd(LogTypeEnum.ERROR,
                        "Unable to clean USB device : " + e.getMessage(),
                        TbxLogEventTypeEnum.USB_COPY,
                        "toolbox.technical.exception", TbxComTagEnum.TBX_USB, UPDATE_PARTIAL_MAP_UPDATE);

                throw new TechnicalException(4, e);
            }
        }

        // Copy progress takes the 0.2 slice starting at 0.6, right after download and extraction,
        // sized by the extracted folder.
        ProcessProgression copyTaskProgression = new ProcessProgression(Context.getInstance().processProgressionProperty(), USB_COPY_PARTIAL_RATIO,
                Context.getInstance().processProgressionMessageProperty(), DOWNLOAD_RATIO + EXTRACTION_PARTIAL_RATIO, totalSizeToCopyOnUSB, new ArrayList<>(),
                "screen.display.map.process.steps.usbcopy", System.currentTimeMillis());
        try {
            // Waits the configured number of milliseconds before copying; an interrupt here, for
            // example from cancelRunningDownloads, ends the run with a TechnicalException.
            Thread.sleep(Long.valueOf(getConfig().getProperty(PROCESS_TIME)));
            String APP_CARRIED_COPY = "A close of application has been carried out during the copy : ";

        } catch (InterruptedException e) {
            String logMsg = "Interrupted thread " + e.getMessage();
            logger.error(logMsg);
            // Restores the interrupt flag, which catching InterruptedException clears, so code
            // further up the stack can still see the cancellation.
            Thread.currentThread().interrupt();
            this.sendLogbackEnd(LogTypeEnum.ERROR, "Interrupted thread: " + e.getMessage(), TbxLogEventTypeEnum.USB_COPY,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_USB, UPDATE_PARTIAL_MAP_UPDATE);

            throw new TechnicalException(4, e);
        }
        // ClosedByInterruptException is a subclass of IOException, so its catch must stay before
        // the IOException one or every interrupted copy would be reported as a removed stick.
        try {
            startTime = System.currentTimeMillis();

            // COPY
            FilesUtils.copyFolderWithMonitoring(tomtomFolderOnWorkingDirectory, tomTomFolderOnUsbDevice, copyTaskProgression, messageProperties);

            // Timing and the backend metric are reached only if the whole folder copy completed.
            endTime = System.currentTimeMillis();
            BigDecimal usbCopyTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
            logger.info(LOG_USB_COPY, usbCopyTime);
            String descriptionDurationWriting = "Duration of the USB writting in seconds [tbxDownloadUUID:%s]";
            descriptionDurationWriting = String.format(descriptionDurationWriting, downloadIdentifier);
            this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDurationWriting, TbxLogEventTypeEnum.USB_COPY, "usb.writting.duration",
                    TbxComTagEnum.TBX_USB, UPDATES_PARTIAL_MAP_UPDATE, SECONDS, String.valueOf(usbCopyTime));
        } catch (ClosedByInterruptException ce) {
            String logMsg = "A close of application has been carried out during the copy : " + ce.getMessage();
            logger.debug(logMsg);
            this.sendLogbackEnd(LogTypeEnum.ERROR, "A close of application has been carried out during the copy : " + ce.getMessage(),
                    TbxLogEventTypeEnum.USB_COPY,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_USB, UPDATE_PARTIAL_MAP_UPDATE);
            throw new ToolboxException(ce.getMessage());
        } catch (IOException e) {
            // Any other I/O failure during the copy is reported to the user as the drive having
            // been removed.
            logger.error("USB device has been removed !", e);
            this.sendLogbackEnd(LogTypeEnum.ERROR, "A close of application has been carried out during the copy : " + e.getMessage(),
                    TbxLogEventTypeEnum.USB_COPY, "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB, UPDATE_PARTIAL_MAP_UPDATE);
            throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
        }

        // Runs after the folder copy, so the deletion step above cannot remove the metadata;
        // CHECKSUM.MD5 lands at the folder root, where performPartialMapChecksumChecks looks for
        // it.
        performPartialMapMetadataCopy(tomTomFolderOnUsbDevice, new ArrayList<>(metadataFiles.values()));

        // Checking CANCEL
        pausableStep();

        // START - CHECKSUM
        logger.info("Starting checksum validation");

        try {
            startTime = System.currentTimeMillis();

            // Verifies every file listed in CHECKSUM.MD5 under the drive folder, by MD5; a single
            // mismatch throws ChecksumException naming the file.
            performPartialMapChecksumChecks(tomTomFolderOnUsbDevice, usbStorageDevice, messageProperties);

            endTime = System.currentTimeMillis();
            BigDecimal usbChecksumTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
            logger.info(LOG_USB_CHECKSUM, usbChecksumTime);
            String descriptionDurationUSbChecksum = String.format(DURATION_USB_CHECKSUM, downloadIdentifier);

            this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDurationUSbChecksum, TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration",
                    TbxComTagEnum.TBX_USB, UPDATES_PARTIAL_MAP_UPDATE, SECONDS, String.valueOf(usbChecksumTime));

        } catch (ChecksumException e) {
            logger.error("Checksum error", e);
            // Log the failing file
            logger.error("Checksum error for {}", e.getFileInError().getAbsolutePath());
            // The retry reads the drive again without copying anything, so it only passes if the
            // first mismatch came from a transient read.
            logger.info("Starting second checksum attempt ...");

            try {

                startTime = System.currentTimeMillis();

                performPartialMapChecksumChecks(tomTomFolderOnUsbDevice, usbStorageDevice, messageProperties);

                endTime = System.currentTimeMillis();
                BigDecimal usbChecksumTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
                logger.info(LOG_USB_CHECKSUM, usbChecksumTime);
                String descriptionDurationUSbChecksum = String.format(DURATION_USB_CHECKSUM, downloadIdentifier);

                this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDurationUSbChecksum, TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration",
                        TbxComTagEnum.TBX_USB, UPDATES_PARTIAL_MAP_UPDATE, SECONDS, String.valueOf(usbChecksumTime));
            } catch (ChecksumException e1) {
                logger.error("Second attempt to validate checksum on USB failed, ", e1);
                logger.error("Checksum failed for {}", e1.getFileInError().getAbsolutePath());
                // The failing file on the drive is renamed with a timestamp and an error suffix; a
                // failed rename is only logged and the same exception is still thrown.
                boolean renamed = renameFileInError(e1.getFileInError());
                if (!renamed) {
                    logger.error(HAS_NOT_BEEN_RENAMED_TO_ERROR_FORMAT, e1.getFileInError()
                            .getAbsolutePath());
                } else {
                    logger.info("{} has been renamed to timestamp.error format", e1.getFileInError().getAbsolutePath());
                }
                // Second attempt has failed
                this.sendLogbackEnd(LogTypeEnum.ERROR, "Sorry, the updates were not copied to your USB drive. Please try again",
                        TbxLogEventTypeEnum.USB_COPY, "usb.checksum.0101", TbxComTagEnum.TBX_TBX, UPDATE_PARTIAL_MAP_UPDATE);
                throw new ToolboxException("screen.display.map.download.checksum.invalid.partial");
            }
        }

        logger.info("Finished checksum validation !");
        // CLEANUP
        logger.info("PARTIAL MAP preparation finished. Cleaning working directory ...");
        // Removes each downloaded file, metadata included, from the working directory; the
        // extracted folder is not deleted here, and a failed delete is only logged.
        for (File downloadedFile : listOfDownloadedFiles) {
            logger.info("Deleting {}", downloadedFile.getAbsolutePath());
            deleteFileAfterProcess(downloadedFile);
            logger.info("{} successfully deleted", downloadedFile.getAbsolutePath());
        }
        logger.info("Process finished !");
    }

    /**
     * Builds a map from the two metadata names to the downloaded files whose names match them
     * case-insensitively; if two files match the same name, the later one wins. Any other file is
     * ignored.
     */
    private Map<String, File> getPartialMapMetadata(List<File> listOfDownloadedFiles) {
        Map<String, File> metadataFiles = new HashMap<>();
        for (File downloadedFile : listOfDownloadedFiles) {
            if (ACTIONS_JSON.equalsIgnoreCase(FilenameUtils.getName(downloadedFile.getAbsolutePath()))) {
                logger.info("Adding {} metadata file : {}", ACTIONS_JSON, downloadedFile.getAbsolutePath());
                metadataFiles.put(ACTIONS_JSON, downloadedFile);
            } else if (CHECKSUMS_MD5.equalsIgnoreCase(FilenameUtils.getName(downloadedFile.getAbsolutePath()))) {
                logger.info("Adding {} metadata file : {}", CHECKSUMS_MD5, downloadedFile.getAbsolutePath());
                metadataFiles.put(CHECKSUMS_MD5, downloadedFile);
            }
        }
        return metadataFiles;
    }

    /**
     * Fails fast with a message key before any download: first write permission on the working
     * directory, then free space in GB against the "minimal.space.working.directory.gb" setting.
     */
    private void checksBeforeDownload() throws ToolboxException {
        logger.info("Checking write permission on working directory ...");
        if (!this.systemService.checkWritePermissionOnWorkingDirectory(this.systemService.getWorkingDirectory())) {
            logger.error("No write permission on working directory");
            this.sendLogbackEnd(LogTypeEnum.ERROR, "You do not have permission to download the updates on this computer. Please contact your administrator",
                    TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "working.directory.write.permission",
                    TbxComTagEnum.TBX_TBX, "UpdateDownloadService.checksBeforeDownload");
            throw new ToolboxException("msg.error.startup.workingdirectory.write.permission");
        }
        logger.info("Write permission OK");
        logger.info("Checking available space on working directory");
        // The free bytes are converted to GB as a double, so 5.5 GB free against a setting of "10"
        // fails and 12.3 passes. The setting is parsed with Long.valueOf, so a decimal value such
        // as "2.5" throws NumberFormatException.
        double availableSpaceGB = FileSizeUtils.convertValue(this.systemService.getWorkingDirectory().getFreeSpace(), FileSizeUnits.B, FileSizeUnits.GB);
        if (availableSpaceGB < Long.valueOf(getConfig().getProperty("minimal.space.working.directory.gb"))) {
            logger.error("Not enough space on working directory. Required : {} ; Available : {}", Long.valueOf(getConfig().getProperty(
                    "minimal.space.working.directory.gb")), availableSpaceGB);
            this.sendLogbackEnd(LogTypeEnum.ERROR, "There is not enough space available on your computer. Please free up some disk space",
                    TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "working.directory.space.available",
                    TbxComTagEnum.TBX_TBX, "UpdateDownloadService.checksBeforeDownload");
            throw new ToolboxException("msg.error.startup.workingdirectory.space.available");
        }
        logger.info("Available space OK");
    }

    /**
     * Copies the metadata files into the drive folder, routing each by name. From
     * preparePartialMapUpdate only the two metadata names can arrive, since it passes the metadata
     * map's values.
     */
    private void performPartialMapMetadataCopy(File tomTomFolderOnUsbDevice, List<File> filesToCopy) throws TechnicalException {
        logger.info("Starting copy of metadata files");
        File destFile;

        for (File fileToCopy : filesToCopy) {
            // CHECKSUM.MD5 goes to the folder root, since performPartialMapChecksumChecks resolves
            // the paths it lists from there.
            if (CHECKSUMS_MD5.equalsIgnoreCase(FilenameUtils.getName(fileToCopy.getAbsolutePath()))) {
                destFile = new File(tomTomFolderOnUsbDevice, FilenameUtils.getName(fileToCopy.getAbsolutePath()));
            } else if (ACTIONS_JSON.equalsIgnoreCase(FilenameUtils.getName(fileToCopy.getAbsolutePath()))) {
                // ACTIONS.JSON is placed inside the packages subfolder, next to the extracted ISO
                // contents.
                destFile = new File(tomTomFolderOnUsbDevice, PACKAGES + File.separator + FilenameUtils.getName(fileToCopy.getAbsolutePath()));
            } else {
                logger.error("Unknown file ! {}", fileToCopy.getAbsolutePath());
                // Any other name stops the whole copy with a TechnicalException; files copied
                // before it stay on the drive.
                throw new TechnicalException(1);
            }

            try {
                logger.info("Copy {} to {}", fileToCopy.getAbsolutePath(), destFile.getAbsolutePath());
                // The packages folder normally exists already after the folder copy, but the
                // parent is created if missing so the copy below cannot fail for that reason.
                if (!destFile.getParentFile().exists()) {
                    logger.info("Creating parent directory : {}", destFile.getParentFile());
                    java.nio.file.Files.createDirectories(destFile.getParentFile().toPath());
                }
                // REPLACE_EXISTING lets a file left on the drive from the folder copy be
                // overwritten instead of raising FileAlreadyExistsException.
                java.nio.file.Files.copy(fileToCopy.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                String logMsg = "I/O exception has occured during copy " + e.getMessage();
                logger.error(logMsg);
                throw new TechnicalException(4, e);
            }
        }

        logger.info("Finished copy of metadata files");
    }

    /**
     * @param listOfDownloadedFiles                    List of files to extracts
     * @param packagesOfTomTomFolderOnWorkingDirectory Destination folder
     * @param messageProperties                        Message properties resource bundle
     * @param checksumMD5File                          Checksum MD5 file of the partial update
     */
    private void performPartialMapExtraction(List<File> listOfDownloadedFiles, File packagesOfTomTomFolderOnWorkingDirectory, Properties messageProperties,
                                             File checksumMD5File) throws TechnicalException, IOException {
        // START - ARCHIVE EXTRACTION
        if (packagesOfTomTomFolderOnWorkingDirectory.exists()) {
            // Stale contents from an earlier extraction are removed first; a delete failure
            // escapes as IOException and the caller turns it into a TechnicalException.
            logger.info("{} already exists. Removing it ...", packagesOfTomTomFolderOnWorkingDirectory.getAbsolutePath());
            FileUtils.deleteDirectory(packagesOfTomTomFolderOnWorkingDirectory);
        }
        // The progress total is the sum of all downloaded file lengths, metadata included, while
        // only ISOs are extracted, so the bar need not reach the end of its 0.2 slice.
        long totalSizeToExtractOnWorking = listOfDownloadedFiles.stream().mapToLong(File::length).sum();
        ProcessProgression extractionTaskProgression = new ProcessProgression(Context.getInstance().processProgressionProperty(), EXTRACTION_PARTIAL_RATIO,
                Context.getInstance().processProgressionMessageProperty(), DOWNLOAD_RATIO, totalSizeToExtractOnWorking, new ArrayList<>(),
                "screen.display.map.download.extracting", System.currentTimeMillis());

        // Checksum-related variables
        ChecksumFileKey checksumFileKey = ChecksumFileKey.HASH_KEY;
        // The checksum list is loaded once, keyed by hash, before any ISO is extracted.
        List<Pair<String, String>> listOfPairs = checksumService.loadChecksumMD5File(checksumMD5File, checksumFileKey);

        // Extraction
        logger.info("Starting extraction on USB device");
        for (File downloadedFile : listOfDownloadedFiles) {
            // Only files with an ISO extension are extracted; the metadata files in the list are
            // skipped here.
            if (PARTIAL_MAP_UPDATE_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(downloadedFile.getAbsolutePath()))) {
                logger.info("Extracting {} to {}", downloadedFile.getAbsolutePath(), packagesOfTomTomFolderOnWorkingDirectory.getAbsolutePath());
                // Each ISO's contents go into the packages folder, minus the two excluded index
                // names, and the returned reports describe what was extracted.
                List<FileExtractionReport> listOfFileExtractionhReport = archiveService.extractIsoRecursivelyWithMonitoring(downloadedFile,
                        packagesOfTomTomFolderOnWorkingDirectory.getAbsolutePath(), extractionTaskProgression, messageProperties,
                        PARTIAL_MAP_FILES_TO_EXCLUDE);

                // After each ISO, the loaded pairs are filtered by PartialUpdateUtils against that
                // ISO's extraction report, and the result is written back over CHECKSUM.MD5 with
                // the same hash key.
                List<Pair<String, String>> listOfPairsWithoutDuplicates = PartialUpdateUtils.removeDuplicatesFromChecksumMD5(listOfPairs, listOfFileExtractionhReport);
                checksumService.writeChecksumMD5File(listOfPairsWithoutDuplicates, checksumMD5File, checksumFileKey);

            }
        }
        logger.info("Finished extraction on working directory");
    }

    /**
     * Resets the shared progress bar and message and raises the processing flag; the entry points
     * call it before anything else, so the UI shows a fresh run.
     */
    private void initProcessProgression() {
        Context.getInstance().processProgressionProperty().setValue(0);
        Context.getInstance().processProgressionMessageProperty().set("");
        Context.getInstance().processingProperty().setValue(true);
    }

    /**
     * Runs the full-map update: server request, download, extension and MD5 checks, USB check,
     * extraction onto the drive, metadata extraction, then a SHA-256 check on the drive. On a
     * checksum failure the archive is extracted a second time and checked again, and the
     * downloaded archive is deleted only after success.
     */
    private void prepareFullMapUpdate(String vin, String updateID, USBStorageDevice usbStorageDevice, Properties messageProperties)
            throws TechnicalException, ToolboxException, ProxyAuthenticationException, InsufficientDiskSpaceException, BffException {

        // Assigned only in the non-empty branch; every later use is inside that branch.
        File destFile;
        long threadId = Thread.currentThread().getId();
        String downloadIdentifier = UUID.randomUUID().toString();
        logger.debug("Generating download identifier for current thread = {} (thread ID = {})", downloadIdentifier, threadId);
        Context.getInstance().getDownloadIdentifiers().put(String.valueOf(threadId), downloadIdentifier);

        // Runs before any network call, so a read-only or nearly full working directory fails
        // without contacting the server.
        checksBeforeDownload();

        pausableStep();
        logger.info("Requesting FULL MAP package ...");
        // Only the first returned file is used; if the server returns several for this ID, the
        // rest are ignored.
        List<UpdateFile> listOfUpdatesToDownload = regionalizationService.requestMapPackages(vin, Arrays.asList(updateID));
        logger.info("Found {} update file for {} update ID", listOfUpdatesToDownload.size(), updateID);

        if (!listOfUpdatesToDownload.isEmpty()) {

            logger.info("FULL MAP update will be downloaded from {}", listOfUpdatesToDownload.get(0).getDownloadUrl());

            UpdateFile updateToDownload = listOfUpdatesToDownload.get(0);

            // START - DOWNLOAD
            pausableStep();

            // Same naming rule as the partial path: the last URL segment with the query string cut
            // off, resolved in the working directory.
            String[] downloadUrl = FilenameUtils.getName(listOfUpdatesToDownload.get(0).getDownloadUrl()).split("\\?");
            String fileName = downloadUrl[0];
            File workingDirectory = this.systemService.getWorkingDirectory();
            destFile = new File(workingDirectory.getAbsolutePath(), fileName);
            logger.info("destination file : {}", destFile.getAbsolutePath());
            try {

                // Created inside the try so a MalformedURLException from new URL is caught below
                // and turned into a TechnicalException.
                long totalSize = this.httpResourcesService.getResourceContentLength(new URL(updateToDownload.getDownloadUrl()));
                // The space check uses the archive's Content-Length; extraction goes to the drive,
                // so no extra working space is reserved for it.
                UpdatesDownloadUtils.checkRemainingSpaceOnWorkingDirectory(workingDirectory, totalSize);
                // The download owns the 0 to 0.4 slice, sized by the same Content-Length used for
                // the space check.
                ProcessProgression taskProgression = new ProcessProgression(Context.getInstance().processProgressionProperty(), DOWNLOAD_RATIO,
                        Context.getInstance().processProgressionMessageProperty(), 0.0, totalSize, new ArrayList<>(), "screen.display.map.process.steps.dowload",
                        System.currentTimeMillis());

                logger.info("Starting download of FULL MAP update ...");
                long startTime = System.currentTimeMillis();
                // One download call; downloadMapAttempt itself does not retry.
                downloadMapAttempt(destFile, messageProperties, new URL(updateToDownload.getDownloadUrl()), taskProgression, Context.getInstance()
                        .getRunningDownloads());
                long endTime = System.currentTimeMillis();
                // Same integer-megabyte rounding as in the partial path, because of the
                // rounding-mode argument of divide.
                BigDecimal downloadedFilesSize = new BigDecimal(totalSize).divide(new BigDecimal(1024 * 1024), 6);
                logger.info("Downloaded files size : {} MB.", downloadedFilesSize);

                String descriptionSizeOfUpdate = "Size of the update downloaded in MB [tbxDownloadUUID:%s]";
                descriptionSizeOfUpdate = String.format(descriptionSizeOfUpdate, downloadIdentifier);

                this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionSizeOfUpdate,
                        TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "download.file.size",
                        TbxComTagEnum.TBX_TBX, UPDATES_FULL_MAP_UPDATE, "Megabytes", String.valueOf(downloadedFilesSize));

                BigDecimal downloadToCacheTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
                logger.info("Download to cache time : {} seconds.", downloadToCacheTime);
                String descriptionDurationDownloadToCache = "Duration of the download to cache in seconds [tbxDownloadUUID:%s]";
                descriptionDurationDownloadToCache = String.format(descriptionDurationDownloadToCache, downloadIdentifier);

                this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDurationDownloadToCache, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                        "download.file.time", TbxComTagEnum.TBX_TBX, UPDATES_FULL_MAP_UPDATE, "Seconds", String.valueOf(downloadToCacheTime));
            } catch (MalformedURLException e) {
                String logMsg = MALFORMED_URL + e.getMessage();
                logger.error(logMsg);
                this.sendLogbackEnd(LogTypeEnum.ERROR, MALFORMED_URL + ": " + e.getMessage(), TbxLogEventTypeEnum.USB_COPY,
                        "toolbox.technical.exception", TbxComTagEnum.TBX_USB, UPDATE_FULL_MAP_UPDATE);

                throw new TechnicalException(4, e);
            }
            // CHECKING FILE
            logger.info("Checking downloaded file ...");
            // The archive must end in TAR; otherwise a ToolboxException is thrown and the
            // downloaded file stays in the working directory.
            checkDownloadedFileExtension(destFile, UpdateType.FULL_MAP);

            // PAUSE : CHECKSUM
            pausableStep();

            long startTime = System.currentTimeMillis();
            // Compares the file's MD5 with the one announced by the server for the same URL.
            checkDownloadedFileChecksum(destFile, updateToDownload.getDownloadUrl(), messageProperties);
            long endTime = System.currentTimeMillis();

            BigDecimal checksumOnCacheTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
            logger.info("Checksum on cache time : {} seconds.", checksumOnCacheTime);

            String descriptionCacheChecksum = "Duration of the cache checksum in seconds [tbxDownloadUUID:%s]";
            descriptionCacheChecksum = String.format(descriptionCacheChecksum, downloadIdentifier);
            this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionCacheChecksum, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "checksum.cache.duration", TbxComTagEnum.TBX_TBX, UPDATES_FULL_MAP_UPDATE, SECONDS, String.valueOf(checksumOnCacheTime));

            // START - TEST USB
            logger.info(LOG_USB_CHECKING);
            try {
                // Sized by the compressed archive length, since the extracted size is not known
                // yet.
                usbDriveService.performUsbChecks(usbStorageDevice, destFile.length());
            } catch (ToolboxException e) {
                String logMsg = LOG_USB_FAILED + e.getMessage();
                logger.error(logMsg);
                // Delete the downloaded file when the USB checks fail
                deleteFileAfterProcess(destFile);
                // Only the message of the USB exception is kept; the archive was deleted just
                // above, so a retry downloads it again.
                throw new ToolboxException(e.getMessage());
            }

            // START - EXTRACTION
            ProcessProgression taskProgression = new ProcessProgression(Context.getInstance().processProgressionProperty(), USB_COPY_RATIO,
                    Context.getInstance().processProgressionMessageProperty(), DOWNLOAD_RATIO, destFile.length(), new ArrayList<>(),
                    "screen.display.map.process.steps.usbcopy", System.currentTimeMillis());
            // The taskProgression built above gives extraction the 0.4 slice from 0.4, sized by
            // the archive length; it is reused for the second extraction.
            logger.info("Extracting file to {} ...", usbStorageDevice.getRootDirectory().getAbsolutePath());

            // Target layout on the drive: <root>/<full-map folder>/<archive base name>, so
            // "EU.TAR" extracts into ".../EU".
            File parentDestFolder = new File(usbStorageDevice.getRootDirectory().getAbsolutePath() + File.separator + FULL_MAP_UPDATE_EXTRACT_FOLDER_TARGET);
            File destFolder = new File(parentDestFolder, FilenameUtils.getBaseName(destFile.getAbsolutePath()));
            // An existing folder for this archive is removed so files from an earlier extraction
            // cannot mix with the new ones.
            if (destFolder.exists()) {
                try {
                    logger.info("{} folder already exists. Cleaning ...", destFolder.getAbsolutePath());
                    FileUtils.deleteDirectory(destFolder);
                    logger.info("{} successfully deleted", destFolder.getAbsolutePath());
                } catch (IOException e) {
                    String logMsg =
                            "Unable to clean " + destFolder.getAbsolutePath() + " on USB drive : " + destFolder.getAbsolutePath() + " : " + e.getMessage();
                    logger.error(logMsg);
                    throw new TechnicalException(4, e);
                }
            } else if (!parentDestFolder.exists()) {
                logger.info("Creating {} ...", parentDestFolder.getAbsolutePath());
            }

            try {
                // A failure to create the folder is reported as a removed stick, since the drive
                // root was reachable moments before.
                java.nio.file.Files.createDirectories(destFolder.toPath());
            } catch (IOException e) {
                logger.error("Unable to create {} folder : {}", destFolder.getAbsolutePath(), e);
                throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
            }

            logger.info("Starting extraction of {} to {}", destFile.getAbsolutePath(), destFolder.getAbsolutePath());
            try {
                startTime = System.currentTimeMillis();

                // Extracts straight onto the drive without a copy in the working directory, so
                // this stage is also the USB write.
                uncompressService.uncompressTarFile(destFile, destFolder.getAbsolutePath(), taskProgression, messageProperties);

                endTime = System.currentTimeMillis();
                BigDecimal usbCopyTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
                logger.info(LOG_USB_COPY, usbCopyTime);
                String descriptionUsbWriting = "Duration of the USB writing in seconds [tbxDownloadUUID:%s]";
                descriptionUsbWriting = String.format(descriptionUsbWriting, downloadIdentifier);
                this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionUsbWriting, TbxLogEventTypeEnum.USB_COPY, "copy.usb.duration",
                        TbxComTagEnum.TBX_USB, UPDATES_FULL_MAP_UPDATE, SECONDS, String.valueOf(usbCopyTime));

            } catch (FileNotFoundException fne) {
                // A FileNotFoundException during extraction is taken as the drive having been
                // pulled out.
                logger.error("Removed key: ", fne);
                this.sendLogbackEnd(LogTypeEnum.ERROR, "Removed key:" + fne.getMessage(), TbxLogEventTypeEnum.USB_COPY, "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
                        UPDATE_FULL_MAP_UPDATE);
                throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
            }

            // Extract metadata file
            String metadataFileName = FilenameUtils.getBaseName(destFile.getAbsolutePath()) + ".meta.xml";
            // The metadata name is the archive's base name plus ".meta.xml" ("EU.TAR" gives
            // "EU.meta.xml"), extracted beside the target folder rather than inside it.
            logger.info("Extracting {} to {}", metadataFileName, parentDestFolder.getAbsolutePath());
            try {
                uncompressService.extractSpecificFileFromTar(metadataFileName, parentDestFolder, destFile);
            } catch (FileNotFoundException e) {
                logger.error("{} not does not exist in archive : {}", metadataFileName, e);
                // A missing metadata entry is reported with the invalid-checksum message key.
                throw new ToolboxException("screen.display.map.download.checksum.invalid");
            }

            // Checking pause
            pausableStep();

            // CHECKSUM

            logger.info("Performing checksum checks on {} ...", destFolder.getAbsolutePath());
            // Used only in the debug lines; it reads 1 for the first check and 2 for the retry.
            int numberOfAttempt = 1;
            try {
                startTime = System.currentTimeMillis();

                // Throws ChecksumException on a mismatch, and ToolboxException on any other
                // failure, which skips the retry.
                performFullMapChecksumChecks(destFolder.getAbsolutePath(), usbStorageDevice, messageProperties);

                endTime = System.currentTimeMillis();
                BigDecimal usbChecksumTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
                logger.info(LOG_USB_CHECKSUM, usbChecksumTime);
                String descriptionDurationUsbChecksum = "Duration of the USB checksum in seconds [tbxDownloadUUID:%s]";
                descriptionDurationUsbChecksum = String.format(descriptionDurationUsbChecksum, downloadIdentifier);
                this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionDurationUsbChecksum, TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration",
                        TbxComTagEnum.TBX_USB, UPDATES_FULL_MAP_UPDATE, SECONDS, String.valueOf(usbChecksumTime));

            } catch (ChecksumException e) {
                // A mismatch leads to one full re-extraction followed by one more check.
                logger.error(" Checksum invalid ", e);
                logger.debug("Starting checksum on USB: attempt {}/{}...", numberOfAttempt, MAX_CHECKSUM_ATTEMPTS);
                // deleteFileAfterProcess only logs a failed delete, so the re-extraction below
                // runs whether or not the folder was removed.
                deleteFileAfterProcess(parentDestFolder);

                try {
                    startTime = System.currentTimeMillis();
                    // Re-extracts into the same folder with the same progression object, so the
                    // bar follows the same 0.4 slice again.
                    uncompressService.uncompressTarFile(destFile, destFolder.getAbsolutePath(), taskProgression, messageProperties);
                    endTime = System.currentTimeMillis();
                    BigDecimal usbCopyTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
                    logger.info(LOG_USB_COPY, usbCopyTime);
                    String descriptionUsbWriting = "Duration of the USB writing in seconds [tbxDownloadUUID:%s]";
                    descriptionUsbWriting = String.format(descriptionUsbWriting, downloadIdentifier);
                    this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionUsbWriting, TbxLogEventTypeEnum.USB_COPY, "usb.writting.duration",
                            TbxComTagEnum.TBX_USB, UPDATES_FULL_MAP_UPDATE, SECONDS, String.valueOf(usbCopyTime));

                } catch (FileNotFoundException fne) {
                    logger.error("Removed key: ", fne);
                    this.sendLogbackEnd(LogTypeEnum.ERROR,
                            "Your USB drive was removed too soon. Please try again", TbxLogEventTypeEnum.USB_COPY, "error.usb.copy.removedstick.0012",
                            TbxComTagEnum.TBX_USB, UPDATE_FULL_MAP_UPDATE);
                    throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
                }

                try {
                    // Counter moved to 2 before the second check so the debug line reads "attempt
                    // 2/2".
                    numberOfAttempt++;
                    logger.debug("Starting checksum on USB: attempt {}/{}...", numberOfAttempt, MAX_CHECKSUM_ATTEMPTS);
                    startTime = System.currentTimeMillis();

                    // Last check; a second mismatch is final and is handled by the catch below.
                    performFullMapChecksumChecks(destFolder.getAbsolutePath(), usbStorageDevice, messageProperties);

                    endTime = System.currentTimeMillis();
                    BigDecimal usbChecksumTime = new BigDecimal(endTime - startTime).divide(new BigDecimal(1000), 6);
                    logger.info(LOG_USB_CHECKSUM, usbChecksumTime);
                    String descriptionUsbChecksum = "Duration of the USB checksum in seconds [tbxDownloadUUID:%s]";
                    descriptionUsbChecksum = String.format(descriptionUsbChecksum, downloadIdentifier);
                    this.sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionUsbChecksum, TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration",
                            TbxComTagEnum.TBX_USB, UPDATES_FULL_MAP_UPDATE, SECONDS, String.valueOf(usbChecksumTime));
                } catch (ChecksumException e1) {
                    logger.error("Second attempt to validate checksum on USB failed, ", e1);
                    // Log the failing file
                    logger.error("Checksum failed for {}", e1.getFileInError().getAbsolutePath());
                    // The failing file on the drive gets a timestamped error name; a failed rename
                    // is only logged and the exception is still thrown.
                    boolean renamed = renameFileInError(e1.getFileInError());
                    if (!renamed) {
                        logger.error(HAS_NOT_BEEN_RENAMED_TO_ERROR_FORMAT, e1.getFileInError().getAbsolutePath());
                    } else {
                        logger.info("{} has been renamed to timestamp.error format", e1.getFileInError().getAbsolutePath());
                    }
                    // Second attempt has failed
                    this.sendLogbackEnd(LogTypeEnum.ERROR, "Sorry, the updates were not copied to your USB drive. Please try again",
                            TbxLogEventTypeEnum.USB_COPY, "checksum.incorrect.0079", TbxComTagEnum.TBX_TBX, UPDATE_FULL_MAP_UPDATE);

                    throw new ToolboxException("screen.display.map.download.checksum.invalid");
                }
            }
            logger.info("FULL MAP UPDATE has been successfully prepared on USB device");

            logger.info("Downloading file on working directory will be deleted : {} ...", destFile.getAbsolutePath());
            // The archive is deleted only after the drive has passed the checksum, so both failed
            // attempts above still had it available for re-extraction.
            deleteFileAfterProcess(destFile);

        } else {
            // No file came back for the ID, so there is nothing to download; the user gets the
            // empty-list message.
            logger.error("No update file found for {}", updateID);
            this.sendLogbackEnd(LogTypeEnum.ERROR, "No update found for VIN", TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "msg.general.info", TbxComTagEnum.TBX_TBX, UPDATE_FULL_MAP_UPDATE);

            throw new ToolboxException("msg.error.updateslist.emptylist");
        }
    }

    /**
     * Interrupts every thread in the shared running-downloads set, cleans the working directory,
     * then resets the shared state. interrupt() returns at once, so the download threads stop at
     * their own next blocking call or interrupt check.
     */
    @Override
    public void cancelRunningDownloads() throws ToolboxException {
        // The count is read before anything changes, so it reflects what is about to be
        // interrupted.
        logger.info("Cancel downloads request : {} running downloads will be aborted", Context.getInstance().getRunningDownloads().size());

        for (Thread threadToKill : Context.getInstance().getRunningDownloads()) {
            logger.info("Interrupting {} campaign", threadToKill.getId());
            // Every thread is interrupted first and again in a second pass, so each download is
            // asked to stop as early as possible.
            threadToKill.interrupt();
        }
        for (Thread threadToKill : Context.getInstance().getRunningDownloads()) {
            logger.debug("Killing running thread : ID = {} ; NAME = {}", threadToKill.getId(), threadToKill.getName());
            // Killing thread by interrupting it
            threadToKill.interrupt();
        }
        // The working directory is cleaned only after the threads are interrupted.
        systemService.cleanWorkingDirectory();
        // These resets clear shared Context state; the interrupted download thread also resets the
        // processing flag and the thread set when its own entry point unwinds.
        Context.getInstance().getRunningDownloads().clear();
        Context.getInstance().getTotalDownloadSize().clear();
        Context.getInstance().processingProperty().set(false);
    }

    /**
     * Delete file
     *
     * @param destFile File to delete
     */
    private void deleteFileAfterProcess(File destFile) {
        // Files.delete removes a file or an empty directory; any IOException, a missing path
        // included, is logged and swallowed, so callers always continue.
        try {
            java.nio.file.Files.delete(destFile.toPath());
            logger.info("{} has been successfully deleted !", destFile.getAbsolutePath());
        } catch (IOException e) {
            logger.error("Error when deleting file : ", e);
            logger.error("{} has NOT been successfully deleted ! Please check your working directory", destFile.getAbsolutePath());
        }
    }

    /**
     * Allows to download Full map Update file.
     *
     * @throws ToolboxException
     * @throws ProxyAuthenticationException
     */
    private void downloadMapAttempt(File destFile, Properties messageProperties, URL url, ProcessProgression taskProgression,
                                    Set<Thread> runningDownloads) throws ToolboxException, ProxyAuthenticationException {
        // Hands the download to downloadService with the shared running-downloads set, so a cancel
        // can reach it; exceptions from the download propagate unchanged.
        logger.info("Starting download of MAP UPDAte. URL : {} ; destination file : {}", url, destFile.getAbsolutePath());
        downloadService.downloadFile(url, destFile, taskProgression, messageProperties, runningDownloads);
        logger.info(" MAP UPDATE download succesfull!");
    }

    /**
     * Compares the file's extension, case-insensitively, with the one expected for the update
     * type, logging and throwing a ToolboxException on a mismatch.
     */
    private void checkDownloadedFileExtension(File destFile, UpdateType updateType) throws ToolboxException {
        logger.info("Checking downloaded file extension : {}", destFile.getAbsolutePath());
        String extension;

        // Any type other than the two map types falls back to TAR, the full-map rule.
        switch (updateType) {
            case FULL_MAP:
                extension = FULL_MAP_UPDATE_EXTENSION;
                break;
            case PARTIAL_MAP:
                extension = PARTIAL_MAP_UPDATE_EXTENSION;
                break;
            default:
                extension = FULL_MAP_UPDATE_EXTENSION;
                break;
        }

        // FilenameUtils.getExtension gives the text after the last dot: "A1.tar.iso" yields "iso"
        // and passes for a partial map.
        if (!extension.equalsIgnoreCase(FilenameUtils.getExtension(destFile.getAbsolutePath()))) {
            logger.error("Wrong file extension ! {}. Expected extension: {}", FilenameUtils.getExtension(destFile.getAbsolutePath()), extension);
            String description = "Wrong file extension ! " + FilenameUtils.getExtension(destFile.getAbsolutePath()) + ". Expected extension: " + extension;
            this.sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "bad.extension.0001",
                    TbxComTagEnum.TBX_TBX, "UpdateDownloadService.checkDownloadedFileExtension");

            throw new ToolboxException("screen.display.map.download.filechecks.map");
        }

        logger.info("Success extension check !");

    }

    /**
     * Validation of checksum of file.
     *
     * @throws ToolboxException
     * @throws TechnicalException
     */
    private void checkDownloadedFileChecksum(File destFile, String resourceUrl, Properties messageProperties) throws ToolboxException, TechnicalException {
        // Gets the expected MD5 from the server's response headers for the URL, computes the
        // file's MD5, and throws ToolboxException if the two differ, ignoring case.
        logger.info("Checking downloaded file MD5 checksum : {}", destFile.getAbsolutePath());
        String md5Checksum = "";
        // The progress message is switched to the checksum text before the header request, so it
        // shows during the network call as well.
        Context.getInstance().processProgressionMessageProperty().set(messageProperties.getProperty("screen.display.map.download.running.checksum"));
        try {
            // MalformedURLException is a subclass of IOException, so a bad URL here ends in the
            // TechnicalException below.
            HttpResponse response = this.httpResourcesService.checkResource(new URL(resourceUrl));
            for (Header header : response.getAllHeaders()) {
                // Both header names are accepted; if several matching headers are present, the
                // last non-blank one processed sets the expected value.
                if ("Content-MD5".equals(header.getName()) || "x-goog-hash".equals(header.getName())) {
                    if (StringUtils.isNotBlank(header.getValue())) {
                        // The "md5=" prefix is removed before decoding, and the result is
                        // left-padded with '0' to 32 characters, so a 31-character value gains one
                        // leading zero before the comparison.
                        md5Checksum = StringUtils.leftPad(Base64Utils.decodeOn16Octets(header.getValue()
                                        .replace("md5=", "")),
                                32, '0');
                    }

                }
            }
            // Computed over the whole file; for large archives this step takes most of the
            // checksum stage's time.
            String calculatedMd5Checksum = checksumService.getChecksumOfFile(destFile, ChecksumAlgorithm.MD5);

            if (!md5Checksum.equalsIgnoreCase(calculatedMd5Checksum)) {
                logger.error("Downloaded file has wrong MD5 checksum. Expected checksum : {} ; Actual checksum : {}", md5Checksum, calculatedMd5Checksum);
                String description = "Downloaded file has wrong MD5 checksum. Expected checksum :" + md5Checksum + " ; Actual checksum : " + calculatedMd5Checksum;
                this.sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "checksum.incorrect.0082",
                        TbxComTagEnum.TBX_TBX, "UpdateDownloadService.checkDownloadedFileChecksum");

                throw new ToolboxException("screen.display.map.download.checksum.files.invalid");
            }
        } catch (IOException e) {
            // Network errors during the header request and read errors while hashing both end up
            // here.
            String logMsg = "Error when calculating checksum of file " + destFile.getAbsolutePath() + " : " + e.getMessage();
            logger.error(logMsg);
            throw new TechnicalException(4, e);
        }
        logger.info("Checksum success !");
    }

    /**
     * Checks the checksum of each file extracted on the USB device against the files.chk reference file
     *
     * @param folderPath       Extraction folder on the USB device
     * @param usbDevice        USB device
     * @param messageProperties message properties
     * @throws ToolboxException An error has occurred when performing
     * @throws ChecksumException checksum has failed
     */
    private void performFullMapChecksumChecks(String folderPath, USBStorageDevice usbDevice, Properties messageProperties)
            throws ToolboxException, ChecksumException {

        // Verifies the extracted full-map folder against its files.chk with SHA-256, using the 0.2
        // progress slice from 0.8 sized by the folder. The configured sleep runs first, and an
        // interrupt there only restores the flag and continues.
        File sourceDirectory = new File(folderPath);

        ProcessProgression checksumProgression = new ProcessProgression(Context.getInstance().processProgressionProperty(), CHECKSUM_RATIO,
                Context.getInstance().processProgressionMessageProperty(), 0.8, FilesUtils.folderSize(sourceDirectory), new ArrayList<>(),
                "screen.display.map.process.steps.checksum", System.currentTimeMillis());
        try {
            Thread.sleep(Long.valueOf(getConfig().getProperty(PROCESS_TIME)));
        } catch (InterruptedException e) {
            logger.error("Interrupted thread : ", e);
            Thread.currentThread().interrupt();
        }

        logger.info("Starting checksum check ...");

        // If the folder or the drive root is not a directory, the method returns without checking
        // anything and without throwing.
        if (sourceDirectory.isDirectory()) {
            if (usbDevice.getRootDirectory().isDirectory()) {
                // getName of the plain constant returns "files.chk" unchanged; the file is
                // expected at the top of the extracted folder.
                File filesChk = new File(sourceDirectory.getPath(), FilenameUtils.getName(FILES_CHK));

                // A missing reference file stops the process with a ToolboxException, which
                // callers do not retry.
                if (!filesChk.exists()) {
                    logger.error("{} not found !", filesChk.getAbsolutePath());
                    String logDescription = "Sorry, the updates were not copied to your USB drive. Please try again!." + filesChk.getAbsolutePath() + "not found";
                    this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "checksum.incorrect.0100",
                            TbxComTagEnum.TBX_USB, "UpdateDownloadService.performFullMapChecksumChecks");
                    throw new ToolboxException("screen.display.map.download.checksum.file.chk.not.found");
                }

                logger.debug("Found FILES.CHK under {}", filesChk.getAbsolutePath());

                // Delegates line-by-line checking; only a ChecksumException from there leads to a
                // second attempt in prepareFullMapUpdate.
                checksumWithReferenceFile(sourceDirectory, filesChk, checksumProgression, messageProperties, ChecksumAlgorithm.SHA256);
            }
        }

    }

    /**
     * Checks the checksum of each file copied on the USB device for partial map updates.
     *
     * @param folder            Directory to checksum on USB device
     * @param usbDevice         USB device
     * @param messageProperties Message properties resource bundle
     */
    private void performPartialMapChecksumChecks(File folder, USBStorageDevice usbDevice, Properties messageProperties)
            throws ToolboxException, ChecksumException {

        // Same 0.2 slice from 0.8 as the full-map check, sized by the drive folder, so a retry
        // redraws the same part of the bar.
        ProcessProgression checksumTaskProgression = new ProcessProgression(Context.getInstance().processProgressionProperty(), CHECKSUM_RATIO,
                Context.getInstance().processProgressionMessageProperty(), 0.8, FilesUtils.folderSize(folder), new ArrayList<>(),
                "screen.display.map.process.steps.checksum", System.currentTimeMillis());

        try {
            // Unlike the full-map check, an interrupt during this wait ends the run with a
            // ToolboxException.
            Thread.sleep(Long.parseLong(getConfig().getProperty(PROCESS_TIME)));
        } catch (InterruptedException e) {
            logger.error("Interrupted thread", e);
            Thread.currentThread().interrupt();
            throw new ToolboxException("toolbox.technical.error");
        }

        logger.info("Starting checksum checks on {} directory ...", folder.getAbsolutePath());

        // If either directory is missing the method returns without checking, so nothing is thrown
        // and the caller treats the drive as valid.
        if (folder.isDirectory() && usbDevice.getRootDirectory().isDirectory()) {
            File checksumMD5 = new File(folder, CHECKSUMS_MD5);

            if (!checksumMD5.exists()) {
                logger.error("{} not found !", checksumMD5.getAbsolutePath());
                String logDescription =
                        "Sorry, the updates were not copied to your USB drive. Please try again!." + checksumMD5.getAbsolutePath() + "not found";
                this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "checksum.incorrect.0100",
                        TbxComTagEnum.TBX_USB, "UpdateDownloadService.performPartialMapChecksumChecks");
                throw new ToolboxException("screen.display.map.download.checksum.file.not.on.usb.partial");
            } else {
                logger.info("{} found !", checksumMD5.getAbsolutePath());
                // The copied CHECKSUM.MD5 is both the reference list and one of the folder's
                // files; the paths it lists are resolved under this folder.
                checksumWithReferenceFile(folder, checksumMD5, checksumTaskProgression, messageProperties, ChecksumAlgorithm.MD5);
            }
        }
    }

    /**
     * Allows to perform checksum of a file with checksum.
     *
     * @param sourceDirectory   Directory to validate checksum
     * @param checksumFile      File reference containing checksums and file list
     * @param processProgression Tracking progression of checksum
     * @param messageProperties Message properties resource bundle
     * @param checksumAlgorithm  Checksum algorithm
     */
    private void checksumWithReferenceFile(File sourceDirectory, File checksumFile,
                                           ProcessProgression processProgression, Properties messageProperties, ChecksumAlgorithm checksumAlgorithm) throws ToolboxException, ChecksumException {
        // Reads the reference file as UTF-8 lines and checks each in order, adding up the bytes
        // checked for the progress bar. An empty or malformed file throws ToolboxException; a
        // mismatch throws ChecksumException, which is not caught here.
        try {

            List<String> lines = FileUtils.readLines(checksumFile, StandardCharsets.UTF_8);
            logger.debug("Found {} lines from FILES.CHK", lines.size());

            long processedSize = 0;

            // An empty reference file is rejected, since otherwise the loop would run zero times
            // and every check would pass.
            if (lines.isEmpty()) {
                logger.error("CHECKSUM.MD5 empty!");
                this.sendLogbackEnd(LogTypeEnum.ERROR, "CHECKSUM.MD5 empty!",
                        TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "checksum.incorrect.0100", TbxComTagEnum.TBX_USB,
                        "UpdateDownloadService.checksumWithReferenceFile");
                throw new ToolboxException("message.errError.updateDownloadService.checksumMd5.not.consistent");
            }

            for (String line : lines) {
                logger.debug("Read new line from FILES.CHK : {}", line);

                // Called once per line, so a long list can be stopped between files rather than
                // only between stages.
                pausableStep();
                // processedSize is a running total carried through the loop: each valid line adds
                // the file's length to the value returned for the previous line.
                processedSize = startChecksumValidation(sourceDirectory, checksumAlgorithm, processedSize, line);

                //Set the progress value
                ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);

                // The new running total is stored after the progress update, so the bar uses bytes
                // checked rather than lines.
                processProgression.setProcessedSize(processedSize);

            }

        } catch (IOException e) {
            // Only read errors on the reference file itself land here; read errors while hashing a
            // listed file also reach this catch, since they propagate as IOException from
            // validateChecksum.
            logger.error("Unable to read {} : {} ", checksumFile.getAbsolutePath(), e);
            String logDescription =
                    "Sorry, the updates were not copied to your USB drive. Please try again (OO94)."
                            + "Unable to read : " + checksumFile.getAbsolutePath() + " : " + e.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "file.not.found.usb.0094",
                    TbxComTagEnum.TBX_USB, "UpdateDownloadService.checksumWithReferenceFile");
            // The message key reports a file missing on the drive, the same key used when a listed
            // file is absent.
            throw new ToolboxException("screen.display.map.download.checksum.file.not.on.usb");
        }
    }

    /**
     * Splits one reference line into an expected checksum and a relative path, resolves the path
     * under the source folder, and returns the running byte total after validateChecksum has
     * checked that file.
     */
    private long startChecksumValidation(File sourceDirectory, ChecksumAlgorithm checksumAlgorithm, long processedSize, String line)
            throws IOException, ChecksumException, ToolboxException {

        // A line must hold at least two space-separated fields: the first is taken as the expected
        // checksum and the rest of the line, spaces included, as the relative path. A blank or
        // one-field line aborts the whole check instead of being skipped.
        if (StringUtils.isNotBlank(line) && line.split(" ").length >= 2) {

            logger.debug("Starting checksum validation of next file");

            // For "ab12 maps/x y.bin" the expected value is "ab12" and the path below is "maps/x
            // y.bin", since split(" +", 2) keeps everything after the first run of spaces.
            String ckecksum = StringUtils.trimToEmpty(line.split(" ")[0]);
            logger.debug("Expected checksum : {}", ckecksum);
            String pathFileName = StringUtils.trimToEmpty(line.split(" +", 2)[1]);
            // normalize() removes "." and "name/.." segments, so "./maps/../x.bin" resolves to
            // "x.bin" under the source folder.
            File fileUsb = new File(sourceDirectory.getPath(), java.nio.file.FileSystems.getDefault().getPath(pathFileName).normalize().toString());
            logger.debug("Localization : {}", fileUsb.getAbsolutePath());

            // Returns the previous total plus this file's length, or throws; the total is never
            // reset between lines.
            processedSize = validateChecksum(sourceDirectory, processedSize, ckecksum, pathFileName, fileUsb, checksumAlgorithm);

        } else {
            // Reached for a blank line as well, so a trailing empty line in the reference file
            // stops the whole check.
            logger.error("CHECKSUM.MD5 isn't consistent!");
            this.sendLogbackEnd(LogTypeEnum.ERROR, "CHECKSUM.MD5 isn't consistent", TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "checksum.incorrect.0100", TbxComTagEnum.TBX_USB, "UpdateDownloadService.startChecksumValidation");
            throw new ToolboxException("message.errError.updateDownloadService.checksumMd5.not.consistent");
        }
        return processedSize;
    }

    /**
     * Checks one listed file in a fixed order: a mismatch on an existing file throws
     * ChecksumException, which callers may retry; a vanished source folder throws the
     * removed-stick error; a missing file throws the not-on-USB error. Only a file that passes all
     * three adds its length to the total.
     */
    private long validateChecksum(File sourceDirectory, long processedSize, String ckecksum, String pathFileName, File fileUsb, ChecksumAlgorithm checksumAlgorithm) throws IOException, ChecksumException, ToolboxException {
        long size = processedSize;


        logger.debug("Calculating checksum of {}", fileUsb.getAbsolutePath());

        // The checksum is computed before the existence checks below, so its result is only
        // compared when the file exists.
        String calculatedChecksum = checksumService.getChecksumOfFile(fileUsb, checksumAlgorithm);

        // Checksum failed
        if (fileUsb.exists() && !ckecksum.equalsIgnoreCase(calculatedChecksum)) {
            // ChecksumException carries the failing file so the caller can log and rename it after
            // the last attempt.
            logger.error("Checksum failed for the file : {}. Expected checksum: {}, actual checksum: {}", pathFileName, ckecksum, calculatedChecksum);
            throw new ChecksumException(fileUsb);
        }
        // Checking if source file has been deleted
        if (!sourceDirectory.exists()) {
            // The source folder vanishing mid-check is taken as the drive having been removed.
            logger.error("The source directory : {} is not found", pathFileName);
            String logDescription0 = "Your USB drive was removed too soon. Please try again." + "The source directory :" + pathFileName + " is not found";
            this.sendLogbackEnd(LogTypeEnum.ERROR,
                    logDescription0, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB, "UpdateDownloadService.validateChecksum");
            throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
        }

        // A listed file that does not exist is a hard failure rather than a ChecksumException, so
        // it is not retried.
        if (!fileUsb.exists()) {
            logger.error("The file : {} doesn't exist on usb", pathFileName);
            String logDescription1 = "Sorry, the updates were not copied to your USB drive. Please try again (OO94)."
                    + "The file : " + pathFileName + " doesn't exist on usb";
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription1, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "file.not.found.usb.0094", TbxComTagEnum.TBX_USB, "UpdateDownloadService.validateChecksum");
            throw new ToolboxException("screen.display.map.download.checksum.file.not.on.usb");
        }

        // adds the size of the file
        size = size + Math.abs(fileUsb.length());

        // The new total is returned to the caller, which feeds it back into the next line.
        return size;
    }

    /**
     * Renames a file that failed its checksum so it stays on the drive under a marked name:
     * "a.bin" becomes "a-<yyyy.MM.dd.HH.mm.ss>.error.bin" in the same folder.
     */
    private boolean renameFileInError(File fileToRename) {
        String path = FilenameUtils.getFullPath(fileToRename.getAbsolutePath());
        String filename = FilenameUtils.getBaseName(fileToRename.getAbsolutePath());
        String extension = FilenameUtils.getExtension(fileToRename.getAbsolutePath());
        SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        String timestamp = timestampDateFormat.format(new Timestamp(System.currentTimeMillis()));

        // getFullPath already ends with a separator, so the joined string holds two in a row;
        // java.io.File collapses the pair when it builds the path.
        String newPath = path + File.separator + filename + '-' + timestamp + ".error." + extension;

        // File.renameTo reports failure by returning false rather than throwing, so the callers
        // only log the outcome.
        return fileToRename.renameTo(new File(newPath));
    }
}
