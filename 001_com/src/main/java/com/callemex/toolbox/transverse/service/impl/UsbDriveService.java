/*
 * Tracks removable USB storage, and checks, measures and formats it. The constructor starts a
 * drive detector whose UsbDetector listener adds devices to usbDevicesList and removes them on the
 * JavaFX thread, so the UI can observe that list. performUsbChecks runs getPartitionType,
 * getSpaceOnStorage and canWriteOnUsbDrive in that order and stops at the first check that fails.
 * formatUsbDevice builds a platform-specific format command, extracting a bundled FAT32 tool for
 * large Windows drives, and maps the process exit code to an exception. The throwing methods
 * report failures as a ToolboxException carrying a message key instead of the underlying I/O
 * error.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.UsbDeviceUsage;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Singleton;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.samuelcampos.usbdrivedetector.events.DeviceEventType;
import net.samuelcampos.usbdrivedetector.events.IUSBDriveListener;
import net.samuelcampos.usbdrivedetector.events.USBStorageEvent;

import org.apache.commons.lang3.SystemUtils;

/**
 * The default {@link IUsbDriveService} implementation.
 *
 */
@Singleton
public class UsbDriveService extends AbstractCommonService implements IUsbDriveService {

    /**
     * Polling interval in milliseconds given to the drive detector, so drives that are connected
     * or removed are noticed about once per second.
     */
    private static final long POOLING_INTERVAL = 1000;

    /**
     * Message key used when the drive root is gone: both when no device is passed and when the
     * file store lookup reports the path missing.
     */
    private static final String MSG_ERROR_REMOVED_STICK = "msg.error.usb.copy.removedstick";
    /**
     * The USB drive usable space usage margin. The USB device usable real space
     * has to be checked with a margin.
     *
     */
    private static final double SIZE_ESTIMATION_MARGIN = 0.03;

    /** The default partition type */
    private static final String FAT32 = "FAT32";

    /**
     * Filled with the drive, the file system and the volume label, in that order; /y answers the
     * confirmation prompt and /q requests a quick format.
     */
    private static final String FORMAT_COMMAND_WINDOWS = "CMD /C format /y %s /q /fs:%s /v:%s";

    private static final String FORMAT_COMMAND_MACOS = "diskutil eraseVolume %s %s";

    private static final String VOLUME_LABEL = "EASYLINK";

    /**
     * 32 * 1024 * 1024 is evaluated as the int 33554432, and the final 1024L widens it to long,
     * giving 34359738368 bytes (32 GiB) without int overflow. Drives larger than this are
     * formatted with the bundled tool.
     */
    private static final long WINDOWS_NATIVE_COMMAND_MAX_SUPPORTED_SIZE = 32 * 1024 * 1024 * 1024L;

    /**
     * Classpath resource that extractFat32Library copies to the temp directory before it is run.
     */
    private static final String LIB_FAT_32_FORMAT_EXE = "/lib/fat32format.exe";

    /**
     * Observable so that UI listeners see drive changes; in this class it is changed only by
     * UsbDetector through Platform.runLater.
     */
    private ObservableList<USBStorageDevice> usbDevicesList;

    public UsbDriveService() {
        usbDevicesList = FXCollections.observableArrayList();
        // The detector is not kept in a field; the listener registered on it is the only source of
        // list updates.
        USBDeviceDetectorManager deviceDetector = new USBDeviceDetectorManager(POOLING_INTERVAL);
        deviceDetector.addDriveListener(new UsbDetector());
    }

    @Override
    public ObservableList<USBStorageDevice> usbDevicesList() {
        return this.usbDevicesList;
    }

    /**
     * Reads one FileStore for the drive root and derives used space as total minus usable. For
     * example, a total of 16 000 000 and usable space of 4 000 000 give used space of 12 000 000.
     * Any IOException becomes the generic technical error key.
     */
    @Override
    public UsbDeviceUsage getSpaceOnStorage(USBStorageDevice storageDevice) throws ToolboxException {
        UsbDeviceUsage usage = new UsbDeviceUsage();
        try {
            FileStore store = Files.getFileStore(storageDevice.getRootDirectory().toPath());

            logger.info("Available space on device is {} bytes", store.getUsableSpace());
            logger.info("Total space on device is {} bytes", store.getTotalSpace());
            logger.info("Used space on device is {} bytes", (store.getTotalSpace() - store.getUsableSpace()));

            usage.setFreeSpace(store.getUsableSpace());
            usage.setUsedSpace(store.getTotalSpace() - store.getUsableSpace());
            usage.setTotalSpace(store.getTotalSpace());
        } catch (IOException e) {
            logger.error("An error has occurred when checking storage disk usage", e);
            throw new ToolboxException("toolbox.technical.error");
        }
        return usage;
    }

