/*
 * Drives the login and splash views. initialize fills the application-name labels from
 * configuration, and initManager wires the login button, the Enter key in both input fields, and
 * the settings and help buttons, which open popups through newly created managers. One shared
 * Context modality property is both handed to those popups and bound to the visibility of the
 * modal overlay, so the overlay appears whenever a popup sets it. initManager dereferences
 * injected fields, so it must run after the FXML has been loaded.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import javax.inject.Inject;

/**
 * This controller is designed to process login operation
 */
public class LoginController extends AbstractController {

    /**
     * Configuration key for the application name, read for each of the three name labels.
     */
    private static final String APP_NAME = "app.name";
    @FXML
    private TextField user;
    @FXML
    private PasswordField password;
    @FXML
    private Button loginButton;
    @FXML
    private Label lblMessageErrorAuth;
    @FXML
    private Label loginLabelAppName;
    @FXML
    private Label loginApplicationName;
    @FXML
    private Button loginSettingsButtonId;
    @FXML
    private Button loginHelpButtonId;
    @FXML
    private Label splashScreenAppName;
    @FXML
    private Label splashScreenGroupe;
    @FXML
    private Label splashScreenRenault;

    /**
     * Constructor
     */
    @Inject
    public LoginController(final ISettingsService settingsService, final ILogBackendService logBackendService) {
        this.settingsService = settingsService;
        this.logBackendService = logBackendService;
    }

    /**
     * Initialize the splash screen and login labels
     */
    public void initialize() {

        // The same controller class serves views that may lack some of these labels, so each group
        // is filled only when it was injected; a view without the splash labels skips this block.
        if (splashScreenAppName != null && splashScreenGroupe != null && splashScreenRenault != null) {

            splashScreenAppName.setText(getConfig().getProperty(APP_NAME));
            // The splash labels keep their FXML text and are only converted to upper case.
            splashScreenGroupe.setText(splashScreenGroupe.getText()
                                               .toUpperCase());
            splashScreenRenault.setText(splashScreenRenault.getText()
                                                .toUpperCase());
        }
        if (loginLabelAppName != null)
            loginLabelAppName.setText(getConfig().getProperty(APP_NAME));
        if (loginApplicationName != null)
            loginApplicationName.setText(getConfig().getProperty(APP_NAME));

    }

    /**
     * Initialize Login Listener
     *
     * @param loginManager the manager
     */
    public void initManager(final LoginManager loginManager) {
        logger.info("Init. authentification ...");
        // The language is read once, when the handlers are wired; popups opened later use this
        // value even if the preference changes afterwards.
        String langue = settingsService.getCodeLanguagePrefrence();
        this.loginButton.setOnAction(event -> login());
        // Pressing Enter in either field runs the same login as clicking the button.
        this.user.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode()
                    .equals(KeyCode.ENTER)) {
                this.login();
            }
        });
        this.password.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode()
                    .equals(KeyCode.ENTER)) {
                this.login();
            }
        });
        // A new manager is created on each click, built on the login manager's scene.
        loginSettingsButtonId.setOnAction(event -> {
            final SettingsManager settingsManager = new SettingsManager(loginManager.getScene());
            settingsManager.showSettingsView(langue, event, "com/callemex/toolbox/dealer/fxml/login.fxml", Context.getInstance()
                    .enableModalityProperty());
        });
        loginHelpButtonId.setOnAction(event -> {
            final HelpManager helpManager = new HelpManager(loginManager.getScene());
            helpManager.showHelpScreen(langue, event, Context.getInstance()
                    .enableModalityProperty());
        });
        // Once bound, the overlay's visibility follows the Context property and can no longer be
        // set directly; calling setVisible on a bound property throws.
        genericModalRegion.visibleProperty()
                .bind(Context.getInstance()
                              .enableModalityProperty());
    }

    /**
     * Handle a login request
     */
    private void login() {
        logger.debug("Calling login method");
    }
}
