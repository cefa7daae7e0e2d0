package com.callemex.toolbox.dealer.service.updates.download.ccs2.impl;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.exception.ChecksumException;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IArchiveService;
import com.callemex.toolbox.dealer.service.IChecksumService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IUsbCopyService;
import com.callemex.toolbox.dealer.service.updates.download.ICommonUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ccs2.ICCS2UpdatesdownloadService;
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
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.sf.sevenzipjbinding.ArchiveFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Download update to the toolbox storage (unless already there), check update
 * file after download, copy update to usb and check its checksum on the usb
 * 
 *
 */
public class CCS2UpdatesDownloadService extends AbstractService implements ICCS2UpdatesdownloadService {

    /**
     * CCS2_EXTRACT_FOLDER
     */
    private static final String CCS2_EXTRACT_FOLDER = "USB_UPDATE";

    /**
     * CCS2_DEST_ZIP_NAME.
     */
    private static final String CCS2_DEST_ZIP_NAME = "Update.zip";

    /**
     * max number of attempts to check the copied file on the usb
     */
    private static final int MAX_CHECKSUM_ATTEMPT = 2;

    /**
     * properties key for generic message when err0r
     */
    private static final String SCREEN_UPDATESLIST_COPY_ERROR_CCS2_CHECKSUM = "screen.updateslist.copy.error.ccs2.checksum";

    /**
     * Ccs version
     */
    private static final int CCSTYPE = 2;

    /**
     * localCacheService
     */
    private ILocalCacheService localCacheService;

    /**
     * commonUpdatesDownloadService
     */
    private ICommonUpdatesDownloadService commonUpdatesDownloadService;

    /**
     * archiveService
     */
    private IArchiveService archiveService;

    /**
     * checksumService
     */
    private IChecksumService checksumService;

    /**
     * usbCopyService
     */
    private IUsbCopyService usbCopyService;

    /**
     * Constructor with guice DI
     * 
     * @param localCacheService          the local cache service
     * @param commonUpdatesDownloadService the common download service
     * @param archiveService            the archive service
     * @param checksumService            the checksum service
     * @param logBackendService        the the logBackend service
     * @param usbCopyService             the the usb copy 
     */
    @Inject
    public CCS2UpdatesDownloadService(ILocalCacheService localCacheService,
                                      ICommonUpdatesDownloadService commonUpdatesDownloadService, IArchiveService archiveService,
                                      IChecksumService checksumService, ILogBackendService logBackendService, IUsbCopyService usbCopyService) {
        this.localCacheService = localCacheService;
        this.commonUpdatesDownloadService = commonUpdatesDownloadService;
        this.archiveService = archiveService;
        this.checksumService = checksumService;
        this.logBackendService = logBackendService;
        this.usbCopyService = usbCopyService;
    }

    @Override
    public void prepareCCS2Update(UpdatesListDescriptionEntity updateToDownload, File destFile,
                                  USBStorageDevice usbStorageDevice, Properties messageProperties,
                                  TaskMonitoringBean monitor) throws ToolboxException, TechnicalException {

        URL url = null;
        String versionChecksum = null;

        try {
            url = new URL(updateToDownload.getDownloadURL());
        } catch (MalformedURLException e) {
            logger.error("Malformed download URL : {}", e);
            String logDescription = "Malformed download URL : " + e.getMessage();
            sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "error.malformed.download.url", TbxComTagEnum.TBX_RBOX,
                    "MapUpdatesDownloadService.prepareCCS2Update");
            // The numeric code 4 identifies the malformed-URL case to the TechnicalException
            // handling. The whole preparation stops before any storage or USB access.
            throw new TechnicalException(4, e);
        }


        boolean fileAlreadyExistsOnStorage = false;
        // The storage copy keeps only the file name of destFile. Two updates whose destination
        // files share a name would resolve to the same storage entry.
        File destFileInStorage = new File(localCacheService.getFolderFromCache(CacheFolder.storage), FilenameUtils.getName(destFile.getAbsolutePath()));