    /**
     * Returns the file system type name that the FileStore of the drive root reports, with its
     * case unchanged; performUsbChecks compares it against configured lists.
     */
    @Override
    public String getPartitionType(USBStorageDevice storageDevice) throws ToolboxException {

        try {
            FileStore store = Files.getFileStore(storageDevice.getRootDirectory().toPath());

            logger.info("Root partition of {} is formatted as {}", storageDevice.getDeviceName(), store.type());

            return store.type();
        }
        catch (FileNotFoundException | NoSuchFileException fne) {
            logger.error("An error has occurred when checking partition type", fne);
            throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
        }
        catch (IOException e) {

            logger.error("An error has occurred when checking partition type", e);

            throw new ToolboxException("toolbox.technical.error");
        }
    }

    /**
     * Tests writability by creating a marker file at the drive root and then deleting it. The
     * result is false only when creation failed while the root still exists; if the root has
     * vanished, the method returns true.
     */
    @Override
    public boolean canWriteOnUsbDrive(USBStorageDevice storageDevice) {

        boolean writePermissionOK = true;

        boolean testFileCreated;
        File rootUsb = storageDevice.getRootDirectory();
        // The name is fixed. If a file with this name already exists, createNewFile returns false
        // and the check reports no write permission.
        File testFile = new File(rootUsb.getAbsolutePath(), "RTB-tmp-file");

        try {
            testFileCreated = testFile.createNewFile();
        } catch (IOException e) {
            logger.error("USB write permission checks failed ! {}", e);
            testFileCreated = false;

        }

        // The test file could not be created while the drive root is still present
        if ( !(testFileCreated && testFile.exists()) && rootUsb.exists() ) {
            logger.error("No write permission on usb device");
            writePermissionOK = false;
        }

        // Clean files created in test
        try {
            // Runs whether or not creation succeeded. When nothing was created, the delete throws
            // and only a warning is logged; the result is unchanged.
            Files.delete(testFile.toPath());
        } catch (IOException e) {
            logger.error("An IOException has occurred ! {}", e);
            logger.warn("USB write permission checks has not properly cleaned temp files. Check USB root !");
        }

        return writePermissionOK;
    }

    /**
     * Throws on the first failing check, so a later check runs only after the earlier ones pass.
     */
    @Override
    public void performUsbChecks(USBStorageDevice usbDevice, long neededSpace) throws ToolboxException {
        // Do we even have a usb device ?
        if (usbDevice == null) {
            logger.error("USB drive is not available");
            throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
        }

        // Usb checks
        logger.info("Checking USB partition type ...");
        String partitionType = getPartitionType(usbDevice);

        // Starts empty, so on a platform other than Windows or macOS no type matches and the check
        // fails.
        Set<String> acceptedPartitionType = new HashSet<>();

        // Accepted types come from comma-separated config properties. The entries are not trimmed,
        // so a space after a comma becomes part of the value.
        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows supported partition types
            acceptedPartitionType = new HashSet<>(
                    Arrays.asList(getConfig().getProperty("usb.partition.type.windows").split(",")));
        } else if (SystemUtils.IS_OS_MAC) {
            // macos supported partition types
            acceptedPartitionType = new HashSet<>(
                    Arrays.asList(getConfig().getProperty("usb.partition.type.macos").split(",")));
        }
        // A type passes if the set holds it in all upper or all lower case. For example, "exfat"
        // matches "EXFAT" or "exfat", but a mixed-case entry such as "ExFat" matches neither.
        if (!acceptedPartitionType.contains(partitionType.toUpperCase())
                && !acceptedPartitionType.contains(partitionType.toLowerCase())) {
            logger.error("Wrong partition format : {}", partitionType);
            throw new ToolboxException("screen.display.map.download.usbchecks.wrong.partition");
        } else {
            logger.info("Correct partition type !");
        }

        logger.info("Checking available space on device ...");
        // Free space is reduced by 3% before the comparison. With 1 000 000 000 bytes free, 970
        // 000 000 remain, and the check fails when neededSpace is 970 000 000 or more.
        UsbDeviceUsage usbUsage = getSpaceOnStorage(usbDevice);

        // Check overhead (Margin to apply on USB space)
        if (usbUsage.getFreeSpace() - usbUsage.getFreeSpace() * SIZE_ESTIMATION_MARGIN <= neededSpace) {
            logger.error("Not enough space on usb device. Needed Space : {} , Free space : {}", neededSpace,
                    usbUsage.getFreeSpace());
            throw new ToolboxException("screen.display.map.download.usbchecks.not.enough.space");
        }
        logger.info("Enough available space !");

