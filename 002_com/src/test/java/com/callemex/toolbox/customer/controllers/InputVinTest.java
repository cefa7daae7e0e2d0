package com.callemex.toolbox.customer.controllers;

import static com.callemex.toolbox.transverse.FxTestSupport.launch;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callemex.toolbox.customer.MainApplication;
import com.callemex.toolbox.customer.constants.CacheFolder;
import com.callemex.toolbox.customer.entity.displaymap.DisplayMapEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.RegionEnum;
import com.callemex.toolbox.customer.service.ILocalCacheService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.FxTestSupport;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Input VIN: from the VIN button of the home screen to the display-map screen, with the region order of a user
 * in Russia (RU, then EMEA), the VIN pattern, the unknown-VIN error and the VIN history suggestions.
 */
class InputVinTest {

	private static final Duration LONG = Duration.ofSeconds(60);
	private static final String KNOWN_VIN = "VF1RFB00X56123456";
	private static final String RU_VIN = "VF1RFB00X56654321";

	/**
	 * One scene is shared by both tests, and their order is not fixed. openInputVin brings the
	 * application home from wherever the previous test left it.
	 */
	private static Scene scene;

	@BeforeAll
	static void startOnTheHomeScreen() throws Exception {
		// the regions tried come from the country of the display locale, read once: RU gives RU then EMEA
		Locale.setDefault(Locale.Category.DISPLAY, new Locale("en", "RU"));
		FxTestSupport.backend();
		FileUtils.deleteDirectory(new File(System.getenv("TOOLBOX_USB_DIR")));
		FileUtils.deleteQuietly(new File(GuiceInjector.getGlobalInjector().getInstance(ILocalCacheService.class).getFolderFromCache(CacheFolder.DATAS), "app-history"));
		// default language and network settings (direct connection), consent already given
		GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).resetSettings();
		GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).setTermsAndConditionsConsent(true);
		launch(MainApplication.class);
		scene = MainApplication.getPrimaryStage().getScene();
	}

	@Test
	void knownVinShowsItsUpdatesOnTheDisplayMapScreen() throws Exception {
		openInputVin();
		// Only types and fires. The caller waits for whatever screen or message follows.
		lookUp(KNOWN_VIN);

		// unknown in RU, found in EMEA
		List<TreeItem<DisplayMapEntity>> updates = displayMapUpdates();
		assertEquals(2, updates.size());
		assertTrue(((UpdateRootEntity) updates.get(0).getValue()).isFullMapUpdate());
		// The first child is left out and repeated names are merged. The remaining country names
		// must read France then Italy in that order.
		assertEquals(List.of("France", "Italy"), onFx(() -> updates.get(1).getChildren().stream().skip(1)
				.map(item -> item.getValue().updateNameProperty().get()).distinct().collect(Collectors.toList())));
		assertEquals(RegionEnum.EMEA, Context.getInstance().getMapOfVinWithRegion().get(KNOWN_VIN));
	}

	@Test
	void vinIsCheckedThenLookedUpRegionByRegionAndRemembered() throws Exception {
		openInputVin();

		// malformed: refused on the screen, nothing looked up
		lookUp("VF1*");
		// The text must match exactly. "VF1*" fails on its length and on the star.
		assertTrue(waitFor(() -> errorMenuText().equals("The VIN is not valid. It has 5 to 17 letters and digits."), LONG));
		// The editor is still present, so the screen did not change.
		assertTrue(onFx(() -> scene.lookup("#inputVinEditor") != null));

		// unknown in every region: the error after the last one
		lookUp("VF1ZZZ99999999999");
		TextFlow notification = (TextFlow) scene.lookup("#textFlowGenericNotificationIdText");
		assertTrue(waitFor(() -> "This vehicle is not recognised.".equals(text(notification)), LONG), "unknown VIN error");

		// known only in RU, the first region tried
		lookUp(RU_VIN);
		// RU_VIN is found in the first region tried, so only one root is listed.
		assertEquals(1, displayMapUpdates().size());
		assertEquals(RegionEnum.RU, Context.getInstance().getMapOfVinWithRegion().get(RU_VIN));
		// The history file exists only after a successful lookup; it was deleted in the setup.
		assertTrue(new File(GuiceInjector.getGlobalInjector().getInstance(ILocalCacheService.class).getFolderFromCache(CacheFolder.DATAS), "app-history").isFile(),
				"history stored");

		// back on the VIN screen, typing suggests the VINs looked up
		openInputVin();
		TextField editor = (TextField) scene.lookup("#inputVinEditor");
		onFx(() -> {
			// Typed in lower case, yet the upper-case VIN must be suggested.
			editor.setText("vf1");
			return null;
		});
		assertTrue(waitFor(() -> suggestions().contains(RU_VIN), LONG), "suggested from the history");
		// A VIN found in no region is never added to the history.
		assertFalse(suggestions().contains("VF1ZZZ99999999999"));
	}

	private static void openInputVin() throws Exception {
		// Goes home only when the VIN button is not already shown.
		if (onFx(() -> scene.lookup("#vinIdentificationButton") == null)) {
			onFx(() -> {
				new CarIdentificationManager(scene).showCarIdentificationScreen("en");
				return null;
			});
		}
		// Both flags are waited for, not just the home screen being shown.
		assertTrue(waitFor(() -> !Context.getInstance().isApplicationDisabled() && !Context.getInstance().processingProperty().get(), LONG), "home ready");
		onFx(() -> {
			((Button) scene.lookup("#vinIdentificationButton")).fire();
			return null;
		});
		assertTrue(waitFor(() -> scene.lookup("#inputVinEditor") != null, LONG));
	}

	private static void lookUp(String vin) throws Exception {
		onFx(() -> {
			((TextField) scene.lookup("#inputVinEditor")).setText(vin);
			((Button) scene.lookup("#inputVinAddButton")).fire();
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	private static List<TreeItem<DisplayMapEntity>> displayMapUpdates() throws Exception {
		assertTrue(waitFor(() -> scene.lookup("#treeViewDownloadUpdate") != null, LONG), "display-map screen");
		return onFx(() -> ((TreeView<DisplayMapEntity>) scene.lookup("#treeViewDownloadUpdate")).getRoot().getChildren());
	}

	/**
	 * Returns "" when no error menu is showing, so a polling equals() never meets null.
	 */
	private static String errorMenuText() {
		return Window.getWindows().stream().filter(ContextMenu.class::isInstance).map(ContextMenu.class::cast)
				.filter(menu -> menu.isShowing() && menu.getStyleClass().contains("context-menu-error"))
				.flatMap(menu -> menu.getItems().stream()).map(item -> ((Label) item.getGraphic()).getText()).findFirst().orElse("");
	}

	/**
	 * Depends on each item being a CustomMenuItem holding an HBox whose first child is a Label
	 * with a TextFlow graphic; any other layout throws ClassCastException. Returns an empty list
	 * when no menu is showing.
	 */
	private static List<String> suggestions() {
		return Window.getWindows().stream().filter(ContextMenu.class::isInstance).map(ContextMenu.class::cast)
				.filter(menu -> menu.isShowing() && menu.getStyleClass().contains("contextMenuVinHistory"))
				.flatMap(menu -> menu.getItems().stream()).map(item -> ((CustomMenuItem) item).getContent())
				.map(box -> (TextFlow) ((Label) ((HBox) box).getChildren().get(0)).getGraphic()).map(InputVinTest::text)
				.collect(Collectors.toList());
	}

	/**
	 * Only Text children are joined; other nodes in the flow are skipped.
	 */
	private static String text(Node flow) {
		return ((TextFlow) flow).getChildren().stream().filter(Text.class::isInstance).map(node -> ((Text) node).getText())
				.collect(Collectors.joining());
	}
}