        // check if the file exists in toolbox's storage
        if (!destFileInStorage.exists()) {
            // not in toolbox cache, we start downloading
            logger.info("File does not exist in storage. Starting new download");
            // Returns the expected checksum used later to verify the copy on the USB. The
            // running-download entry for this update is looked up in the shared Context.
            versionChecksum = commonUpdatesDownloadService.downloadUpdate(url, destFile, messageProperties, monitor,
                    Context.getInstance().getRunningDownloads().get(updateToDownload), CCSTYPE, updateToDownload.getUpdateName());

            // check the downloaded file
            UpdatesDownloadUtils.checkDownloadedFile(updateToDownload.getUpdateType(), destFile);

            // Move original downloaded file to storage
            logger.info("Moving downloaded file to storage ...");
            try {
                // Moves rather than copies, so destFile no longer exists afterwards. Everything
                // below uses destFileInStorage.
                Files.move(destFile, destFileInStorage);
            } catch (IOException e) {
                logger.error("An error has occurred during copy to storage : {}", e);
                sendLogbackEnd(LogTypeEnum.ERROR, "Sorry, the file was not copied to the USB drive. Please retry later. (0029)",
                        TbxLogEventTypeEnum.USB_COPY, "archive.copy.not.valid.0029", TbxComTagEnum.TBX_USB,
                        "MapUpdatesDownloadService.prepareCCS2Update");
                throw new ToolboxException("toolbox.technical.error");
            }

        } else {
            // File exists in toolbox's cache "storage"
            logger.info("file already exists in storage.");
            // get checksum of the file from productCatalog
            versionChecksum = commonUpdatesDownloadService.checkAvailabilityAndRetrieveChecksum(url, CCSTYPE);
            fileAlreadyExistsOnStorage = true;
        }

        // The total uncompressed size of the archive entries sets the scale for copy progress.
        // Progress is split 0.4 / 0.4 between the process steps.
        long totalSize = archiveService.getArchiveFilesTotalSize(destFileInStorage.getAbsolutePath(), ArchiveFormat.ZIP);
        ProcessProgression taskProgression = new ProcessProgression(monitor.processProgressionProperty(),
                0.4, monitor.processProgressionMessageProperty(),
                0.4, "screen.updateslist.process.steps.usbcopy", totalSize);

        //wait for the initialization of the time estimation
        UpdatesDownloadUtils.waitForTimeEstimationInitialization();

        // Locks on the device object so that two updates prepared at the same time on the same
        // stick do not interleave space checks, copies and checksums. Only threads that use the
        // same USBStorageDevice instance are serialised.
        synchronized (usbStorageDevice) {
            // A file taken from storage skips the download-time checks, so the USB checks get the
            // existing file list instead of only the size.
            if (fileAlreadyExistsOnStorage) {
                logger.info("File was already present in storage folder. Checking files present on USB device ...");
                List<String> listOfFiles = new ArrayList<>();
                listOfFiles.add(destFileInStorage.getAbsolutePath());
                commonUpdatesDownloadService.performUsbChecksFromListOfExistingFiles(usbStorageDevice, destFileInStorage.length(), listOfFiles, CCSTYPE);
            } else {
                commonUpdatesDownloadService.performUsbChecks(usbStorageDevice, destFileInStorage.length(), CCSTYPE);
            }

            // copy to usb process and perform checksum check
            copyToUsbAndCheckCCS2Update(destFileInStorage, usbStorageDevice, messageProperties, taskProgression, monitor,
                    versionChecksum, 0/* attempt number */);

            logger.info("Checksum OK!");
        }


