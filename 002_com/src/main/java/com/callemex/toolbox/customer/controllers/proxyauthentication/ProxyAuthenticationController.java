package com.callemex.toolbox.customer.controllers.proxyauthentication;

import com.callemex.toolbox.customer.controllers.AbstractController;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.utils.TextTransformUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

/**
 * The controller for the proxy authentication popup opened when the system proxy needs authentication.
 *
 */
public class ProxyAuthenticationController extends AbstractController {
	/** Proxy username label. */
	@FXML
	private Label proxyUsernameTitleLabel;

	/** Proxy username text field. */
	@FXML
	private TextField proxyAuthenticationUsernameField;

	/** Proxy password label. */
	@FXML
	private Label proxyPasswordTitleLabel;

	/** Proxy password text field. */
	@FXML
	private PasswordField proxyAuthenticationPasswordField;

	/** Proxy authentication title. */
	@FXML
	private Label proxyAuthenticationTitle;

	/** Proxy authentication description. */
	@FXML
	private Label proxyAuthenticationDescription;

	/** Proxy authentication apply button. */
	@FXML
	private Button proxyAuthenticationApplyButton;

	/** Proxy authentication cancel button. */
	@FXML
	private Button proxyAuthenticationCancelButton;

	/** Proxy authentication remember checkbox. */
	@FXML
	private CheckBox proxyAuthenticationRememberCheckbox;

	/** The settings service. */
	private ISettingsService settingsService;

	/** The initial state of the username. */
	private String initialStateUsername = "";

	/** The initial state of the password. */
	private String initialStatePassword = "";

	/**
	 * Creates the controller and loads the current proxy credentials.
	 *
	 */
	@Inject
	public ProxyAuthenticationController(ISettingsService settingsService) {
		this.settingsService = settingsService;
		logger.debug("Retrieving current proxy credentials ...");
		CredentialsProvider credentialsProvider = settingsService.getProxyCredentials();
		if (credentialsProvider != null) {
			// Credentials are looked up under AuthScope.ANY, so whatever was registered for any
			// host and realm prefills the fields; with no provider, no credentials or no principal
			// both fields start empty.
			Credentials proxyCredentials = credentialsProvider.getCredentials(AuthScope.ANY);
			if (proxyCredentials != null) {
				if (proxyCredentials.getUserPrincipal() != null) {
					this.initialStateUsername = proxyCredentials.getUserPrincipal().getName();
					// The password is only read when a user principal exists, so a password stored
					// without a username is never shown.
					this.initialStatePassword = proxyCredentials.getPassword();
				}
			}
		}
	}

	/**
	 * Applies the text transformations to the popup components.
	 *
	 */
	public void initialize() {
		TextTransformUtils.textTransform(parentAnchorPane);
	}

	/**
	 * Initializes the proxy authentication popup.
	 *
	 * @param languageLocal
	 *            : the language to set
	 */
	public Rectangle initProxyAuthenticationPopup(final BooleanProperty popupOpened, String languageLocal, final BooleanProperty retryOperation) {
		// Set the popup as opened
		popupOpened.set(true);
		// Init bindings
		initBindings();
		// Init labels
		initFXMLComponentsLabels(languageLocal);
		// Init listeners
		initListeners(popupOpened, retryOperation);
		// Returns a rectangle with a prefixed width and height
		return new Rectangle(parentAnchorPane.getPrefWidth(), parentAnchorPane.getPrefHeight());
	}

	/**
	 * Initializes modifications bindings.
	 *
	 */
	private void initBindings() {
		// Apply is enabled only while at least one field differs from the loaded credentials;
		// retyping the original values disables it again.
		final BooleanBinding existsModificationState = Bindings.or(proxyAuthenticationUsernameField.textProperty().isNotEqualTo(initialStateUsername), proxyAuthenticationPasswordField.textProperty().isNotEqualTo(initialStatePassword));
		proxyAuthenticationApplyButton.disableProperty().bind(existsModificationState.not());
	}

