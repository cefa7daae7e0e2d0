package com.callemex.toolbox.dealer.service.updates.list;

import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.controllers.LoginManager;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootVinEntity;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.callemex.toolbox.transverse.service.IVinHistoryService;
import com.google.inject.Injector;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import stubs.BackendStub;

/**
 * The updates list in VIN mode: VIN search (VCPS campaigns, R-Box presence, VIN history), close/expand/collapse, on the screen and through the services.
 */
class UpdatesListTest {

	private static final String VIN = "VF1RFB00X56123456";
	private static final Duration LONG = Duration.ofSeconds(90);

	private static BackendStub backend;
	private static Injector injector;
	private static Preferences prefs;
	private static Scene scene;
	private static IUpdatesListService updatesListService;

	@BeforeAll
	static void signIn() throws Exception {
		backend = DealerSignIn.backend();
		injector = DealerSignIn.injector();
		prefs = injector.getInstance(ISettingsService.class).getPreferencesNode();
		updatesListService = injector.getInstance(IUpdatesListService.class);
		// the VIN sign-in of the Okta screen, and the role the user picks
		scene = DealerSignIn.signIn(OktaRole.DTB_USER);
	}

	@BeforeEach
	void settings() throws Exception {
		prefs.put("com.callemex.toolbox.settings.r.box.url", backend.baseUrl() + "/rbox/");
		prefs.put("com.callemex.toolbox.settings.first.prefered.country", "FR");
		prefs.remove("com.callemex.toolbox.settings.second.prefered.country");
	}

	@Test
	void vinSearchOnUpdatesListScreenListsCampaignsAndSavesHistory() throws Exception {
		showUpdatesList();
		// the stick picked in the footer shows its used space
		new File(System.getenv("TOOLBOX_USB_DIR")).mkdirs();
		assertTrue(waitFor(() -> !injector.getInstance(IUsbDriveService.class).usbDevicesList().isEmpty(), LONG), "USB stick seen");
		Label used = (Label) scene.lookup("#updatesListUsbUsedSpaceLabel");
		onFx(() -> {
			GridPane footer = (GridPane) scene.lookup("#updatesListUsbDriveCombobox").getParent();
			footer.getChildren().stream().filter(ComboBox.class::isInstance).map(ComboBox.class::cast)
					.filter(combo -> combo.getId() == null).findFirst().get().getSelectionModel().select(0);
			return null;
		});
		assertTrue(waitFor(() -> used.isVisible() && !used.getText().isEmpty(), LONG), "used space shown");
		String usedSpace = onFx(used::getText);
		onFx(() -> {
			((TextField) scene.lookup("#updateListVinEditor")).setText(VIN);
			((Button) scene.lookup("#updateListAddButton")).fire();
			return null;
		});
		assertTrue(waitFor(() -> Context.getInstance().currentListOfVehicles().containsKey(VIN), LONG), "VIN listed");
		UpdatesListRootVinEntity vehicle = (UpdatesListRootVinEntity) Context.getInstance().currentListOfVehicles().get(VIN);
		Map<UpdatesType, UpdatesListDescriptionVinEntity> updates = vehicle.getUpdatesList().stream()
				.collect(Collectors.toMap(UpdatesListDescriptionVinEntity::getUpdateType, u -> u));
		assertEquals(Set.of(UpdatesType.MAP, UpdatesType.IVI, UpdatesType.IVC), updates.keySet());
		UpdatesListDescriptionVinEntity map = updates.get(UpdatesType.MAP);
		assertTrue(map.isUpdateAvailable(), "the LAST map is on the R-Box");
		assertEquals(backend.baseUrl() + "/rbox/IVI_MAP/MAP/R4.3/EUR_MAP_R4.3_FULL.tar", map.getDownloadURL());
		assertEquals("R4.3", map.getVersionNumber());
		assertEquals("EUR_MAP_R4.3_FULL.tar", map.getFileName());
		assertTrue(map.getFileSizeBytes() > 0);
		assertFalse(map.isLastButOneWarning());
		assertTrue(updates.get(UpdatesType.IVI).isUpdateAvailable());
		assertEquals("IVC FULL SW UPDATE", updates.get(UpdatesType.IVC).getDownloadURL());
		assertEquals("rb_update_ivc_5.1.zip", updates.get(UpdatesType.IVC).getFileName());

		TreeView<?> tree = (TreeView<?>) scene.lookup("#updateListTreeView");
		assertTrue(waitFor(() -> tree.isVisible() && tree.getRoot().getChildren().size() == 1
				&& tree.getRoot().getChildren().get(0).getValue() == vehicle && tree.getRoot().getChildren().get(0).getChildren().size() == 3, LONG));
		// the search draws the used space of the stick again, in the same unit
		assertEquals(usedSpace.split(" ")[1], onFx(used::getText).split(" ")[1]);
		List<VinHistoryModel> history = injector.getInstance(IVinHistoryService.class).getListOfVin();
		assertTrue(history.stream().anyMatch(h -> VIN.equals(h.getVin()) && "FR".equals(h.getCountryCode())), "history: " + history);
		File cache = injector.getInstance(ILocalCacheService.class).getFolderFromCache(CacheFolder.datas);
		assertTrue(new File(cache, "app-history").isFile(), "history saved in the cache");

		// an update picked before a download keeps its tick when its cell is drawn again while the download runs
		onFx(() -> {
			map.getSelected().set(true);
			Context.getInstance().processing().set(true);
			tree.refresh();
			return null;
		});
		assertTrue(waitFor(() -> tree.lookupAll("#updateListDescriptionCellUpdateCheckbox").stream().allMatch(Node::isDisabled), LONG));
		assertTrue(onFx(() -> map.getSelected().get() && Context.getInstance().getListSelectedUpdates().contains(map)), "still selected");
		onFx(() -> {
			Context.getInstance().processing().set(false);
			map.getSelected().set(false);
			return null;
		});

		// collapse and expand with the chevron, then close
		assertTrue(waitFor(() -> scene.lookup("#updateListRootChevronIcon") != null, LONG));
		press("#updateListRootChevronIcon");
		assertTrue(waitFor(() -> !tree.getRoot().getChildren().get(0).isExpanded(), LONG), "collapsed");
		press("#updateListRootChevronIcon");
		assertTrue(waitFor(() -> tree.getRoot().getChildren().get(0).isExpanded(), LONG), "expanded");
		press("#updatesListRootCellCloseUpdate");
		assertTrue(waitFor(() -> tree.getRoot().getChildren().isEmpty(), LONG), "closed");
		assertFalse(Context.getInstance().currentListOfVehicles().containsKey(VIN));
	}

