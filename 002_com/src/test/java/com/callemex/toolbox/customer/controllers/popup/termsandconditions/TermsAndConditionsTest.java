package com.callemex.toolbox.customer.controllers.popup.termsandconditions;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static com.callemex.toolbox.transverse.FxTestSupport.messages;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.customer.controllers.ConfirmationManager;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.transverse.service.IExportLogsService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import stubs.CommonPart;

/**
 * The terms-and-conditions popup (tabs, analytics consent), the logs export it and the
 * settings offer, and telemetry sent only with the user's consent.
 */
class TermsAndConditionsTest {

	private static Injector injector;
	private static ISettingsService settings;
	private static Properties messages;

	@BeforeAll
	static void setUp() throws Exception {
		backend();
		injector = GuiceInjector.getGlobalInjector();
		settings = injector.getInstance(ISettingsService.class);
		// Consent starts off, so the popup checkbox is expected unselected and the telemetry
		// test's first look-up is dropped.
		settings.resetSettings();
		settings.setUserConsent(false);
		messages = messages();
	}

	@Test
	void popupShowsTheTabsAndTakesTheAnalyticsConsent() throws Exception {
		Scene scene = onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Group(), 800, 570));
			stage.show();
			new ConfirmationManager(stage.getScene()).showConfirmationScreen("en");
			return stage.getScene();
		});
		// a plain click on the version
		Platform.runLater(() -> scene.getRoot().lookup("#appVersionLabel").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
				MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null)));
		// The popup stage is read again from the context on each poll, because it is only set once
		// the click has opened the popup.
		assertTrue(waitFor(() -> popup() != null && popup().isShowing()
				&& popup().getScene().getRoot().lookup("#termsAndConditionsPopupTabPane") != null, Duration.ofSeconds(10)), "T&C popup shown");
		Scene popup = onFx(() -> popup().getScene());
		List<String> tabs = onFx(() -> ((TabPane) popup.getRoot().lookup("#termsAndConditionsPopupTabPane")).getTabs().stream()
				.map(Tab::getText).collect(Collectors.toList()));
		for (String key : List.of("termsandconditions", "privacy", "credits", "support")) {
			// Tab texts are compared upper-cased; Locale.ENGLISH keeps the casing independent of
			// the machine's default locale.
			assertTrue(tabs.contains(messages.getProperty("screen.popup.terms.and.conditions.tabs." + key).toUpperCase(Locale.ENGLISH)),
					() -> key + " tab in " + tabs);
		}
		// the terms (no text for FR: the DEFAULT one) and the credits rendered from markdown
		assertTrue(waitFor(() -> webText(popup, "#termsAndConditionsPopupMarkdownWebview").contains("Terms of use"), Duration.ofSeconds(20)));
		assertTrue(waitFor(() -> webText(popup, "#termsAndConditionsPopupPrivacyWebView").contains("Privacy policy"), Duration.ofSeconds(20)));
		assertTrue(waitFor(() -> !webText(popup, "#termsAndConditionsPopupCreditsWebView").isBlank(), Duration.ofSeconds(20)));

		// analytics consent follows the checkbox
		CheckBox consent = onFx(() -> (CheckBox) popup.getRoot().lookup("#termsAndConditionsPopupSendLogsCheckbox"));
		assertFalse(onFx(consent::isSelected));
		onFx(() -> {
			// Each fire toggles the checkbox, and the stored consent follows it at once, so two
			// fires bring both back to false.
			consent.fire();
			return null;
		});
		assertTrue(settings.getUserConsent());
		onFx(() -> {
			consent.fire();
			return null;
		});
		assertFalse(settings.getUserConsent());
		onFx(() -> {
			((Button) popup.getRoot().lookup("#termsAndConditionsPopupCloseButton")).fire();
			return null;
		});
		// Closing also clears the context's current popup, so popup() returns null afterwards.
		assertTrue(waitFor(() -> !popup.getWindow().isShowing() && popup() == null, Duration.ofSeconds(10)));
	}

	@Test
	void exportedLogsHoldTheLogsAndTheSystemInformation() throws Exception {
		// the arguments the "save logs" and "export logs" buttons give, with the folder the user picks
		ISystemService system = injector.getInstance(ISystemService.class);
		File logs = system.getTmpDirectory("CustomerToolbox", "logs");
		Files.writeString(logs.toPath().resolve("CustomerToolbox.log"), "2024-01-01 INFO started\n");
		Path chosen = Files.createTempDirectory("export");
		UUID installation = settings.setupInstallationIdentifier().getUuid();
		settings.setUserConsent(true);
		// Consent is read back from the settings rather than passed as a literal, so the archive
		// reports the stored value.
		File zip = injector.getInstance(IExportLogsService.class).export(logs, chosen.toFile(), "CustomerToolbox-logs-export", installation,
				settings.getUserConsent(), "en");
		// Consent goes back off so later look-ups send no telemetry.
		settings.setUserConsent(false);
		// Only the prefix and its underscore are fixed; the rest of the file name is not checked.
		assertTrue(zip.isFile() && zip.getParentFile().equals(chosen.toFile()) && zip.getName().startsWith("CustomerToolbox-logs-export_"));
		try (ZipFile archive = new ZipFile(zip)) {
			assertEquals("2024-01-01 INFO started\n",
					new String(archive.getInputStream(archive.getEntry("logs/CustomerToolbox.log")).readAllBytes(), StandardCharsets.UTF_8));
			String information = new String(archive.getInputStream(archive.getEntry("system-information.txt")).readAllBytes(),
					StandardCharsets.UTF_8);
			assertTrue(information.contains("Installation identifier : " + installation));
			assertTrue(information.contains("User consent : true"));
			assertTrue(information.contains("Language settings : en"));
		}
	}

	@Test
	void telemetryOnlyWithConsent() throws Exception {
		CommonPart hub = backend().part(CommonPart.class);
		IRegionalizationGeneriqueService bff = injector.getInstance(IRegionalizationGeneriqueService.class);
		// the identifiers the program's start gives every event
		Context.getInstance().setInstallationIdentifier(settings.setupInstallationIdentifier().getUuid());
		Context.getInstance().setSessionIdentifier(UUID.randomUUID());
		// The hub keeps events from earlier tests, so only events after this count are looked at.
		int before = hub.events().size();
		// a vehicle look-up reports its result: dropped without consent, sent with it
		settings.setUserConsent(false);
		bff.getUpdatesByVin("VF1RFB00X56123456", "en");
		settings.setUserConsent(true);
		bff.getUpdatesByVin("VF1RFB00X56123456", "en");
		// Consent is off again before the wait, yet the event still arrives, so sending is decided
		// when the call is made.
		settings.setUserConsent(false);
		assertTrue(waitFor(() -> lookUps(hub, before).size() > 0, Duration.ofSeconds(20)), "event received");
		List<String> events = lookUps(hub, before);
		assertEquals(1, events.size(), () -> "events: " + events);
		JsonNode event = new ObjectMapper().readTree(events.get(0));
		assertEquals("info.bff.call", event.path("VAR").path("logEventSubType").asText(), event::toString);
		assertEquals("CUSTOMER", event.path("PAR").path("tbxType").asText(), event::toString);
		assertEquals(Context.getInstance().getInstallationIdentifier().toString(), event.path("PAR").path("tbxInstallationUUID").asText(),
				event::toString);
	}

	/** The vehicle look-up events received since the given count. */
	private static List<String> lookUps(CommonPart hub, int before) {
		List<String> all = hub.events();
		// Only the look-up event type is kept; other events may arrive in the same window.
		return all.subList(before, all.size()).stream().filter(e -> e.contains("\"info.bff.call\"")).collect(Collectors.toList());
	}

	/**
	 * The context's popup stage, or null when no popup is open.
	 */
	private static Stage popup() {
		return Context.getInstance().getCurrentPopupStage();
	}

	/** The text of a web view's page; on the JavaFX thread. */
	private static String webText(Scene scene, String selector) {
		WebView view = (WebView) scene.getRoot().lookup(selector);
		// Returns an empty string until a page and its root element exist, so callers can poll
		// until text appears.
		if (view == null || view.getEngine().getDocument() == null || view.getEngine().getDocument().getDocumentElement() == null) {
			return "";
		}
		return view.getEngine().getDocument().getDocumentElement().getTextContent();
	}
}
