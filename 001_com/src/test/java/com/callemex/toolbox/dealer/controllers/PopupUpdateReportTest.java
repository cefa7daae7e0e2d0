package com.callemex.toolbox.dealer.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.dealer.service.updates.list.IUpdatesListService;
import com.callemex.toolbox.transverse.FxTestSupport;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.fasterxml.jackson.databind.JsonNode;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import stubs.BackendStub;
import stubs.DealerPart;

/**
 * Update report: confirming an installed update uploads an OK report, dismissing one a KO report, to the VCPS
 * upload-report, through the report popup; a refused upload keeps the update waiting, an expired token is renewed
 * by signing in again.
 */
class PopupUpdateReportTest {

	/**
	 * 17 characters, as a VIN has; the updates found for it must include both a MAP and an IVC
	 * update.
	 */
	private static final String VIN = "VF1RFB00X56123456";

	@Test
	void confirmSendsOkReportDismissSendsKoReport() throws Exception {
		BackendStub backend = DealerSignIn.backend();
		Scene window = DealerSignIn.signIn(OktaRole.DTB_USER);
		List<UpdatesListDescriptionVinEntity> updates = DealerSignIn.injector().getInstance(IUpdatesListService.class)
				.searchUpdatesForVin(VIN, "en", window).getUpdatesList();
		// orElseThrow fails the test if the answer lacks either type.
		UpdatesListDescriptionVinEntity map = update(updates, UpdatesType.MAP);
		UpdatesListDescriptionVinEntity ivc = update(updates, UpdatesType.IVC);
		// a downloaded IVC update waits for its report
		Context.getInstance().getUpdatesWaitingForConfirmation().add(ivc);

		// The MAP update is never put in the waiting list; only the IVC update's removal is
		// checked.
		JsonNode confirmed = report(backend, map, true, "popupUpdateButtonConfirm");
		assertTrue(map.getReportedConfirm().get());
		assertEquals("OK", confirmed.get("updateResult").asText());
		assertEquals("FULL MAP UPDATE", confirmed.get("campaignId").asText());
		assertEquals("IVI_MAP/MAP/R4.3/EUR_MAP_R4.3_FULL.tar", confirmed.get("updateId").asText());
		assertEquals(VIN, confirmed.get("vin").asText());

		JsonNode dismissed = report(backend, ivc, false, "popupUpdateButtonDismiss");
		assertTrue(ivc.getReportedDismiss().get());
		assertEquals("KO", dismissed.get("updateResult").asText());
		assertEquals("IVC FULL SW UPDATE", dismissed.get("campaignId").asText());
		assertEquals("rb_update_ivc_5.1.zip", dismissed.get("updateId").asText());
		// Dismissing removes the update from the waiting list, even though its report is KO.
		assertFalse(Context.getInstance().getUpdatesWaitingForConfirmation().contains(ivc));
	}

	@Test
	void refusedReportKeepsUpdateWaitingAndExpiredTokenSignsInAgain() throws Exception {
		BackendStub backend = DealerSignIn.backend();
		Scene window = DealerSignIn.signIn(OktaRole.DTB_USER);
		IUpdatesListService updatesList = DealerSignIn.injector().getInstance(IUpdatesListService.class);
		UpdatesListDescriptionVinEntity ivc = update(updatesList.searchUpdatesForVin(VIN, "en", window).getUpdatesList(), UpdatesType.IVC);
		Context.getInstance().getUpdatesWaitingForConfirmation().add(ivc);
		OktaTokenModel signedIn = Context.getInstance().getOktaTokenModelMap().get("FR");
		// Counted before, so the reports can be compared by size afterwards.
		int before = backend.part(DealerPart.class).reports().size();

		// a token the VCPS does not know: 401, the update still waits for its report
		Context.getInstance().addOktaTokenModel("FR", new OktaTokenModel("unknown-token", 3600, "Bearer"));
		assertEquals("screen.error.message.generic.status.code.401",
				assertThrows(ToolboxException.class, () -> updatesList.confirmUpdateDownload(ivc, window)).getMessage());
		assertTrue(Context.getInstance().getUpdatesWaitingForConfirmation().contains(ivc));
		assertEquals(before, backend.part(DealerPart.class).reports().size());

		// an expired token: the program signs in again (device flow) and the report goes through
		Context.getInstance().addOktaTokenModel("FR", new OktaTokenModel(signedIn.getAccessToken(), 0, "Bearer"));
		updatesList.confirmUpdateDownload(ivc, window);
		assertEquals(before + 1, backend.part(DealerPart.class).reports().size());
		// A different access token shows that a fresh sign-in took place.
		assertNotEquals(signedIn.getAccessToken(), Context.getInstance().getOktaTokenModelMap().get("FR").getAccessToken());
		assertFalse(Context.getInstance().getUpdatesWaitingForConfirmation().contains(ivc));
	}

	/** Opens the report popup for an update, presses a button and returns the report the VCPS received. */
	private static JsonNode report(BackendStub backend, UpdatesListDescriptionVinEntity update, boolean confirmation, String button)
			throws Exception {
		// Reports received earlier are skipped by index; the new one sits at position before.
		int before = backend.part(DealerPart.class).reports().size();
		PopupUpdateReportManager manager = new PopupUpdateReportManager(DealerSignIn.window());
		ActionEvent click = DealerSignIn.click();
		// the popup waits until it closes
		Platform.runLater(() -> manager.showPopupUpdateReportView("en", click, confirmation, update, new SimpleBooleanProperty(true)));
		// Both checks are needed, because the button may exist before it is visible.
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find(button) != null && DealerSignIn.find(button).isVisible(), Duration.ofSeconds(20)),
				"popup shown");
		FxTestSupport.onFx(() -> {
			DealerSignIn.<Button>find(button).fire();
			return null;
		});
		assertTrue(FxTestSupport.waitFor(() -> backend.part(DealerPart.class).reports().size() == before + 1, Duration.ofSeconds(20)),
				"report uploaded");
		// find skips hidden windows, so null means the popup has closed.
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find(button) == null, Duration.ofSeconds(20)), "popup closed");
		return backend.part(DealerPart.class).reports().get(before);
	}

	private static UpdatesListDescriptionVinEntity update(List<UpdatesListDescriptionVinEntity> updates, UpdatesType type) {
		// Only the first update of that type is used.
		return updates.stream().filter(update -> type.equals(update.getUpdateType())).findFirst().orElseThrow();
	}
}