	/**
	 * Initializes the FXML labels.
	 *
	 * @param languageLocal
	 *            : the language to use through application
	 */
	private void initFXMLComponentsLabels(String languageLocal) {
		proxyAuthenticationTitle.setText(getMessage("screen.proxy.authentication.title", languageLocal));
		proxyAuthenticationDescription.setText(getMessage("screen.proxy.authentication.description", languageLocal));
		proxyAuthenticationApplyButton.setText(getMessage("screen.proxy.authentication.button.confirm", languageLocal));
		proxyAuthenticationCancelButton.setText(getMessage("screen.proxy.authentication.button.cancel", languageLocal));
		proxyAuthenticationRememberCheckbox.setText(getMessage("screen.proxy.authentication.checkbox.remember", languageLocal));

		// The fields are filled after initBindings has captured the initial strings, so the popup
		// opens with Apply disabled.
		proxyAuthenticationUsernameField.setText(this.initialStateUsername);
		proxyAuthenticationPasswordField.setText(this.initialStatePassword);
		// The layout may omit the title labels; in that case the same text goes into the field
		// prompt instead.
		if (proxyUsernameTitleLabel != null) {
			proxyUsernameTitleLabel.setText(getMessage("screen.proxy.authentication.username.label", languageLocal));
		} else {
			proxyAuthenticationUsernameField.setPromptText(getMessage("screen.proxy.authentication.username.placeholder", languageLocal));
		}
		if (proxyPasswordTitleLabel != null) {
			proxyPasswordTitleLabel.setText(getMessage("screen.proxy.authentication.password.label", languageLocal));
		} else {
			proxyAuthenticationPasswordField.setPromptText(getMessage("screen.proxy.authentication.password.placeholder", languageLocal));
		}
	}

	/**
	 * Initializes the buttons listeners.
	 *
	 */
	private void initListeners(final BooleanProperty popupOpened, final BooleanProperty retryOperation) {
		proxyAuthenticationCancelButton.setOnAction(event -> {
			closeStage(popupOpened, event);
		});

		proxyAuthenticationApplyButton.setOnAction(event -> {
			performConfirmAction(popupOpened, event, retryOperation);
		});

		// Enter bypasses the Apply button's disabled state, so unchanged credentials can still be
		// saved and the operation retried.
		proxyAuthenticationUsernameField.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.ENTER)) {
				logger.debug("Enter key pressed from USERNAME field");
				performConfirmAction(popupOpened, keyEvent, retryOperation);
			}
		});

		proxyAuthenticationPasswordField.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.ENTER)) {
				logger.debug("Enter key pressed from PASSWORD field");
				performConfirmAction(popupOpened, keyEvent, retryOperation);
			}
		});
	}

	/**
	 * It performs the action when apply or enter keys are used.
	 *
	 * @param popupOpened
	 *            the popup opening property to reset
	 * @param event
	 *            used to close the stage
	 */
	private void performConfirmAction(final BooleanProperty popupOpened, final Event event, final BooleanProperty retryOperationProperty) {
		// Indicates the operation to be retried
		retryOperationProperty.set(true);
		// The retry flag is set before the update and the close, so anything watching popupOpened
		// going false already sees the retry request.
		updateProxyConfiguration();
		closeStage(popupOpened, event);
	}

	/**
	 * It closes the stage and reset the states.
	 *
	 */
	private void closeStage(final BooleanProperty popupOpened, final Event event) {
		// The event source must be a Node inside this popup's scene; the cast and the window
		// lookup rely on that.
		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		popupOpened.setValue(false);
		// The shared current-popup reference is cleared on every close path, both cancel and
		// confirm.
		Context.getInstance().setCurrentPopupStage(null);
		// Close the Popup
		stage.close();
	}

	/**
	 * It updates current proxy credentials, passing whether they should be remembered.
	 *
	 */
	private void updateProxyConfiguration() {
		logger.info("Updating proxy credentials");
		logger.info("Remember these informations : {}", proxyAuthenticationRememberCheckbox.isSelected());
		this.settingsService.updateSelectedProxyCredentials(proxyAuthenticationUsernameField.getText(), proxyAuthenticationPasswordField.getText(), proxyAuthenticationRememberCheckbox.isSelected());
	}
}
