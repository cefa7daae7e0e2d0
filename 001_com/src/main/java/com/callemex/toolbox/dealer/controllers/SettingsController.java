/*
 * Runs the settings popup. It fills a tree of settings sections from the stored global
 * configuration, lets the user edit them, and writes them back when Apply is pressed.
 * initSettingsView must be called first, because it loads the user's roles and the screen language
 * that every other method reads. The General section is always built. The Network and Advanced
 * sections, and their entities, exist only for users holding DTB_ADMIN. Apply gathers the entities
 * into a new GlobalConfiguration, checks the manual proxy fields, saves, and then closes. Every
 * close path resets popupOpened, reopens the screen the popup came from, and clears the popup
 * stage held by Context.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.entity.settings.SettingsEntity;
import com.callemex.toolbox.dealer.entity.settings.SettingsGeneralCellEntity;
import com.callemex.toolbox.dealer.entity.settings.SettingsNetworkCellEntity;
import com.callemex.toolbox.dealer.entity.settings.SettingsRootEntity;
import com.callemex.toolbox.dealer.entity.settings.SettingsToolboxCellEntity;
import com.callemex.toolbox.dealer.graphics.SettingsTreeCell;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.GlobalConfiguration;
import com.callemex.toolbox.dealer.model.ProxyConfigs;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IPermissionService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * The class SettingsController.
 */
public class SettingsController extends AbstractController {

	@FXML
	private Button settingsCancelButtonId;

	@FXML
	private Button settingsCloseScreenButtonId;

	/**
	 * Disabled through a binding set in initDataViewSettings until at least one visible section
	 * reports a change.
	 */
	@FXML
	private Button settingsApplyButtonId;

	/**
	 * Rows act as forms rather than selectable items: listeners in initDataViewSettings clear any
	 * selection and move focus away from the tree.
	 */
	@FXML
	private TreeView<SettingsEntity> settingsTreeView;

	/**
	 * Holds the edited General values; built for every user and read back by
	 * getGlobalConfiguration.
	 */
	private SettingsGeneralCellEntity generaleEntity;

	/**
	 * Created only for DTB_ADMIN users and null otherwise, so every access sits behind the same
	 * role test.
	 */
	private SettingsNetworkCellEntity networkEntity;

	/**
	 * Like networkEntity, this exists only for DTB_ADMIN users.
	 */
	private SettingsToolboxCellEntity toolboxEntity;

	/**
	 * Root entries of the admin-only sections; their expanded flags trigger a tree refresh.
	 */
	private SettingsRootEntity toolboxRootEntity;

	private SettingsRootEntity networkRootEntity;

	/**
	 * Language code used for message lookups. It is reloaded from the settings service at init and
	 * on close, and replaced by the chosen language whenever Apply gathers the configuration.
	 */
	private String screenLanguage;

	/**
	 * Resource path of the screen that opened the popup; closeStage switches on it to decide which
	 * screen to rebuild.
	 */
	private String screenParent;

	private IPermissionService permissionService;

	/**
	 * Fetched once in initSettingsView; every admin-only branch tests this list for DTB_ADMIN.
	 */
	private List<OktaRole> activeRoles;

	/**
	 * Instantiates a new settings controller.
	 *
	 * @param settingsService    the settings service
	 * @param logBackendService  log backend service
	 * @param permissionService  the permission service
	 */
	@Inject
	public SettingsController(ISettingsService settingsService, ILogBackendService logBackendService,
			IPermissionService permissionService) {
		// Both services are stored in fields inherited from AbstractController.
		this.settingsService = settingsService;
		this.logBackendService = logBackendService;
		this.permissionService = permissionService;
	}

