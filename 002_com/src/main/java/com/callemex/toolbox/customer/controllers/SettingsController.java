/*
 * Runs the settings popup. It builds a hidden-root tree with a general section and a network
 * section from the stored settings, and keeps the apply button disabled until either section's
 * cell entity flags a change. On apply, it copies the cell entities back into a bean, checks the
 * manual proxy fields and saves through the settings service. Apply (when the save succeeds),
 * cancel, close and reset all go through closeStage. closeStage clears the popup flag and the
 * current popup stage, shows the parent screen chosen by its FXML path in the user's language, and
 * closes the popup window. Only the display map parent needs displayMapData.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.beans.SettingsBean;
import com.callemex.toolbox.customer.entity.settings.SettingsEntity;
import com.callemex.toolbox.customer.entity.settings.SettingsGeneralCellEntity;
import com.callemex.toolbox.customer.entity.settings.SettingsNetworkCellEntity;
import com.callemex.toolbox.customer.entity.settings.SettingsRootEntity;
import com.callemex.toolbox.customer.graphics.SettingsTreeCell;
import com.callemex.toolbox.customer.helpers.SettingsHelpers;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.DisplayMapDataModel;
import com.callemex.toolbox.customer.model.ProxyConfigs;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Settings controller
 *
 */
public class SettingsController extends AbstractController {

	/**
	 * Message key shown when saving fails with anything other than a ToolboxException.
	 */
	private static final String MESSAGE_TECHNICAL_ERROR = "toolbox.technical.error";

	@FXML
	private Button settingsCancelButtonId;
	@FXML
	private Button settingsCloseScreenButtonId;
	@FXML
	private Button settingsApplyButtonId;
	@FXML
	private TreeView<SettingsEntity> settingsTreeView;
	@FXML
	private Button settingsTrashButton;

	/**
	 * Cell entities created by initDataViewSettings and read back by getGlobalConfiguration, so
	 * the apply handler depends on the tree having been built first.
	 */
	private SettingsGeneralCellEntity generaleEntity;
	private SettingsNetworkCellEntity networkEntity;
	/**
	 * Language code for every message lookup. It is loaded from stored settings at init, replaced
	 * by the combo selection when the user applies, and replaced by the user language in
	 * closeStage.
	 */
	private String screenLanguage;
	/**
	 * FXML path of the screen that opened the popup. closeStage switches on it, and a switch on a
	 * null String throws NullPointerException.
	 */
	private String screenParent;

	private ISettingsService settingsService;

	/**
	 * Set only by initSettingsViewFromDisplayMapScreen. The DisplayMap branch of closeStage
	 * dereferences it.
	 */
	private DisplayMapDataModel displayMapData;

	@Inject
	public SettingsController(ISettingsService settingsService, ILogBackendService logBackendService) {
		this.settingsService = settingsService;
		// logBackendService is an inherited field, filled here so the sendLogbackEnd calls have a
		// service.
		this.logBackendService = logBackendService;
	}

	public void initialize() {
		TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
	}

	/**
	 * Leaves displayMapData null, so screenParent must not be the display map path when this entry
	 * point is used.
	 */
	public void initSettingsView(SettingsManager settingsManager, String screenParent, BooleanProperty popupOpened) {
		initPopupView(settingsManager, screenParent, popupOpened);
	}

	public void initSettingsViewFromDisplayMapScreen(SettingsManager settingsManager, String screenParent,
			BooleanProperty popupOpened, DisplayMapDataModel displayMapData) {
		this.displayMapData = displayMapData;
		initPopupView(settingsManager, screenParent, popupOpened);
	}

	/**
	 * Init Popup view
	 *
	 * @param settingsManager
	 * @param screenParent
	 * @param popupOpened
	 */
	private void initPopupView(SettingsManager settingsManager, String screenParent, BooleanProperty popupOpened) {

		/*********************************
		 * LOGBACK
		 *******************************/
		String logDescription = "Init. settingsview";
		sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.SETTINGS, "msg.general.info",
				TbxComTagEnum.TBX_TBX, "SettingsController.initPopupView");

