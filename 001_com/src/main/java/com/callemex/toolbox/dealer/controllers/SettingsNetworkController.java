/*
 * Runs the network settings panel, where the user picks one of three proxy modes (direct
 * connection, system-detected proxy or manual proxy) and tests the chosen one. JavaFX calls
 * initialize after field injection to fetch the services. Then setEntity must supply the model
 * before initComponentsNetworkCell, which binds the radio buttons and text fields both ways to the
 * entity's properties, tags each radio with its ProxyConfigs value, sets the initial field state
 * and wires the listeners. Every edit or mode switch sets the entity's shared changed flag. The
 * test button dispatches on the selected toggle's user data to one per-mode check, which shows a
 * notification and sends a backend log entry.
 */
package com.callemex.toolbox.dealer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.entity.settings.SettingsNetworkCellEntity;
import com.callemex.toolbox.dealer.exception.BadAuthenticationException;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.ProxyConfigs;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;

public class SettingsNetworkController extends AbstractController {

    /**
     * Format string with a {} placeholder, used for the debug log when a per-mode test gets a
     * BadAuthenticationException.
     */
    private static final String MESSAGE_DEBUG_PROXY_AUTHENTICATION = "Proxy authentication required, BadAuthenticationException :  {}";

    /**
     * These three strings are the origin labels passed as the last argument of sendLogbackEnd, one
     * for each proxy mode's test outcomes.
     */
    private static final String TEST_CONNECTION_PROXY_CONFIGURATION_MANUEL = "SettingsNetworkController.testConnectionProxyConfigurationManuel";
    private static final String TEST_CONNECTION_PROXY_CONFIGURATION_AUTO = "SettingsNetworkController.testConnectionProxyConfigurationAuto";

    private static final String TEST_CONNECTION_PROXY_NO_PROXY = "SettingsNetworkController.testConnectionProxyNoProxy";

    /**
     * The user data of the selected toggle is compared with ProxyConfigs values. It decides
     * whether the manual fields are enabled and which test the button runs.
     */
    @FXML
    private ToggleGroup proxyGroup;

    @FXML
    private PasswordField settingsPasswordProxyManualTextfieldId;

    @FXML
    private TextField settingsProxyAddressTextfieldId;

    @FXML
    private TextField settingsLoginProxyAutoTextfieldId;

    @FXML
    private PasswordField settingsPasswordProxyAutoTextfieldId;

    @FXML
    private TextField settingsProxyPortTextfieldId;

    @FXML
    private RadioButton settingsManuelProxyRadioButtonId;

    @FXML
    private Button settingsTestConnectionProxyButtonId;

    @FXML
    private RadioButton settingsNoProxyRadioButtonId;

    @FXML
    private TextField settingsLoginProxyManualTextfieldId;

    @FXML
    private RadioButton settingsAutoDetectProxyRadioButtonId;
    
    @FXML
 	private Label settingsAuthentificationAccessLabel;


    /**
     * Backing model for every binding. It must be set through setEntity before
     * initComponentsNetworkCell, which dereferences it right away.
     */
    private SettingsNetworkCellEntity entity;

    /**
     * Language code from the settings preference. Only initMessage uses it for labels; the test
     * notifications use getCodeUserLanguage instead.
     */
    private String screenLanguage;

    /**
     * This is the same BooleanProperty instance as entity.getChanged(), so setting it to true
     * marks the entity dirty. It stays null until initComponentsNetworkCell runs.
     */
    private BooleanProperty changed;

    public SettingsNetworkCellEntity getEntity() {
        return entity;
    }

    public void setEntity(SettingsNetworkCellEntity entity) {
        this.entity = entity;
    }

    public void initialize() {
        Injector injector = GuiceInjector.getGlobalInjector();
        settingsService = injector.getInstance(ISettingsService.class);
        logBackendService = injector.getInstance(ILogBackendService.class);

    }