	/**
	 * Inits the settings view.
	 *
	 * @param settingsManager the settings manager
	 * @param screenParent    the screen parent
	 * @param primaryStage    the primary stage
	 * @param popupOpened     boolean property that indicates if the popup is
	 *                        opened or not
	 */
	public void initSettingsView(final SettingsManager settingsManager, final String screenParent,
			final Stage primaryStage, final BooleanProperty popupOpened) {
		// Roles and language are loaded before initDataViewSettings runs, because building the
		// tree reads both.
		this.activeRoles = this.permissionService.getCurrentUserListOfRoles();
		this.screenLanguage = settingsService.getCodeLanguagePrefrence();
		this.screenParent = screenParent;

		// Marks the popup as open; each button handler resets this through closeStage.
		popupOpened.setValue(true);

		// Runs once before the tree is built, and again on each Apply before a save can put an
		// error into the same area.
		initNotificationArea();
		initDataViewSettings(primaryStage);

		settingsApplyButtonId.setOnAction(event -> {
			logger.info("Click on  button apply screen settings ......");

			initNotificationArea();
			// The popup closes only after a successful save; on failure it stays open with the
			// error notification so the user can correct the values.
			final boolean saved = saveGlobalConfiguration();
			if (saved) {
				closeStage(event, settingsManager, primaryStage, popupOpened);
			}
		});

		// Cancel and close share the same path, and neither saves, so unsaved edits are dropped.
		settingsCancelButtonId.setOnAction(event -> {
			logger.info("Click on button cancel screen settings ......");
			closeStage(event, settingsManager, primaryStage, popupOpened);
		});

		settingsCloseScreenButtonId.setOnAction(event -> {
			logger.info("Click on button close screen settings ......");
			closeStage(event, settingsManager, primaryStage, popupOpened);
		});
		// Runs after the tree exists. The manager gets parentAnchorPane for role handling and then
		// shows its active nodes.
		settingsManager.assignRolesToNodeTree(parentAnchorPane);
		settingsManager.showActiveNodes();

	}

	private void closeStage(ActionEvent event, final SettingsManager settingsManager, final Stage primaryStage,
			final BooleanProperty popupOpened) {
		// The popup window is taken from the clicked button's scene, so only the popup closes
		// while primaryStage is shown again.
		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		popupOpened.setValue(false);
		AuthentificationOktaManager authentificationOktaManager;
		LoginManager loginManager;
		// Read again from the settings service, so a language just saved by Apply is used when the
		// parent screen is rebuilt.
		screenLanguage = settingsService.getCodeLanguagePrefrence();
		// Chooses the screen to rebuild from the parent's resource path; for example, a popup
		// opened from login.fxml rebuilds the login screen. Any unlisted path only re-shows
		// primaryStage. A null screenParent would make this switch throw NullPointerException.
		switch (screenParent) {

		// The Okta screen is rebuilt on the manager's scene and given primaryStage to display
		// into.
		case "com/callemex/toolbox/dealer/fxml/OktaAuthenticate.fxml":
			authentificationOktaManager = new AuthentificationOktaManager(settingsManager.getScene());
			authentificationOktaManager.showAuthentificationOktaScreen(screenLanguage, primaryStage);
			primaryStage.show();
			// Each branch clears the popup stage in Context before closing the window.
			Context.getInstance().setCurrentPopupStage(null);
			stage.close();

			break;
		case "com/callemex/toolbox/dealer/fxml/login.fxml":
			loginManager = new LoginManager(settingsManager.getScene());
			loginManager.showLoginScreen(screenLanguage);
			primaryStage.show();
			Context.getInstance().setCurrentPopupStage(null);
			stage.close();

			break;
		// The updates list is redrawn by the settings manager itself rather than by a separate
		// manager.
		case "com/callemex/toolbox/dealer/fxml/UpdatesList.fxml":
			settingsManager.showUpdatesListView(screenLanguage);
			primaryStage.show();
			Context.getInstance().setCurrentPopupStage(null);
			stage.close();
			break;
		default:
			primaryStage.show();
			Context.getInstance().setCurrentPopupStage(null);
			stage.close();

			break;
		}
	}

