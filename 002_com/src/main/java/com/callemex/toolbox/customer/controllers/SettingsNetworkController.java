/*
 * Drives the network part of the settings screen. Three radio buttons in proxyGroup choose a
 * direct connection, a system-detected proxy or a manual proxy, and text fields hold the manual
 * address, port and logins plus the system-proxy login. Each widget is bound both ways to a
 * property of SettingsNetworkCellEntity, so setEntity must run before initComponentsNetworkCell.
 * Before that, the FXML initialize step must have fetched the services from the global Guice
 * injector. Every user edit sets the entity's changed flag. The test button sends the selected
 * toggle to one of three checks; each calls settingsService.checkProxySettings against the
 * url.confirmation address and reports to the notification area and through sendLogbackEnd.
 */
package com.callemex.toolbox.customer.controllers;

import static com.callemex.toolbox.customer.model.ProxyConfigs.AUTO;
import static com.callemex.toolbox.customer.model.ProxyConfigs.MANUAL;
import static com.callemex.toolbox.customer.model.ProxyConfigs.NO_PROXY;
import static com.callemex.toolbox.transverse.enumeration.TbxComTagEnum.TBX_TBX;
import static com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum.SETTINGS;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.entity.settings.SettingsNetworkCellEntity;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang.StringUtils;

public class SettingsNetworkController extends AbstractController {

    private static final String MESSAGE_TECHNICAL_ERROR = "toolbox.technical.error";
    private static final String MESSAGE_DEBUG_PROXY_AUTHENTICATION = "Proxy authentication required, ProxyAuthenticationException :  {}";
    private static final String URL_CONFIRMATION = "url.confirmation";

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
     * Backing model for every bound widget; it must be set before initComponentsNetworkCell, which
     * reads it straight away.
     */
    private SettingsNetworkCellEntity entity;

    private ISettingsService settingsService;
    private String screenLanguage;
    /**
     * This is the entity's own property, not a copy, so setting it to true marks the entity itself
     * as modified.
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

    public void initComponentsNetworkCell(String language) {
        screenLanguage = language;
        // Dereferences the entity, so calling this without setEntity throws NullPointerException.
        changed = entity.getChanged();

        //radio button auto detect, direct and manual proxy
        Bindings.bindBidirectional(settingsNoProxyRadioButtonId.selectedProperty(), entity.getSettingsNoProxyRadioButtonProperty());
        Bindings.bindBidirectional(settingsAutoDetectProxyRadioButtonId.selectedProperty(), entity.getSettingsAutoDetectRadioButtonProperty());
        Bindings.bindBidirectional(settingsManuelProxyRadioButtonId.selectedProperty(), entity.getSettingsManuelRadioButtonProperty());

        // The toggle listener compares this user data's toString with MANUAL.getValue(), and
        // testConnectionProxyConfiguration switches on the same toString against the literals
        // AUTO, MANUAL and NO_PROXY.
        settingsNoProxyRadioButtonId.setUserData(NO_PROXY);
        settingsAutoDetectProxyRadioButtonId.setUserData(AUTO);
        settingsManuelProxyRadioButtonId.setUserData(MANUAL);

        //disable the manual proxy textfields unless the manual proxy is selected
        managementDisableAreaProxyManuel(!entity.getSettingsManuelRadioButtonProperty().getValue());

        //bind all textfields for manual proxy
        Bindings.bindBidirectional(settingsProxyAddressTextfieldId.textProperty(), entity.getSettingsProxyAddressProperty());
        // The port stays text here; it is checked and parsed only when the manual proxy is tested.
        Bindings.bindBidirectional(settingsProxyPortTextfieldId.textProperty(), entity.getSettingsProxyPortProperty());
        Bindings.bindBidirectional(settingsPasswordProxyManualTextfieldId.textProperty(), entity.getSettingsPasswordProxyManualProperty());
        Bindings.bindBidirectional(settingsLoginProxyManualTextfieldId.textProperty(), entity.getSettingsLoginProxyManualProperty());

        //bind all textfields for auto detect proxy
        Bindings.bindBidirectional(settingsPasswordProxyAutoTextfieldId.textProperty(), entity.getSettingsPasswordProxyAutoProperty());
        Bindings.bindBidirectional(settingsLoginProxyAutoTextfieldId.textProperty(), entity.getSettingsLoginProxyAutoProperty());
        // The system-proxy login and password start hidden; they appear only after an automatic
        // test ends in ProxyAuthenticationException.
        showFieldsPwdUserProxyAuto(false);

        // Listeners are added after the bindings, so copying the stored values into the fields
        // does not set changed on first display.
        initListeners();

        // Language Translation
        initMessage();

        initNotificationArea();
    }

    /**
     * With disable true, the four manual fields are cleared before being disabled. Once the
     * bindings exist, the clearing also empties the entity properties and, through the text
     * listeners, sets changed.
     */
    private void managementDisableAreaProxyManuel(boolean disable) {
        if (disable) {
            settingsPasswordProxyManualTextfieldId.setText("");
            settingsLoginProxyManualTextfieldId.setText("");
            settingsProxyAddressTextfieldId.setText("");
            settingsProxyPortTextfieldId.setText("");
        }
        settingsPasswordProxyManualTextfieldId.setDisable(disable);
        settingsLoginProxyManualTextfieldId.setDisable(disable);
        settingsProxyAddressTextfieldId.setDisable(disable);
        settingsProxyPortTextfieldId.setDisable(disable);
    }

