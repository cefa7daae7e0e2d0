/*
 * Unpacks TAR and ISO images into a target folder and reports progress and errors to a log backend
 * as it goes. uncompressTarFile walks every TAR entry and hands each one to extractTarEntry.
 * extractSpecificFileFromTar scans the same kind of stream for a single file and copies only that
 * one. uncompressIsoFile writes each ISO entry through streamIso. Any ISO found inside the image
 * is staged in a TMP_ISO folder next to the destination, then unpacked by calling
 * uncompressIsoFile again. Every entry path is checked with ensureInsideFolder before anything is
 * written for it.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.FileExtractionReport;
import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.customer.service.IChecksumService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IUncompressService;
import com.callemex.toolbox.customer.utils.FilesUtils;
import com.callemex.toolbox.customer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.customer.utils.UsbCopyUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.didion.loopy.iso9660.ISO9660FileEntry;
import net.didion.loopy.iso9660.ISO9660FileSystem;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

@Singleton
public class UncompressService extends AbstractService implements IUncompressService {

    /**
     * Source tag passed to every sendLogbackEnd call made by the TAR extraction, so backend events
     * can be traced to that method.
     */
    private static final String UNCOMPRESS_TAR_FILE = "UncompressService.uncompressTarFile";

    /**
     * Source tag for backend events raised during ISO extraction, including those raised by the
     * recursive calls for nested images.
     */
    private static final String UNCOMPRESS_ISO_FILE = "UncompressService.uncompressIsoFile";

    /**
     * Debug template filled with the download identifier that Context stores under the current
     * thread id (as a string), followed by that thread id.
     */
    private static final String IDENTIFIER_THREAD = "Download identifier = {} (current thread is {})";

    private static final String LOG_APP_CLOSE = "A close of application has been carried out during the copy...";

    /**
     * Formats elapsed milliseconds as seconds with three decimals; for example, 1234 ms becomes
     * "duration: 1.234 s".
     */
    private static final String LOG_DURATION = "duration: %.3f s";

    /**
     * Only streamIso uses this, to fingerprint files with MD5 when an ISO entry collides with an
     * existing file.
     */
    private IChecksumService checksumService;

    @Inject
    public UncompressService(IChecksumService checksumService, ILogBackendService logBackendService) {
        this.checksumService = checksumService;
        // logBackendService is declared in AbstractService and must be set here, because every
        // sendLogbackEnd call relies on it.
        this.logBackendService = logBackendService;
    }

    @Override
    public String uncompressTarFile(File fileToUncompress, String rootFolder, ProcessProgression processProgression,
            Properties messageProperties) throws TechnicalException, FileNotFoundException {

        logger.debug(IDENTIFIER_THREAD,
                Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())),
                Thread.currentThread().getId());

        logger.info("Init [uncompressTarFile ] tar File : {} to usbStorageDevice : {}", fileToUncompress.getName(),
                rootFolder);
        String logDescription = "Init [uncompressTarFile ] tar File : " + fileToUncompress.getName()
                + " to usbStorageDevice : " + rootFolder;

        this.sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "msg.general.info",
                TbxComTagEnum.TBX_TBX, UNCOMPRESS_TAR_FILE);

        long startTime = System.currentTimeMillis();

        // Files.createDirectory creates only the last path level, so a rootFolder whose parent is
        // missing fails here and surfaces as TechnicalException(4).
        File parentFolder = new File(rootFolder);
        if (!parentFolder.exists()) {
            try {
                Files.createDirectory(parentFolder.toPath());
            } catch (IOException e) {
                String logMsg = "Error when creating parent directory : " + e.getMessage();
                logger.error(logMsg);
                logDescription = "Error when creating parent directory" + e.getMessage();
                this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                        "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UNCOMPRESS_TAR_FILE);
                throw new TechnicalException(4, e);
            }
        }

        // Both streams are closed by try-with-resources in reverse order, so the TAR stream is
        // closed before the file stream it wraps.
        try (InputStream is = new FileInputStream(fileToUncompress);
                TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory()
                        .createArchiveInputStream("tar", is)) {

            List<File> untaredFiles = new LinkedList<>();
            TarArchiveEntry entry;
            logger.info("Open TAR input stream ...");

            long copiedSize = 0;
            // totalSize is the compressed archive length on disk, not the sum of the entry sizes,
            // and is only logged.
            long totalSize = fileToUncompress.length();
            logger.info("Total size to extract : {}", totalSize);
            // Pauses for the configured number of milliseconds before any entry is read.
            Thread.sleep(Long.valueOf(getConfig().getProperty("process.time.estimation.calculate.time.ms")));

            // The channel reads through the TAR stream, so after each getNextEntry it yields only
            // the current entry's bytes; the copy in extractTarEntry therefore consumes exactly
            // one entry.
            try (ReadableByteChannel in = Channels.newChannel(debInputStream)) {
                while ((entry = (TarArchiveEntry) debInputStream.getNextEntry()) != null) {
                    // Invoked once per entry, before the entry's path is resolved or written.
                    pausableStep();
                    File outputFile = new File(parentFolder, entry.getName());
                    // A rejected path raises IOException here, which lands in the IOException
                    // catch below and aborts the whole extraction with TechnicalException(4).
                    ensureInsideFolder(parentFolder, outputFile);
                    // copiedSize is threaded through each call and replaced by the returned
                    // running total.
                    copiedSize = extractTarEntry(fileToUncompress, processProgression, messageProperties,
                            untaredFiles, in, entry, copiedSize, outputFile);
                }
            }
        } catch (FileNotFoundException fne) {
            // Reached when the archive itself cannot be opened; the caller receives a new
            // FileNotFoundException that carries no message.
            logger.error("Removed key : ", fne);
            logDescription = "Removed key" + fne.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UNCOMPRESS_TAR_FILE);
            throw new java.io.FileNotFoundException();
        } catch (IOException | ArchiveException | InterruptedException e) {
            String logMsg = "Unexepected exception : " + e.getMessage();
            logger.error(logMsg);
            logDescription = "Unexepected exception :" + e.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UNCOMPRESS_TAR_FILE);

            // Restores the interrupt flag that Thread.sleep cleared, so code higher up can still
            // see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            throw new TechnicalException(4, e);
        } catch (ToolboxException e) {
            // extractTarEntry throws ToolboxException when a copy is interrupted; it is only
            // logged here, and the method still returns the folder path below.
            logger.debug(LOG_APP_CLOSE, e);
        }
        long timeElapsed = System.currentTimeMillis() - startTime;

        String uncompressTarFile = String.format(LOG_DURATION, ((double) timeElapsed / 1000));
        logger.info("End  [ uncompressTarFile ]   {} ", uncompressTarFile);
        // The absolute path is returned even when extraction stopped early on the ToolboxException
        // branch.
        return parentFolder.getAbsolutePath();
    }

    @Override
    public File extractSpecificFileFromTar(String fileNameToExtract, File destFolder, File tarToUncompress)
            throws FileNotFoundException, TechnicalException {

        logger.info("Attempt to extract {} from {}", fileNameToExtract, tarToUncompress);

        logger.debug(IDENTIFIER_THREAD,
                Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())),
                Thread.currentThread().getId());

        try (InputStream is = new FileInputStream(tarToUncompress);
                TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory()
                        .createArchiveInputStream("tar", is)) {

            TarArchiveEntry entry;

            logger.info("Searching for {} entry inside archive", fileNameToExtract);

            try (ReadableByteChannel in = Channels.newChannel(debInputStream)) {

                while ((entry = (TarArchiveEntry) debInputStream.getNextEntry()) != null) {

                    logger.debug("Checking entry : {}", entry.getName());

                    // Matching uses only the entry's base name, case-insensitively, and the first
                    // match wins. For example, entry "docs/Readme.TXT" matches "readme.txt".
                    if (FilenameUtils.getName(entry.getName()).equalsIgnoreCase(fileNameToExtract)) {
                        logger.info("Found {} file", fileNameToExtract);

                        // The directory part is dropped, so the matched entry lands directly in
                        // destFolder under its original base name, such as destFolder/Readme.TXT.
                        File outputFile = new File(destFolder, FilenameUtils.getName(entry.getName()));
                        logger.info("Extracting file to {}", outputFile.getAbsolutePath());
                        FilesUtils.nioBufferCopy(in, outputFile);

                        return outputFile;
                    }
                }
            }
        } catch (ClosedByInterruptException ce) {
            // An interrupted copy is only logged; control then falls through to the not-found
            // error and FileNotFoundException below.
            logger.debug(LOG_APP_CLOSE, ce);
        } catch (IOException | ArchiveException e) {
            logger.error("An exception has occurred : ", e);
            throw new TechnicalException(4);
        }

        // Reached when no entry matched, or when the copy was interrupted.
        logger.error("{} was not found in {} archive", fileNameToExtract, tarToUncompress.getAbsolutePath());

        throw new java.io.FileNotFoundException();
    }

    @Override
    public List<FileExtractionReport> uncompressIsoFile(File fileToUncompress, String destFolder,
            ProcessProgression processProgression, Properties messageProperties, Set<String> filesToExclude)
            throws TechnicalException {

        logger.debug(IDENTIFIER_THREAD,
                Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())),
                Thread.currentThread().getId());

        // Collects one report per file written, across this image and every nested image unpacked
        // below.
        List<FileExtractionReport> result = new ArrayList<>();

        logger.info(" Init  [ uncompressIsoFile ]  fileToUncompress  : {}  - destFolder : {}",
                fileToUncompress.getAbsoluteFile(), destFolder);

        String logDescription = " Init  [ uncompressIsoFile ]  fileToUncompress  : "
                + fileToUncompress.getAbsoluteFile() + "  - destFolder :" + destFolder;

        this.sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "msg.general.info",
                TbxComTagEnum.TBX_TBX, UNCOMPRESS_ISO_FILE);

        long startTime = System.currentTimeMillis();

        File folder = new File(destFolder);
        if (!folder.exists()) {
            try {
                // Unlike the TAR path, createDirectories builds every missing parent level.
                Files.createDirectories(folder.toPath());
            } catch (IOException e) {
                String logMsg = "Unable to create parent directory : " + e.getMessage();
                logger.error(logMsg);
                logDescription = " Unable to create parent directory   : " + e.getMessage();
                this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                        "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UNCOMPRESS_ISO_FILE);

                throw new TechnicalException(4, e);
            }
        }

        String destinationPath = folder.getAbsolutePath();

        // Nested images are staged in a TMP_ISO folder beside the destination folder, not inside
        // it. The recursive calls use the same destFolder, so they share this folder.
        String tempIsoDestinationPath = folder.getParentFile().getAbsolutePath() + File.separator + "TMP_ISO";
        try {
            Files.createDirectories(new File(tempIsoDestinationPath).toPath());
        } catch (IOException e) {
            logger.error("Unable to create temp ISO directory : ", e);
            logDescription = "Unable to create temp ISO directory  : " + e.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UNCOMPRESS_ISO_FILE);
            throw new TechnicalException(4);
        }

        logger.debug("Test of JAVAISOTOOL/LOOPY librairies for the extraction of .ISO file");

        ISO9660FileSystem sysLoopy = null;
        try {
            // The file system is closed explicitly after the loop and again in finally through
            // closeIsoStream, so it is closed on every exit path.
            sysLoopy = new ISO9660FileSystem(fileToUncompress, true);

            Enumeration<ISO9660FileEntry> es = sysLoopy.getEntries();

            ISO9660FileEntry entry;

            // Same configured pause as in the TAR path, taken once before entries are read.
            Thread.sleep(Long.valueOf(getConfig().getProperty("process.time.estimation.calculate.time.ms")));

            while (es.hasMoreElements()) {
                pausableStep();
                entry = es.nextElement();
                String filePathName;
                // Each directory entry other than "." is created under the destination; mkdirs
                // returning false is only logged, for example when the directory already exists.
                if (!".".equals(entry.getName()) && entry.isDirectory()) {
                    filePathName = destinationPath + File.separator + entry.getPath();
                    File newFile = new File(filePathName);
                    ensureInsideFolder(folder, newFile);
                    boolean succesCreatedFile = newFile.mkdirs();
                    logger.info("Directory {} is created : {} ", newFile.getName(), succesCreatedFile);
                } else {
                    // Skips the "." entry so the root is never written as a file.
                    if (".".equals(entry.getName())) {
                        continue;
                    }
                    logger.debug("Writing new file entry : {}", entry.getName());
                    // Nested ISO files go to a temporary folder and are extracted afterwards
                    if ("ISO".equalsIgnoreCase(FilenameUtils.getExtension(entry.getName()))) {
                        // The entry keeps its relative path under TMP_ISO, so a nested image at
                        // "sub/inner.iso" is staged at TMP_ISO/sub/inner.iso.
                        logger.debug("Detected ISO inside ISO : {}", entry.getPath());
                        filePathName = tempIsoDestinationPath + File.separator + entry.getPath();
                        ensureInsideFolder(new File(tempIsoDestinationPath), new File(filePathName));
                    } else {
                        filePathName = destinationPath + File.separator + entry.getPath();
                        ensureInsideFolder(folder, new File(filePathName));
                    }

                    // Exclusion tests only the all-lowercase and all-uppercase forms of the entry
                    // name. A set holding "readme.txt" or "README.TXT" skips "ReadMe.txt", but a
                    // set holding "ReadMe.txt" skips nothing. Excluded entries produce no report.
                    if ((!filesToExclude.contains(entry.getName().toLowerCase(Locale.ENGLISH)))
                            && (!filesToExclude.contains(entry.getName().toUpperCase(Locale.ENGLISH)))) {
                        result.add(streamIso(sysLoopy, entry, filePathName));
                    }
                }

                // Progress is updated for every entry, directories included. The processed size is
                // set to this entry's size rather than added to a total.
                if (processProgression != null) {
                    ProcessProgressionUtils.updateProcessProgression(processProgression, messageProperties);
                    this.sendLogbackEnd(LogTypeEnum.INFO, "Copy to USB", TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                            "msg.general.info", TbxComTagEnum.TBX_TBX, UNCOMPRESS_ISO_FILE);
                    processProgression.setProcessedSize(entry.getSize());
                }
            }

            sysLoopy.close();

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; both
            // end as TechnicalException(4), but with different backend message keys.
            logDescription = "File not found exception   : " + e.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "error.file.not.found", TbxComTagEnum.TBX_TBX, UNCOMPRESS_ISO_FILE);
            String logMsg = "File not found exception : " + e.getMessage();
            logger.error(logMsg);
            throw new TechnicalException(4, e);
        } catch (IOException e) {
            logDescription = "IOException : " + e.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UNCOMPRESS_ISO_FILE);
            String logMsg = "IOException : " + e.getMessage();
            logger.error(logMsg);
            throw new TechnicalException(4, e);
        } catch (InterruptedException e) {
            logDescription = "Interrupted exception : " + e.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, UNCOMPRESS_ISO_FILE);
            String logMsg = "Interrupted exception : " + e.getMessage();
            logger.error(logMsg);
            // Restores the interrupt flag that Thread.sleep cleared before converting the
            // interruption into TechnicalException(4).
            Thread.currentThread().interrupt();
            throw new TechnicalException(4, e);
        } finally {
            // Close failures here are only logged, so they never replace an exception already
            // propagating.
            this.closeIsoStream(sysLoopy);
        }

        long timeElapsed = System.currentTimeMillis() - startTime;

        String uncompressIsoFile = String.format(LOG_DURATION, ((double) timeElapsed / 1000));
        logger.info("End  [ uncompressIsoFile ]   {} ", uncompressIsoFile);

        File tmpFolderFile = new File(tempIsoDestinationPath);

        // listFiles is called each time, but the for loop below iterates over the snapshot taken
        // when it starts.
        if ((tmpFolderFile.listFiles() != null) && (tmpFolderFile.listFiles().length > 0)) {
            for (File file : tmpFolderFile.listFiles()) {
                // Images renamed with "_PROCESSING" are currently being unpacked by an enclosing
                // call and are skipped. Files already handled and deleted by a nested call fail
                // the exists check.
                if (file.exists() && !FilenameUtils.getBaseName(file.getAbsolutePath()).endsWith("_PROCESSING")) {
                    logger.info("Processing temporary iso files");
                    // The suffix is added to the base name; for example, TMP_ISO/inner.iso becomes
                    // TMP_ISO/inner_PROCESSING.iso. This stops the recursive call, which scans the
                    // same TMP_ISO, from picking up the image it is reading.
                    File processingFile = new File(FilenameUtils.getFullPath(file.getAbsolutePath()) +
                            FilenameUtils.getBaseName(file.getAbsolutePath()) + "_PROCESSING." +
                            FilenameUtils.getExtension(file.getAbsolutePath()));

                    boolean renamed = file.renameTo(processingFile);
                    if (!renamed) {
                        logger.error("Unable to tag processing file");
                        throw new TechnicalException(1);
                    } else {
                        // The recursion unpacks into the same destFolder, so nested contents merge
                        // with the outer image's tree. Its reports are appended to this call's
                        // result.
                        result.addAll(uncompressIsoFile(processingFile, destFolder, processProgression,
                                messageProperties, filesToExclude));

                        try {
                            // The staged image is deleted only after its contents have been
                            // extracted.
                            FileUtils.forceDelete(processingFile);
                            // The TMP_ISO folder is deleted once no staged image remains in it;
                            // siblings already handled by a nested call no longer exist and are
                            // skipped above.
                            final String[] stagedLeft = tmpFolderFile.list();
                            if ((stagedLeft != null) && (stagedLeft.length == 0)) {
                                FileUtils.deleteDirectory(tmpFolderFile);
                            }
                        } catch (IOException e) {
                            String logMsg = "Unable to delete temporary file : " + e.getMessage();
                            logger.error(logMsg);
                            throw new TechnicalException(4, e);
                        }
                    }
                }
            }
        }

        return result;
    }

    private long extractTarEntry(File fileToUncompress, ProcessProgression processProgression,
            Properties messageProperties, List<File> untaredFiles, ReadableByteChannel in, TarArchiveEntry entry,
            long copiedSize, File outputFile) throws TechnicalException, ToolboxException {

        long startTime = System.currentTimeMillis();
        logger.info("Init [extractTarEntry]  file: {}", outputFile.getAbsolutePath());
        try {

            // Directories only need to exist; a failed mkdirs is logged as a warning and does not
            // stop extraction.
            if (entry.isDirectory()) {
                logger.info("Attempting to write output directory: {}", outputFile.getAbsolutePath());

                if (!outputFile.exists() && !outputFile.mkdirs()) {
                    logger.warn("Couldn't create directory : {}", outputFile.getAbsolutePath());
                }
            } else {
                // The running total grows by the output file's current length, which is read
                // before the copy writes to it.
                copiedSize = copiedSize + outputFile.length();
                // Streams the current entry's bytes from the shared channel into outputFile and
                // updates progress while copying.
                FilesUtils.nioBufferCopyWithMonitoring(in, outputFile, processProgression, messageProperties);
            }

            // Every processed entry, directory or file, is recorded; an entry that fails with
            // IOException is not.
            untaredFiles.add(outputFile);

        } catch (ClosedByInterruptException e1) {
            logger.debug(LOG_APP_CLOSE, e1);
            // An interrupted copy is rethrown as ToolboxException, which uncompressTarFile catches
            // to stop the loop without reporting an error.
            throw new ToolboxException(LOG_APP_CLOSE);
        } catch (IOException e) {
            logger.error("IOException :", e);

            String logDescription = "IOException: " + e.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.USB_COPY,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UncompressService.extractTarEntry");
            // Passes the archive length and the free space at the output location to UsbCopyUtils.
            // If that call returns without throwing, the method returns the unchanged total and
            // the next entry is processed.
            UsbCopyUtils.checkExceptionOnUsbDriveCopy(e, fileToUncompress.length(), outputFile.getUsableSpace());
        }
        long timeElapsed = System.currentTimeMillis() - startTime;

        String uncompressTarFile = String.format(LOG_DURATION, ((double) timeElapsed / 1000));
        logger.info("End  [ uncompressTarFile ]   {} ", uncompressTarFile);
        // The returned running total becomes the copiedSize for the next entry.
        return copiedSize;
    }

    private FileExtractionReport streamIso(ISO9660FileSystem sysLoopy, ISO9660FileEntry entry, String filePathName)
            throws IOException, TechnicalException {

        long startTime = System.currentTimeMillis();
        logger.info("Init [streamIso]  filePathName: {}", filePathName);

        File outFile = new File(filePathName);
        // The report names the output file; the override fields are set only when a file already
        // exists at that path.
        FileExtractionReport report = new FileExtractionReport(outFile);

        if (outFile.exists()) {
            logger.info("{} already exists.", outFile.getAbsolutePath());
            // The comparison is strict. A strictly smaller entry leaves the existing file
            // untouched, with the report holding the entry's length and an MD5 of its bytes. Equal
            // or larger entries, for example 10 bytes over 10 bytes, overwrite the existing file.
            if (entry.getSize() < outFile.length()) {
                logger.info(
                        "Existing file is bigger than new file. Keeping old file (Existing file size : {} ; New file size : {}",
                        outFile.length(), entry.getEntryLength());
                report.setOverridesOtherFile(true);
                report.setOverwrittenFileSize(BigInteger.valueOf(entry.getEntryLength()));
                // The whole entry is read into memory to compute its MD5.
                report.setOverwrittenFileChecksumMD5(checksumService
                        .getChecksumOfBytes(IOUtils.toByteArray(sysLoopy.getInputStream(entry)), ChecksumAlgorithm.MD5));
                return report;
            } else {
                logger.info(
                        "New file is bigger than existing. File will be overwritten (Existing file size : {} ; New file size : {}",
                        outFile.length(), entry.getEntryLength());
                report.setOverridesOtherFile(true);
                // Size and MD5 of the existing file are taken before it is overwritten, so the
                // report keeps the replaced content's fingerprint.
                report.setOverwrittenFileSize(BigInteger.valueOf(outFile.length()));
                report.setOverwrittenFileChecksumMD5(
                        checksumService.getChecksumOfFile(outFile, ChecksumAlgorithm.MD5));
            }
        }

        try (FileOutputStream outStream = new FileOutputStream(outFile)) {
            InputStream stream = sysLoopy.getInputStream(entry);

            // The entire entry is buffered in memory before a single write, so memory use grows
            // with the largest entry.
            byte[] byteArr = IOUtils.toByteArray(stream);

            logger.info("Attempting to write output file: {}", outFile.getAbsolutePath());

            outStream.write(byteArr);

            outStream.flush();

            stream.close();
        } catch (IOException e) {
            String logMsg = "An IOException has occured : " + e.getMessage();
            logger.error(logMsg);

            String logDescription = "An IOException has occured : " + e.getMessage();
            this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UncompressService.streamIso");

            throw new TechnicalException(4, e);
        }
        long timeElapsed = System.currentTimeMillis() - startTime;

        String streamIso = String.format(LOG_DURATION, ((double) timeElapsed / 1000));
        logger.info("End  [ streamIso ]   {} ", streamIso);

        return report;
    }

    private static void ensureInsideFolder(File baseFolder, File target) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before comparing.
        String basePath = baseFolder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is appended so that a sibling sharing the prefix fails. For example, with
        // base /mnt/usb, entry "../etc/x" resolves to /mnt/etc/x and is rejected, and /mnt/usb2/a
        // is also rejected. The base folder itself is accepted.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Archive entry is outside of the target directory: " + target.getPath());
        }
    }

    private void closeIsoStream(ISO9660FileSystem sysLoopy) {
        // A null file system means construction failed before assignment, so there is nothing to
        // close.
        if (sysLoopy != null) {
            try {
                sysLoopy.close();
            } catch (IOException e) {
                logger.error("Unexpected exception : ", e);
            }
        }
    }
}