	/**
	 * Inits the settings TreeView.
	 *
	 * @param primaryStage the primary stage
	 */
	private void initDataViewSettings(final Stage primaryStage) {
		// Hidden while its items are assembled, and made visible once the root is attached.
		settingsTreeView.setVisible(false);

		// Invisible root (showRoot is false) whose children are the section headers.
		TreeItem<SettingsEntity> rootItem = new TreeItem<>();

		// Each selection change is undone on the next pulse through runLater, so the selection
		// model is not changed while it is still dispatching the change.
		settingsTreeView.getSelectionModel().selectedIndexProperty()
				.addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) -> Platform
						.runLater(() -> settingsTreeView.getSelectionModel().clearSelection()));

		// Clears item-based selection as well, covering changes that may not alter the index.
		settingsTreeView.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<? super TreeItem<SettingsEntity>>) (observable, oldValue, newValue) -> Platform
						.runLater(() -> settingsTreeView.getSelectionModel().clearSelection()));

		// Focus moves to the notification grid whenever a tree item gains focus, so rows never
		// keep keyboard focus.
		settingsTreeView.getFocusModel().focusedItemProperty()
				.addListener((ChangeListener<? super TreeItem<SettingsEntity>>) (observable, oldValue, newValue) -> gridPaneGenericNotificationId
						.requestFocus());

		settingsTreeView.setCellFactory(SettingsTreeCell.forTreeView(gridPaneGenericNotificationId,
				textFlowGenericNotificationIdProgressIndicator, textFlowGenericNotificationIdText,
				textFlowGenericNotificationIdCloseButton, primaryStage));

		// The configuration is loaded once here. Its values are copied into the entities below,
		// and edits reach storage only through the new configuration built on Apply.
		final GlobalConfiguration config = settingsService
				.getGlobalConfiguration(getMessagesProperties(screenLanguage));

		// General
		TreeItem<SettingsEntity> generalSettingsRootTreeItem = new TreeItem<>();
		SettingsRootEntity generaleRootEntity = new SettingsRootEntity();
		generaleRootEntity.getSettingsTitleRoot().setValue(getMessage("screen.settings.general.settings.label"));
		generaleRootEntity.getSettingsTipRoot().setValue(getMessage("screen.settings.general.settings.tips"));
		generalSettingsRootTreeItem.setValue(generaleRootEntity);
		// The two-way binding lets code expand the section by setting the entity flag, and lets
		// the user's clicks update that flag.
		generalSettingsRootTreeItem.expandedProperty().bindBidirectional(generaleRootEntity.getExpanded());

		TreeItem<SettingsEntity> generalSettingsTreeItem = new TreeItem<>();
		generaleEntity = new SettingsGeneralCellEntity();

		generaleEntity.getSettingsLanguageCombobox().setValue(config.getLanguage());

		generaleEntity.getSettingsLaunchOnStartUpCheckBox().setValue(config.isLaunchOnStartup());

		generaleEntity.getSettingsFirstFavouriteCountryModelCombobox().setValue(config.getFirstFavouriteCountry());

		generaleEntity.getSettingsSecondFavouriteCountryModelCombobox().setValue(config.getSecondFavouriteCountry());

		generalSettingsTreeItem.setValue(generaleEntity);

		generalSettingsRootTreeItem.getChildren().add(generalSettingsTreeItem);

		if (this.activeRoles.contains(OktaRole.DTB_ADMIN)) {
			logger.info("User has admin role");
			// Network
			TreeItem<SettingsEntity> networkSettingsRootTreeItem = new TreeItem<>();
			networkRootEntity = new SettingsRootEntity();
			networkRootEntity.getSettingsTitleRoot().setValue(getMessage("screen.settings.network.settings.label"));
			networkRootEntity.getSettingsTipRoot().setValue(getMessage("screen.settings.network.settings.tips"));
			networkSettingsRootTreeItem.setValue(networkRootEntity);
			networkSettingsRootTreeItem.expandedProperty().bindBidirectional(networkRootEntity.getExpanded());

			TreeItem<SettingsEntity> networkSettingsTreeItem = new TreeItem<>();
			networkEntity = new SettingsNetworkCellEntity();

			// The stored proxy value is copied to the group, and each radio flag is true only if
			// that value equals the matching ProxyConfigs value. For example, MANUAL gives manual
			// true and the other two false; a value matching none leaves all three false.
			networkEntity.getSettingsProxyGroup().setValue(config.getProxyConfiguration().getValue());

			networkEntity.getSettingsNoProxyRadioButtonProperty()
					.setValue(ProxyConfigs.NO_PROXY.getValue().equals(config.getProxyConfiguration().getValue()));

			networkEntity.getSettingsAutoDetectRadioButtonProperty()
					.setValue(ProxyConfigs.AUTO.getValue().equals(config.getProxyConfiguration().getValue()));

			networkEntity.getSettingsManuelRadioButtonProperty()
					.setValue(ProxyConfigs.MANUAL.getValue().equals(config.getProxyConfiguration().getValue()));

			networkEntity.getSettingsLoginProxyAutoProperty().setValue(config.getSystemProxyUser());

			networkEntity.getSettingsPasswordProxyAutoProperty().setValue(config.getSystemProxyPassword());

			networkEntity.getSettingsLoginProxyManualProperty().setValue(config.getManualProxyUser());

			networkEntity.getSettingsPasswordProxyManualProperty().setValue(config.getManualProxyPassword());

			networkEntity.getSettingsProxyAddressProperty().setValue(config.getHttpProxyHost());

			networkEntity.getSettingsProxyPortProperty().setValue(config.getHttpProxyPort());

			networkSettingsTreeItem.setValue(networkEntity);

			networkSettingsRootTreeItem.getChildren().add(networkSettingsTreeItem);

			rootItem.getChildren().add(networkSettingsRootTreeItem);

		}

		// Repeats the admin test, so for DTB_ADMIN users both admin sections and their entities
		// always exist together.
		if (this.activeRoles.contains(OktaRole.DTB_ADMIN)) {

			// Advanced toolbox
			TreeItem<SettingsEntity> toolboxSettingsRootTreeItem = new TreeItem<>();
			toolboxRootEntity = new SettingsRootEntity();
			toolboxRootEntity.getSettingsTitleRoot().setValue(getMessage("screen.settings.advanced.settings.label"));
			toolboxRootEntity.getSettingsTipRoot().setValue(getMessage("screen.settings.advanced.settings.tips"));
			toolboxSettingsRootTreeItem.setValue(toolboxRootEntity);
			toolboxSettingsRootTreeItem.expandedProperty().bindBidirectional(toolboxRootEntity.getExpanded());

			TreeItem<SettingsEntity> toolboxSettingsTreeItem = new TreeItem<>();
			toolboxEntity = new SettingsToolboxCellEntity();
			toolboxEntity.getSettingsLocalCachePathId().setValue(config.getLocalCachePath());
			toolboxEntity.getSettingsRboxUrlId().setValue(config.getrBoxURL());
			toolboxSettingsTreeItem.setValue(toolboxEntity);

			toolboxSettingsRootTreeItem.getChildren().add(toolboxSettingsTreeItem);

			rootItem.getChildren().add(toolboxSettingsRootTreeItem);

		}

		// Apply button is disabled while nothing has changed
		if (this.activeRoles.contains(OktaRole.DTB_ADMIN)) {
			// Apply stays disabled only while all three changed flags are false: disable = not
			// general and not toolbox and not network. Any single change enables it.
			settingsApplyButtonId.disableProperty().bind(Bindings.and(generaleEntity.getChanged().not(),
					Bindings.and(toolboxEntity.getChanged().not(), networkEntity.getChanged().not())));
		} else {
			// Non-admin users have no network or toolbox entity, so only the General flag drives
			// the button.
			settingsApplyButtonId.disableProperty().bind(generaleEntity.getChanged().not());
		}

		// Added last but at index 0, so General always appears above the admin sections.
		rootItem.getChildren().add(0, generalSettingsRootTreeItem);
		settingsTreeView.setRoot(rootItem);
		settingsTreeView.setShowRoot(false);

		settingsTreeView.setVisible(true);
		// Only non-admin users get General expanded at opening.
		if (!this.activeRoles.contains(OktaRole.DTB_ADMIN)) {
			generaleRootEntity.getExpanded().set(true);
		}
		// Expanding or collapsing a section redraws the cells on the next pulse, after the tree
		// has applied the new expansion.
		generaleRootEntity.getExpanded().addListener((ChangeListener<? super Boolean>) (observable, oldValue,
				newValue) -> Platform.runLater(() -> settingsTreeView.refresh()));
		if (this.activeRoles.contains(OktaRole.DTB_ADMIN)) {
			networkRootEntity.getExpanded().addListener((ChangeListener<? super Boolean>) (observable, oldValue,
					newValue) -> Platform.runLater(() -> settingsTreeView.refresh()));

			toolboxRootEntity.getExpanded().addListener((ChangeListener<? super Boolean>) (observable, oldValue,
					newValue) -> Platform.runLater(() -> settingsTreeView.refresh()));
		}

	}

	/**
	 * Save global configuration.
	 *
	 * @return true, if successful
	 */
	private boolean saveGlobalConfiguration() {
		// Gathers, validates, saves and logs, in that order. Because getGlobalConfiguration
		// switches screenLanguage first, any error message below uses the newly chosen language.
		boolean isOk = true;
		try {
			final GlobalConfiguration config = getGlobalConfiguration();
			checksBeforeSave(config);

			settingsService.saveGlobalConfiguration(config);
			String logDescription = "Save global configuration ";
			sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.SETTINGS, "msg.general.info",
					TbxComTagEnum.TBX_TBX, " SettingsController.saveGlobalConfiguration");

		} catch (final ToolboxException e) {
			// The exception's message is used as a message key, such as the manual-proxy key
			// thrown by checksBeforeSave.
			logger.error("Unable to save configuration : {}", e);
			showNotificationArea(Notification.ERROR, getMessage(e.getMessage()));
			isOk = false;
		} catch (Exception e) {
			// Any other failure is logged with its message, sent to the log backend, and shown to
			// the user as a generic technical error.
			logger.debug("Proxy authentication required, Exception :  {}", e);
			String logDescription = "Proxy authentication required, Exception : " + e.getMessage();

			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.SETTINGS,
					"toolbox.technical.exception", TbxComTagEnum.TBX_TBX,
					" SettingsController.saveGlobalConfiguration");
			showNotificationArea(Notification.ERROR, getMessage("toolbox.technical.error"));
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Checks before save.
	 *
	 * @param settingsBean the settings bean
	 * @throws ToolboxException the toolbox exception
	 */
	private void checksBeforeSave(final GlobalConfiguration settingsBean) throws ToolboxException {

		// Only a MANUAL proxy is checked: the host must not be blank, and the port must be
		// non-blank and digits only. For example, "8080" passes, while "80a" or "-1" fails.
		if (ProxyConfigs.MANUAL.equals(settingsBean.getProxyConfiguration())
				&& (StringUtils.isBlank(settingsBean.getHttpProxyHost())
						|| StringUtils.isBlank(settingsBean.getHttpProxyPort())
						|| !StringUtils.isNumeric(settingsBean.getHttpProxyPort()))) {

			logger.error("Invalid manual proxy configuration");
			throw new ToolboxException("screen.settings.error.test.connection.proxy.manual.not.filled");
		}

	}

	/**
	 * Gets the global configuration.
	 *
	 * @return the global configuration
	 */
	private GlobalConfiguration getGlobalConfiguration() {
		// Builds a new object from the entities. For non-admin users, the network and advanced
		// fields are left as a new GlobalConfiguration holds them.
		final GlobalConfiguration configuration = new GlobalConfiguration();

		// General
		configuration.setLanguage(generaleEntity.getSettingsLanguageCombobox().getValue());
		// Also switches screenLanguage to the selected language's code, which requires a language
		// to be selected in the combobox.
		screenLanguage = generaleEntity.getSettingsLanguageCombobox().getValue().getCode();
		configuration.setLaunchOnStartup(generaleEntity.getSettingsLaunchOnStartUpCheckBox().getValue());
		configuration
				.setFirstFavouriteCountry(generaleEntity.getSettingsFirstFavouriteCountryModelCombobox().getValue());
		configuration
				.setSecondFavouriteCountry(generaleEntity.getSettingsSecondFavouriteCountryModelCombobox().getValue());

		if (this.activeRoles.contains(OktaRole.DTB_ADMIN)) {
			// Network

			configuration.setHttpProxyHost(networkEntity.getSettingsProxyAddressProperty().getValue());

			configuration.setHttpProxyPort(networkEntity.getSettingsProxyPortProperty().getValue());

			configuration
					.setManualProxyPassword(networkEntity.getSettingsPasswordProxyManualProperty().getValue());

			configuration.setManualProxyUser(networkEntity.getSettingsLoginProxyManualProperty().getValue());

			// Checked in the order no proxy, manual, auto; if none of the flags is true, the proxy
			// configuration is left unset.
			if (Boolean.TRUE.equals(networkEntity.getSettingsNoProxyRadioButtonProperty().getValue())) {
				configuration.setProxyConfiguration(ProxyConfigs.NO_PROXY);
			} else if (Boolean.TRUE.equals(networkEntity.getSettingsManuelRadioButtonProperty().getValue())) {
				configuration.setProxyConfiguration(ProxyConfigs.MANUAL);
			} else if (Boolean.TRUE.equals(networkEntity.getSettingsAutoDetectRadioButtonProperty().getValue())) {
				configuration.setProxyConfiguration(ProxyConfigs.AUTO);
			}

			configuration
					.setSystemProxyPassword(networkEntity.getSettingsPasswordProxyAutoProperty().getValue());

			configuration
					.setSystemProxyUser(networkEntity.getSettingsLoginProxyAutoProperty().getValue());

			// Advanced
			configuration.setrBoxURL(toolboxEntity.getSettingsRboxUrlId().getValue());

			configuration.setLocalCachePath(toolboxEntity.getSettingsLocalCachePathId().getValue());
		}
		return configuration;
	}

	/**
	 * Gets the message.
	 *
	 * @param key key property message
	 * @return message
	 */
	private String getMessage(String key) {
		// Looks the key up in the current screenLanguage, which changes after the configuration is
		// gathered on Apply.
		return getMessage(key, screenLanguage);
	}

}
