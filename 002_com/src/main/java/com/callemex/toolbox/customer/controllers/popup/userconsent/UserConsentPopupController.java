package com.callemex.toolbox.customer.controllers.popup.userconsent;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.controllers.AbstractController;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.utils.SystemUtils;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.transverse.utils.WebViewUtils;
import com.callemex.toolbox.transverse.utils.markdown.MarkdownUtils;

import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;

/**
 * Controller for the terms and conditions popup. The confirm button stays disabled until the user
 * has scrolled the loaded content to at least READ_RATIO of its length; cancel is always
 * available.
 */
public class UserConsentPopupController extends AbstractController {

	@FXML
	private Button userConsentPopupCancelButton;

	@FXML
	private Button userConsentPopupConfirmButton;

	@FXML
	private Label userConsentPopupTitle;


	@FXML
	private WebView userConsentPopupWebview;
		
	@FXML
	private CheckBox userConsentPopupAgreeToShareCheckbox;

	/**
	 * Scroll ratio from 0 to 1 at which the content counts as read; 0.95 lets a user confirm
	 * without reaching the exact last pixel.
	 */
	private final static double READ_RATIO = 0.95;

	/**
	 * define if licence has been read entirely
	 */
	private BooleanProperty licenceHasBeenReadEntirely = new SimpleBooleanProperty(false);

	private ISettingsService settingsService;

	private ISystemService systemService;


	public void initialize() {

		initializeDependencies();

		TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
	}

	/**
	 * 
	 * @param primaryStage
	 * @param popupOpened
	 * @param acceptTermsAndConditionsProperty
	 */
	void initPopupUserConsentView(final Stage primaryStage,final BooleanProperty popupOpened,final BooleanProperty acceptTermsAndConditionsProperty) {

		// Inform that popup is opened
		popupOpened.setValue(true);

		// Get screen language
		String screenLanguage = settingsService.getUserLanguage();

		// Listeners
		initializeListener(primaryStage,popupOpened,acceptTermsAndConditionsProperty);

		// Labels (texts)
		initializeLabels(screenLanguage);

		// Terms and conditions
		initializeTermsAndConditionsContent(screenLanguage);

		// Bindings
		initializeBindings();

		// User consent 
		userConsentPopupAgreeToShareCheckbox.selectedProperty().set(settingsService.getUserConsent());

	}

	private void initializeDependencies() {

		Injector injector = GuiceInjector.getGlobalInjector();

		settingsService = injector.getInstance(ISettingsService.class);

		systemService = injector.getInstance(ISystemService.class);

	}

	/**
	 * Initialize labels on popup
	 * @param screenLanguage
	 */
	private void initializeLabels(final String screenLanguage) {

		userConsentPopupTitle.setText(getMessage("screen.popup.user.consent.title",screenLanguage));
		userConsentPopupAgreeToShareCheckbox.setText(getMessage("screen.popup.user.consent.agreement",screenLanguage));
		userConsentPopupConfirmButton.setText(getMessage("screen.popup.user.consent.button.confirm",screenLanguage).toUpperCase(Locale.ENGLISH));
		userConsentPopupCancelButton.setText(getMessage("screen.popup.user.consent.button.dismiss",screenLanguage).toUpperCase(Locale.ENGLISH));

	}

	/**
	 * Bindings are used to disable the confirm button if user has not read the entire content of the terms and conditions
	 */
	private void initializeBindings() {

		// Bound rather than set, so the button re-enables by itself the moment the read flag turns
		// true.
		userConsentPopupConfirmButton.disableProperty().bind(licenceHasBeenReadEntirely.not());

	}