    public void initComponentsNetworkCell() {
        screenLanguage = settingsService.getCodeLanguagePrefrence();

        changed = entity.getChanged();
        // Bindings.bindBidirectional first copies the second (entity) property into the first
        // (control) property, so each radio starts from the entity's saved selection.
        Bindings.bindBidirectional(settingsNoProxyRadioButtonId.selectedProperty(), entity.getSettingsNoProxyRadioButtonProperty());
        Bindings.bindBidirectional(settingsAutoDetectProxyRadioButtonId.selectedProperty(), entity.getSettingsAutoDetectRadioButtonProperty());
        Bindings.bindBidirectional(settingsManuelProxyRadioButtonId.selectedProperty(), entity.getSettingsManuelRadioButtonProperty());

        // Later checks compare getUserData().toString() with ProxyConfigs getValue(), so these
        // tags are what the listener and the test dispatch go by.
        settingsNoProxyRadioButtonId.setUserData(ProxyConfigs.NO_PROXY);
        settingsAutoDetectProxyRadioButtonId.setUserData(ProxyConfigs.AUTO);
        settingsManuelProxyRadioButtonId.setUserData(ProxyConfigs.MANUAL);

        // This runs before the text fields are bound and before any listener exists. Clearing them
        // here therefore neither empties the entity nor sets changed, and the bindings below then
        // copy the entity's saved values into the fields. The fields stay disabled.
        managementDisableAreaProxyManuel(!entity.getSettingsManuelRadioButtonProperty().getValue());


        

        Bindings.bindBidirectional(settingsProxyAddressTextfieldId.textProperty(), entity.getSettingsProxyAddressProperty());
        Bindings.bindBidirectional(settingsProxyPortTextfieldId.textProperty(), entity.getSettingsProxyPortProperty());
        Bindings.bindBidirectional(settingsPasswordProxyManualTextfieldId.textProperty(), entity.getSettingsPasswordProxyManualProperty());
        Bindings.bindBidirectional(settingsLoginProxyManualTextfieldId.textProperty(), entity.getSettingsLoginProxyManualProperty());

        Bindings.bindBidirectional(settingsPasswordProxyAutoTextfieldId.textProperty(), entity.getSettingsPasswordProxyAutoProperty());
        Bindings.bindBidirectional(settingsLoginProxyAutoTextfieldId.textProperty(), entity.getSettingsLoginProxyAutoProperty());
        // Because && binds tighter than ||, this reads (auto selected and password not blank) or
        // login not blank. For example, manual mode with a saved auto login "x" still shows the
        // fields. When the result is false, the fields are already bound, so clearing them empties
        // the entity's auto login and password too.
        showFieldsPwdUserProxyAuto((settingsAutoDetectProxyRadioButtonId.isSelected() && StringUtils.isNotBlank(entity.getSettingsPasswordProxyAutoProperty().getValue())) || StringUtils.isNotBlank(entity.getSettingsLoginProxyAutoProperty().getValue()));

        // Listeners are attached only after the bindings and the initial state are in place, so
        // setting up the panel does not raise the changed flag.
        initListeners();

        initMessage();

    }

    /**
     * When disable is true, the four manual fields are emptied before they are disabled. Once they
     * are bound, this writes empty strings back to the entity, and after initListeners it also
     * sets changed. When disable is false, the fields are only re-enabled and keep their text.
     */
    private void managementDisableAreaProxyManuel(boolean disable) {
        if (disable) {
            settingsPasswordProxyManualTextfieldId.setText(StringUtils.EMPTY);
            settingsLoginProxyManualTextfieldId.setText(StringUtils.EMPTY);
            settingsProxyAddressTextfieldId.setText(StringUtils.EMPTY);
            settingsProxyPortTextfieldId.setText(StringUtils.EMPTY);
        }
        settingsPasswordProxyManualTextfieldId.setDisable(disable);
        settingsLoginProxyManualTextfieldId.setDisable(disable);
        settingsProxyAddressTextfieldId.setDisable(disable);
        settingsProxyPortTextfieldId.setDisable(disable);

    }

    /**
     * Hiding the auto credential fields also empties them. Showing them leaves any existing text
     * in place.
     */
    private void showFieldsPwdUserProxyAuto(boolean visible) {
    	if (!visible) {
    		settingsPasswordProxyAutoTextfieldId.setText(StringUtils.EMPTY);
            settingsLoginProxyAutoTextfieldId.setText(StringUtils.EMPTY);
    	}
        settingsPasswordProxyAutoTextfieldId.setVisible(visible);
        settingsLoginProxyAutoTextfieldId.setVisible(visible);

    }