        // Read/write permission
        logger.info("Checking write permission on device ...");
        // Runs last, after type and space have passed, because it writes to the drive.
        if (!canWriteOnUsbDrive(usbDevice)) {
            logger.error("No write permission on usb device");
            throw new ToolboxException("screen.display.map.download.usbchecks.nowritepermission");
        }
        logger.info("Write permission check success !");
    }

    /**
     * Erases the drive as FAT32 with the volume label VOLUME_LABEL and blocks until the external
     * command exits.
     */
    @Override
    public void formatUsbDevice(USBStorageDevice usbDevice) throws ToolboxException {

        logger.info("{} usb device will be formatted to {}", usbDevice.getDeviceName(), FAT32);

        String command;
        String usbDriveLetter;
        try {
            // Removing backslashes turns a Windows root such as "E:\" into "E:" for the format
            // commands; macOS mount paths contain none and pass through unchanged.
            usbDriveLetter = usbDevice.getRootDirectory().getCanonicalPath().replaceAll("\\\\", "");

            logger.debug("Usb drive to format letter : {}", usbDriveLetter);

        } catch (IOException e) {
            logger.error("Unable to retrieve usb device path ", e);
            throw new ToolboxException("toolbox.technical.error");
        }

        boolean usbLargerThan32gbOnWindowsPlatform = false;

        if (SystemUtils.IS_OS_WINDOWS) {
            logger.info("Windows operating system detected");
            // Total space is read from the root File, not from the FileStore. A drive above
            // 34359738368 bytes takes the bundled-tool branch.
            if (usbDevice.getRootDirectory().getTotalSpace() > WINDOWS_NATIVE_COMMAND_MAX_SUPPORTED_SIZE) {
                usbLargerThan32gbOnWindowsPlatform = true;
                logger.info("{} size exceeds {} MB. Using custom library", usbDriveLetter, 32768);
                File fat32LibraryFile = extractFat32Library();
                // Pipes "y" into the tool to answer its prompt; the label command after & then
                // sets VOLUME_LABEL on the drive.
                command = "cmd /c echo y | \"" + fat32LibraryFile.getAbsolutePath() + "\" -c64 " + usbDriveLetter + " & label "
                        + usbDriveLetter + " " + VOLUME_LABEL;
            }
            // Use native windows command
            else {
                logger.info("Using windows native command");
                command = String.format(FORMAT_COMMAND_WINDOWS, usbDriveLetter, FAT32, VOLUME_LABEL);
            }
        }
        // macOs
        else if (SystemUtils.IS_OS_MAC) {
            logger.info("Detected {} platform", System.getProperty("os.name"));
            command = String.format(FORMAT_COMMAND_MACOS, FAT32, usbDriveLetter);
        }
        // Unsupported operating system
        else {
            logger.error("Unsupported operating system {}. Unable to format device", System.getProperty("os.name"));
            throw new ToolboxException("toolbox.technical.error");
        }

        logger.debug("The following command will be executed : {}", command);

        // ============= FORMATTING =============
        logger.info("Running FORMAT command ...");
        try {
            Process process;

            // Windows
            if (SystemUtils.IS_OS_WINDOWS) {
                // The pipe and & only work inside a shell, so the text after "cmd /c " is passed
                // to cmd as one argument instead of being split by exec.
                if (usbLargerThan32gbOnWindowsPlatform)
                    process = Runtime.getRuntime()
                            .exec(new String[] { "cmd", "/c", command.substring("cmd /c ".length()) });
                else process = Runtime.getRuntime()
                        .exec(String.format(FORMAT_COMMAND_WINDOWS, usbDriveLetter, FAT32, VOLUME_LABEL));
            }
            // MacOS
            else {
                logger.info("Mac operating system detected");
                // Each argument is passed separately, so a volume path with spaces stays one
                // argument; merging stderr gives a single output stream.
                ProcessBuilder pb = new ProcessBuilder("diskutil", "eraseVolume", "FAT32", VOLUME_LABEL, usbDriveLetter);
                // set to output error to standard output.
                pb.redirectErrorStream(true);
                process = pb.start();
            }

            // Blocks until the command exits; its exit code decides success or failure.
            int endOfProcessCode = process.waitFor();
            // Exit code 32 is reported as the drive being used by another process and gets its own
            // message key. Any other nonzero code becomes the generic technical error.
            if (endOfProcessCode == 32) {
                logger.error(
                        "End of process code is 32 : The process cannot access the file because it is being used by another process.");
                throw new ToolboxException("screen.error.message.library.format.usb.unreachable");
            } else if (endOfProcessCode != 0) {
                logger.error("End of process code is different of 0 ! {}", endOfProcessCode);
                throw new ToolboxException("toolbox.technical.error");
            }
        } catch (IOException e) {
            logger.error("An exception has occurred during FORMAT command", e);
            throw new ToolboxException("toolbox.technical.error");
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to ToolboxException, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("An exception has occurred during FORMAT command", e);
            throw new ToolboxException("toolbox.technical.error");
        }

        logger.info("{} has been successfully formatted", usbDevice.getDeviceName());
    }

    /**
     * Extracts the FAT32 formatter tool into the temporary directory.
     *
     * @return the {@link File} installation path.
     */
    private File extractFat32Library() throws ToolboxException {

        // Uses the same fixed name in java.io.tmpdir and deletes any earlier copy first, so each
        // large-drive format runs a freshly copied tool.
        File fat32LibraryFile = new File(System.getProperty("java.io.tmpdir"), "fat32format.exe");

        logger.info("Initializing FAT32 formatter tool ...");

        try {
            if (fat32LibraryFile.exists()) {
                Files.delete(fat32LibraryFile.toPath());
            }

            Files.copy(getClass().getResourceAsStream(LIB_FAT_32_FORMAT_EXE), fat32LibraryFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            logger.info("FAT32 formatter tool successfully initialized");

            return fat32LibraryFile;
        } catch (IOException e) {
            logger.error("Unable to extract FAT32 library", e);
            throw new ToolboxException("toolbox.technical.error");
        }

    }

    /**
     * Reports usage as if the listed files, given relative to the drive root, were already gone,
     * since they will be overwritten. For example, usable space of 500 000 bytes with listed files
     * of 100 000 and 50 000 present gives free space of 650 000, and used space of total minus 500
     * 000 minus 150 000. Paths that do not exist add nothing; a path listed twice counts twice.
     */
    @Override
    public UsbDeviceUsage getSpaceOnStorageAccordingToPreparedListOfFiles(USBStorageDevice storageDevice,
                                                                          List<String> listOfFiles) throws ToolboxException {

        logger.info("Checking USB device usage according to list of {} prepared items", listOfFiles.size());

        UsbDeviceUsage usage = new UsbDeviceUsage();

        try {
            FileStore store = Files.getFileStore(storageDevice.getRootDirectory().toPath());

            long totalUsedSpaceToIgnore = 0;

            long initialFreeSpace = store.getUsableSpace();
            logger.info("Real free space is {} bytes", initialFreeSpace);
            long totalSpace = store.getTotalSpace();
            logger.info("Real total space is {} bytes", totalSpace);

            for (String relativePathToFile : listOfFiles) {
                File file = new File(storageDevice.getRootDirectory(), relativePathToFile);
                logger.info("Checking if {} exists", file.getAbsolutePath());
                if (file.exists()) {
                    logger.info("{} already exists on {}. {} bytes will be ignored from used space",
                            file.getAbsolutePath(), storageDevice.getDeviceName(), file.length());

                    totalUsedSpaceToIgnore += file.length();
                }
            }

            logger.info("Total used space to ignore : {} bytes", totalUsedSpaceToIgnore);

            // ----------------PLACEMENT DES VALEURS -------------------//

            long freeSpace = initialFreeSpace + totalUsedSpaceToIgnore;
            long usedSpace = totalSpace - store.getUsableSpace() - totalUsedSpaceToIgnore;
            logger.info("Applied free space : {} bytes", freeSpace);
            logger.info("Applied used space : {} bytes", usedSpace);

            usage.setFreeSpace(freeSpace);
            usage.setUsedSpace(usedSpace);

            usage.setTotalSpace(store.getTotalSpace());
        } catch (IOException e) {
            logger.error("An error has occurred when checking storage disk usage", e);
            throw new ToolboxException("toolbox.technical.error");
        }

        return usage;
    }

    /**
     * Keeps the list of USB devices up to date when drives are connected or removed.
     *
     */
    private class UsbDetector implements IUSBDriveListener {

        /**
         * Event types other than CONNECTED and REMOVED are ignored.
         */
        @Override
        public void usbDriveEvent(USBStorageEvent event) {
            // Additions and removals are both posted to the JavaFX thread through
            // Platform.runLater, so list listeners see every change on that thread.
            if (event.getEventType().equals(DeviceEventType.CONNECTED)) {
                USBStorageDevice storageDevice = event.getStorageDevice();
                logger.info("A new USB drive has been detected");
                Platform.runLater(() -> usbDevicesList.add(storageDevice));
            } else if (event.getEventType().equals(DeviceEventType.REMOVED)) {
                USBStorageDevice storageDevice = event.getStorageDevice();
                logger.info("An USB drive has been removed");

                // Removal relies on the device's equals to find the entry that was added on
                // connect.
                Platform.runLater(() -> usbDevicesList.remove(storageDevice));
            }
        }

    }

}
