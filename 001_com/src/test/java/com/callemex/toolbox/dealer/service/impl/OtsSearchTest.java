package com.callemex.toolbox.dealer.service.impl;

import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.controllers.LoginManager;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootOtsEntity;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.IAuthenticationOktaService;
import com.callemex.toolbox.dealer.service.IOtsService;
import com.callemex.toolbox.dealer.service.updates.list.IUpdatesListService;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.google.inject.Injector;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import stubs.BackendStub;

/**
 * The updates list in OTS mode: OTS number, criteria and model from the R-Box OTS catalog, then the newest files, on the screen and through the services.
 */
class OtsSearchTest {

	/**
	 * This is an upper bound for polling the screen, not a fixed wait.
	 */
	private static final Duration LONG = Duration.ofSeconds(90);

	private static BackendStub backend;
	private static Injector injector;
	private static Scene scene;

	@BeforeAll
	static void signInOts() throws Exception {
		backend = DealerSignIn.backend();
		injector = DealerSignIn.injector();
		scene = DealerSignIn.window();
		// the OTS sign-in of the Okta screen, and the role the user picks
		IAuthenticationOktaService okta = injector.getInstance(IAuthenticationOktaService.class);
		// Sign-in runs on another thread under a 120-second limit; the checked ToolboxException is
		// wrapped because a Supplier cannot throw it.
		CompletableFuture.supplyAsync(() -> {
			try {
				return okta.performOktaAuthentication(scene);
			} catch (ToolboxException e) {
				throw new IllegalStateException(e);
			}
		}).get(120, TimeUnit.SECONDS);
		// The mode and role are set only after the sign-in has returned.
		Context.getInstance().setModeConnexionOTS(Boolean.TRUE);
		Context.getInstance().currentTokenIdp().setSelectedRole(OktaRole.DTB_USER);
	}

	@Test
	void otsSearchOnUpdatesListScreenListsNewestFilesOfCriteriaAndModel() throws Exception {
		// Screen code runs on the JavaFX thread through onFx.
		onFx(() -> {
			new LoginManager(scene).showUpdatesListView("en");
			return null;
		});
		@SuppressWarnings("unchecked")
		ComboBox<String> criteria = (ComboBox<String>) scene.lookup("#updateListOtsCriteriaSelect");
		@SuppressWarnings("unchecked")
		ComboBox<String> models = (ComboBox<String>) scene.lookup("#updateListOtsModelSelect");
		// Typing the OTS number is what fills the criteria list; the waits below poll until it is
		// filled.
		onFx(() -> {
			((TextField) scene.lookup("#updateListOtsEditor")).setText("1234");
			return null;
		});
		// The lists are compared as sets, so their order is not part of the check.
		assertTrue(waitFor(() -> Set.of("AB12", "CD34").equals(Set.copyOf(criteria.getItems())), LONG), "criteria: " + criteria.getItems());
		onFx(() -> {
			criteria.getSelectionModel().select("AB12");
			return null;
		});
		assertTrue(waitFor(() -> Set.of("CLIO5", "CAPTUR2").equals(Set.copyOf(models.getItems())), LONG), "models: " + models.getItems());
		onFx(() -> {
			models.getSelectionModel().select("CLIO5");
			((Button) scene.lookup("#updateListOtsButton")).fire();
			return null;
		});
		assertTrue(waitFor(() -> Context.getInstance().currentListOfVehicles().containsKey("1234"), LONG), "OTS listed");
		// The listed OTS is keyed by its number.
		UpdatesListRootOtsEntity ots = (UpdatesListRootOtsEntity) Context.getInstance().currentListOfVehicles().get("1234");
		// the file dated in the past is left out; newest first
		List<String> urls = ots.getUpdatesList().stream().map(UpdatesListDescriptionOtsEntity::getDownloadURL).collect(Collectors.toList());
		assertEquals(List.of(backend.baseUrl() + "/rbox/OTS/FULL_PACKAGES/1234_AB12_CLIO5_20990601.zip",
				backend.baseUrl() + "/rbox/OTS/FULL_PACKAGES/1234_AB12_CLIO5_20990101.zip"), urls);
		UpdatesListDescriptionOtsEntity newest = ots.getUpdatesList().get(0);
		// The date comes from the yyyyMMdd ending of the file name: 20990601 gives 01/06/2099.
		assertEquals("01/06/2099", newest.getValidityDate());
		assertEquals("1234_AB12_CLIO5", newest.getUpdateName());
		assertEquals(UpdatesType.OTS, newest.getUpdateType());
		assertTrue(newest.isUpdateAvailable());
		// A HEAD request reads the served Content-Length without downloading the file.
		HttpURLConnection head = (HttpURLConnection) new URL(newest.getDownloadURL()).openConnection();
		head.setRequestMethod("HEAD");
		assertEquals(head.getContentLengthLong(), newest.getFileSizeBytes(), "size of the R-Box file");
		head.disconnect();
		TreeView<?> tree = (TreeView<?>) scene.lookup("#updateListTreeView");
		// One root child, which must be this very entity (identity, not equality), holding the two
		// files.
		assertTrue(waitFor(() -> tree.isVisible() && tree.getRoot().getChildren().size() == 1
				&& tree.getRoot().getChildren().get(0).getValue() == ots && tree.getRoot().getChildren().get(0).getChildren().size() == 2, LONG));
	}

	/**
	 * "5678" yields only AB12, a blank number yields nothing, and "ab12" and "clio5" still match
	 * AB12 and CLIO5.
	 */
	@Test
	void otsCatalogRulesMatchNumberExactlyAndCriteriaAndModelWithoutCase() throws Exception {
		IOtsService otsService = injector.getInstance(IOtsService.class);
		assertEquals(Set.of("AB12"), otsService.getListCriteriaCode("5678"));
		assertTrue(otsService.getListCriteriaCode(" ").isEmpty());
		assertEquals(Set.of("CLIO5", "CAPTUR2"), otsService.getListVehicleModel("1234", "ab12"));
		assertEquals(2, otsService.getListOts("1234", "ab12", "clio5").size());
		IUpdatesListService updatesListService = injector.getInstance(IUpdatesListService.class);
		// A model with no file gives an empty list, not an exception.
		assertTrue(updatesListService.searchUpdatesForOts("1234", "AB12", "MEGANE4").getUpdatesList().isEmpty());
		// The CD34 criteria with CLIO5 yield a single file, dated 01/04/2099.
		assertEquals(List.of("01/04/2099"), updatesListService.searchUpdatesForOts("1234", "CD34", "CLIO5").getUpdatesList().stream()
				.map(UpdatesListDescriptionOtsEntity::getValidityDate).collect(Collectors.toList()));
	}
}
