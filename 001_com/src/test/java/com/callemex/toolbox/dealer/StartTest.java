package com.callemex.toolbox.dealer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.FxTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.Window;
import stubs.BackendStub;
import stubs.CommonPart;

/**
 * The start: {@code Main} through {@code UpdateFX.bootstrap} and {@code MainApplication} init and start up to the tray step.
 */
class StartTest {

	@Test
	void startShowsOktaScreenSetsIdsAndSendsTelemetryUntilTrayStep() throws Exception {
		// Runs the real entry point; the preferences are written first, since the start reads
		// them.
		BackendStub backend = FxTestSupport.backend();
		Preferences prefs = GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).getPreferencesNode();
		prefs.put("com.callemex.toolbox.settings.r.box.url", backend.baseUrl() + "/rbox/");
		prefs.put("com.callemex.toolbox.settings.first.prefered.country", "FR");
		// With no stored id, the start makes a new one, which the test reads back below.
		prefs.remove("com.callemex.toolbox.installation.uuid");
		// Flushed so the values are written out before the start reads them.
		prefs.flush();

		// the windows the start shows, with the root they show at that moment
		List<Parent> shown = new CopyOnWriteArrayList<>();
		// Registered before main, so no window the start shows is missed; only Stages are kept.
		Window.getWindows().addListener((ListChangeListener<Window>) change -> {
			while (change.next()) {
				change.getAddedSubList().stream().filter(Stage.class::isInstance)
						.forEach(window -> shown.add(window.getScene().getRoot()));
			}
		});

		// Stays null when main returns normally; then no cause is checked.
		Throwable end = null;
		try {
			Main.main(new String[0]);
		} catch (RuntimeException e) {
			end = e;
		}
		// Outside Windows the tray step asks the toolkit to exit (the launch returns), and without a system tray it
		// then fails on getting the tray.
		if (end != null) {
			Throwable cause = end;
			// The tray failure may be wrapped several times; only the innermost cause is checked.
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(cause instanceof UnsupportedOperationException, "start ends in the tray step: " + cause);
		}

		assertEquals(1, shown.size(), "one window shown: " + shown);
		assertNotNull(shown.get(0).lookup("#authentificateOktaButton"), "the main window shows the Okta screen");

		String installId = prefs.get("com.callemex.toolbox.installation.uuid", null);
		assertNotNull(installId);
		assertEquals(UUID.fromString(installId), Context.getInstance().getInstallationIdentifier());
		UUID sessionId = Context.getInstance().getSessionIdentifier();
		assertNotNull(sessionId);
		assertEquals("FR", Context.getInstance().getPreferredRegion());
		assertTrue(new File(System.getenv("APPDATA"), "DealerToolbox/logs/DealerToolbox.log").isFile(), "logback writes the log file");
		// flag.lock is looked up relative to the working directory of the test run.
		assertTrue(new File("flag.lock").isFile(), "single instance lock");

		CommonPart common = backend.part(CommonPart.class);
		// Telemetry may arrive after main returns, so it is polled for up to 30 seconds.
		assertTrue(poll(() -> hasEvent(common, "TBX_INSTALL", installId, sessionId) && hasEvent(common, "TBX_LAUCH", installId, sessionId),
				Duration.ofSeconds(30)), "install and launch telemetry: " + common.events());
	}

	private static boolean hasEvent(CommonPart common, String type, String installId, UUID sessionId) {
		for (String body : common.events()) {
			try {
				JsonNode event = BackendStub.JSON.readTree(body);
				// startsWith, not equals, so a tag with a suffix after the type still matches.
				if (event.path("STP_TAG").asText().startsWith(type) && installId.equals(event.path("PAR").path("tbxInstallationUUID").asText())
						&& sessionId.toString().equals(event.path("PAR").path("tbxSessionUUID").asText())) {
					return true;
				}
			} catch (Exception e) {
				// not JSON: not an event of the start
			}
		}
		return false;
	}

	/** Waits off the JavaFX thread, which the start has ended. */
	private static boolean poll(BooleanSupplier condition, Duration timeout) throws InterruptedException {
		// nanoTime, unlike currentTimeMillis, is unaffected by changes to the system clock.
		long end = System.nanoTime() + timeout.toNanos();
		while (System.nanoTime() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		// One last check, so a condition met during the final sleep still passes.
		return condition.getAsBoolean();
	}
}
