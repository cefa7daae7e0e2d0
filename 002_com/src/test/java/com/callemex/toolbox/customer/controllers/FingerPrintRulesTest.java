package com.callemex.toolbox.customer.controllers;

import static com.callemex.toolbox.transverse.FxTestSupport.launch;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callemex.toolbox.customer.MainApplication;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.FxTestSupport;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fingerprint: a stick without vehicle data, a vehicle the servers don't know, and a stick plugged in outside
 * the identification screens.
 */
class FingerPrintRulesTest {

	private static final Duration LONG = Duration.ofSeconds(60);

	/**
	 * The folder the USB service watches; its presence is the plugged stick.
	 */
	private static final File USB = new File(System.getenv("TOOLBOX_USB_DIR"));

	/**
	 * Shared by both tests from one launch, so each test unplugs first and reaches home through
	 * open(), whatever their order.
	 */
	private static Scene scene;

	@BeforeAll
	static void startOnTheHomeScreen() throws Exception {
		// Started first so the backend answers before the application starts.
		FxTestSupport.backend();
		FileUtils.deleteDirectory(USB);
		// default language and network settings (direct connection), consent already given
		GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).resetSettings();
		GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).setTermsAndConditionsConsent(true);
		launch(MainApplication.class);
		scene = MainApplication.getPrimaryStage().getScene();
	}

	@Test
	void fingerprintScreenTellsWhyNoVehicleIsFound() throws Exception {
		// Unplugging first waits until the service lists no device, so the next plug is seen as
		// newly added.
		unplugStick();
		open("#fingerprintIdentificationButton", "FINGER_PRINT");
		TextFlow notification = (TextFlow) scene.lookup("#textFlowGenericNotificationIdText");

		// null: a stick without any vehicle file.
		plugStick(null);
		assertTrue(waitFor(() -> "No vehicle data was found on the USB stick.".equals(text(notification)), LONG), "no data on the stick");

		// Unplugged between the two, or the move in plugStick would fail on the existing folder.
		unplugStick();
		// A VIN the servers don't know: the stick has data, yet the vehicle is refused.
		plugStick("{ \"vin\": \"VF1ZZZ99999999999\", \"navigationSystem\": \"TV8.1\" }");
		assertTrue(waitFor(() -> "This vehicle is not recognised.".equals(text(notification)), LONG), "unknown vehicle");
		assertEquals("FINGER_PRINT", Context.getInstance().getCurrentScreen());
	}

	@Test
	void stickPluggedOnTheVinScreenIsLeftAlone() throws Exception {
		unplugStick();
		// the fingerprint screen's USB listener stays when its back button leads home
		open("#fingerprintIdentificationButton", "FINGER_PRINT");
		open("#vinIdentificationButton", "INPUT_VIN");

		// A real vehicle file, which on the identification screens would start a search.
		plugStick(Files.readString(new File(System.getProperty("stubs.data"), "usb/AllianceNDSMapConfig/AllianceNDSMapConfig.json").toPath()));
		assertTrue(waitFor(() -> !GuiceInjector.getGlobalInjector().getInstance(IUsbDriveService.class).usbDevicesList().isEmpty(), LONG));
		// the USB listeners ran when the stick was added; a search they started would have queued by now
		assertFalse(onFx(() -> Context.getInstance().processingProperty().get()));
		assertEquals("INPUT_VIN", Context.getInstance().getCurrentScreen());
		assertNull(onFx(() -> scene.lookup("#treeViewDownloadUpdate")));
	}

	/**
	 * Goes back to the home screen (back button of the screen shown, if any), then opens a screen from it.
	 */
	private static void open(String button, String screen) throws Exception {
		onFx(() -> {
			// The home screen has no back button; then this only waits for home to be ready.
			if (scene.lookup("#buttonBackHeader") != null) {
				((Button) scene.lookup("#buttonBackHeader")).fire();
			}
			return null;
		});
		// Home must be shown, enabled and idle before the next button is fired.
		assertTrue(waitFor(() -> "CAR_IDENTIFICATION".equals(Context.getInstance().getCurrentScreen()) && !Context.getInstance().isApplicationDisabled()
				&& !Context.getInstance().processingProperty().get(), LONG), "home ready");
		onFx(() -> {
			((Button) scene.lookup(button)).fire();
			return null;
		});
		assertTrue(waitFor(() -> screen.equals(Context.getInstance().getCurrentScreen()), LONG));
	}

	/**
	 * Plugs a stick holding the given vehicle file, or none; filled beside, then moved in place.
	 */
	private static void plugStick(String vehicleFile) throws Exception {
		File filling = new File(USB.getParentFile(), "usb-filling");
		// Clears an earlier fill, else a stick plugged with null could still hold an older vehicle
		// file.
		FileUtils.deleteDirectory(filling);
		Files.createDirectories(filling.toPath());
		if (vehicleFile != null) {
			FileUtils.writeStringToFile(new File(filling, "AllianceNDSMapConfig/AllianceNDSMapConfig.json"), vehicleFile, StandardCharsets.UTF_8);
		}
		// A rename on the same file system, so the watched folder appears with its file already
		// inside; it fails if USB still exists, so every plug must follow an unplug.
		Files.move(filling.toPath(), USB.toPath());
	}

	private static void unplugStick() throws Exception {
		FileUtils.deleteDirectory(USB);
		// Waits for the service to drop the stick, not just for the folder to go.
		assertTrue(waitFor(() -> GuiceInjector.getGlobalInjector().getInstance(IUsbDriveService.class).usbDevicesList().isEmpty(), LONG));
	}

	private static String text(TextFlow flow) {
		return flow.getChildren().stream().filter(Text.class::isInstance).map(node -> ((Text) node).getText())
				.collect(Collectors.joining());
	}
}