		Context.getInstance().setCurrentScreen("SETTINGS");
		// Read before the tree is built because initDataViewSettings passes it to the cell factory
		// and to every title and tip lookup.
		this.screenLanguage = this.settingsService.getSettings().getLanguageCode();
		this.screenParent = screenParent;
		// Marks the popup as open. Each close path in closeStage sets it back to false.
		popupOpened.setValue(true);
		this.initNotificationArea();
		this.initDataViewSettings();
		this.initializeListeners(settingsManager, popupOpened);
		this.initNotificationArea();

	}

	private void initializeListeners(SettingsManager settingsManager, BooleanProperty popupOpened) {

		// apply screen settings from button
		settingsApplyButtonId.setOnAction(event -> {
			logger.info("Click on  button apply screen settings ......");
			// The popup closes only when saveGlobalConfiguration returns true. On failure it stays
			// open with the error message shown.
			this.initNotificationArea();
			if (this.saveGlobalConfiguration())
				closeStage(event, settingsManager, popupOpened);
		});

		// cell cancel button
		settingsCancelButtonId.setOnAction(event -> {
			logger.info("Click on button cancel screen settings ......");
			closeStage(event, settingsManager, popupOpened);
		});

		// cell close screen button
		settingsCloseScreenButtonId.setOnAction(event -> {
			logger.info("Click on button close screen settings ......");
			closeStage(event, settingsManager, popupOpened);
		});

		settingsTrashButton.setOnAction(event -> {
			// Resets the stored settings and closes right away, without saving the current form
			// values.
			logger.info("Click on reset settings button");
			// reset services and entities from preferences
			settingsService.resetSettings();
			closeStage(event, settingsManager, popupOpened);
		});

	}

	/**
	 * Takes the popup window from the clicked control's scene, so it works for any of the four
	 * buttons.
	 */
	private void closeStage(ActionEvent event, SettingsManager settingsManager, BooleanProperty popupOpened) {

		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		popupOpened.setValue(false);
		Context.getInstance().setCurrentPopupStage(null);

		// Refreshed after any save, so the parent is redrawn in the language that was just
		// applied. For example, choosing a new language and clicking apply reopens the parent in
		// that language.
		screenLanguage = settingsService.getUserLanguage();

		// Get parent screen's Stage
		switch (this.screenParent) {
		// Each known path builds the matching manager on the settings manager's scene and shows
		// its screen before the popup window is closed.
		case "com/callemex/toolbox/customer/fxml/CarIdentification.fxml":
			CarIdentificationManager carIdentificationManager = new CarIdentificationManager(
					settingsManager.getScene());
			carIdentificationManager.showCarIdentificationScreen(screenLanguage);

			Context.getInstance().setCurrentPopupStage(null);
			stage.close();
			break;
		case "com/callemex/toolbox/customer/fxml/InputVin.fxml":
			InputVinManager inputVinManager = new InputVinManager(settingsManager.getScene());
			inputVinManager.showInputVinScreen(screenLanguage);

			Context.getInstance().setCurrentPopupStage(null);
			stage.close();
			break;
		case "com/callemex/toolbox/customer/fxml/FingerPrint.fxml":
			FingerPrintManager fingerPrintManager = new FingerPrintManager(settingsManager.getScene());
			fingerPrintManager.showFingerPrintScreen(screenLanguage);

			Context.getInstance().setCurrentPopupStage(null);
			stage.close();
			break;
		case "com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMap.fxml":
			// Uses the shared instance and passes back the vehicle data captured when the popup
			// opened.
			DisplayMapManager displayMapManager = DisplayMapManager.getInstance(settingsManager.getScene());
			displayMapManager.showDisplayCarScreen(screenLanguage, displayMapData.getListOfUpdateRootEntity(),
					displayMapData.getCountryEntityList(), displayMapData.getVin(), displayMapData.getFingerprint(),
					displayMapData.getAvailableSpaceOnVehicle(), displayMapData.getUsbStorageDevice().getValue());
			popupOpened.set(false);
			Context.getInstance().setCurrentPopupStage(null);
			stage.close();
			break;
		case "com/callemex/toolbox/customer/fxml/Confirmation.fxml":
			ConfirmationManager confirmationManager = new ConfirmationManager(settingsManager.getScene());
			confirmationManager.showConfirmationScreen(screenLanguage);

			Context.getInstance().setCurrentPopupStage(null);
			stage.close();
			break;
		default:
			// An unknown parent path only closes the popup and shows no screen.
			Context.getInstance().setCurrentPopupStage(null);
			stage.close();
		}
	}

	/**
	 * Init settings view
	 */
	private void initDataViewSettings() {

		// Hidden while the tree is rebuilt and shown again once the root is set.
		settingsTreeView.setVisible(false);

		// Creation element root
		final TreeItem<SettingsEntity> rootItem = new TreeItem<SettingsEntity>();
		// It exists 2 roots
		// - General settings
		// - Network settings
		// Initialization property recycler view
		settingsTreeView.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			// Every selection change is undone on a later FX pulse, so rows never stay
			// highlighted. Deferring the change avoids editing the selection from inside its own
			// listener.
			Platform.runLater(() -> {
				settingsTreeView.getSelectionModel().clearSelection();
			});
		});

		settingsTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> {
				settingsTreeView.getSelectionModel().clearSelection();
			});
		});

		settingsTreeView.getFocusModel().focusedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Pulls focus onto the notification grid whenever the tree's focused item changes,
			// keeping keyboard focus off the rows.
			gridPaneGenericNotificationId.requestFocus();
		});

		// Cells get the language and the popup's notification controls, so their content can be
		// localized and can report messages in the popup's shared area.
		settingsTreeView.setCellFactory(SettingsTreeCell.forTreeView(screenLanguage, gridPaneGenericNotificationId,
				textFlowGenericNotificationIdProgressIndicator, textFlowGenericNotificationIdText,
				textFlowGenericNotificationIdCloseButton));

		// init bean from entity
		SettingsBean settingsBean = SettingsHelpers.entityToBean(settingsService.getSettings());

		// setting language properties
		settingsBean.language().setValue(
				this.getMessage("screen.settings.language." + settingsBean.language().getCode(), screenLanguage));

		// **************************************** GENERAL SETTINGS
		// ROOT
		// Creation element root
		TreeItem<SettingsEntity> generalSettingsRootTreeItem = new TreeItem<SettingsEntity>();
		// Section header for general settings. Its title and tip are localized, and the tree
		// item's expanded state is bound both ways to the entity.
		SettingsRootEntity generaleRootEntity = new SettingsRootEntity();
		// Titre
		generaleRootEntity.getSettingsTitleRoot()
				.setValue(this.getMessage("screen.settings.general.settings.label", screenLanguage));
		// Contenu tips (accordion)
		generaleRootEntity.getSettingsTipRoot()
				.setValue(this.getMessage("screen.settings.general.settings.tips", screenLanguage));
		// Setup rootTreeItem
		generalSettingsRootTreeItem.setValue(generaleRootEntity);
		// binding state cell (minimized / maximized)
		generalSettingsRootTreeItem.expandedProperty().bindBidirectional(generaleRootEntity.getExpanded());
		// A single child row holds the general cell entity. Its combo starts on the stored
		// language, whose display text was localized just above.
		TreeItem<SettingsEntity> generalSettingsTreeItem = new TreeItem<SettingsEntity>();
		generaleEntity = new SettingsGeneralCellEntity();
		// setting object from id language
		generaleEntity.getSettingsLanguageCombobox().setValue(settingsBean.language());
		generalSettingsTreeItem.setValue(generaleEntity);
		generalSettingsRootTreeItem.getChildren().add(generalSettingsTreeItem);

		// **************************************** NETWORK SETTINGS
		// ROOT
		// Creation parent cell
		TreeItem<SettingsEntity> networkSettingsRootTreeItem = new TreeItem<SettingsEntity>();
		// Section header for network settings, built the same way as the general one.
		SettingsRootEntity networkRootEntity = new SettingsRootEntity();
		// Titre
		networkRootEntity.getSettingsTitleRoot()
				.setValue(this.getMessage("screen.settings.network.settings.label", screenLanguage));
		// Contenu tip (accordion)
		networkRootEntity.getSettingsTipRoot()
				.setValue(this.getMessage("screen.settings.network.settings.tips", screenLanguage));
		// Setup rootTreeItem
		networkSettingsRootTreeItem.setValue(networkRootEntity);
		// binding state cell (minimized / maximized)
		networkSettingsRootTreeItem.expandedProperty().bindBidirectional(networkRootEntity.getExpanded());
		TreeItem<SettingsEntity> networkSettingsTreeItem = new TreeItem<SettingsEntity>();
		networkEntity = new SettingsNetworkCellEntity();
		networkEntity.getSettingsProxyGroup().setValue(settingsBean.proxyConfiguration().getValue());
		// Each radio flag compares the stored proxy configuration with one ProxyConfigs value. A
		// stored value equal to ProxyConfigs.AUTO.getValue() sets only the auto-detect flag. A
		// value matching none of them leaves all three false.
		networkEntity.getSettingsNoProxyRadioButtonProperty()
				.setValue(ProxyConfigs.NO_PROXY.getValue().equals(settingsBean.proxyConfiguration().getValue()));
		networkEntity.getSettingsAutoDetectRadioButtonProperty()
				.setValue(ProxyConfigs.AUTO.getValue().equals(settingsBean.proxyConfiguration().getValue()));
		networkEntity.getSettingsManuelRadioButtonProperty()
				.setValue(ProxyConfigs.MANUAL.getValue().equals(settingsBean.proxyConfiguration().getValue()));
		// System-proxy credentials and manual-proxy credentials are kept in separate properties
		// and saved separately.
		networkEntity.getSettingsLoginProxyAutoProperty().setValue(settingsBean.systemProxyUser().getValue());
		networkEntity.getSettingsPasswordProxyAutoProperty().setValue(settingsBean.systemProxyPassword().getValue());
		networkEntity.getSettingsLoginProxyManualProperty().setValue(settingsBean.manualProxyUser().getValue());
		networkEntity.getSettingsPasswordProxyManualProperty().setValue(settingsBean.manualProxyPassword().getValue());
		networkEntity.getSettingsProxyAddressProperty().setValue(settingsBean.httpProxyHost().getValue());
		networkEntity.getSettingsProxyPortProperty().setValue(settingsBean.httpProxyPort().getValue());
		networkSettingsTreeItem.setValue(networkEntity);
		networkSettingsRootTreeItem.getChildren().add(networkSettingsTreeItem);

		// bind disable property to listen render and disable button apply
		settingsApplyButtonId.disableProperty()
				.bind(Bindings.and(generaleEntity.getChanged().not(), networkEntity.getChanged().not()));

		// **************************************** ROOT
		rootItem.getChildren().add(generalSettingsRootTreeItem);
		// The apply button, bound just above, stays disabled while both entities' changed flags
		// are false and becomes enabled as soon as either one is set. Because the root is hidden,
		// the two section headers show as top-level rows.
		rootItem.getChildren().add(networkSettingsRootTreeItem);
		settingsTreeView.setRoot(rootItem);
		settingsTreeView.setShowRoot(false);
		settingsTreeView.setVisible(true);

		// repaint tree
		generaleRootEntity.getExpanded()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> settingsTreeView.refresh()));
		// As with the general section, the refresh is deferred to a later pulse so cells redraw
		// after their section is expanded or collapsed.
		networkRootEntity.getExpanded()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> settingsTreeView.refresh()));

	}

	/**
	 * Save global configuration
	 */
	private boolean saveGlobalConfiguration() {
		// Building the bean also switches screenLanguage to the combo selection, so any error
		// shown below uses the newly chosen language.
		SettingsBean settingsBean = getGlobalConfiguration();
		boolean isOk = true;
		/*********************************
		 * LOGBACK
		 *******************************/
		String logDescription = "save configuration";
		sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.SETTINGS, "msg.general.info",
				TbxComTagEnum.TBX_TBX, "SettingsController.saveGlobalConfiguration");
		// Validation runs first, and saving happens only if it passes. A ToolboxException carries
		// a message key that is translated for the notification. Any other exception is logged and
		// shown as the generic technical error. Both failure cases return false.
		try {
			checkBeforeSave(settingsBean);
			settingsService.saveSettings(SettingsHelpers.beanToEntity(settingsBean));
		} catch (ToolboxException e) {
			logger.error("Invalid form : ", e);
			notificationAreaModel.showErrorMessage(getMessage(e.getMessage(), screenLanguage));
			isOk = false;
		} catch (Exception e) {
			logger.error("Proxy authentication required, Exception :  ", e);
			/*********************************
			 * LOGBACK
			 *******************************/
			sendLogbackEnd(LogTypeEnum.ERROR,
					"Sorry, something went wrong. Please try again later. exception : " + e.getMessage(),
					TbxLogEventTypeEnum.SETTINGS, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX,
					"SettingsController.saveGlobalConfiguration");
			notificationAreaModel.showErrorMessage(getMessage(MESSAGE_TECHNICAL_ERROR, screenLanguage));
			isOk = false;
		}
		return isOk;
	}

	/**
	 * Check the settings before saving
	 */
	private void checkBeforeSave(SettingsBean settingsBean) throws ToolboxException {

		// Check if the good entries are made
		if ((ProxyConfigs.MANUAL.getValue().equalsIgnoreCase(settingsBean.proxyConfiguration().get()))
				&& (StringUtils.isBlank(settingsBean.httpProxyHost().get())
						|| (StringUtils.isBlank(settingsBean.httpProxyPort().get())
								|| !StringUtils.isNumeric(settingsBean.httpProxyPort().get())))) {
			// Applies only when the configuration equals ProxyConfigs.MANUAL's value, ignoring
			// case. The check fails if the host is blank, or the port is blank or not all digits.
			// For example, host "proxy" with port "8080" passes, but port "80a", "-1" or ""
			// throws.
			logger.error("Invalid manual proxy configuration");
			throw new ToolboxException("screen.settings.error.test.connection.proxy.manual.not.filled");

		}

	}

	/**
	 * get global configuration from controller
	 */
	private SettingsBean getGlobalConfiguration() {
		// Starts from a fresh bean, so any field not copied here keeps the bean's default. The
		// combo value must be non-null because toString and getCode are called on it. The bean's
		// language takes the display text and the code, and screenLanguage becomes the selected
		// code.
		SettingsBean settingsBean = new SettingsBean();

		// init language properties
		// Set value of display language in order to translate later textflow by
		// updateNotificationArea(message) (setText method)
		settingsBean.language().setValue(generaleEntity.getSettingsLanguageCombobox().getValue().toString());
		// Set code of display language
		settingsBean.language().setCode(generaleEntity.getSettingsLanguageCombobox().getValue().getCode());
		// Set current language from combo box
		screenLanguage = generaleEntity.getSettingsLanguageCombobox().getValue().getCode();

		// http proxy settings
		settingsBean.httpProxyHost().setValue(networkEntity.getSettingsProxyAddressProperty().getValue());
		// Host and port are copied whatever proxy mode is selected, so checkBeforeSave can
		// validate them.
		settingsBean.httpProxyPort().setValue(networkEntity.getSettingsProxyPortProperty().getValue());
		// manual proxy
		settingsBean.manualProxyPassword().setValue(networkEntity.getSettingsPasswordProxyManualProperty().getValue());
		settingsBean.manualProxyUser().setValue(networkEntity.getSettingsLoginProxyManualProperty().getValue());

		// proxy configuration
		if (Boolean.TRUE.equals(networkEntity.getSettingsNoProxyRadioButtonProperty().getValue())) {
			// The first true flag wins, in the order no-proxy, manual, auto. If none is true,
			// proxyConfiguration keeps its default.
			settingsBean.proxyConfiguration().setValue(ProxyConfigs.NO_PROXY.toString());
		} else if (Boolean.TRUE.equals(networkEntity.getSettingsManuelRadioButtonProperty().getValue())) {
			settingsBean.proxyConfiguration().setValue(ProxyConfigs.MANUAL.toString());
		} else if (Boolean.TRUE.equals(networkEntity.getSettingsAutoDetectRadioButtonProperty().getValue())) {
			settingsBean.proxyConfiguration().setValue(ProxyConfigs.AUTO.toString());
		}

		// system proxy
		settingsBean.systemProxyPassword().setValue(networkEntity.getSettingsPasswordProxyAutoProperty().getValue());
		// System-proxy credentials are kept even when another mode is selected.
		settingsBean.systemProxyUser().setValue(networkEntity.getSettingsLoginProxyAutoProperty().getValue());
		return settingsBean;
	}
}