    private void initListeners() {

        // The notification area is reset before each test, so only the latest outcome is shown.
        settingsTestConnectionProxyButtonId.setOnAction(event -> {

            logger.info("Click on  button test connection proxy screen settings ......");
            initNotificationArea();
            testConnectionProxyConfiguration();

        });
        // newToggle is null when the group loses its selection; the manual fields then keep their
        // state. Any switch hides and clears the auto credentials, which reappear only after an
        // auto test raises BadAuthenticationException.
        proxyGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (observable, oldToggle, newToggle) -> {
            if (newToggle != null) {
                managementDisableAreaProxyManuel(!ProxyConfigs.MANUAL.getValue().equals(newToggle.getUserData().toString()));

            }
            showFieldsPwdUserProxyAuto(false);
            changed.setValue(true);

        });

        // Each of these listeners also fires on programmatic changes, such as the clears done by
        // the two helpers above, so those mark the entity changed too.
        settingsLoginProxyAutoTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(true));
        settingsPasswordProxyAutoTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(true));
        settingsProxyAddressTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(true));
        settingsProxyPortTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(true));
        settingsLoginProxyManualTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(true));
        settingsPasswordProxyManualTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(true));

    }

    /**
     * Three independent checks select at most one per-mode test, since each toggle carries a
     * single tag. Any other exception lands in the catch. This includes a null selected toggle and
     * bad port input from the manual test: for example, port "70000" passes isNumeric, but
     * InetSocketAddress rejects ports above 65535 with IllegalArgumentException. In those cases a
     * generic technical error is shown and the exception message is logged.
     */
    private void testConnectionProxyConfiguration() {

        try {

            if (ProxyConfigs.AUTO.getValue().equals(proxyGroup.getSelectedToggle().getUserData().toString())) {

                testConnectionProxyConfigurationAuto();

            }

            if (ProxyConfigs.MANUAL.getValue().equals(proxyGroup.getSelectedToggle().getUserData().toString())) {
                testConnectionProxyConfigurationManuel();
            }

            if (ProxyConfigs.NO_PROXY.getValue().equals(proxyGroup.getSelectedToggle().getUserData().toString())) {
                testConnectionProxyNoProxy();
            }

        } catch (Exception e) {

            logger.debug("Proxy authentication required, Exception : {}", e);

            String description = "Proxy authentication required, Exception : " + e.getMessage();

            sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.SETTINGS, "toolbox.technical.exception", TbxComTagEnum.TBX_INT, "SettingsNetworkController.testConnectionProxyConfiguration");

            showNotificationArea(Notification.ERROR, getMessage("toolbox.technical.error", getCodeUserLanguage()));

        }

    }

    private void testConnectionProxyConfigurationManuel() {
        // The address and port must be non-blank, and the port must be all digits. isNumeric
        // rejects "-1", "8.0" and " 80", which leads to the 0091 "not filled" branch.
        if (StringUtils.isNotBlank(settingsProxyAddressTextfieldId.getText()) && StringUtils.isNotBlank(settingsProxyPortTextfieldId.getText()) && StringUtils.isNumeric(settingsProxyPortTextfieldId.getText())) {

            // Integer.valueOf throws NumberFormatException on digit strings beyond int range, such
            // as "99999999999". InetSocketAddress tries to resolve the host name and throws
            // IllegalArgumentException for ports outside 0 to 65535. Both exceptions propagate to
            // testConnectionProxyConfiguration.
            SocketAddress addr = new InetSocketAddress(settingsProxyAddressTextfieldId.getText(), Integer.valueOf(settingsProxyPortTextfieldId.getText()));
            Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

            try {

                // The credentials are passed exactly as typed and may be empty. A true result
                // means success, false leads to the 0040 message, and BadAuthenticationException
                // asks for valid credentials (0092).
                boolean statusOK = settingsService.checkProxySettings(proxy, settingsLoginProxyManualTextfieldId.getText(), settingsPasswordProxyManualTextfieldId.getText());

                if (statusOK) {
                    showNotificationArea(Notification.SUCCESS, getMessage("screen.settings.test.connection.proxy.manual.succes", getCodeUserLanguage()));
                    sendLogbackEnd(LogTypeEnum.INFO, "Connection successful", TbxLogEventTypeEnum.SETTINGS, "msg.general.info", TbxComTagEnum.TBX_INT,
                            "SettingsNetworkController.checkProxySettings");
                } else {
                    showNotificationArea(Notification.ERROR, getMessage("screen.settings.error.test.connection.proxy.manual.failed", getCodeUserLanguage()));
                    sendLogbackEnd(LogTypeEnum.ERROR, "Sorry, there is no connection to the proxy server. (0040)", TbxLogEventTypeEnum.SETTINGS, "proxy.test.connection0040", TbxComTagEnum.TBX_INT,                    
                    TEST_CONNECTION_PROXY_CONFIGURATION_MANUEL);
                }
            } catch (BadAuthenticationException e) {
                logger.debug(MESSAGE_DEBUG_PROXY_AUTHENTICATION, e);
                showNotificationArea(Notification.ERROR, getMessage("screen.settings.error.test.connection.proxy.manual.authentication.required", getCodeUserLanguage()));
                sendLogbackEnd(LogTypeEnum.ERROR, "Please enter a valid user name and password for the manual proxy configuration. (0092)", TbxLogEventTypeEnum.SETTINGS, "proxy.test.connection0092",
                        TbxComTagEnum.TBX_INT, TEST_CONNECTION_PROXY_CONFIGURATION_MANUEL);

            }
        } else {
            showNotificationArea(Notification.ERROR, getMessage("screen.settings.error.test.connection.proxy.manual.not.filled", getCodeUserLanguage()));
            sendLogbackEnd(LogTypeEnum.ERROR, "Please enter a valid address and port for the manual proxy configuration. (0091)", TbxLogEventTypeEnum.SETTINGS, "proxy.test.connection0091", TbxComTagEnum.TBX_INT,
                    TEST_CONNECTION_PROXY_CONFIGURATION_MANUEL);
        }

    }

    private void testConnectionProxyConfigurationAuto() {
        // The system proxy is looked up for the check URL configured under
        // settings.check.proxy.url, and the auto-mode login and password are then tried against
        // it.
        Proxy proxy = settingsService.getProxySystem(getConfig().getProperty("settings.check.proxy.url"));
        try {
            boolean statusOK = settingsService.checkProxySettings(proxy, settingsLoginProxyAutoTextfieldId.getText(), settingsPasswordProxyAutoTextfieldId.getText());
            if (statusOK) {
                showNotificationArea(Notification.SUCCESS, getMessage("screen.settings.test.connection.proxy.auto.succes", getCodeUserLanguage()));
                sendLogbackEnd(LogTypeEnum.INFO, "Connection successful", TbxLogEventTypeEnum.SETTINGS, "msg.general.info", TbxComTagEnum.TBX_INT, "SettingsNetworkController.testConnectionProxyConfigurationAuto");
            } else {
                showNotificationArea(Notification.ERROR, getMessage("screen.settings.error.test.connection.proxy.auto.failed", getCodeUserLanguage()));

                sendLogbackEnd(LogTypeEnum.ERROR, "Sorry, authentication to the proxy server failed. (0093)", TbxLogEventTypeEnum.SETTINGS, "proxy.test.connection.0093", TbxComTagEnum.TBX_INT,
                        TEST_CONNECTION_PROXY_CONFIGURATION_AUTO);
            }
        } catch (BadAuthenticationException e) {
            logger.debug(MESSAGE_DEBUG_PROXY_AUTHENTICATION, e);
            showNotificationArea(Notification.ERROR, getMessage("screen.settings.error.test.connection.proxy.auto.authentication.required", getCodeUserLanguage()));

            sendLogbackEnd(LogTypeEnum.ERROR, "Sorry, the proxy configuration failed. Please provide credentials. (0028)", TbxLogEventTypeEnum.SETTINGS, "proxy.test.connection.0028", TbxComTagEnum.TBX_INT,
                    TEST_CONNECTION_PROXY_CONFIGURATION_AUTO);

            // Reveals the auto credential fields so the user can enter a login and password and
            // test again. Apart from panel setup, this is the only place that shows them.
            showFieldsPwdUserProxyAuto(true);

        }

    }

    private void testConnectionProxyNoProxy() {
        Proxy proxy = Proxy.NO_PROXY;
        try {
            // A direct connection carries no credentials, so null is passed for both.
            boolean statusOK = settingsService.checkProxySettings(proxy, null, null);
            if (statusOK) {
                showNotificationArea(Notification.SUCCESS, getMessage("screen.settings.test.connection.proxy.no.success", getCodeUserLanguage()));
                sendLogbackEnd(LogTypeEnum.INFO, "Authentication to the proxy server was successful", TbxLogEventTypeEnum.SETTINGS, "msg.general.info", TbxComTagEnum.TBX_INT,
                        TEST_CONNECTION_PROXY_NO_PROXY);
            } else {
                showNotificationArea(Notification.ERROR, getMessage("screen.settings.error.test.connection.proxy.no.failed", getCodeUserLanguage()));
                sendLogbackEnd(LogTypeEnum.ERROR, "You are offline. Please check your internet connection and retry. (0034)", TbxLogEventTypeEnum.SETTINGS, "connection.proxy.failed.0034", TbxComTagEnum.TBX_INT,
                        TEST_CONNECTION_PROXY_NO_PROXY);
            }
        } catch (BadAuthenticationException e) {
            logger.debug(MESSAGE_DEBUG_PROXY_AUTHENTICATION, e);
            // In direct mode an authentication failure is reported as a generic technical error,
            // and the log description is the localized text rather than a fixed English message.
            showNotificationArea(Notification.ERROR, getMessage("toolbox.technical.error", getCodeUserLanguage()));
            sendLogbackEnd(LogTypeEnum.ERROR, getMessage("toolbox.technical.error", getCodeUserLanguage()), TbxLogEventTypeEnum.SETTINGS, "toolbox.technical.exception", TbxComTagEnum.TBX_INT, 
            		TEST_CONNECTION_PROXY_NO_PROXY);
        }
    }

    /**
     * Labels and prompt texts use the settings-preference language loaded in
     * initComponentsNetworkCell, so that method must have run first.
     */
    private void initMessage() {
        settingsNoProxyRadioButtonId.setText(getMessage("screen.settings.network.direct.connection.label", this.screenLanguage));
        settingsAutoDetectProxyRadioButtonId.setText(getMessage("screen.settings.network.proxy.system.label", this.screenLanguage));
        settingsManuelProxyRadioButtonId.setText(getMessage("screen.settings.network.proxy.manual.label", this.screenLanguage));
        settingsLoginProxyAutoTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.system.login.placeholder", this.screenLanguage));
        settingsPasswordProxyAutoTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.system.password.placeholder", this.screenLanguage));
        settingsProxyAddressTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.manual.adress.placeholder", this.screenLanguage));
        settingsProxyPortTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.manual.port.placeholder", this.screenLanguage));
        settingsLoginProxyManualTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.manual.login.placeholder", this.screenLanguage));
        settingsPasswordProxyManualTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.manual.password.placeholder", this.screenLanguage));
        settingsTestConnectionProxyButtonId.setText(getMessage("screen.settings.network.button.test.connection", this.screenLanguage));
        settingsAuthentificationAccessLabel.setText(getMessage("screen.settings.network.proxy.manual.message.need.authentification.access",screenLanguage));
    }

	/**
	 * Points the inherited notification fields at widgets supplied by the caller, so this panel
	 * reports its test results in an area it does not own.
	 */
	public void setNotificationAreaComponents(GridPane genericNotificationArea, ProgressIndicator textFlowGenericNotificationIdProgressIndicator, TextFlow textFlowGenericNotificationIdText, Button textFlowGenericNotificationIdCloseButton) {
		gridPaneGenericNotificationId = genericNotificationArea;
		this.textFlowGenericNotificationIdCloseButton = textFlowGenericNotificationIdCloseButton;
		this.textFlowGenericNotificationIdText = textFlowGenericNotificationIdText;
		this.textFlowGenericNotificationIdProgressIndicator = textFlowGenericNotificationIdProgressIndicator;
	}


}
