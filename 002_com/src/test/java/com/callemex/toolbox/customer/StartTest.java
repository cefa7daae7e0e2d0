package com.callemex.toolbox.customer;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static com.callemex.toolbox.transverse.FxTestSupport.launch;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callemex.toolbox.customer.controllers.CarIdentificationManager;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ISettingsService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.CommonPart;

/**
 * Start: the real MainApplication up to a ready car identification screen (start-up checks, server icon,
 * language update, consent popup, auto-update check).
 */
class StartTest {

	private static final Duration LONG = Duration.ofSeconds(60);

	@Test
	void startRunsItsChecksAndAsksConsentBeforeTheHomeScreenIsReady() throws Exception {
		// Remote and minimum both equal the running 1.0.0 (see app.version below): no lock and no
		// update to offer.
		backend().part(CommonPart.class).setRemoteVersion("customer", "1.0.0");
		backend().part(CommonPart.class).setMinVersion("customer", "1.0.0");
		// the stand-in announces messages_en version 2: an install without downloaded languages (outside Windows and
		// macOS they go to the working directory) gets it
		File languages = new File(System.getProperty("user.dir"), "languages");
		// Without this folder no language is installed, so the announced version 2 is always
		// newer.
		FileUtils.deleteDirectory(languages);
		FileUtils.deleteDirectory(new File(System.getenv("TOOLBOX_USB_DIR")));
		ISettingsService settings = GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class);
		// default language and network settings (direct connection), consent not given yet
		settings.resetSettings();
		// Consent not given yet is what makes the consent popup open at start.
		settings.setTermsAndConditionsConsent(false);

		launch(MainApplication.class);
		Scene scene = MainApplication.getPrimaryStage().getScene();
		assertTrue(onFx(() -> scene.lookup("#vinIdentificationButton") != null), "car identification screen");

		// first start: the consent popup locks the application until its text has been read and accepted
		assertTrue(waitFor(() -> Context.getInstance().getCurrentPopupStage() != null
				&& Context.getInstance().getCurrentPopupStage().isShowing(), LONG), "consent popup");
		Stage popup = Context.getInstance().getCurrentPopupStage();
		Button confirm = (Button) popup.getScene().lookup("#userConsentPopupConfirmButton");
		WebView text = (WebView) popup.getScene().lookup("#userConsentPopupWebview");
		assertTrue(onFx(confirm::isDisabled), "confirm before reading");
		assertTrue(Context.getInstance().isApplicationDisabled());
		// The text must have loaded before scrolling, or the scroll would act on an empty page.
		assertTrue(waitFor(() -> text.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED, LONG));
		onFx(() -> {
			// Scrolls the text to its end, then fires a mouse move on the view as a reader's
			// pointer would; the confirm button must enable after that.
			text.getEngine().executeScript("window.scrollTo(0, document.body.scrollHeight)");
			Event.fireEvent(text, new MouseEvent(MouseEvent.MOUSE_MOVED, 1, 1, 1, 1, MouseButton.NONE, 0, false, false,
					false, false, false, false, false, false, false, false, null));
			return null;
		});
		assertTrue(waitFor(() -> !confirm.isDisabled(), LONG), "confirm after reading");
		onFx(() -> {
			confirm.fire();
			return null;
		});

		// then the auto-update check (up to date) and the home screen is ready to use
		assertTrue(waitFor(() -> !Context.getInstance().isApplicationDisabled(), LONG), "application enabled");
		assertTrue(settings.getTermsAndConditionsConsent());
		assertFalse(onFx(() -> scene.lookup("#textFlowGenericNotificationIdText").isVisible()), "no error shown");
		// the BFF answers its HEAD: green icon
		ImageView icon = (ImageView) scene.lookup("#connectivityImageView");
		// Compared pixel by pixel with the bundled icon, so the check holds however the screen
		// loaded it.
		assertTrue(onFx(() -> samePixels(icon.getImage(), "circle_vallid.png")), "server available icon");

		// the newer messages file was downloaded, and screens now read it (only it gets app.version added)
		JSONObject metadata = new JSONObject(Files.readString(new File(languages, "metadata.json").toPath(), StandardCharsets.UTF_8));
		assertEquals(2, metadata.getJSONObject("messages_en").getInt("version"));
		assertTrue(new File(languages, "messages_en.properties").isFile());
		assertEquals("V.1.0.0", onFx(() -> new CarIdentificationManager(scene).getGuiceFxmlLoader("en").getResources().getString("app.version")));
	}

	private static boolean samePixels(Image image, String name) {
		Image expected = new Image(StartTest.class.getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/" + name));
		// A null image or a size mismatch fails before any pixel is read.
		if (image == null || image.getWidth() != expected.getWidth() || image.getHeight() != expected.getHeight()) {
			return false;
		}
		for (int x = 0; x < expected.getWidth(); x++) {
			for (int y = 0; y < expected.getHeight(); y++) {
				// Exact ARGB match, alpha included; one differing pixel fails the check.
				if (image.getPixelReader().getArgb(x, y) != expected.getPixelReader().getArgb(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
}
