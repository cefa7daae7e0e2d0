/*
 * Drives a country-selection screen where each country is one row of a tree view with an on/off
 * toggle, and compares the user's toggles against a saved baseline. initTreeView copies the
 * entities into a baseline snapshot once, picks the working list, numbers each entity's position
 * and builds a flat tree under a hidden root. existsChange and getCurrentListOfCountryActionEntity
 * read the working list against the snapshot or against installation state.
 * saveManageCountriesState moves the baseline forward, and resetManageCountriesState rolls toggles
 * back to it. The state methods read both lists, so initTreeView must run first; UI changes are
 * posted to the FX thread with Platform.runLater.
 */
package com.callemex.toolbox.customer.controllers.displaymap;

import com.callemex.toolbox.customer.entity.displaymap.CountryActionEntity;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.DisplayMapEntity;
import com.callemex.toolbox.customer.graphics.UpdatesTreeCell;
import com.callemex.toolbox.customer.helpers.MapListHelpers;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.CountryActionType;
import com.callemex.toolbox.customer.model.NotificationAreaModel;
import com.callemex.toolbox.customer.model.PackageType;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.utils.ScrollUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import javax.inject.Inject;

public class ManageCountriesController extends DisplayMapControllerRefactored {

	/**
	 * Style class put on the notification text flow each time a message is shown, after its
	 * previous classes are cleared.
	 */
	private static final String NOTIFICATION_CLASS_ERROR = "textFlowGenericNotificationId";
	/**
	 * Base preferred tree height in pixels; setTreeviewHeight subtracts the notification pane
	 * height, e.g. 177 - 60 gives 117.
	 */
	private static final int TREEVIEW_HEIGHT = 177;

	@FXML
	private TextFlow textFlowManageCountriesNotificationId;

	@FXML
	private TreeView<DisplayMapEntity> treeViewManageCountries;

	@FXML
	private Label displayMapManageCountriesTabTip;

	@FXML
	private Label displayMapManageCountriesTabAvailableUpdatesLabel;

	@FXML
	private ProgressIndicator manageCountriesSpinner;

	/**
	 * Working list whose entity objects are the tree row values, so toggles bound to them change
	 * these objects directly.
	 */
	private List<CountryEntity> currentListOfCountryEntity;

	private ManageCountriesTreeViewController displayMapTreeviewController;

	private GridPane footerPane;

	public GridPane getFooterPane() {
		return footerPane;
	}

	public void setFooterPane(GridPane footerPane) {
		this.footerPane = footerPane;
	}

	/**
	 * Baseline of copies taken on the first initTreeView or the last save; while it is null, the
	 * next initTreeView takes the snapshot.
	 */
	private List<CountryEntity> initialListOfCountryEntity;

	/**
	 * initTreeView uses this as the working list only when it is non-empty; otherwise it uses the
	 * caller's list.
	 */
	private List<CountryEntity> newListOfCountryEntity = new ArrayList<>();

	@Inject
	public ManageCountriesController(final IUsbDriveService usbDriveService, final ISettingsService service,
			final ISystemService systemService, final IUpdateDownloadService updateDownloadService,
			final ILogBackendService logBackendService) {
		super(usbDriveService, service, systemService, updateDownloadService, logBackendService);
		// The scroll listener methods compare against this same screen name, so they act only
		// while this screen is current.
		Context.getInstance().setCurrentScreen("MANAGE_COUNTRIES");
	}