    private void showFieldsPwdUserProxyAuto(boolean visible) {
        // The visibility change is deferred to the FX application thread; setManaged(false) also
        // takes the fields out of layout, so they leave no empty gap.
        Platform.runLater(() -> {
            settingsPasswordProxyAutoTextfieldId.setVisible(visible);
            settingsPasswordProxyAutoTextfieldId.setManaged(visible);
            settingsLoginProxyAutoTextfieldId.setVisible(visible);
            settingsLoginProxyAutoTextfieldId.setManaged(visible);
        });
    }

    private void initListeners() {
        /*
        Changed is used to differentiate the saved values when the user leaves a screen
        If the user changes any value, the changed value is set to true.
         */

        settingsTestConnectionProxyButtonId.setOnAction(event -> {
            logger.info("Click on  button test connection proxy screen settings ......");
            // Resets the notification area before each test, so the earlier result does not stay
            // beside the new one.
            initNotificationArea();

            testConnectionProxyConfiguration();
        });

        // For example, choosing the manual button passes false and enables the manual fields with
        // their text kept, while choosing the automatic button clears and disables them. A null
        // newToggle, when the selection is cleared, leaves the fields as they are but still hides
        // the system-proxy credentials and sets changed.
        proxyGroup.selectedToggleProperty().addListener((ov, toggle, newToggle) -> {
            if (newToggle != null) {
                managementDisableAreaProxyManuel(!MANUAL.getValue().equals(newToggle.getUserData().toString()));
            }
            showFieldsPwdUserProxyAuto(false);
            changed.setValue(Boolean.TRUE);
        });

        // Each of these six listeners sets changed on any text change, including the programmatic
        // clearing done in managementDisableAreaProxyManuel.
        settingsLoginProxyAutoTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(Boolean.TRUE));
        settingsPasswordProxyAutoTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(Boolean.TRUE));

        settingsProxyAddressTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(Boolean.TRUE));
        settingsProxyPortTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(Boolean.TRUE));
        settingsLoginProxyManualTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(Boolean.TRUE));
        settingsPasswordProxyManualTextfieldId.textProperty().addListener((observable, oldValue, newValue) -> changed.setValue(Boolean.TRUE));
    }

    /**
     * Requires one toggle to be selected; getSelectedToggle() returning null would throw here.
     */
    private void testConnectionProxyConfiguration() {
        // Only one radio button of settingsAutoDetectProxyRadioButtonId, settingsNoProxyRadioButtonId or
        // settingsManuelProxyRadioButtonId can be pressed at a time so just retrieve the selected one's name.
        switch (proxyGroup.getSelectedToggle().getUserData().toString()) {
            case "AUTO" -> testConnectionProxyConfigurationAuto();
            case "MANUAL" -> testConnectionProxyConfigurationManuel();
            case "NO_PROXY" -> testConnectionProxyNoProxy();
            // Any other user data falls back to the automatic proxy test.
            default -> testConnectionProxyConfigurationAuto();
        }
    }

    /**
     * Test settings for manual Proxy.
     */
    private void testConnectionProxyConfigurationManuel() {
        // The port must be non-blank and all digits. For example, "8080" passes, while "80a" or
        // "-1" goes to the error branch. A digit string beyond 65535 passes this check, but
        // InetSocketAddress then throws IllegalArgumentException, which is not caught here.
        if (StringUtils.isNotBlank(settingsProxyAddressTextfieldId.getText()) && StringUtils.isNotBlank(
                settingsProxyPortTextfieldId.getText()) && StringUtils.isNumeric(settingsProxyPortTextfieldId.getText())) {
            // The constructor taking a host name tries to resolve it; if resolution fails, the
            // address is created unresolved, and the failure only shows up in the check itself.
            SocketAddress addr = new InetSocketAddress(settingsProxyAddressTextfieldId.getText(),
                    Integer.valueOf(settingsProxyPortTextfieldId.getText()));
            // The manual proxy is always tested as an HTTP proxy.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

            // This check uses the manual login and password fields, not the system-proxy ones.
            checkProxySettings(proxy);
        } else {
            notificationAreaModel.showErrorMessage(getMessage("screen.settings.error.test.connection.proxy.manual.not.filled", screenLanguage));
            sendLogbackEnd(LogTypeEnum.ERROR, getMessage("screen.settings.error.test.connection.proxy.manual.not.filled", screenLanguage),
                    SETTINGS, "proxy.test.connection.0091", TBX_TBX, "SettingsNetworkController.testConnectionProxyConfigurationManuel");
        }
    }

    private void checkProxySettings(Proxy proxy) {
        // Caller name passed to sendLogbackEnd so that log entries show where they came from.
        final String CHECK_PROXY = "SettingsNetworkController.checkProxySettings";

        try {
            // If the url.confirmation property is missing or invalid, new URL throws
            // MalformedURLException before the check runs.
            boolean statusOK = settingsService.checkProxySettings(proxy, new URL(getConfig().getProperty(URL_CONFIRMATION)),
                    settingsLoginProxyManualTextfieldId.getText(), settingsPasswordProxyManualTextfieldId.getText());
            logger.debug("Proxy connectivity check success status : {}", statusOK);
            if (statusOK) {
                notificationAreaModel.showSuccessMessage(getMessage("screen.settings.test.connection.proxy.manual.succes",
                        screenLanguage));
                sendLogbackEnd(LogTypeEnum.INFO, "Connection successful", SETTINGS, "msg.general.info", TBX_TBX, CHECK_PROXY);
            } else {
                notificationAreaModel.showErrorMessage(getMessage("screen.settings.error.test.connection.proxy.manual.failed",
                        screenLanguage));
                sendLogbackEnd(LogTypeEnum.ERROR, getMessage("screen.settings.error.test.connection.proxy.manual.failed",
                        screenLanguage), SETTINGS, "proxy.test.connection.0040", TBX_TBX, CHECK_PROXY);
            }
        } catch (ProxyAuthenticationException e) {
            // Authentication refused by the manual proxy: the user sees a request for valid
            // credentials, and the backend log gets code 0092.
            logger.error(MESSAGE_DEBUG_PROXY_AUTHENTICATION, e);
            notificationAreaModel.showErrorMessage(getMessage(
                    "screen.settings.error.test.connection.proxy.manual.authentication.required", screenLanguage));
            sendLogbackEnd(LogTypeEnum.ERROR,
                    "Sorry, the authentication failed. Please enter a valid user name and password for the manual proxy configuration" +
                            "(0092)",
                    SETTINGS, "proxy.test.connection.0092", TBX_TBX, CHECK_PROXY);
        } catch (MalformedURLException e) {
            // Only logged; no notification is shown, so the area stays as initNotificationArea
            // left it.
            logger.error("Can't reach url ", e);
        }
    }

    /**
     * Test settings for automatic Proxy detection.
     */
    private void testConnectionProxyConfigurationAuto() {
        // Caller name used in the backend log entries for the automatic test.
        final String PROXY_CONF_AUTO = "SettingsNetworkController.testConnectionProxyConfigurationAuto";

        try {
            // Asks the settings service for the system proxy that applies to the confirmation URL;
            // the result is then tested like a manual one.
            Proxy proxy = settingsService.getProxySystem(getConfig().getProperty(URL_CONFIRMATION));
            // Sends the system-proxy credentials, which are empty on the first try because those
            // fields start hidden.
            boolean statusOK = settingsService.checkProxySettings(proxy, new URL(getConfig().getProperty(URL_CONFIRMATION)),
                    settingsLoginProxyAutoTextfieldId.getText(), settingsPasswordProxyAutoTextfieldId.getText());
            if (statusOK) {
                notificationAreaModel.showSuccessMessage(getMessage("screen.settings.test.connection.proxy.auto.succes",
                        screenLanguage));
                sendLogbackEnd(LogTypeEnum.INFO, "Connection successful", SETTINGS, "msg.general.info", TBX_TBX, PROXY_CONF_AUTO);
                // After a successful test the credential fields are hidden again, even if they
                // were shown by an earlier failure.
                showFieldsPwdUserProxyAuto(false);
            } else {
                notificationAreaModel.showErrorMessage(getMessage("screen.settings.error.test.connection.proxy.auto.failed",
                        screenLanguage));
                sendLogbackEnd(LogTypeEnum.ERROR, getMessage("screen.settings.error.test.connection.proxy.auto.failed",
                        screenLanguage), SETTINGS, "proxy.test.connection.0093", TBX_TBX, PROXY_CONF_AUTO);
            }
        } catch (MalformedURLException e) {
            logger.error("Malformed test URL : ", e);
        } catch (ProxyAuthenticationException e) {
            logger.error(MESSAGE_DEBUG_PROXY_AUTHENTICATION, e);
            notificationAreaModel.showErrorMessage(getMessage(
                    "screen.settings.error.test.connection.proxy.auto.authentication.required", screenLanguage));
            sendLogbackEnd(LogTypeEnum.ERROR,
                    "Sorry, the proxy configuration failed. Please provide your proxy user name and password",
                    SETTINGS, "proxy.test.connection.0028", TBX_TBX, PROXY_CONF_AUTO);
            // Reveals the login and password fields so the user can fill them in and test again.
            // The entries set changed, and a later success hides the fields.
            showFieldsPwdUserProxyAuto(true);
        }
    }

    /**
     * Test settings for direct connection.
     */
    private void testConnectionProxyNoProxy() {
        // Proxy.NO_PROXY is the JDK constant for a direct connection, so no login or password is
        // sent.
        Proxy proxy = Proxy.NO_PROXY;
        final String CONNECTION_PROXY = "SettingsNetworkController.testConnectionProxyNoProxy";

        // Direct Connect
        try {
            boolean statusOK = settingsService.checkProxySettings(proxy,
                    new URL(getConfig().getProperty(URL_CONFIRMATION)), null, null);
            if (statusOK) {
                notificationAreaModel.showSuccessMessage(getMessage("screen.settings.test.connection.proxy.no.success",
                        screenLanguage));
                sendLogbackEnd(LogTypeEnum.INFO, "Authentication to the proxy server was successful", SETTINGS, "msg.general.info", TBX_TBX, CONNECTION_PROXY);
            } else {
                notificationAreaModel.showErrorMessage(getMessage("screen.settings.error.test.connection.proxy.no.failed",
                        screenLanguage));
                sendLogbackEnd(LogTypeEnum.ERROR, "You are offline. Please check your internet connection and try again", SETTINGS, "proxy.test.connection.0034", TBX_TBX, CONNECTION_PROXY);
            }
        } catch (ProxyAuthenticationException | MalformedURLException e) {
            // Both exception types are logged with the proxy-authentication text, while the user
            // sees only the generic technical error.
            logger.error(MESSAGE_DEBUG_PROXY_AUTHENTICATION, e);
            sendLogbackEnd(LogTypeEnum.ERROR, "Sorry, something went wrong. Please try again later", SETTINGS, "toolbox.technical.exception", TBX_TBX, CONNECTION_PROXY);
            notificationAreaModel.showErrorMessage(getMessage(MESSAGE_TECHNICAL_ERROR, screenLanguage));
        }
    }

    /**
     * Every label and prompt is looked up by key in screenLanguage, so this must run after that
     * field is set at the start of initComponentsNetworkCell.
     */
    private void initMessage() {
        settingsNoProxyRadioButtonId.setText(getMessage("screen.settings.network.direct.connection.label", screenLanguage));
        settingsAutoDetectProxyRadioButtonId.setText(getMessage("screen.settings.network.proxy.system.label", screenLanguage));
        settingsManuelProxyRadioButtonId.setText(getMessage("screen.settings.network.proxy.manual.label", screenLanguage));

        settingsLoginProxyAutoTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.system.login.placeholder",
                screenLanguage));
        settingsPasswordProxyAutoTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.system.password.placeholder",
                screenLanguage));

        settingsProxyAddressTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.manual.adress.placeholder",
                screenLanguage));
        settingsProxyPortTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.manual.port.placeholder",
                screenLanguage));

        settingsLoginProxyManualTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.manual.login.placeholder",
                screenLanguage));
        settingsPasswordProxyManualTextfieldId.setPromptText(getMessage("screen.settings.network.proxy.manual.password.placeholder",
                screenLanguage));

        settingsTestConnectionProxyButtonId.setText(getMessage("screen.settings.network.button.test.connection", screenLanguage));
        settingsAuthentificationAccessLabel.setText(getMessage("screen.settings.network.proxy.manual.message.need.authentification.access",
                screenLanguage));
    }

    /**
     * The notification widgets are passed in by the caller rather than injected from this
     * controller's FXML, and they fill the fields that notificationAreaModel and
     * initNotificationArea use.
     */
    public void setNotificationAreaComponents(GridPane genericNotificationArea,
            ProgressIndicator textFlowGenericNotificationIdProgressIndicator,
            TextFlow textFlowGenericNotificationIdText, Button textFlowGenericNotificationIdCloseButton) {
        this.gridPaneGenericNotificationId = genericNotificationArea;
        this.textFlowGenericNotificationIdCloseButton = textFlowGenericNotificationIdCloseButton;
        this.textFlowGenericNotificationIdText = textFlowGenericNotificationIdText;
        this.textFlowGenericNotificationIdProgressIndicator = textFlowGenericNotificationIdProgressIndicator;
    }
}
