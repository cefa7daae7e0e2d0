/*
 * Tracks removable USB drives and prepares them for copies. The constructor starts a detector
 * polling every second, and its listener adds and removes devices in an observable list on the
 * JavaFX thread. performUsbChecks runs getPartitionType, getSpaceOnStorage and canWriteOnUsbDrive
 * in turn and throws a ToolboxException with a message key at the first failed check.
 * formatUsbDevice erases a drive to FAT32 with an OS-specific external command, extracting a
 * bundled formatter for Windows drives above 32 GB.
 * getSpaceOnStorageAccordingToPreparedListOfFiles counts listed files already on the drive as free
 * space.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.UsbDeviceUsage;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.sun.javafx.PlatformUtil;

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

import net.rendalia.usbdrivedetector.USBDeviceDetectorManager;
import net.rendalia.usbdrivedetector.USBStorageDevice;
import net.rendalia.usbdrivedetector.events.DeviceEventType;
import net.rendalia.usbdrivedetector.events.IUSBDriveListener;
import net.rendalia.usbdrivedetector.events.USBStorageEvent;

@Singleton
public class UsbDriveService extends AbstractCommonService implements IUsbDriveService {

	private final static long POOLING_INTERVAL = 1000L;
	private static final String MSG_ERROR_REMOVED_STICK = "msg.error.usb.copy.removedstick";
	/**
	 * Fraction of free space held back in performUsbChecks; 0.03 leaves 97% of the measured free
	 * bytes usable.
	 */
	private static final double SIZE_ESTIMATION_MARGIN = 0.03;// 3%
	private static final String FAT32 = "FAT32";
	private static final String FORMAT_COMMAND_WINDOWS = "CMD /C format /y %s /q /fs:%s /v:%s";
	private static final String FORMAT_COMMAND_MACOS = "diskutil eraseVolume %s %s";
	private static final String VOLUME_LABEL = "TOOLBOX_USB";
	/**
	 * 32 × 1024³ bytes; drives with more total space go to the bundled formatter instead of the
	 * native format command, and the log shows the limit as 32768 MB.
	 */
	private static final long WINDOWS_NATIVE_COMMAND_MAX_SUPPORTED_SIZE = 34359738368L;//32 GB
	/**
	 * Classpath resource copied to the temp directory by extractFat32Library.
	 */
	private static final String LIB_FAT_32_FORMAT_EXE = "/lib/fat32format.exe";
	
	/**
	 * Observable list of usb devices detected.
	 */
	private ObservableList<USBStorageDevice> usbDevicesList = FXCollections.observableArrayList();
	
	/**
	 * Constructor initializes UsbDriveDetector lib and resources
	 */
    public UsbDriveService(){
    	
    	// Polls for drive changes every 1000 ms; the manager is not kept in a field, and
    	// usbDevicesList is filled only through the UsbDetector callbacks.
    	USBDeviceDetectorManager deviceDetector = new USBDeviceDetectorManager(POOLING_INTERVAL);
        deviceDetector.addDriveListener(new UsbDetector());
    }
    
	@Override
	public ObservableList<USBStorageDevice> usbDevicesList() {
		// Returns the live list itself, so callers observe additions and removals, which happen on
		// the JavaFX application thread.
		return usbDevicesList;
	}

	@Override
	public UsbDeviceUsage getSpaceOnStorage(USBStorageDevice storageDevice) throws ToolboxException {
		
		UsbDeviceUsage usage = new UsbDeviceUsage();
		
		FileStore store;
		try {
			// Usable space is what this JVM may write on the store, and used space is derived as
			// total minus usable.
			store = Files.getFileStore(storageDevice.getRootDirectory().toPath());
			
			logger.info("Available space on device is {} bytes", store.getUsableSpace());
			logger.info("Total space on device is {} bytes", store.getTotalSpace());
			logger.info("Used space on device is {} bytes", (store.getTotalSpace() - store.getUsableSpace()));
			
			usage.setFreeSpace(store.getUsableSpace());
			usage.setUsedSpace((store.getTotalSpace()-store.getUsableSpace()));
			usage.setTotalSpace(store.getTotalSpace());
			
			return usage;
		} catch (IOException e) {
			logger.error("An error has occurred when checking storage disk usage", e);
			// Any I/O failure here maps to the generic technical error key, unlike
			// getPartitionType, which reports a missing root separately.
			throw new ToolboxException("toolbox.technical.error");
		}
	}
	
	@Override
	public String getPartitionType(USBStorageDevice storageDevice) throws ToolboxException {
		
		try {
			FileStore store = Files.getFileStore(storageDevice.getRootDirectory().toPath());
			logger.info("Root partition of {} is formatted as {}", storageDevice.getDeviceName(), store.type());
			return store.type();
			
		} catch (FileNotFoundException | NoSuchFileException fne) {
			logger.error("An error has occurred when checking partition type", fne);
			throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
			
		} catch (IOException e) {
			logger.error("An error has occurred when checking partition type", e);
			throw new ToolboxException("toolbox.technical.error");
		}		
	}
	
	@Override
	public boolean canWriteOnUsbDrive(USBStorageDevice storageDevice) {
		boolean writePermissionOK = true;
		
		File rootUsb = storageDevice.getRootDirectory();

		//Write checks is done by creating temporary rtb-file on usb
		File testFile = new File(rootUsb.getAbsolutePath(), "RTB-tmp-file");		
		boolean testFileCreated;
		try {
			// createNewFile returns false if the file already exists, so a leftover test file also
			// makes this check fail; the cleanup below then deletes it.
			testFileCreated = testFile.createNewFile();
		} catch (IOException e) {
			logger.error("USB write permission checks failed ! {}", e);
			testFileCreated = false;
		}

		// Failure is reported only while the drive root still exists; if the root has vanished,
		// the result stays true here.
		if ((!testFileCreated || !testFile.exists()) && rootUsb.exists()) {
			logger.error("No write permission on usb device");
			writePermissionOK = false;
		} 
		
		// Clean up test file
		try {
			// Runs whether or not the file was created; a delete failure is only logged and never
			// changes the returned result.
			Files.delete(testFile.toPath());
		} catch (IOException e) {
			logger.error("An IOException has occurred ! {}", e);
			logger.warn("USB write permission checks has not properly cleaned temp files. Check USB root !");
		}
		
		return writePermissionOK;
	}
	
	@Override
	public void performUsbChecks(USBStorageDevice usbDevice, long neededSpace) throws ToolboxException {
		
		// A null device is treated like a removed stick; otherwise the checks run as partition,
		// then space, then write access.
		if (usbDevice != null) {
			
			logger.info("Checking USB partition type ...");
			String partitionType = getPartitionType(usbDevice);
			
			// On an OS that is neither Windows nor macOS the set stays empty, so every partition
			// type is rejected.
			Set<String> acceptedPartitionType = new HashSet<>();
			
			// According to the OS, allowed format will be different
			if (PlatformUtil.isWindows()) {
				acceptedPartitionType = new HashSet<>(Arrays.asList(getConfig().getProperty("usb.partition.type.windows").split(",")));
			} else if(PlatformUtil.isMac()) {
				acceptedPartitionType = new HashSet<>(Arrays.asList(getConfig().getProperty("usb.partition.type.macos").split(",")));
			}
			
			// The configured list is split on commas without trimming, and the store type matches
			// only if the list holds it fully upper- or lower-cased: "vfat" matches an entry
			// "VFAT" or "vfat" but not "Vfat".
			if (!acceptedPartitionType.contains(partitionType.toUpperCase()) 
					&& !acceptedPartitionType.contains(partitionType.toLowerCase())) {
				logger.error("Wrong partition format : {}", partitionType);
				throw new ToolboxException("screen.display.map.download.usbchecks.wrong.partition");
			} else {
				logger.info("Correct partition type !");
			}
			
			logger.info("Checking available space on device ...");
			// A 3% security margin is applied on the free space
			UsbDeviceUsage usbUsage = getSpaceOnStorage(usbDevice);
			// Example: 10,000,000,000 free bytes minus 3% leaves 9,700,000,000; a neededSpace of
			// 9,700,000,000 or more throws, so equality counts as not enough.
			if ((usbUsage.getFreeSpace()-(SIZE_ESTIMATION_MARGIN * usbUsage.getFreeSpace())) <= neededSpace) {
				logger.error("Not enough space on usb device. Needed Space : {} , Free space : {}", neededSpace, usbUsage.getFreeSpace());
				throw new ToolboxException("screen.display.map.download.usbchecks.not.enough.space");
			}  else {
				logger.info("Enough available space !");
			}
			
			logger.info("Checking write permission on device ...");
			if ( ! canWriteOnUsbDrive(usbDevice)) {
				logger.error("No write permission on usb device");
				throw new ToolboxException("screen.display.map.download.usbchecks.nowritepermission");
			}  else {
				logger.info("Write permission check success !");
			}
		} else {
			logger.error("USB drive is not available");
			throw new ToolboxException(MSG_ERROR_REMOVED_STICK);
		}
	}

	@Override
	public void formatUsbDevice(USBStorageDevice usbDevice) throws ToolboxException {
		
		logger.info("{} usb device will be formatted to {}", usbDevice.getDeviceName(), FAT32);
		
		String usbDriveLetter;
		try {
			// Backslashes are stripped from the canonical root, so a Windows root E:\ becomes E:,
			// the form the format commands take; a path such as /Volumes/NAME is unchanged.
			usbDriveLetter = usbDevice.getRootDirectory().getCanonicalPath().replaceAll("\\\\", "");
			logger.debug("Usb drive to format letter : {}", usbDriveLetter);
		} catch (IOException e) {
			logger.error("Unable to retrieve usb device path ", e);
			throw new ToolboxException("toolbox.technical.error");
		}

		// According to the OS and total available space, a format command will be defined 
		boolean usbLargerThan32gbOnWindowsPlatform = false;
		
		String command;
		if (PlatformUtil.isWindows()) {
			
			logger.info("Windows operating system detected");
			
			// Compares the root's total space with the limit; above it, the bundled formatter is
			// extracted and a piped "y" answers its confirmation prompt.
			if (usbDevice.getRootDirectory().getTotalSpace() > WINDOWS_NATIVE_COMMAND_MAX_SUPPORTED_SIZE) {
				// If the drive size is bigger than 32GB, the windows native format command will not handle the formatting of the drive. We will use a custom library.
				usbLargerThan32gbOnWindowsPlatform = true;
				logger.info("{} size exceeds {} MB. Using custom library", usbDriveLetter, (WINDOWS_NATIVE_COMMAND_MAX_SUPPORTED_SIZE / 1024 / 1024));
				File fat32LibraryFile = extractFat32Library();
				command = "cmd /c echo y | " + fat32LibraryFile.getAbsolutePath() + " -c64 " + usbDriveLetter;
				
			} else {
				logger.info("Using windows native command");
				command = String.format(FORMAT_COMMAND_WINDOWS, usbDriveLetter, FAT32, VOLUME_LABEL);
			}
		} else if (PlatformUtil.isMac()) {
			logger.info("Detected {} platform",System.getProperty("os.name"));
			// This formatted string is only logged; the macOS process below is built separately
			// from argument parts that include VOLUME_LABEL.
			command = String.format(FORMAT_COMMAND_MACOS, FAT32, usbDriveLetter);
		} else {
			logger.error("Unsupported operating system {}. Unable to format device", System.getProperty("os.name"));
			throw new ToolboxException("toolbox.technical.error");
		}
		
		logger.debug("The following command will be executed : {}", command);
		
		logger.info("Running FORMAT command ...");
		// calling FORMAT
		try {
			Process process;
			// The native Windows branch rebuilds the same string as command, while the large-drive
			// branch runs the piped command through cmd.
			if ( PlatformUtil.isWindows() ) {
				if (usbLargerThan32gbOnWindowsPlatform) {
					process = Runtime.getRuntime().exec(command);
				} else {
					process = Runtime.getRuntime().exec(String.format(FORMAT_COMMAND_WINDOWS, usbDriveLetter, FAT32, VOLUME_LABEL));
				}
			} else {
				logger.info("Mac operating system detected");
				// Arguments are passed one by one, so a volume path containing spaces stays a
				// single argument; stderr is merged into stdout.
				ProcessBuilder pb = new ProcessBuilder("diskutil", "eraseVolume", FAT32, VOLUME_LABEL, usbDriveLetter);
				pb.redirectErrorStream(true);
				process = pb.start();
			}
			
			// Blocks until the formatter ends; exit code 32 maps to the unreachable-drive message
			// key and any other non-zero code to the generic error.
			int endOfProcessCode = process.waitFor();
			if (endOfProcessCode == 32) {
				logger.error("End of process code is 32 : The process cannot access the file because it is being used by another process.");
				throw new ToolboxException("screen.error.message.library.format.usb.unreachable");
			} else if (endOfProcessCode != 0) {
				logger.error("End of process code is different of 0 ! {}", endOfProcessCode);
				throw new ToolboxException("toolbox.technical.error");
			}
			
		} catch (IOException e) {
			logger.error("An exception has occurred during FORMAT command", e);
			throw new ToolboxException("toolbox.technical.error");
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers up the stack still see the interruption after
			// it becomes a ToolboxException.
			Thread.currentThread().interrupt();
			logger.error("An exception has occurred during FORMAT command", e);
			throw new ToolboxException("toolbox.technical.error");
		}
		
		logger.info("{} has been successfully formatted", usbDevice.getDeviceName());
	}

	/**
	 * Extracts the FAT32 formatter tool into the temporary directory
	 * @return the extracted tool file
	 * @throws ToolboxException
	 */
	private File extractFat32Library() throws ToolboxException {
		// Fixed name in java.io.tmpdir; an earlier copy is deleted first, and REPLACE_EXISTING
		// also covers a file appearing between the delete and the copy.
		File fat32LibraryFile = new File(System.getProperty("java.io.tmpdir"), "fat32format.exe");
		
		logger.info("Initializing FAT32 formatter tool ...");
		try {
			if (fat32LibraryFile.exists()) {
				Files.delete(fat32LibraryFile.toPath());
			}
			Files.copy(this.getClass().getResourceAsStream(LIB_FAT_32_FORMAT_EXE), fat32LibraryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.info("FAT32 formatter tool successfully initialized");
			
		} catch (IOException e) {
			logger.error("Unable to extract FAT32 library", e);
			throw new ToolboxException("toolbox.technical.error");
		}
		return fat32LibraryFile;
	}

	@Override
	public UsbDeviceUsage getSpaceOnStorageAccordingToPreparedListOfFiles(USBStorageDevice storageDevice,
			List<String> listOfFiles) throws ToolboxException {
		
		logger.info("Checking USB device usage according to list of {} prepared items", listOfFiles.size());
		
		UsbDeviceUsage usage = new UsbDeviceUsage();
		
		FileStore store;
		try {
			store = Files.getFileStore(storageDevice.getRootDirectory().toPath());
			
			long totalUsedSpaceToIgnore = 0;
			
			long initialFreeSpace = store.getUsableSpace();
			logger.info("Real free space is {} bytes", initialFreeSpace);
			
			long totalSpace = store.getTotalSpace();
			logger.info("Real total space is {} bytes", totalSpace);
			
			// Each path is resolved under the device root; only existing files add their length,
			// and a path listed twice is counted twice.
			for (String relativePathToFile : listOfFiles) {
				File file = new File(storageDevice.getRootDirectory(),relativePathToFile);
				
				logger.info("Checking if {} exists", file.getAbsolutePath());
				
				if (file.exists()) {
					logger.info("{} already exists on {}. {} bytes will be ignored from used space", file.getAbsolutePath(), storageDevice.getDeviceName(), file.length());
					totalUsedSpaceToIgnore += file.length();
				}
			}
			
			logger.info("Total used space to ignore : {} bytes", totalUsedSpaceToIgnore);
			
			// Example: 2,000,000,000 usable, 64,000,000,000 total and 500,000,000 bytes of listed
			// files present give free 2,500,000,000 and used 61,500,000,000.
			long freeSpace = initialFreeSpace + totalUsedSpaceToIgnore;
			
			long usedSpace = totalSpace - store.getUsableSpace() - totalUsedSpaceToIgnore;
			
			logger.info("Applied free space : {} bytes", freeSpace);
			logger.info("Applied used space : {} bytes", usedSpace);
			
			usage.setFreeSpace(freeSpace);
			usage.setUsedSpace(usedSpace);
			usage.setTotalSpace(store.getTotalSpace());
			
			return usage;
			
		} catch (IOException e) {
			logger.error("An error has occurred when checking storage disk usage", e);
			throw new ToolboxException("toolbox.technical.error");
		}
	}	
	
	//CUSTOM LISTENER TO BE FIRED WHEN USB DRIVES ARE CONNECTED/DISCONNECTED
    private class UsbDetector implements IUSBDriveListener {

        /**
         * Only CONNECTED and REMOVED events change the list; any other event type is ignored.
         */
        @Override
        public void usbDriveEvent(USBStorageEvent event) {
            if (event.getEventType().equals(DeviceEventType.CONNECTED)) {
            	
            	USBStorageDevice storageDevice = event.getStorageDevice();
                logger.info("A new USB drive has been detected");                
                // Connections, like removals below, are queued to the JavaFX thread through
                // Platform.runLater.
                Platform.runLater(()-> usbDevicesList.add(storageDevice));
                
            } else if (event.getEventType().equals(DeviceEventType.REMOVED)) {
            	
            	USBStorageDevice storageDevice = event.getStorageDevice();
                logger.info("An USB drive has been removed");     
                // ObservableList.remove uses equals, so removal finds the device added earlier
                // only if the detector's device objects compare equal.
                Platform.runLater(()-> usbDevicesList.remove(storageDevice));
            }
        }
    }
}