	void initTreeView(final List<CountryEntity> listOfCountryEntity, final String screenLanguage,
			final BooleanProperty processing, final NotificationAreaModel notificationAreaModel)
			throws TechnicalException {

		this.notificationAreaModel = notificationAreaModel;
		// Init the controller to handle the item list
		displayMapTreeviewController = initDisplayMapTreeViewController();

		this.screenLanguage = screenLanguage;
		// The snapshot is taken only once, so later calls keep the earlier baseline that
		// existsChange compares against.
		if (initialListOfCountryEntity == null) {
			logger.info("Initializing list of countries");
			initialListOfCountryEntity = new ArrayList<>();
			// Copies are stored so that toggling the working entities leaves the baseline
			// unchanged.
			listOfCountryEntity.forEach(countryEntity -> initialListOfCountryEntity.add(new CountryEntity(countryEntity)));
			if (newListOfCountryEntity.isEmpty()) {
				currentListOfCountryEntity = listOfCountryEntity;
			} else {
				currentListOfCountryEntity = newListOfCountryEntity;
			}
			
		}

		// Position is the list index, e.g. [A, B, C] gets 0, 1, 2; indexOf returns the first equal
		// element, so equal entities would share a position.
		currentListOfCountryEntity.stream()
				.forEach(countryEntity -> countryEntity.setPosition(currentListOfCountryEntity.indexOf(countryEntity)));

		// Both the notification area and the tree stay hidden while the tree is rebuilt.
		this.setMapNotificationAreaVisible(false);
		treeViewManageCountries.setVisible(false);
		// Rows may never stay selected; the clear is deferred with runLater rather than changing
		// the selection model inside its own change notification.
		treeViewManageCountries.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> treeViewManageCountries.getSelectionModel().clearSelection());
		});
		treeViewManageCountries.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> treeViewManageCountries.getSelectionModel().clearSelection());
		});
		// Focus is pulled back to the tree whenever the focused row changes.
		treeViewManageCountries.getFocusModel().focusedItemProperty()
				.addListener((observable, oldValue, newValue) -> treeViewManageCountries.requestFocus());

		treeViewManageCountries
				.setCellFactory(UpdatesTreeCell.manageCountryTreeViewFactory(screenLanguage));
		final TreeItem<DisplayMapEntity> root = getTreeItemsFromEntity(currentListOfCountryEntity);
		treeViewManageCountries.setRoot(root);
		treeViewManageCountries.setShowRoot(false);
		treeViewManageCountries.setVisible(true);
		// The tree stays disabled for as long as the shared processing flag is true.
		treeViewManageCountries.disableProperty().bind(processing);
	}

	/**
	 * Builds a one-level tree with one leaf per entity, in list order; the root holds no value and
	 * is hidden by the caller.
	 */
	private TreeItem<DisplayMapEntity> getTreeItemsFromEntity(final List<CountryEntity> listOfCountryEntity) {

		final TreeItem<DisplayMapEntity> root = new TreeItem<>();

		for (final CountryEntity countryEntity : listOfCountryEntity) {
			final TreeItem<DisplayMapEntity> childItem = new TreeItem<>();
			childItem.setValue(countryEntity);
			root.getChildren().add(childItem);
		}

		// Expand the root node
		root.expandedProperty().set(true);

		return root;
	}

	public void refreshTreeView() {
		treeViewManageCountries.refresh();
	}

	/**
	 * Shows the message in red on a pale red background; duration is in milliseconds, and any
	 * value below 0 keeps the area shown until something else hides it.
	 */
	protected void showMapNotificationArea(final String message, final long duration) {
		final String backgroundColor = "#fae9e9;";
		final String textColor = "#c3271f";
		textFlowManageCountriesNotificationId.setStyle("-fx-background-color: " + backgroundColor);
		final Text textArea = new Text();
		textArea.setText(message);
		textArea.setStyle("-fx-font-size: 16px;");
		textArea.setFill(Color.valueOf(textColor));
		textArea.setTextAlignment(TextAlignment.CENTER);
		textArea.setWrappingWidth(textFlowManageCountriesNotificationId.getPrefWidth());
		// The text node is built on the caller's thread, but it is attached to the scene only on
		// the FX thread.
		Platform.runLater(() -> {
			textFlowManageCountriesNotificationId.getChildren().clear();
			textFlowManageCountriesNotificationId.getChildren().add(textArea);
			textFlowManageCountriesNotificationId.getStyleClass().clear();
			textFlowManageCountriesNotificationId.getStyleClass().add(NOTIFICATION_CLASS_ERROR);
		});
		this.setMapNotificationAreaVisible(true);
		// With a duration of 3000, a daemon thread sleeps three seconds and then hides the area;
		// being a daemon, it does not keep the JVM running.
		if (duration > -1) {
			final Runnable task = () -> {
				try {
					TimeUnit.MILLISECONDS.sleep(duration);
					this.setMapNotificationAreaVisible(false);
				} catch (final InterruptedException e) {
					// Restores the interrupt flag that the sleep cleared; the area then stays
					// visible.
					Thread.currentThread().interrupt();
					logger.error("Technical error", e);
				}
			};

			final Thread thread = new Thread(task);
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Sets the height to 60 or 0 and also sets managed, so a hidden area takes no layout space;
	 * the sleeper thread can call this because the work is posted to the FX thread.
	 */
	private void setMapNotificationAreaVisible(final boolean visible) {
		Platform.runLater(() -> {
			if (visible) {
				textFlowManageCountriesNotificationId.setPrefHeight(60);
			} else {
				textFlowManageCountriesNotificationId.setPrefHeight(0);
			}
			textFlowManageCountriesNotificationId.setVisible(visible);
			textFlowManageCountriesNotificationId.setManaged(visible);
		});
	}

	/**
	 * Loads the leaf row FXML and returns the controller that FXMLLoader created for it.
	 */
	ManageCountriesTreeViewController initDisplayMapTreeViewController() throws TechnicalException {
		final URL fxmlURL = this.getClass()
				.getResource("/com/callemex/toolbox/customer/fxml/DisplayMap/ManageCountriesListLeaf.fxml");
		final FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
		fxmlLoader.setLocation(fxmlURL);
		try {
			fxmlLoader.load();
			fxmlLoader.getController();
		} catch (final IOException e) {
			String logMsg = "Can't load DisplayMapTreeView Controller! IOException " + e.getMessage();
			logger.error(logMsg);
			String logDescription = "Can't load DisplayMapTreeView Controller! IOException " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.UPDATE_LIST,
					"toolbox.technical.exception", TbxComTagEnum.TBX_TBX,
					"ManageCountriesController.initDisplayMapTreeViewController");
			throw new TechnicalException(4, e);
		}
		return fxmlLoader.getController();
	}

	ManageCountriesTreeViewController getDisplayMapTreeviewController() {
		return displayMapTreeviewController;
	}

	/**
	 * Returns true at the first working entity whose equal counterpart in the snapshot has a
	 * different selected flag, e.g. a country that was off and is now on; entities without an
	 * equal counterpart are ignored.
	 */
	boolean existsChange() {

		for (CountryEntity currentCountry : currentListOfCountryEntity) {
			for (CountryEntity initialCountry : initialListOfCountryEntity) {
				if (currentCountry.equals(initialCountry)) {
					logger.debug("Found initial state of country {}", initialCountry.getCountryID());
				}
				if (currentCountry.equals(initialCountry) && currentCountry.selectedProperty()
						.get() != initialCountry.selectedProperty().get()) {
					logger.debug("Found difference between {} (ID = {}) and {} ( ID = {})",
							currentCountry.countryNameProperty().get(), currentCountry.getCountryID(),
							initialCountry.countryNameProperty().get(), initialCountry.getCountryID());
					return true;
				}
			}
		}

		return false;

	}

	List<CountryEntity> getCurrentListOfCountryEntity() {
		return currentListOfCountryEntity;
	}

	/**
	 * Turns toggle state into actions: an installed country that is switched off becomes
	 * UNINSTALL, and an uninstalled country that is switched on becomes INSTALL, each with its
	 * package list and on-vehicle size for that type. Unchanged countries add nothing, and a null
	 * working list gives an empty result.
	 */
	List<CountryActionEntity> getCurrentListOfCountryActionEntity() {
		List<CountryActionEntity> result = new ArrayList<>();
		if (currentListOfCountryEntity != null) {
			currentListOfCountryEntity.forEach(countryEntity -> {
				if (countryEntity.isInstalledOnCar() && !countryEntity.selectedProperty().get()) {
					final CountryActionEntity actionEntity = new CountryActionEntity(CountryActionType.UNINSTALL,
							MapListHelpers.getPackageSizeByPackageType(countryEntity, PackageType.INSTALL),
							MapListHelpers.getPackageSizeByPackageType(countryEntity, PackageType.UNINSTALL),
							MapListHelpers.getListOfPackageToDownloadByPackageType(countryEntity, PackageType.UNINSTALL),
							countryEntity.getCountryID(), countryEntity.countryNameProperty().get(), screenLanguage,
							MapListHelpers.getPackageSizeOnVehicleByPackageType(countryEntity, PackageType.UNINSTALL));
					result.add(actionEntity);
				} else if (!countryEntity.isInstalledOnCar() && countryEntity.selectedProperty().get()) {
					final CountryActionEntity actionEntity = new CountryActionEntity(CountryActionType.INSTALL,
							MapListHelpers.getPackageSizeByPackageType(countryEntity, PackageType.INSTALL),
							MapListHelpers.getPackageSizeByPackageType(countryEntity, PackageType.UNINSTALL),
							MapListHelpers.getListOfPackageToDownloadByPackageType(countryEntity, PackageType.INSTALL),
							countryEntity.getCountryID(), countryEntity.countryNameProperty().get(), screenLanguage,
							MapListHelpers.getPackageSizeOnVehicleByPackageType(countryEntity, PackageType.INSTALL));
					result.add(actionEntity);
				}
			});
		}
		return result;
	}

	void setTreeviewHeight(final double notificationPaneHeight) {
		treeViewManageCountries.setPrefHeight(TREEVIEW_HEIGHT - notificationPaneHeight);
	}

	/**
	 * Rebuilds both lists from the tree rows: the working list gets the row objects themselves and
	 * the snapshot gets copies, so the current toggles become the new baseline. The tree root must
	 * already be set, and every row value must be a CountryEntity.
	 */
	void saveManageCountriesState() {
		initialListOfCountryEntity = new ArrayList<>();
		currentListOfCountryEntity = new ArrayList<>();
		treeViewManageCountries.getRoot().getChildren().forEach(childItem -> {
			initialListOfCountryEntity.add(new CountryEntity((CountryEntity) childItem.getValue()));
			currentListOfCountryEntity.add((CountryEntity) childItem.getValue());
		});
	}

	/**
	 * Copies each baseline selected flag back onto the working entity whose ID matches, ignoring
	 * case; bound toggles follow. Entities without a match keep their state.
	 */
	void resetManageCountriesState() {
		logger.info("Reset manage countries state");
		currentListOfCountryEntity.forEach(currentEntity -> {
			initialListOfCountryEntity.forEach(initialEntity -> {
				if (currentEntity.getCountryID().equalsIgnoreCase(initialEntity.getCountryID())) {
					logger.debug("Reset {} country state", currentEntity.getCountryID());
					currentEntity.selectedProperty().set(initialEntity.selectedProperty().get());
				}
			});
		});
	}

	/**
	 * Sets the global processing flag and the spinner visibility together on the FX thread;
	 * managed false lets the hidden spinner give up its space.
	 */
	void showLoader(boolean show) {
		Platform.runLater(() -> {
			Context.getInstance().processingWithoutProgressionProperty().set(show);
			manageCountriesSpinner.setVisible(show);
			manageCountriesSpinner.setManaged(show);
		});
	}

	public void initScrollChangeListener(GridPane footerPane) {
		// The listener is tied to the skin because the vertical scroll bar exists only after the
		// skin is created.
		treeViewManageCountries.skinProperty().addListener((obs, oldSkin, newSkin) -> {
			if ("MANAGE_COUNTRIES".equals(Context.getInstance().getCurrentScreen())) {
				ScrollUtils.setListenerOnVerticalScrollBar(treeViewManageCountries, footerPane);
			}
		});
	}

	/**
	 * Handles a tree that already has a skin, which the skin listener would not see.
	 */
	public void initScrollListener(GridPane footerPane) {
		if ("MANAGE_COUNTRIES".equals(Context.getInstance().getCurrentScreen())) {
			ScrollUtils.initShadowIfScrollIsVisible(treeViewManageCountries, footerPane);
		}
	}
}