	@Test
	void unknownOrUnsupportedVehicleTriesSecondFavouriteCountryThenRefuses() throws Exception {
		showUpdatesList();
		prefs.put("com.callemex.toolbox.settings.second.prefered.country", "DE");
		Context.getInstance().getOktaTokenModelMap().remove("DE");
		// unknown on FR, then on DE (which needs a sign-in of its own)
		assertEquals("screen.error.message.generic.vehicle.status.code.404", searchError("VF1ZZZ99999999999"));
		assertNotNull(Context.getInstance().getOktaTokenModelMap().get("DE"), "the second favourite country was asked");
		assertEquals("screen.error.message.ccstype.not.supported", searchError("VF1RJA00X67400004"));
		assertEquals("message.error.cvc.303001014", searchError("VF1RJA00X67500005"), "no campaign");
	}

	@Test
	void campaignRulesPickUpdateByPriorityAndRboxPresence() throws Exception {
		showUpdatesList();
		// LAST not on the R-Box: LAST BUT ONE offered with a warning; the version comes from the first update
		UpdatesListDescriptionVinEntity map = search("VF1RFB00X56200002").get(UpdatesType.MAP);
		assertTrue(map.isUpdateAvailable());
		assertTrue(map.isLastButOneWarning());
		assertEquals("screen.updateslist.warnings.lastbutone", map.getWarningMessage());
		assertEquals(backend.baseUrl() + "/rbox/IVI_MAP/MAP/R4.3/EUR_MAP_R4.3_FULL.tar", map.getDownloadURL());
		assertEquals("R4.4", map.getVersionNumber());

		// CCS2 vehicle: the campaign is CCS2 whatever its id
		UpdatesListDescriptionVinEntity ccs2 = search("VF1RJA00X67300003").get(UpdatesType.CCS2);
		assertNotNull(ccs2);
		assertEquals(2, ccs2.getCcsType());

		// the history country wins over the favourite country
		search(VIN);
		prefs.put("com.callemex.toolbox.settings.first.prefered.country", "DE");
		search(VIN);
		assertEquals("FR", Context.getInstance().getMapOfVinWithCountries().get(VIN));

		// no R-Box URL: R-Box updates unavailable, IVC still offered
		prefs.put("com.callemex.toolbox.settings.first.prefered.country", "FR");
		prefs.remove("com.callemex.toolbox.settings.r.box.url");
		Map<UpdatesType, UpdatesListDescriptionVinEntity> updates = search(VIN);
		assertFalse(updates.get(UpdatesType.MAP).isUpdateAvailable());
		assertEquals("screen.updateslist.warnings.norboxconnection", updates.get(UpdatesType.MAP).getWarningMessage());
		assertFalse(updates.get(UpdatesType.IVI).isUpdateAvailable());
		assertTrue(updates.get(UpdatesType.IVC).isUpdateAvailable());
	}

	/** Opens the updates list the way the sign-in does. */
	private static void showUpdatesList() throws Exception {
		onFx(() -> {
			new LoginManager(scene).showUpdatesListView("en");
			return null;
		});
	}

	private static Map<UpdatesType, UpdatesListDescriptionVinEntity> search(String vin) throws Exception {
		UpdatesListRootVinEntity vehicle = updatesListService.searchUpdatesForVin(vin, "en", scene);
		assertEquals(vin, vehicle.getVehicleVinNumber());
		return vehicle.getUpdatesList().stream().collect(Collectors.toMap(UpdatesListDescriptionVinEntity::getUpdateType, u -> u));
	}

	private static String searchError(String vin) {
		return assertThrows(ToolboxException.class, () -> updatesListService.searchUpdatesForVin(vin, "en", scene)).getMessage();
	}

	private static void press(String selector) throws Exception {
		onFx(() -> {
			Node node = scene.lookup(selector);
			Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false,
					false, true, false, false, null));
			return null;
		});
	}
}
