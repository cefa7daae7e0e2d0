package com.callemex.toolbox.dealer.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.updates.list.IUpdatesListService;
import com.callemex.toolbox.transverse.FxTestSupport;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.fasterxml.jackson.databind.JsonNode;

import stubs.BackendStub;
import stubs.CommonPart;

/**
 * Telemetry: the events the program logs reach the event hub with the program's, installation's and user's
 * fields, the VIN masked.
 */
class TelemetryTest {

	/**
	 * Events reach the stub asynchronously, so each check polls for up to 20 seconds.
	 */
	@Test
	void eventsReachEventHubWithVinMasked() throws Exception {
		BackendStub backend = DealerSignIn.backend();
		DealerSignIn.signIn(OktaRole.DTB_USER);
		// the start's check logs the R-Box URL; a search logs the VIN's events
		DealerSignIn.injector().getInstance(SettingsService.class).verificationOnStartupToolBox();
		DealerSignIn.injector().getInstance(IUpdatesListService.class).searchUpdatesForVin("VF1RFB00X56123456", "en", DealerSignIn.window());

		assertTrue(FxTestSupport.waitFor(() -> event(backend, "RBOX URL configuration") != null, Duration.ofSeconds(20)), "startup event");
		JsonNode startup = event(backend, "RBOX URL configuration");
		assertEquals("INFO", startup.get("LVL").asText());
		JsonNode par = startup.get("PAR");
		assertEquals("DEALER", par.get("tbxType").asText());
		assertEquals("3.3.0", par.get("tbxVersion").asText());
		assertEquals(Context.getInstance().getInstallationIdentifier().toString(), par.get("tbxInstallationUUID").asText());
		assertEquals(Context.getInstance().getSessionIdentifier().toString(), par.get("tbxSessionUUID").asText());
		assertEquals("FR-000123", par.get("entityIdentifier").asText(), "the signed-in user's entity");
		assertEquals(TbxLogEventTypeEnum.SETTINGS.getValue(), startup.get("VAR").get("logEventType").asText());

		// Masking keeps the first 6 and last 3 characters of the 17: VF1RFB00X56123456 becomes
		// VF1RFBxxxxxxxx456.
		assertTrue(FxTestSupport.waitFor(() -> backend.part(CommonPart.class).events().stream().anyMatch(body -> body.contains("VF1RFBxxxxxxxx456")),
				Duration.ofSeconds(20)), "an event of the search, VIN masked");
		// Checked across every event the stub has received, not only the search's.
		assertTrue(backend.part(CommonPart.class).events().stream().noneMatch(body -> body.contains("VF1RFB00X56123456")), "full VIN never sent");
	}

	/**
	 * Returns the first event whose VAR.logDescription contains the text, or null if none does.
	 * path() turns missing fields into an empty text, and a body that is not JSON fails with that
	 * body as the message.
	 */
	private static JsonNode event(BackendStub backend, String description) {
		for (String body : backend.part(CommonPart.class).events()) {
			try {
				JsonNode event = BackendStub.JSON.readTree(body);
				if (event.path("VAR").path("logDescription").asText().contains(description)) {
					return event;
				}
			} catch (Exception e) {
				throw new IllegalStateException(body, e);
			}
		}
		return null;
	}
}