	/**
	 * 
	 * @param primaryStage
	 * @param popupOpened
	 * @param acceptTermsAndConditionsProperty
	 */
	private void initializeListener(final Stage primaryStage,final BooleanProperty popupOpened,final BooleanProperty acceptTermsAndConditionsProperty) {

		// Event handler on cancel button
		userConsentPopupCancelButton.setOnAction((final ActionEvent event) -> {
			logger.info("Click on button cancel ...");

			// Terms and condition refused
			acceptTermsAndConditionsProperty.set(false);

			// Save consent in settings
			logger.info("Terms and conditions refused");
			// Refusal is persisted as well, and the share checkbox is not saved on this path, so
			// the stored user consent keeps its previous value.
			settingsService.setTermsAndConditionsConsent(false);

			closePopup(primaryStage, popupOpened, event);

		});

		userConsentPopupConfirmButton.setOnAction((final ActionEvent event) -> {
			logger.info("Click on button confirm ...");

			// Terms and condition accepted
			acceptTermsAndConditionsProperty.set(true);

			// Save consent in settings
			logger.info("Saving share analytics ...");

			logger.info("Terms and conditions accepted");
			settingsService.setTermsAndConditionsConsent(true);

			logger.info("User consent is {}",userConsentPopupAgreeToShareCheckbox.isSelected());

			// Sharing consent is saved only on confirm, and only after the terms consent has been
			// stored as accepted.
			settingsService.setUserConsent(userConsentPopupAgreeToShareCheckbox.isSelected());

			closePopup(primaryStage, popupOpened, event);

		});

		licenceHasBeenReadEntirely.addListener( (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {

			// The flag only ever goes from false to true, so this logs at most once per popup.
			if(Boolean.TRUE.equals(newValue)) {
				logger.info("Licence has been read entirely by user");
			}

		});

	}

	/**
	 * 
	 * @param scrollRatioProperty
	 */
	private void initializeScrollBarRatioListener(final DoubleProperty scrollRatioProperty) {

		scrollRatioProperty.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {

			// Never resets the flag, so scrolling back up after reaching 0.95 keeps confirm
			// enabled.
			if( newValue.doubleValue() >= READ_RATIO) {
				licenceHasBeenReadEntirely.set(true);
			}

		});

	}

	/**
	 * Load terms and conditions (general terms for use and data protection policy) into the webview
	 * @param screenLanguage
	 */
	private void initializeTermsAndConditionsContent(final String screenLanguage) {

		// The key is built from the upper-cased system country code, for example "legal.cgu.FR";
		// the DEFAULT key is passed for use when no country-specific text applies.
		String termsAndConditionsHtmlContent = MarkdownUtils.convertMarkdownToHtml(getMessageFromDynamicKey("legal.cgu.%s",StringUtils.upperCase(SystemUtils.getSystemCountryCode(),Locale.ENGLISH),screenLanguage,"legal.cgu.DEFAULT"));

		// Add data privacy policy
		String privacyHtmlContent = MarkdownUtils.convertMarkdownToHtml(getMessageFromDynamicKey("legal.privacy.%s",StringUtils.upperCase(SystemUtils.getSystemCountryCode(),Locale.ENGLISH),screenLanguage,"legal.privacy.DEFAULT"));

		String separator = "<hr>";

		// Points the web engine's user data at the application cache directory; this must be set
		// before loadContent below.
		userConsentPopupWebview.getEngine().setUserDataDirectory(systemService.getCacheDirectory());

		// Use a CSS to transform HTML appearance inside the webview.
		userConsentPopupWebview.getEngine().setUserStyleSheetLocation(this.getClass().getResource("/com/callemex/toolbox/customer/css/generic-webview.css").toExternalForm());


		// Wrap the HTML content in a root element with a known id
		String contentRootId = "userConsentPopupWebviewContent";

		// Both documents go into one root div so a single scroll position, and therefore one
		// ratio, covers the terms and the privacy policy together.
		String fullHtmlContent = "<div id='"+contentRootId+"'>" + termsAndConditionsHtmlContent + separator + privacyHtmlContent + "</div>";

		logger.debug("Full html content : {}", fullHtmlContent);
		
		// Load all html content into webview
		userConsentPopupWebview.getEngine().loadContent(fullHtmlContent);
		
		// WebView scroll bar listener
		DoubleProperty scrollRatioProperty = WebViewUtils.getWebViewScrollRatioProperty(userConsentPopupWebview);

		// Attached after loadContent so the ratio reflects the content just loaded.
		initializeScrollBarRatioListener(scrollRatioProperty);

	}

	/**
	 * 
	 * @param primaryStage
	 * @param popupOpened
	 * @param event
	 */
	private void closePopup(final Stage primaryStage, final BooleanProperty popupOpened, final ActionEvent event) {
		// The popup stage is found from the clicked button, so this only works when called from a
		// button event.
		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		// The primary stage is shown first, then the popup reference is cleared from Context
		// before the popup closes; popupOpened is reset last.
		primaryStage.show();
		Context.getInstance().setCurrentPopupStage(null);
		stage.close();
		popupOpened.setValue(false);
	}

}
