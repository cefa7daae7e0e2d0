package com.callemex.toolbox.customer.controllers.popup.warning;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static com.callemex.toolbox.transverse.FxTestSupport.messages;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.utils.UsbDeviceUtils;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.google.inject.Injector;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * The warning popup shown when the window is closed during a download; confirming it
 * cancels the running download (the program then exits).
 */
class WarningPopupTest {

	@Test
	void closingDuringADownloadAsksFirstThenCancelsIt() throws Exception {
		backend();
		// The folder must exist for the drive service to list a stick; without the variable the
		// default path is used.
		Files.createDirectories(Paths.get(System.getenv().getOrDefault("TOOLBOX_USB_DIR", "/tmp/toolbox-usb")));
		Injector injector = GuiceInjector.getGlobalInjector();
		ISettingsService settings = injector.getInstance(ISettingsService.class);
		settings.setUserConsent(false);
		settings.resetSettings();
		Properties messages = messages();
		IUsbDriveService usbDrives = injector.getInstance(IUsbDriveService.class);
		assertTrue(waitFor(() -> !usbDrives.usbDevicesList().isEmpty(), Duration.ofSeconds(20)));
		USBStorageDevice usb = UsbDeviceUtils.getUsbDeviceWithMaxFreeSpace(usbDrives.usbDevicesList());
		// The look-up comes first so the vehicle's offered updates are known before the download
		// asks for one.
		injector.getInstance(IRegionalizationGeneriqueService.class).getUpdatesByVin("VF1RFB00X56123456", "en");

		// a full map download held by the pause button
		IUpdateDownloadService downloads = injector.getInstance(IUpdateDownloadService.class);
		// Pause is set before the thread starts, so the download stays running while the popup is
		// answered.
		Context.getInstance().processInPauseProperty().set(true);
		Thread download = new Thread(() -> {
			try {
				downloads.downloadFullMapUpdate("VF1RFB00X56123456", "FULL-EUR-R4.2.1", usb, messages);
			} catch (Exception e) {
				// cancelled
			}
		});
		// Daemon, so a download that never ends cannot keep the JVM alive.
		download.setDaemon(true);
		download.start();
		// The thread must be registered as a running download before the popup is shown, or the
		// cancel below would find nothing.
		assertTrue(waitFor(() -> Context.getInstance().processingProperty().get() && Context.getInstance().getRunningDownloads().contains(download),
				Duration.ofSeconds(10)));

		Scene scene = onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Group(), 800, 570));
			stage.show();
			return stage.getScene();
		});
		// what the close request shows while a download runs; cancel keeps it running
		assertFalse(answer(scene, "#warningPopupCancelButton", messages));
		assertTrue(download.isAlive());
		assertTrue(Context.getInstance().getRunningDownloads().contains(download));
		// confirm: the running download is cancelled
		assertTrue(answer(scene, "#warningPopupConfirmButton", messages));
		// The popup only reports the answer; the running downloads are cancelled by this call.
		downloads.cancelRunningDownloads();
		download.join(10000);
		assertFalse(download.isAlive());
		assertFalse(Context.getInstance().processingProperty().get());
		assertTrue(Context.getInstance().getRunningDownloads().isEmpty());
		File working = injector.getInstance(ISystemService.class).getWorkingDirectory();
		// A cancelled download leaves nothing in the working folder.
		assertEquals(0, working.list().length);
		Context.getInstance().processInPauseProperty().set(false);
	}

	/** Shows the popup the way the close request does and answers it with the given button. */
	private static boolean answer(Scene scene, String button, Properties messages) throws Exception {
		// The call is posted rather than awaited, because its answer only comes once a button is
		// fired below; it stays null until then.
		AtomicReference<Boolean> confirmed = new AtomicReference<>();
		Platform.runLater(() -> confirmed.set(new WarningPopupManager(scene).showWarningPopup("en", scene,
				Context.getInstance().enableModalityProperty(), "screen.popup.warning.title", "screen.popup.warning.description")));
		assertTrue(waitFor(() -> Context.getInstance().getCurrentPopupStage() != null && Context.getInstance().getCurrentPopupStage().isShowing(),
				Duration.ofSeconds(10)), "warning popup shown");
		Scene popup = onFx(() -> Context.getInstance().getCurrentPopupStage().getScene());
		// Compared ignoring case, as the label may show the text in another case.
		assertTrue(messages.getProperty("screen.popup.warning.title")
				.equalsIgnoreCase(onFx(() -> ((Label) popup.getRoot().lookup("#warningPopupTitle")).getText())));
		assertTrue(messages.getProperty("screen.popup.warning.description")
				.equalsIgnoreCase(onFx(() -> ((Label) popup.getRoot().lookup("#warningPopupMessage")).getText())));
		onFx(() -> {
			((Button) popup.getRoot().lookup(button)).fire();
			return null;
		});
		assertTrue(waitFor(() -> confirmed.get() != null, Duration.ofSeconds(10)));
		return confirmed.get();
	}
}
