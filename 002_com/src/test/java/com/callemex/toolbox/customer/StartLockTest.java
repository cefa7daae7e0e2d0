package com.callemex.toolbox.customer;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static com.callemex.toolbox.transverse.FxTestSupport.launch;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import stubs.CommonPart;

/**
 * Start: the rules of the start chain - a stored consent skips the popup, the minimum-version lock wins over a
 * newer version and keeps the application locked (even for a vehicle's stick), and the tray (Show / Exit, iconify
 * hides the window).
 */
class StartLockTest {

	private static final Duration LONG = Duration.ofSeconds(60);

	@Test
	void versionBelowTheMinimumLocksTheApplicationAndTheTrayBringsTheWindowBack() throws Exception {
		// 1.0.0 is below the lowest version still allowed; a newer version is announced as well
		backend().part(CommonPart.class).setRemoteVersion("customer", "9.0.0");
		backend().part(CommonPart.class).setMinVersion("customer", "2.0.0");
		// default language and network settings (direct connection), consent already given
		GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).resetSettings();
		GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).setTermsAndConditionsConsent(true);
		// This folder stands for the stick: its presence is a plugged device, so deleting it
		// starts with none.
		File usb = new File(System.getenv("TOOLBOX_USB_DIR"));
		FileUtils.deleteDirectory(usb);

		launch(MainApplication.class);
		Stage stage = MainApplication.getPrimaryStage();
		Scene scene = stage.getScene();
		TextFlow notification = (TextFlow) scene.lookup("#textFlowGenericNotificationIdText");
		String uninstall = "This version of the application is no longer supported. Please uninstall it and install the latest version.";
		assertTrue(waitFor(() -> uninstall.equals(text(notification)), LONG), "uninstall message");
		// no consent popup (consent stored), no download of the newer version (no restart), and locked for good
		assertNull(Context.getInstance().getCurrentPopupStage());
		// The start chain runs in the background; the lock is checked only after processing ends,
		// so it is its final state.
		assertTrue(waitFor(() -> !Context.getInstance().processingProperty().get(), LONG));
		assertTrue(Context.getInstance().isApplicationDisabled());
		assertTrue(onFx(() -> scene.lookup("#parentAnchorPane").isDisabled()));
		// nor does the stick of a vehicle unlock it
		FileUtils.copyDirectory(new File(System.getProperty("stubs.data"), "usb"), usb);
		assertTrue(waitFor(() -> !GuiceInjector.getGlobalInjector().getInstance(IUsbDriveService.class).usbDevicesList().isEmpty(), LONG));
		// Processing already false once the device is listed: no vehicle search was started for
		// it.
		assertFalse(onFx(() -> Context.getInstance().processingProperty().get()));
		// Still the home screen: the lock kept the stick from moving the flow on.
		assertEquals("CAR_IDENTIFICATION", Context.getInstance().getCurrentScreen());

		// iconifying hides the window (to the tray)
		onFx(() -> {
			stage.setIconified(true);
			return null;
		});
		assertTrue(waitFor(() -> !stage.isShowing(), LONG), "hidden when iconified");
		// Without tray support the test ends with the hide check.
		if (SystemTray.isSupported()) {
			TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
			assertEquals(1, icons.length);
			PopupMenu menu = icons[0].getPopupMenu();
			MenuItem show = menu.getItem(0);
			assertEquals("Show", show.getLabel());
			// Index 2, not 1: the item between Show and Exit is not checked.
			assertEquals("Exit", menu.getItem(2).getLabel());
			// (under Xvfb without a window manager the window comes back iconified and hides again: only its showing is checked)
			AtomicBoolean shown = new AtomicBoolean();
			// compareAndSet keeps the first true, as the window may hide again at once and its
			// current state can't be asserted.
			stage.showingProperty().addListener((observable, wasShowing, showing) -> shown.compareAndSet(false, showing));
			// Fires Show's first action listener by hand, with the event a click on the item would
			// send.
			show.getActionListeners()[0].actionPerformed(new ActionEvent(show, ActionEvent.ACTION_PERFORMED, show.getActionCommand()));
			assertTrue(waitFor(shown::get, LONG), "shown again from the tray");
		}
	}

	/**
	 * Only the Text children are joined; other nodes of the flow add nothing to the compared
	 * string.
	 */
	private static String text(TextFlow flow) {
		return flow.getChildren().stream().filter(Text.class::isInstance).map(node -> ((Text) node).getText())
				.collect(Collectors.joining());
	}
}
