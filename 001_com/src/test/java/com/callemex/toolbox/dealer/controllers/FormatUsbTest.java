package com.callemex.toolbox.dealer.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.transverse.FxTestSupport;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

/**
 * Format USB: formatting is refused outside Windows and macOS (the code's own rule); the popup shows the failure
 * and offers a retry, and the stick keeps its files.
 */
class FormatUsbTest {

	@Test
	void formatRefusedOnLinuxAndPopupShowsFailure() throws Exception {
		DealerSignIn.backend();
		Properties messages = FxTestSupport.messages();
		// TOOLBOX_USB_DIR must be set. The folder is emptied and refilled, so the stick holds
		// exactly one known file.
		File stick = new File(System.getenv("TOOLBOX_USB_DIR"));
		FileUtils.deleteDirectory(stick);
		stick.mkdirs();
		File kept = new File(stick, "kept.txt");
		Files.writeString(kept.toPath(), "kept");
		IUsbDriveService usbDrives = DealerSignIn.injector().getInstance(IUsbDriveService.class);
		// The drive list fills in asynchronously, so the test waits up to 20 seconds for it.
		assertTrue(FxTestSupport.waitFor(() -> !usbDrives.usbDevicesList().isEmpty(), Duration.ofSeconds(20)), "USB stick seen");
		ObservableUsbDevice selected = new ObservableUsbDevice();
		selected.setValue(usbDrives.usbDevicesList().get(0));

		// The service is called directly first: it refuses on its own, before any popup is
		// involved.
		assertEquals("toolbox.technical.error",
				assertThrows(ToolboxException.class, () -> usbDrives.formatUsbDevice(selected.getValue())).getMessage());

		FormatUsbManager manager = new FormatUsbManager(DealerSignIn.window());
		ActionEvent click = DealerSignIn.click();
		// the popup waits until it closes
		Platform.runLater(() -> manager.showFormatUsbPopup("en", new SimpleBooleanProperty(true), click, selected));
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find("formatUsbApplyButtonId") != null, Duration.ofSeconds(20)), "popup shown");
		// fire() must run on the JavaFX thread, hence onFx.
		FxTestSupport.onFx(() -> {
			DealerSignIn.<Button>find("formatUsbApplyButtonId").fire();
			return null;
		});

		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.<Pane>find("formatUsbImageViewError").isVisible(), Duration.ofSeconds(20)),
				"failure shown");
		// The text is compared with the messages file, so rewording the message there does not
		// break the test.
		assertTrue(FxTestSupport.waitFor(() -> messages.getProperty("screen.format.usb.button.retry")
				.equals(DealerSignIn.<Button>find("formatUsbApplyButtonId").getText()), Duration.ofSeconds(10)), "retry offered");
		assertFalse(FxTestSupport.onFx(() -> DealerSignIn.<Pane>find("formatUsbImageViewSuccess").isVisible()));
		// The file written before the format is still there.
		assertTrue(kept.isFile(), "stick untouched");
	}
}
