package com.callemex.toolbox.customer.controllers;

import static com.callemex.toolbox.transverse.FxTestSupport.launch;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callemex.toolbox.customer.MainApplication;
import com.callemex.toolbox.customer.constants.CacheFolder;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.RegionEnum;
import com.callemex.toolbox.customer.service.ILocalCacheService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.FxTestSupport;
import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;
import com.callemex.toolbox.transverse.service.IEncryptionService;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.callemex.toolbox.transverse.service.IVinHistoryService;
import com.callemex.toolbox.transverse.service.impl.VinHistoryService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TreeView;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Fingerprint: the vehicle read from the USB stick, from the fingerprint button and by the automatic switch
 * when the stick is plugged in on the home screen.
 */
class FingerPrintTest {

	private static final Duration LONG = Duration.ofSeconds(60);
	private static final String VIN = "VF1RFB00X56123456";
	/** A VIN looked up in an earlier session. */
	private static final String EARLIER_VIN = "VF1RFB00X56000000";

	/**
	 * TOOLBOX_USB_DIR must be set. new File(null) throws NullPointerException, so a missing
	 * variable fails when the test instance is created.
	 */
	private final File usb = new File(System.getenv("TOOLBOX_USB_DIR"));
	private final File historyFile = new File(
			GuiceInjector.getGlobalInjector().getInstance(ILocalCacheService.class).getFolderFromCache(CacheFolder.DATAS), "app-history");

	@Test
	void vehicleOfTheStickIsFoundFromTheButtonAndWhenPluggedOnTheHomeScreen() throws Exception {
		FxTestSupport.backend();
		// The stick starts absent, so the later plugStick is a change the application can see.
		FileUtils.deleteDirectory(usb);
		// an earlier session stored one VIN in the history
		FileUtils.deleteQuietly(historyFile);
		VinHistoryService earlierSession = new VinHistoryService(GuiceInjector.getGlobalInjector().getInstance(IEncryptionService.class));
		// The history file is opened before the VIN is added, so the earlier VIN is written to the
		// same "app-history" file the application reads later.
		earlierSession.initializeObservableListVins(historyFile, "app-history");
		earlierSession.updateVin(new VinHistoryModel(EARLIER_VIN, "EMEA"));
		// default language and network settings (direct connection), consent already given
		GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).resetSettings();
		GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class).setTermsAndConditionsConsent(true);
		launch(MainApplication.class);
		Scene scene = MainApplication.getPrimaryStage().getScene();

		// fingerprint button, then the stick
		assertTrue(waitFor(() -> !Context.getInstance().isApplicationDisabled(), LONG), "home ready");
		onFx(() -> {
			((Button) scene.lookup("#fingerprintIdentificationButton")).fire();
			return null;
		});
		assertTrue(waitFor(() -> "FINGER_PRINT".equals(Context.getInstance().getCurrentScreen()), LONG));
		plugStick();
		// Two roots are expected, the full map and the partial maps; displayMapUpdates also checks
		// that the full map comes first.
		assertEquals(2, displayMapUpdates(scene));
		assertEquals(RegionEnum.EMEA, Context.getInstance().getMapOfVinWithRegion().get(VIN));
		// the VIN found joins the stored history, next to the earlier one
		assertEquals(List.of(EARLIER_VIN, VIN), vins(GuiceInjector.getGlobalInjector().getInstance(IVinHistoryService.class).getListOfVin()));
		// A fresh service reading the file proves the history reached the disk, not only the
		// running service's list.
		VinHistoryService nextSession = new VinHistoryService(GuiceInjector.getGlobalInjector().getInstance(IEncryptionService.class));
		assertEquals(List.of(EARLIER_VIN, VIN), vins(nextSession.initializeObservableListVins(historyFile, "app-history")));

		// stick out, back home, stick in: the application switches to the vehicle by itself
		FileUtils.deleteDirectory(usb);
		// Waits until the drive service no longer lists a device, so the next plug is a new
		// insertion rather than the same stick.
		assertTrue(waitFor(() -> GuiceInjector.getGlobalInjector().getInstance(IUsbDriveService.class).usbDevicesList().isEmpty(), LONG));
		onFx(() -> {
			new CarIdentificationManager(scene).showCarIdentificationScreen("en");
			return null;
		});
		// No download tree means the display-map screen is gone and the home screen is ready
		// again.
		assertTrue(waitFor(() -> !Context.getInstance().isApplicationDisabled() && scene.lookup("#treeViewDownloadUpdate") == null, LONG));
		plugStick();
		assertEquals(2, displayMapUpdates(scene));
	}

	private void plugStick() throws Exception {
		// filled beside, then moved in place, so the stick never shows half copied
		File filling = new File(usb.getParentFile(), "usb-filling");
		// Clears what an interrupted earlier run may have left beside the stick.
		FileUtils.deleteDirectory(filling);
		FileUtils.copyDirectory(new File(System.getProperty("stubs.data"), "usb"), filling);
		// Without REPLACE_EXISTING the move fails if the stick folder still exists, so every call
		// must follow a deleteDirectory(usb).
		Files.move(filling.toPath(), usb.toPath());
	}

	@SuppressWarnings("unchecked")
	private static int displayMapUpdates(Scene scene) throws Exception {
		assertTrue(waitFor(() -> scene.lookup("#treeViewDownloadUpdate") != null, LONG), "display-map screen");
		return onFx(() -> {
			TreeView<UpdateRootEntity> tree = (TreeView<UpdateRootEntity>) scene.lookup("#treeViewDownloadUpdate");
			// get(0) throws on an empty tree, so this also fails when no update is listed.
			assertTrue(tree.getRoot().getChildren().get(0).getValue().isFullMapUpdate());
			return tree.getRoot().getChildren().size();
		});
	}

	private static List<String> vins(List<VinHistoryModel> history) {
		return history.stream().map(VinHistoryModel::getVin).collect(Collectors.toList());
	}
}
