package com.callemex.toolbox.customer.service.impl;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static com.callemex.toolbox.transverse.FxTestSupport.messages;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.customer.exception.ChecksumException;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.utils.UpdatesDownloadUtils;
import com.callemex.toolbox.customer.utils.UsbDeviceUtils;
import com.callemex.toolbox.transverse.exception.InsufficientDiskSpaceException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.google.inject.Injector;

import javafx.beans.value.ChangeListener;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * Rules of the download of the customer toolbox: the MD5 check of a downloaded package, the files.chk
 * verification of a full map on the stick, the USB and working-folder checks.
 */
class UpdateDownloadServiceTest {

	private static final String VIN = "VF1RFB00X56123456";
	private static final String FULL_MAP = "EUR_TV8.1_MAP_R4.2.1_FULL";

	private static Injector injector;
	private static Properties messages;
	private static USBStorageDevice usb;
	private static Path usbDir;

	@BeforeAll
	static void setUp() throws Exception {
		backend();
		usbDir = Paths.get(System.getenv().getOrDefault("TOOLBOX_USB_DIR", "/tmp/toolbox-usb"));
		Files.createDirectories(usbDir);
		injector = GuiceInjector.getGlobalInjector();
		ISettingsService settings = injector.getInstance(ISettingsService.class);
		settings.setUserConsent(false);
		settings.resetSettings();
		messages = messages();
		IUsbDriveService usbDrives = injector.getInstance(IUsbDriveService.class);
		assertTrue(waitFor(() -> !usbDrives.usbDevicesList().isEmpty(), Duration.ofSeconds(20)));
		usb = UsbDeviceUtils.getUsbDeviceWithMaxFreeSpace(usbDrives.usbDevicesList());
		injector.getInstance(IRegionalizationGeneriqueService.class).getUpdatesByVin(VIN, "en");
	}

