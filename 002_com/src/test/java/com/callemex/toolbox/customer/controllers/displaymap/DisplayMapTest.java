package com.callemex.toolbox.customer.controllers.displaymap;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static com.callemex.toolbox.transverse.FxTestSupport.messages;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.controlsfx.control.ToggleSwitch;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.controllers.DisplayMapManager;
import com.callemex.toolbox.customer.entity.displaymap.CountryActionEntity;
import com.callemex.toolbox.customer.entity.displaymap.PackageToDownloadEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.helpers.MapListHelpers;
import com.callemex.toolbox.customer.helpers.UpdateListHelpers;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.CountryActionType;
import com.callemex.toolbox.customer.model.FileSize;
import com.callemex.toolbox.customer.model.maps.MapPackageModel;
import com.callemex.toolbox.customer.service.IMapListService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.service.IUpdateListService;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.customer.utils.UsbDeviceUtils;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.Campaign;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.avnext.Update;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.callemex.toolbox.transverse.utils.NumberUtils;
import com.google.inject.Injector;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * The display-map screen (map selection, USB space bar, manage countries, discard
 * popup) and the download of the selected packages, which on Linux stops at the USB checks.
 */
class DisplayMapTest {

	private static final String VIN = "VF1RFB00X56123456";

	private static Injector injector;
	private static Properties messages;
	private static CampaignResponse campaigns;
	private static MapPackageModel maps;
	private static USBStorageDevice usb;

	@BeforeAll
	static void setUp() throws Exception {
		backend();
		// Falls back to /tmp/toolbox-usb when the variable is unset. The folder is created so the
		// drive service can detect it.
		Path usbDir = Paths.get(System.getenv().getOrDefault("TOOLBOX_USB_DIR", "/tmp/toolbox-usb"));
		Files.createDirectories(usbDir);
		injector = GuiceInjector.getGlobalInjector();
		ISettingsService settings = injector.getInstance(ISettingsService.class);
		// Consent is cleared before the reset, which keeps consents.
		settings.setUserConsent(false);
		settings.resetSettings();
		messages = messages();
		// The campaigns and maps for VIN are fetched once and shared by every test, so the tests
		// must not change them.
		campaigns = injector.getInstance(IRegionalizationGeneriqueService.class).getUpdatesByVin(VIN, "en");
		maps = injector.getInstance(IMapListService.class).getAvailableMapsByVin(VIN, campaigns, "en");
		IUsbDriveService usbDriveService = injector.getInstance(IUsbDriveService.class);
		// Allows up to 20 seconds for the drive service to detect the folder.
		assertTrue(waitFor(() -> !usbDriveService.usbDevicesList().isEmpty(), Duration.ofSeconds(20)), "the USB stick stand-in is seen");
		usb = UsbDeviceUtils.getUsbDeviceWithMaxFreeSpace(usbDriveService.usbDevicesList());
		// toRealPath follows symlinks and needs the folder to exist, so a symlinked temp folder
		// still compares equal to the detected root.
		assertEquals(usbDir.toRealPath().toFile(), usb.getRootDirectory().getCanonicalFile());
	}

	/** The roots of the download tab, built as the input-VIN screen builds them. */
	private static List<UpdateRootEntity> updateRoots() throws Exception {
		return UpdateListHelpers.modelToEntity(
				injector.getInstance(IUpdateListService.class).getAvailableUpdatesByVin(campaigns, "en", messages), "en");
	}