        //update UI
        monitor.processProgressionMessageProperty().set(messageProperties.getProperty("screen.updateslist.download.done"));
        // Marks the task complete only after the checksum succeeded. Any failure above leaves the
        // bar where it stopped.
        monitor.processProgressionProperty().set(1.0);

    }

    /**
     * copy the archive to the usb and check its checksum, retrying the copy
     * when the checksum does not match
     * 
     * @param ccs2UpdateArchive     archive file
     * @param usbStorageDevice      the usb storage device
     * @param messageProperties     the message properties
     * @param taskProgression       taskProgression
     * @param monitor               monitor
     * @param expectedCheckSum      the expected checksum of the update
     * @param checksumAttemptNumber number of attempts already made
     * @throws TechnicalException
     * @throws ToolboxException
     */
    private void copyToUsbAndCheckCCS2Update(File ccs2UpdateArchive, USBStorageDevice usbStorageDevice,
                                             Properties messageProperties, ProcessProgression taskProgression, TaskMonitoringBean monitor, String expectedCheckSum,
                                             int checksumAttemptNumber) throws TechnicalException, ToolboxException {
        // Counts this call as one attempt: the first call passes 0 and checks as attempt 1. A
        // mismatch on attempt 1 throws ChecksumException and triggers a recopy. A mismatch on
        // attempt 2 reaches MAX_CHECKSUM_ATTEMPT and throws ToolboxException, so the archive is
        // copied at most twice.
        int checksumAttemptNum = ++checksumAttemptNumber;

        // init destination folder on the usb
        File usbDestFolder = initDestinationFolder(usbStorageDevice);

        // transition file on usb root
        File destTxtFile = new File(usbStorageDevice.getRootDirectory().getAbsolutePath(), FilenameUtils.getBaseName(ccs2UpdateArchive.getAbsolutePath()).concat(".txt"));

        // copy usb update to usb drive
        File createdFile = copyToUsb(ccs2UpdateArchive, messageProperties, taskProgression, monitor, usbDestFolder,
                destTxtFile);

        try {

            //compare expected checksum and calculated checksum
            processChecksumOnUsb(messageProperties, taskProgression, monitor, checksumAttemptNum, createdFile,
                    expectedCheckSum);

        } catch (ChecksumException e) {

            logger.error("Checksum exception : {}", e);
            logger.error("Checksum failed for the file : {}", e.getFileInError().getAbsolutePath());

            //delete existing files on usb
            deleteFiles(destTxtFile, createdFile);

            // Recursion is bounded because processChecksumOnUsb only throws ChecksumException
            // while the attempt number is below MAX_CHECKSUM_ATTEMPT. Raising that constant adds
            // one stack frame and one full recopy per extra attempt.
            copyToUsbAndCheckCCS2Update(ccs2UpdateArchive, usbStorageDevice, messageProperties, taskProgression, monitor, expectedCheckSum, checksumAttemptNum);
        }

    }

    /**
     * delete list of files on the usb drive if exits
     * 
     * @param filesToDelete list of files to delete
     * @throws ToolboxException the exception
     */

    private void deleteFiles(File... filesToDelete) throws ToolboxException {
        try {
            for (File file : filesToDelete) {
                // Missing files are skipped, so a copy that failed before the txt file was created
                // can still be cleaned up. The boolean returned by delete is ignored, so a file
                // that cannot be deleted is left in place silently.
                if (file.exists()) {
                    logger.info("Deleting file : {}", file.getCanonicalPath());
                    file.delete();
                }
            }
        } catch (Exception e) {
            logger.error("An Exception has occured when writing on usb", e);
            String logDescription = "An Exception has occured when calculating checksum.The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
            sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
                    "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
                    "CCS2UpdatesDownloadService.extractAndCheckCCS2Update");
            throw new ToolboxException("msg.error.usb.copy.removedstick");
        }

    }

    /**
     * checkFile and semd logback when err0r
     * 
     * @param messageProperties        messageProperties
     * @param taskProgression          taskProgression
     * @param monitor                  monitor
     * @param checksumAttemptNumber    checksumAttemptNumber
     * @param createdFile              createdFile
     * @param expectedVersionChecksum  expectedVersionChecksum
     * @throws ToolboxException        ToolboxException
     * @throws ChecksumException       checksumExeption
     */
    private void processChecksumOnUsb(Properties messageProperties, ProcessProgression taskProgression,
                                      TaskMonitoringBean monitor, int checksumAttemptNumber, File createdFile, String expectedVersionChecksum)
            throws ToolboxException, ChecksumException {
        // get local checksum
        monitor.processProgressionMessageProperty()
                .set(messageProperties.getProperty("screen.updateslist.process.steps.checksum"));
        try {

            long startTime = System.currentTimeMillis();
            String versionChecksum = checksumService.getChecksumOfFileWithProcessProgression(createdFile, taskProgression,
                    messageProperties);
            long endTime = System.currentTimeMillis();
            // Converts milliseconds to seconds. HALF_EVEN rounding at scale 0 gives whole seconds:
            // 2500 ms gives 2 and 3500 ms gives 4.
            BigDecimal usbChecksumTime = (new BigDecimal(endTime - startTime)).divide(new BigDecimal(1000), RoundingMode.HALF_EVEN);
            logger.info("USB checksum time : {} seconds.", usbChecksumTime);
            // The download UUID is keyed by the current thread id, so the metric is tagged only
            // when this runs on the thread that registered the download. Otherwise the lookup
            // result is formatted as "null".
            String descriptionChecksumUsb = String.format("Duration of the checksum on USB [tbxDownloadUUID:%s]", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
            sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionChecksumUsb, TbxLogEventTypeEnum.USB_COPY, "checksum.usb.duration", TbxComTagEnum.TBX_USB,
                    "CCS2UpdatesDownloadService.extractAndCheckCCS2Update", "Seconds", String.valueOf(usbChecksumTime));

            // check the checksum 
            if (!versionChecksum.equalsIgnoreCase(expectedVersionChecksum)) {
                // Only the final attempt renames the file in error and reports to the backend.
                // Earlier mismatches leave that work to the caller, which deletes the copy and
                // retries.
                if (checksumAttemptNumber >= MAX_CHECKSUM_ATTEMPT) {

                    logger.error("Invalid checksum for {}", createdFile.getAbsolutePath());
                    logger.error("Expected checksum : {} ; Calculated checksum : {}", expectedVersionChecksum,
                            versionChecksum);
                    String logDescription = String.format(
                            "Invalid checksum for %s . Expected checksum : %s ; Calculated checksum : %s",
                            createdFile.getAbsolutePath(), expectedVersionChecksum, versionChecksum);
                    commonUpdatesDownloadService.renameFileInError(createdFile);
                    sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
                            "checksum.ccs2.incorrect.0046", TbxComTagEnum.TBX_USB,
                            "CCS2UpdatesDownloadService.extractAndCheckCCS2Update");
                    throw new ToolboxException(SCREEN_UPDATESLIST_COPY_ERROR_CCS2_CHECKSUM);
                } else {
                    // Carries the file that failed so the caller can log its path before deleting
                    // it and copying again.
                    throw new ChecksumException(createdFile);
                }
            } else {
                logger.info("{} is valid !", createdFile.getAbsolutePath());
            }

            // update UI
            monitor.processProgressionMessageProperty().set(messageProperties.getProperty("screen.updateslist.download.done"));
            // Also sets completion here. prepareCCS2Update sets the same values again after the
            // lock is released.
            monitor.processProgressionProperty().set(1.0);
            logger.info("Process finished.");

        } catch (FileNotFoundException e) {
            logger.error("Unable to find {}", createdFile.getAbsolutePath(), e);
            String logDescription = "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
            sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
                    "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
                    "CCS2UpdatesDownloadService.extractAndCheckCCS2Update");
            throw new ToolboxException("msg.error.usb.copy.removedstick");
        } catch (IOException e) {
            logger.error("An IOException has occured when calculating checksum of {}", createdFile.getAbsolutePath(), e);
            String logDescription = "An IOException has occured when calculating checksum.The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
            sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
                    "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
                    "CCS2UpdatesDownloadService.extractAndCheckCCS2Update");
            throw new ToolboxException("msg.error.usb.copy.removedstick");
        }

    }

    /**
     * copy usb update to usb drive
     * 
     * @param ccs2UpdateArchive ccs2UpdateArchive
     * @param messageProperties messageProperties
     * @param taskProgression   taskProgression
     * @param monitor           monitor
     * @param usbDestFolder     usbDestFolder
     * @param destTxtFile       destTxtFile
     * @return the transfered file
     * @throws TechnicalException the technicalException
     * @throws ToolboxException   the ToolboxException
     */
    private File copyToUsb(File ccs2UpdateArchive, Properties messageProperties, ProcessProgression taskProgression,
                           TaskMonitoringBean monitor, File usbDestFolder, File destTxtFile) throws TechnicalException, ToolboxException {
        // copy with progression

        long startTime = System.currentTimeMillis();

        // update UI
        monitor.processProgressionMessageProperty()
                .set(messageProperties.getProperty("screen.updateslist.process.steps.usbcopy"));
        // Always writes under the fixed name Update.zip in USB_UPDATE, so a retry overwrites the
        // previous copy. It also means one stick holds only one such update at a time.
        File createdFile = usbCopyService.copyToUsb(ccs2UpdateArchive, usbDestFolder, taskProgression, messageProperties,
                CCS2_DEST_ZIP_NAME);

        // Create transition file on usb
        createTxtFileOnUsb(destTxtFile);

        long endTime = System.currentTimeMillis();
        // Same whole-second rounding as the checksum timing: 1499 ms gives 1.
        BigDecimal usbCopyTime = (new BigDecimal(endTime - startTime)).divide(new BigDecimal(1000), RoundingMode.HALF_EVEN);
        logger.info("USB copy time : {} seconds.", usbCopyTime);
        String descriptionCopyUsb = String.format("Duration of the copy to USB [tbxDownloadUUID:%s]", Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())));
        sendLogbackEndWithLogMetricFields(LogTypeEnum.INFO, descriptionCopyUsb, TbxLogEventTypeEnum.USB_COPY, "copy.usb.duration", TbxComTagEnum.TBX_USB,
                "CCS2UpdatesDownloadService.extractAndCheckCCS2Update", "Seconds", String.valueOf(usbCopyTime));
        return createdFile;
    }

    /**
     * init and create if not exists the destination folder on the usb drive
     * 
     * @param usbStorageDevice the usb STORAGE device
     * @return the usb destination folder
     * @throws ToolboxException the the toolboxException exeption
     */

    private File initDestinationFolder(USBStorageDevice usbStorageDevice) throws ToolboxException {
        File usbDestFolder = new File(usbStorageDevice.getRootDirectory().getAbsolutePath(), CCS2_EXTRACT_FOLDER);
        // The folder is created only when absent, so repeated attempts reuse it. forceMkdir also
        // creates any missing parents.
        if (!usbDestFolder.exists()) {
            logger.info("Creating {} folder", usbDestFolder.getAbsolutePath());
            try {
                FileUtils.forceMkdir(usbDestFolder);
            } catch (IOException e) {
                logger.error("Unable to create parent directory : {}", e);
                String logDescription = "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
                sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
                        "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
                        "CCS2UpdatesDownloadService.extractAndCheckCCS2Update");
                throw new ToolboxException("msg.error.usb.copy.removedstick");
            }
        }
        return usbDestFolder;
    }

    /**
     * create the txt file at the root of the usb
     * 
     * @param destTxtFile destTxtFile
     * @throws ToolboxException the toolboxException Exception
     */

    private void createTxtFileOnUsb(File destTxtFile) throws ToolboxException {
        try {
            // The boolean result is ignored, so an already existing txt file is accepted as is.
            // Only an IOException is treated as stick removal.
            destTxtFile.createNewFile();
        } catch (IOException e) {
            logger.error("Unable to create {} file", destTxtFile, e);
            String logDescription = "The USB drive was removed during preparation. Please check it is installed correctly and retry later. (0012)";
            sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
                    "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_USB,
                    "CCS2UpdatesDownloadService.extractAndCheckCCS2Update");
            throw new ToolboxException("msg.error.usb.copy.removedstick");
        }
    }

}