	@Test
	void downloadedPackageWithAnotherMd5IsRefused() throws Exception {
		File working = injector.getInstance(ISystemService.class).getWorkingDirectory();
		// the package changes in the working folder after its download, before the MD5 check
		ChangeListener<String> corrupt = (o, old, message) -> {
			if (messages.getProperty("screen.display.map.download.running.checksum").equals(message)) {
				try {
					Files.write(new File(working, FULL_MAP + ".tar").toPath(), new byte[] { 1 }, StandardOpenOption.APPEND);
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// The listener is removed in finally, so later downloads in this JVM are not corrupted.
		Context.getInstance().processProgressionMessageProperty().addListener(corrupt);
		try {
			ToolboxException error = assertThrows(ToolboxException.class,
					() -> injector.getInstance(IUpdateDownloadService.class).downloadFullMapUpdate(VIN, "FULL-EUR-R4.2.1", usb, messages));
			assertEquals("screen.display.map.download.checksum.files.invalid", error.getMessage());
		} finally {
			Context.getInstance().processProgressionMessageProperty().removeListener(corrupt);
		}
		// A refused package must still leave the working folder empty.
		assertEquals(0, working.list().length, "working folder cleaned");
		// an update the vehicle isn't offered: the BFF's error
		assertThrows(com.callemex.toolbox.customer.exception.BffException.class,
				() -> injector.getInstance(IUpdateDownloadService.class).downloadFullMapUpdate(VIN, "NOT-OFFERED", usb, messages));
	}

	@Test
	void filesChkVerificationOfAFullMapOnTheStick() throws Exception {
		// the full map as the program extracts it on the stick: TomTomNDSFull/<name>/
		File folder = usbDir.resolve("TomTomNDSFull").resolve(FULL_MAP).toFile();
		// Start from no folder: Files.copy without REPLACE_EXISTING fails on a file left by an
		// earlier run.
		FileUtils.deleteQuietly(folder);
		try (InputStream in = new URL(backend().baseUrl() + "/files/customer/" + FULL_MAP + ".tar").openStream();
				TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
			for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					// Copies only the current entry's bytes from the tar stream.
					Files.copy(tar, file.toPath());
				}
			}
		}
		File chk = new File(folder, "files.chk");
		// The original files.chk is kept to restore it after each altered case.
		String lines = Files.readString(chk.toPath());
		// every file matches its SHA-256 line
		verify(folder);
		// a path with a space is read whole
		Files.writeString(new File(folder, "DATA/ROAD NAMES.NDS").toPath(), "road names");
		// Line format is the SHA-256 hex, one space, then the relative path read to the end of the
		// line.
		Files.writeString(chk.toPath(), lines + DigestUtils.sha256Hex("road names") + " DATA/ROAD NAMES.NDS\n");
		verify(folder);
		Files.writeString(chk.toPath(), lines);
		// a changed file
		Files.write(new File(folder, "DATA/NAMES.NDS").toPath(), new byte[] { 1 }, StandardOpenOption.APPEND);
		ChecksumException changed = assertThrows(ChecksumException.class, () -> verify(folder));
		// Canonical files are compared, since the exception's path may be built differently from
		// this one.
		assertEquals(new File(folder, "DATA/NAMES.NDS").getCanonicalFile(), changed.getFileInError().getCanonicalFile());
		// a missing file
		Files.delete(new File(folder, "DATA/NAMES.NDS").toPath());
		assertEquals("screen.display.map.download.checksum.file.not.on.usb", assertThrows(ToolboxException.class, () -> verify(folder)).getMessage());
		// a line without a path, an empty files.chk, no files.chk
		Files.writeString(chk.toPath(), "0123456789abcdef\n" + lines);
		assertEquals("message.errError.updateDownloadService.checksumMd5.not.consistent",
				assertThrows(ToolboxException.class, () -> verify(folder)).getMessage());
		Files.writeString(chk.toPath(), "");
		assertEquals("message.errError.updateDownloadService.checksumMd5.not.consistent",
				assertThrows(ToolboxException.class, () -> verify(folder)).getMessage());
		Files.delete(chk.toPath());
		assertEquals("screen.display.map.download.checksum.file.chk.not.found", assertThrows(ToolboxException.class, () -> verify(folder)).getMessage());
		FileUtils.deleteQuietly(usbDir.resolve("TomTomNDSFull").toFile());
	}

	@Test
	void usbAndWorkingFolderChecks() throws Exception {
		IUsbDriveService usbDrives = injector.getInstance(IUsbDriveService.class);
		// no stick, then a stick of a type that this OS doesn't accept
		assertEquals("msg.error.usb.copy.removedstick", assertThrows(ToolboxException.class, () -> usbDrives.performUsbChecks(null, 1)).getMessage());
		// The stick's partition type is refused on this OS.
		assertEquals("screen.display.map.download.usbchecks.wrong.partition",
				assertThrows(ToolboxException.class, () -> usbDrives.performUsbChecks(usb, 1)).getMessage());
		// the stick is writable, and its write test leaves nothing behind
		assertTrue(usbDrives.canWriteOnUsbDrive(usb));
		// The write test's temporary file must be deleted from the stick's root.
		assertTrue(!new File(usb.getRootDirectory(), "RTB-tmp-file").exists());
		// working folder: the download size plus 20% must be free
		File working = injector.getInstance(ISystemService.class).getWorkingDirectory();
		UpdatesDownloadUtils.checkRemainingSpaceOnWorkingDirectory(working, 1024);
		// Needing all the free space fails, because the required space is the size plus a fifth;
		// for example, 1003 free bytes require 1003 + 200 = 1203.
		long tooBig = working.getFreeSpace();
		InsufficientDiskSpaceException space = assertThrows(InsufficientDiskSpaceException.class,
				() -> UpdatesDownloadUtils.checkRemainingSpaceOnWorkingDirectory(working, tooBig));
		assertEquals(tooBig + tooBig / 5, space.getRequiredSpace());
	}

	/**
	 * The verification the full-map download runs after extracting on the stick (unreachable on Linux, where the USB
	 * check stops the download before).
	 */
	private static void verify(File folder) throws Exception {
		// The private method is found by name and exact parameter types, so it must change along
		// with them.
		Method check = UpdateDownloadService.class.getDeclaredMethod("performFullMapChecksumChecks", String.class, USBStorageDevice.class,
				Properties.class);
		check.setAccessible(true);
		try {
			check.invoke(injector.getInstance(IUpdateDownloadService.class), folder.getAbsolutePath(), usb, messages);
		} catch (InvocationTargetException e) {
			// The cause is unwrapped so assertThrows sees the exception the method threw.
			throw (Exception) e.getCause();
		}
	}
}