	@Test
	void screenSelectsMapsShowsUsbSpaceAndManagesCountries() throws Exception {
		Scene scene = onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Group(), 800, 570));
			stage.show();
			return stage.getScene();
		});
		// The marker file proves that the refused format leaves the stick's content in place.
		Path marker = Files.writeString(Paths.get(usb.getRootDirectory().getPath(), "marker.txt"), "kept");
		List<UpdateRootEntity> roots = updateRoots();
		onFx(() -> {
			DisplayMapManager.getInstance(scene).showDisplayCarScreen("en", roots,
					MapListHelpers.mapPackageModelToMapEntity(maps, "en"), VIN, null, maps.getAvailableVehicleSize(), usb);
			return null;
		});
		// the tab controllers the manager keeps between reloads
		DownloadUpdatesController downloads = managerField(scene, "downloadUpdatesController");
		ManageCountriesController countries = managerField(scene, "manageCountriesController");

		// full map chosen by default, its size needed on the stick
		UpdateRootEntity full = roots.stream().filter(UpdateRootEntity::isFullMapUpdate).findFirst().orElseThrow();
		UpdateRootEntity partial = roots.stream().filter(r -> !r.isFullMapUpdate()).findFirst().orElseThrow();
		assertTrue(onFx(downloads::isMapFullSelected));
		// The label's text ends with the needed size of the full package, formatted as needed()
		// builds it.
		assertTrue(waitFor(() -> text(scene, "#displayMapUsbSpaceInfoLabel").endsWith(needed(full.getPackageSize())), Duration.ofSeconds(10)),
				"space bar text");
		// Linux: no partition type is accepted, so the footer asks to format and no download is offered
		assertTrue(onFx(() -> node(scene, "#displayMapFormatUsbButton").isVisible()));
		assertFalse(onFx(() -> node(scene, "#displayMapDownloadUsbButton").isVisible()));
		assertTrue(waitFor(() -> messages.getProperty("msg.error.unformatted.usb.stick.title").equals(text(scene, "#displayMapUpdateErreurTitleLabel")),
				Duration.ofSeconds(10)));

		// the format button: the popup, and the format refused outside Windows and macOS
		Platform.runLater(() -> ((Button) node(scene, "#displayMapFormatUsbButton")).fire());
		assertTrue(waitFor(() -> popupShowing() && Context.getInstance().getCurrentPopupStage().getScene().getRoot()
				.lookup("#formatUsbApplyButtonId") != null, Duration.ofSeconds(10)), "format popup shown");
		Scene format = onFx(() -> Context.getInstance().getCurrentPopupStage().getScene());
		clickInPopup("#formatUsbApplyButtonId");
		assertTrue(waitFor(() -> messages.getProperty("screen.format.usb.label.failure.confirmation")
				.equalsIgnoreCase(text(format, "#formatUsbResultText")), Duration.ofSeconds(10)), "format failure shown");
		assertTrue(Files.isRegularFile(marker), "stick content kept");
		clickInPopup("#formatUsbCancelButtonId");
		assertTrue(waitFor(() -> !format.getWindow().isShowing(), Duration.ofSeconds(10)));

		// partial maps: the other radio button
		onFx(() -> {
			// The full map is selected, so the unselected radio button is the partial one.
			scene.getRoot().lookupAll("#radioButtonDisplayMapRoot").stream().map(RadioButton.class::cast)
					.filter(r -> !r.isSelected()).findFirst().orElseThrow().fire();
			return null;
		});
		assertTrue(waitFor(() -> partial.selectedProperty().get() && !full.selectedProperty().get(), Duration.ofSeconds(10)));
		assertFalse(onFx(downloads::isMapFullSelected));
		assertTrue(waitFor(() -> text(scene, "#displayMapUsbSpaceInfoLabel").endsWith(needed(partial.getSizeOfSelectedChildren())), Duration.ofSeconds(10)),
				"space bar text");

		// manage countries: Italy is installed on the car, France is not
		TabPane tabs = onFx(() -> (TabPane) node(scene, "#tabPaneDisplayMap"));
		onFx(() -> {
			// Index 1 is the manage-countries tab.
			tabs.getSelectionModel().select(1);
			return null;
		});
		assertTrue(waitFor(() -> toggle(scene, "Italy") != null && toggle(scene, "France") != null, Duration.ofSeconds(10)));
		assertTrue(onFx(() -> toggle(scene, "Italy").isSelected() && !toggle(scene, "France").isSelected()));
		Button confirm = onFx(() -> (Button) node(scene, "#displayMapConfirmButton"));
		// Confirm is shown but disabled until a country changes.
		assertTrue(onFx(() -> confirm.isVisible() && confirm.isDisabled()));

		// an unconfirmed change, then leaving the tab: the discard popup; cancel keeps the change
		onFx(() -> {
			toggle(scene, "Italy").setSelected(false);
			return null;
		});
		assertTrue(onFx(() -> !confirm.isDisabled() && countries.existsChange()));
		// Leaving the tab with a pending change opens the discard popup, so the tab change is
		// posted without waiting.
		Platform.runLater(() -> tabs.getSelectionModel().select(0));
		assertTrue(waitFor(() -> popupShowing(), Duration.ofSeconds(10)), "discard popup shown");
		assertEquals(messages.getProperty("screen.display.map.popup.warning.message.discard.title"),
				onFx(() -> text(Context.getInstance().getCurrentPopupStage().getScene(), "#popupTextTitle")));
		clickInPopup("#popupWarningSelectionButtonCancel");
		// Cancel puts the selection back on tab 1 and keeps the change.
		assertTrue(waitFor(() -> !popupShowing() && tabs.getSelectionModel().getSelectedIndex() == 1, Duration.ofSeconds(10)));
		assertFalse(onFx(() -> toggle(scene, "Italy").isSelected()));
		// leaving again and confirming discards it
		Platform.runLater(() -> tabs.getSelectionModel().select(0));
		assertTrue(waitFor(() -> popupShowing(), Duration.ofSeconds(10)), "discard popup shown again");
		clickInPopup("#popupWarningSelectionButtonConfirm");
		assertTrue(waitFor(() -> !popupShowing() && tabs.getSelectionModel().getSelectedIndex() == 0, Duration.ofSeconds(10)));
		// After the discard, every switch again equals the country's installed state.
		assertTrue(onFx(() -> countries.getCurrentListOfCountryEntity().stream()
				.allMatch(c -> c.selectedProperty().get() == c.isInstalledOnCar())), "country changes discarded");

		// install France and uninstall Italy, confirm: both become actions of the partial update
		onFx(() -> {
			tabs.getSelectionModel().select(1);
			return null;
		});
		assertTrue(waitFor(() -> toggle(scene, "France") != null, Duration.ofSeconds(10)));
		onFx(() -> {
			toggle(scene, "France").setSelected(true);
			toggle(scene, "Italy").setSelected(false);
			return null;
		});
		assertTrue(onFx(() -> !confirm.isDisabled()));
		onFx(() -> {
			confirm.fire();
			return null;
		});
		// Confirming returns to tab 0, selects the partial root and gives it exactly two country
		// actions.
		assertTrue(waitFor(() -> tabs.getSelectionModel().getSelectedIndex() == 0 && partial.selectedProperty().get()
				&& partial.getCountryActionChildren().size() == 2, Duration.ofSeconds(10)));
		Map<String, CountryActionType> actions = new HashMap<>();
		for (CountryActionEntity action : partial.getCountryActionChildren()) {
			actions.put(action.getCountryID(), action.getCountryActionType());
		}
		assertEquals(Map.of("FRA", CountryActionType.INSTALL, "ITA", CountryActionType.UNINSTALL), actions);
		List<String> ids = onFx(() -> downloads.getListOfPackagesToDownload().stream().map(PackageToDownloadEntity::getUpdateID)
				.collect(Collectors.toList()));
		// containsAll, because the list may also hold other packages.
		assertTrue(ids.containsAll(List.of("PART-FRA-R4.2.1", "PART-ITA-REMOVE")), () -> "packages to download: " + ids);
	}

	@Test
	void downloadFetchesCheckedPackagesThenStopsAtTheUsbCheck() throws Exception {
		IUpdateDownloadService downloadService = injector.getInstance(IUpdateDownloadService.class);
		File working = injector.getInstance(ISystemService.class).getWorkingDirectory();
		Map<String, String> expectedMd5 = new HashMap<>();
		for (Campaign campaign : campaigns.getCampaigns()) {
			for (Update update : campaign.getUpdates()) {
				expectedMd5.put(update.getName(), update.getChecksum());
			}
		}
		// the working folder as it is when the program starts checking the downloaded files
		Map<String, String> downloaded = new HashMap<>();
		// Takes a snapshot of the working folder when the checksum message appears, because the
		// folder is empty again once the download fails. A ChangeListener fires only when the
		// value changes.
		ChangeListener<String> atChecksum = (o, old, message) -> {
			if (messages.getProperty("screen.display.map.download.running.checksum").equals(message)) {
				for (File file : working.listFiles()) {
					downloaded.put(file.getName(), md5(file));
				}
			}
		};
		Context.getInstance().processProgressionMessageProperty().addListener(atChecksum);
		List<UpdateRootEntity> roots = updateRoots();

		// full map: the .tar, as the controller asks for it
		UpdateRootEntity full = roots.stream().filter(UpdateRootEntity::isFullMapUpdate).findFirst().orElseThrow();
		ToolboxException fullError = assertThrows(ToolboxException.class, () -> downloadService.downloadFullMapUpdate(VIN,
				full.getListOfPackageToDownload().get(0).getUpdateID(), usb, messages));
		assertEquals("screen.display.map.download.usbchecks.wrong.partition", fullError.getMessage());
		// At checksum time only the .tar is there, named after the update plus ".tar", with the
		// MD5 given by the campaign.
		assertEquals(Map.of("EUR_TV8.1_MAP_R4.2.1_FULL.tar", expectedMd5.get("EUR_TV8.1_MAP_R4.2.1_FULL")), downloaded);
		// The folder is emptied even though the download ends in an exception.
		assertEquals(0, working.list().length, "working folder cleaned");

		// partial maps: every selected .ISO plus ACTIONS.JSON and CHECKSUM.MD5
		downloaded.clear();
		UpdateRootEntity partial = roots.stream().filter(r -> !r.isFullMapUpdate()).findFirst().orElseThrow();
		// Every package of every partial child is requested, whether selected on screen or not.
		List<String> ids = partial.getChildren().stream().flatMap(c -> c.getListOfPackageToDownload().stream())
				.map(PackageToDownloadEntity::getUpdateID).collect(Collectors.toList());
		ToolboxException partialError = assertThrows(ToolboxException.class,
				() -> downloadService.downloadPartialMapUpdates(VIN, ids, usb, messages));
		assertEquals("screen.display.map.download.usbchecks.wrong.partition", partialError.getMessage());
		assertTrue(downloaded.keySet().containsAll(List.of("ACTIONS.JSON", "CHECKSUM.MD5")), () -> "downloaded: " + downloaded.keySet());
		// One .ISO per id plus ACTIONS.JSON and CHECKSUM.MD5; for example, 3 ids give 5 files.
		assertEquals(ids.size() + 2, downloaded.size(), () -> "downloaded: " + downloaded.keySet());
		for (Map.Entry<String, String> iso : downloaded.entrySet()) {
			if (iso.getKey().endsWith(".ISO")) {
				// The update name is the file name without ".ISO".
				assertEquals(expectedMd5.get(iso.getKey().replace(".ISO", "")), iso.getValue(), iso.getKey());
			}
		}
		assertEquals(0, working.list().length, "working folder cleaned");
		Context.getInstance().processProgressionMessageProperty().removeListener(atChecksum);

		// formatting is refused outside Windows and macOS
		ToolboxException formatError = assertThrows(ToolboxException.class,
				() -> injector.getInstance(IUsbDriveService.class).formatUsbDevice(usb));
		assertEquals("toolbox.technical.error", formatError.getMessage());
	}

	@Test
	void usbSpaceBarRule() throws Exception {
		// needed space beyond the free space: the whole free part is drawn as not enough
		HBox bar = new HBox();
		// A width of 100 lets each part's width read as a percentage.
		bar.setPrefWidth(100);
		Pane used = new Pane();
		Pane notEnough = new Pane();
		Pane needed = new Pane();
		Pane free = new Pane();
		StringProperty label = new SimpleStringProperty();
		onFx(() -> {
			// The widths show what is expected. The total is 6 + 4 = 10 units, so each unit is 10
			// wide. Used 6 gives 60; needed 5 exceeds free 4, so all 40 of the free part is drawn
			// as not enough.
			DisplayMapHelpers.updateUsbUsageBar(6, 5, 4, bar, used, notEnough, needed, free, messages, label);
			return null;
		});
		assertEquals(60, used.getPrefWidth(), 0.001);
		assertEquals(40, notEnough.getPrefWidth(), 0.001);
		assertEquals(0, needed.getPrefWidth() + free.getPrefWidth(), 0.001);
		// enough space: needed and free parts side by side
		onFx(() -> {
			// Needed 1 fits within free 4, giving needed 10 and free (4 - 1) × 10 = 30.
			DisplayMapHelpers.updateUsbUsageBar(6, 1, 4, bar, used, notEnough, needed, free, messages, label);
			return null;
		});
		assertEquals(0, notEnough.getPrefWidth(), 0.001);
		assertEquals(10, needed.getPrefWidth(), 0.001);
		assertEquals(30, free.getPrefWidth(), 0.001);
		// The label may be set later than the widths, so it is polled.
		assertTrue(waitFor(() -> label.get() != null && label.get().endsWith(needed(1)), Duration.ofSeconds(5)), () -> "label " + label.get());
	}

	private static String needed(long bytes) {
		// Builds the expected suffix: at most 3 digits, the unit's label, then the "needed" text.
		// It must match the screen's format exactly.
		FileSize size = FileSizeUtils.getHumanReadableValue(bytes, FileSizeUnits.B);
		return NumberUtils.formatDecimalNumberToMaxDigit(size.getValue(), 3) + " " + messages.getProperty(size.getUnit().getLabel()) + " "
				+ messages.getProperty("screen.updateslist.footer.usb.storage.needed");
	}

	private static String md5(File file) {
		try {
			// The whole file is read into memory. IOException becomes unchecked so the method can
			// be called inside the listener lambda.
			return DigestUtils.md5Hex(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T managerField(Scene scene, String name) throws Exception {
		java.lang.reflect.Field field = DisplayMapManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(DisplayMapManager.getInstance(scene));
	}

	private static Node node(Scene scene, String selector) {
		return scene.getRoot().lookup(selector);
	}

	/** The text of a label; on the JavaFX thread. */
	private static String text(Scene scene, String selector) {
		return ((Label) node(scene, selector)).getText();
	}

	/** The switch of the country row whose title is the given name, null when not shown. */
	private static ToggleSwitch toggle(Scene scene, String country) {
		// Several rows share this id, so each switch is matched through the title label in the
		// same parent. Hidden switches are skipped.
		for (Node toggle : scene.getRoot().lookupAll("#mapListLeafToggleSwitch")) {
			Node title = toggle.getParent().lookup("#titleDisplayMapLeaf");
			if (toggle.isVisible() && title instanceof Label && country.equals(((Label) title).getText())) {
				return (ToggleSwitch) toggle;
			}
		}
		return null;
	}

	private static boolean popupShowing() {
		Stage popup = Context.getInstance().getCurrentPopupStage();
		// False when no popup has been opened yet.
		return popup != null && popup.isShowing();
	}

	private static void clickInPopup(String selector) throws Exception {
		onFx(() -> {
			((Button) Context.getInstance().getCurrentPopupStage().getScene().getRoot().lookup(selector)).fire();
			return null;
		});
	}
}
