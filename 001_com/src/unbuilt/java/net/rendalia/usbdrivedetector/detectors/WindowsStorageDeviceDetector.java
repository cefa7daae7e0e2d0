/*
 * Lists USB storage drives on Windows by probing drive letters A to Z. The first call runs a
 * PowerShell query that returns the letters of drives not backed by USB or external disks; those
 * letters and the query's exit code are kept in the instance. Later calls reuse both. A letter is
 * reported when its root exists, it was not returned by the query and the query exited 0, or when
 * it was returned but its display name is EASYLINK.
 */
package net.rendalia.usbdrivedetector.detectors;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import net.rendalia.usbdrivedetector.USBStorageDevice;
import net.rendalia.usbdrivedetector.process.CommandExecutor;
import net.rendalia.usbdrivedetector.process.OutputProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * USB device detector for Windows OSs
 */
public class WindowsStorageDeviceDetector extends AbstractStorageDeviceDetector {

    private static final Logger logger = LoggerFactory.getLogger(WindowsStorageDeviceDetector.class);

    /**
     * Walks disk drives with a USB interface, a USBSTOR device ID or external media through their
     * partitions to logical disks, then prints the first letter of every drive whose name is not
     * among those.
     */
    private static final String CMD_POWERSHELL_OS_DISK =
            "[System.IO.DriveInfo]::GetDrives() | " +
                    "Where-Object { @(Get-CimInstance Win32_DiskDrive | " +
                    "Where-Object { " +
                    "$_.InterfaceType -eq 'USB' -or " +
                    "$_.PNPDeviceID -like '*USBSTOR*' -or " +
                    "$_.MediaType -eq 'External hard disk media' " +
                    "} | " +
                    "ForEach-Object { Get-CimInstance -Query \\\"ASSOCIATORS OF {Win32_DiskDrive.DeviceID='$($_.DeviceID)'} WHERE AssocClass=Win32_DiskDriveToDiskPartition\\\" } | " +
                    "ForEach-Object { Get-CimInstance -Query \\\"ASSOCIATORS OF {Win32_DiskPartition.DeviceID='$($_.DeviceID)'} WHERE AssocClass=Win32_LogicalDiskToPartition\\\" } | " +
                    "ForEach-Object { $_.DeviceID.Trim() }) -notcontains $_.Name.TrimEnd('\\\\') } | " +
                    "ForEach-Object { $_.Name.Substring(0,1) }";
    /**
     * Letters returned by the query; a letter here is treated as internal.
     */
    private List<Character> OSDisk = new ArrayList<>();
    /**
     * Stays -1 until the query returns an exit code, which marks the query as done.
     */
    private Integer exitCode = -1;


    protected WindowsStorageDeviceDetector(String winDir, CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    @Override
    public List<USBStorageDevice> getStorageDevicesDevices() {

        final ArrayList<USBStorageDevice> listDevices = new ArrayList<>();

        // An empty result with exit code 0 does not rerun the query; an exception leaves -1, so
        // the next call tries again.
        if ((OSDisk == null || OSDisk.isEmpty()) && exitCode.equals(-1)) {
            initOSDisk();
        }
        for (char d = 'A'; d <= 'Z'; d++) {
            String rootPath = d + ":" + File.separatorChar;
            File root = new File(rootPath);
            String deviceName = getDeviceName(rootPath);
            // Example: C: returned by the query is skipped unless its name is EASYLINK; E: exists,
            // was not returned, and the exit code is 0, so it is added. With a nonzero code, only
            // EASYLINK-named drives qualify.
            if ((root.exists() && !isInternalDiskLetter(d) && (exitCode.equals(0))) || (isInternalDiskLetter(d) && "EASYLINK".equals(deviceName != null ? deviceName.trim().toUpperCase() : ""))) {
                listDevices.add(getUSBDevice(rootPath, getDeviceName(rootPath)));
            }
        }

        return listDevices;
    }

    /**
     * Tells whether the drive letter was reported as a non-USB drive by the PowerShell query.
     */
    private boolean isInternalDiskLetter(final char driveLetter) {
        if (OSDisk == null) return false;
        for (final Character internal : OSDisk) {
            if (internal != null && internal.charValue() == driveLetter) {
                return true;
            }
        }
        return false;
    }

    private String getDeviceName(String rootPath) {

        final File f = new File(rootPath);

        FileSystemView v = FileSystemView.getFileSystemView();
        String name = v.getSystemDisplayName(f);

        if (name == null) return null;

        // Strips the trailing letter part, e.g. "USB DISK (E:)" becomes "USB DISK"; blank names
        // give null.
        int idx = name.lastIndexOf('(');
        if (idx != -1) {
            name = name.substring(0, idx);
        }
        name = name.trim();
        if (name.isEmpty()) return null;

        return name;
    }

    private void initOSDisk() {
        // Utilise PowerShell pour lister les partitions OS et exclure les disques USB
        try (OutputProcessor commandOutputProcessor = new CommandExecutor().executeCommand(
                "powershell.exe",
                "-Command",
                CMD_POWERSHELL_OS_DISK
        )) {
            commandOutputProcessor.processOutput(outputLine -> {
                outputLine = outputLine.trim();
                // Only lines holding a single capital letter are kept, though every line is
                // logged.
                if (!outputLine.isEmpty() && outputLine.matches("^[A-Z]$")) {
                    OSDisk.add(outputLine.charAt(0));
                }
                logger.info("Disc drive excluded by command: " + outputLine);
            });
            commandOutputProcessor.processErrorOutput(errorLine -> {
                logger.error("PowerShell error output: " + errorLine);
                // The first error line stops PowerShell instead of letting it run to the end.
                commandOutputProcessor.process.destroy();

            });
            exitCode = commandOutputProcessor.waitForExitCode();

            if (exitCode != 0) {
                logger.error("Command failed with the following exit code: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            // exitCode stays -1 here, so the next call reruns the query.
            logger.error("Exception detected: {}", e.getMessage(), e);
        }
    }

}
