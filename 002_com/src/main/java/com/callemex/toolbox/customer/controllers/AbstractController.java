/*
 * Base class for JavaFX screen controllers. It wires a shared notification area to the injected
 * FXML nodes, looks up localized messages, and turns remote-service errors into notices for the
 * user. Messages live in four Properties caches that initializeMessageProperties fills lazily on
 * the first lookup: the external file for the screen language, the classpath bundle for that
 * language, the external English file and the classpath English bundle. Each cache is filled only
 * while it is null, so every later call on the same instance reuses the messages loaded for the
 * first language requested. initNotificationArea must run after FXML injection and before
 * manageBffException, which writes to notificationAreaModel.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.controllers.popup.termsandconditions.TermsAndConditionsPopupManager;
import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.NotificationAreaModel;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.model.GetTextResourceBundle;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;
import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.MalformedParametersException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractController {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	@FXML
	protected Region genericModalRegion;

	@FXML
	protected TextFlow textFlowGenericNotificationIdText;
	@FXML
	protected Button textFlowGenericNotificationIdCloseButton;

	@FXML
	protected ProgressIndicator textFlowGenericNotificationIdProgressIndicator;

	/**
	 * Not assigned anywhere in this class; it must be set before sendLogbackEnd runs, because that
	 * method calls it without a null check.
	 */
	protected ILogBackendService logBackendService;
	@FXML
	protected GridPane gridPaneGenericNotificationId;
	@FXML
	protected AnchorPane parentAnchorPane;
	@FXML
	private Label appVersionLabel;
	/**
	 * Stays null until initNotificationArea runs.
	 */
	protected NotificationAreaModel notificationAreaModel;

	/**
	 * Message caches keyed by message key; getMessage searches external, then local, then external
	 * English, then local English.
	 */
	private Properties localMessageProperties;
	private Properties externalMessageProperties;

	private Properties externalEnglishMessageProperties;
	private Properties localEnglishMessageProperties;

	/**
	 * An error code that manageBffException shows as a success notice instead of an error.
	 */
	private static final String VIN_UP_TO_DATE_CODE = "0303001014";

	private static final String NO_MESSAGE = "No message or error code was received from the remote server";

	/**
	 * Called by the FXMLLoader once the view is loaded; screens override it.
	 */
	public void initialize() {
	}

	protected void initNotificationArea() {
		// Groups the grid, progress indicator, text and close button so that show methods update
		// them together; the area starts hidden.
		notificationAreaModel = new NotificationAreaModel(gridPaneGenericNotificationId,
				textFlowGenericNotificationIdProgressIndicator, textFlowGenericNotificationIdText,
				textFlowGenericNotificationIdCloseButton);
		notificationAreaModel.setNotificationAreaVisible(false);
		// Binding, rather than setting once, makes every screen that called this method follow the
		// application-wide disabled flag held in Context.
		parentAnchorPane.disableProperty().bind(Context.getInstance().applicationDisabledProperty());
	}

	/**
	 * This method handle right to left transformation if needed
	 * 
	 * @param isRightToLeftReadDirection set to true if we have to put the direction
	 *                                   to right to left
	 */
	public void initTextTransformation(Boolean isRightToLeftReadDirection) {
		// Using Boolean.TRUE.equals means a null argument falls through to left-to-right instead
		// of throwing.
		if (Boolean.TRUE.equals(isRightToLeftReadDirection)) {
			this.parentAnchorPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		} else {
			this.parentAnchorPane.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
		}
	}

	/**
	 * This method allow to recover messages_Lang.properties in a
	 * ResourceBundle
	 * 
	 * @param language lang
	 * @return a resourceBundle containing the messages for language
	 */
	private GetTextResourceBundle getBundle(String language) {
		// The language is part of the base name ("fr" gives "messages_fr") rather than passed as a
		// Locale; if no bundle exists, ResourceBundle throws MissingResourceException.
		return new GetTextResourceBundle(
				ResourceBundle.getBundle("messages_" + language, new Utf8ResourceBundleControl()));
	}

	/**
	 * load properties from resource bundle
	 * 
	 * @return Properties
	 */
	protected Properties getConfig() {
		Properties config = new Properties();
		try {
			// An IOException is logged and an empty Properties object is returned, so callers then
			// see no keys.
			config.load(getClass().getClassLoader().getResourceAsStream("config/config.properties"));
		} catch (IOException e) {
			logger.error("Unable to open configuration file ex : ", e);
		}
		return config;
	}

	/**
	 * return message for the key, looking in external then local properties, then
	 * in the english ones
	 * 
	 * @param key      message key
	 * @param language lang
	 * @return the message, or the key itself if not found
	 */
	protected String getMessage(String key, String language) {
		// For key "msg.error.technical" and language "fr", the sources are checked in this order:
		// external fr file, classpath fr bundle, external en file, classpath en bundle. When none
		// has the key, the key itself is returned, which is how callers detect a miss.
		initializeMessageProperties(language);
		if (externalMessageProperties != null && externalMessageProperties.containsKey(key)) {
			logger.debug("Found {} key from external message properties", key);
			return externalMessageProperties.getProperty(key);
		}
		if (localMessageProperties != null && localMessageProperties.containsKey(key)) {
			logger.debug("Found {} key from local message properties", key);
			return localMessageProperties.getProperty(key);
		}
		if (externalEnglishMessageProperties != null && externalEnglishMessageProperties.containsKey(key)) {
			logger.debug("Found {} key from external ENGLISH message properties", key);
			return externalEnglishMessageProperties.getProperty(key);
		}
		if (localEnglishMessageProperties != null && localEnglishMessageProperties.containsKey(key)) {
			logger.debug("Found {} key from local ENGLISH message properties", key);
			return localEnglishMessageProperties.getProperty(key);
		}
		logger.warn("{} key not found !", key);
		return key;
	}

	/**
	 * 
	 * @param keyPattern   concat message.status.%s
	 * @param keyParameter i.e. 'abstract'
	 * @param language     i.e 'fr'
	 * @param defaultKey   i.e 'msg.status.undetermined'
	 * @return a message
	 */
	protected String getMessageFromDynamicKey(String keyPattern, String keyParameter, String language,
			String defaultKey) {
		// The pattern must be non-blank and contain "%s", otherwise MalformedParametersException
		// is thrown; "message.status.%s" with "abstract" gives the key "message.status.abstract".
		if (!StringUtils.isBlank(keyPattern) && StringUtils.contains(keyPattern, "%s")) {
			String key = String.format(keyPattern, keyParameter);
			String messageValue = getMessage(key, language);
			// A result equal to the key (ignoring case) or a blank value counts as a miss, and the
			// message for defaultKey is returned instead.
			if (StringUtils.isNotBlank(messageValue) && !StringUtils.equalsIgnoreCase(key, messageValue)) {
				return messageValue;
			} else {
				logger.info("No value found for {}. Using default key : {}", key, defaultKey);
				return getMessage(defaultKey, language);
			}
		} else {
			logger.error("Invalid dynamic key pattern : {}. The pattern must contain at least one parameter",
					keyPattern);
			throw new MalformedParametersException("Invalid dynamic key pattern");
		}

	}

	/**
	 * @return the external message properties if loaded, otherwise the local ones
	 */
	protected Properties getMessagesProperties(String codeLangePreference) {
		// English caches are never returned here, only the external or local cache for the first
		// loaded language.
		initializeMessageProperties(codeLangePreference);
		if (externalMessageProperties != null) {
			return externalMessageProperties;
		}
		return localMessageProperties;
	}

	protected void backToPreviousScreen(Scene scene, String language) {
		CarIdentificationManager carIdentificationManager = new CarIdentificationManager(scene);
		carIdentificationManager.showCarIdentificationScreen(language);
	}

	protected void initTermsCondtionsAndSettingsWithAppVersionListener(String screenLanguage, Scene primaryScene,
			String screenName) {
		if (appVersionLabel != null) {
			// The label is disabled while either processing flag in Context is true.
			appVersionLabel.disableProperty().bind(Bindings.or(Context.getInstance().processingProperty(),
					Context.getInstance().processingWithoutProgressionProperty()));
			appVersionLabel.setOnMouseClicked(event -> {
				// The flags are checked again when the click arrives, so neither popup opens while
				// processing is running.
				if (!Context.getInstance().processingWithoutProgressionProperty().get()
						&& !Context.getInstance().processingProperty().get()) {
					// A click with Ctrl+Shift held opens the settings popup; any other click opens
					// the terms-and-conditions consent popup.
					if (event.isControlDown() && event.isShiftDown()) {
						logger.info("Using CTRL + SHIFT keys, opening settings popup...");
						SettingsManager settingsManager = new SettingsManager(primaryScene);
						settingsManager.showSettingsView(screenLanguage, event, screenName,
								Context.getInstance().enableModalityProperty());
					} else {
						logger.info("Clicked on APP version hyperlink");
						TermsAndConditionsPopupManager termsAndConditionsPopupManager = new TermsAndConditionsPopupManager(
								primaryScene);
						termsAndConditionsPopupManager.showUserConsentPopup(screenLanguage, primaryScene,
								Context.getInstance().enableModalityProperty());
					}
				}
			});
		}
	}

	protected void sendLogbackEnd(LogTypeEnum logType, String logDescription, TbxLogEventTypeEnum eventType,
			String eventSubType, TbxComTagEnum comtag, String service) {
		// The argument order differs from this method's own parameter order: comtag and eventType
		// come before eventSubType and the description.
		PayloadLog payload = new PayloadLog(logType, comtag, eventType, eventSubType, logDescription, service);
		logBackendService.sendLog(payload);
	}

	/**
	 * External files are read as UTF-8 from "<installation
	 * path>/languages/messages_<lang>.properties"; for example "fr" reads messages_fr.properties.
	 */
	private void initializeMessageProperties(String screenLanguage) {
		File externalRessourceFile = new File(new File(getInstallationPath(), "languages"),
				"messages_" + screenLanguage + ".properties");
		File externalEnglishResourceFile = new File(new File(getInstallationPath(), "languages"),
				"messages_en.properties");
		if (externalRessourceFile.exists() && externalMessageProperties == null) {
			try (InputStream fis = Files.newInputStream(externalRessourceFile.toPath())) {
				// The Properties object is created before load, so if reading fails the cache
				// stays non-null, possibly partly filled, and the file is not read again.
				externalMessageProperties = new Properties();
				externalMessageProperties.load(new InputStreamReader(fis, StandardCharsets.UTF_8));
				logger.debug("Initialized external resource file for {} language", screenLanguage);
			} catch (IOException e) {
				logger.error("Unable to read {} : {}", externalRessourceFile.getAbsolutePath(), e);
			}
		}
		if (externalEnglishResourceFile.exists() && externalEnglishMessageProperties == null) {
			try (InputStream fis = Files.newInputStream(externalEnglishResourceFile.toPath())) {
				externalEnglishMessageProperties = new Properties();
				externalEnglishMessageProperties.load(new InputStreamReader(fis, StandardCharsets.UTF_8));
				logger.debug("Initialized external resource file for {} language", "en");
			} catch (IOException e) {
				logger.error("Unable to read {} : {}", externalEnglishResourceFile.getAbsolutePath(), e);
			}
		}
		// Any key from the classpath bundle is copied, so bundle-specific lookup is no longer
		// needed afterwards.
		if (localMessageProperties == null) {
			// Transform to properties to facilitate its usage, otherwise uses
			// GetTextResourceBundle
			localMessageProperties = new Properties();
			// Fill the properties with the I18n properties file of the screen language
			GetTextResourceBundle localBundle = getBundle(screenLanguage);
			localBundle.keySet().forEach(key -> localMessageProperties.put(key, localBundle.getString(key)));
		}
		if (localEnglishMessageProperties == null) {
			// Transform to properties to facilitate its usage, otherwise uses
			// GetTextResourceBundle
			localEnglishMessageProperties = new Properties();
			// Fill the properties with I18n english properties file
			GetTextResourceBundle englishLocalBundle = new GetTextResourceBundle(ResourceBundle.getBundle("messages",
					new Locale("en"), new Utf8ResourceBundleControl()));
			englishLocalBundle.keySet()
					.forEach(key -> localEnglishMessageProperties.put(key, englishLocalBundle.getString(key)));
		}
	}

	private String getInstallationPath() {
		String programPath = System.getProperty("user.dir");
		File file = new File(programPath);
		// On Windows the path is the working directory plus "app", for example C:\tool becomes
		// C:\tool\app; on macOS it is the parent of the working directory plus "Java"; on other
		// systems it is the working directory itself.
		if (SystemUtils.IS_OS_WINDOWS) {
			return file.getAbsolutePath() + File.separator + "app";
		}
		if (SystemUtils.IS_OS_MAC) {
			return file.getParent() + File.separator + "Java";
		} else {
			// On other systems the external "languages" folder is in the working directory.
			return programPath;
		}
	}

	/**
	 * Display business error to the user (a VIN up to date code is shown as a
	 * success message)
	 * 
	 * @param bffException
	 * @param language
	 */
	protected void manageBffException(BffException bffException, String language) {
		// The server's details are used only when at least one of code or message is present;
		// otherwise the generic technical message is shown.
		if (bffException != null && (bffException.getErrorCode() != null || bffException.getErrorMessage() != null)) {
			// find correct error code from avNext to Obdm code
			String errorCode = "message.error.avnext." + bffException.getErrorCode();
			String errorMessage = getMessage(errorCode, language);
			logger.error("BFF exception : {} - {}", bffException.getErrorCode(), bffException.getErrorMessage());
			// The update is queued on the JavaFX application thread because this method may be
			// called from a background thread.
			Platform.runLater(() -> {
				// If no local message exists for the code, getMessage returned the key itself, so
				// the raw server message is shown instead.
				String message = StringUtils.equalsIgnoreCase(errorMessage, errorCode) ? bffException.getErrorMessage()
						: errorMessage;
				if (VIN_UP_TO_DATE_CODE.equals(bffException.getErrorCode())) {
					notificationAreaModel.showSuccessMessage(message);
				} else {
					notificationAreaModel.showErrorMessage(message);
				}
			});

		} else {
			logger.error("BFF exception : {}", NO_MESSAGE);
			notificationAreaModel.showErrorMessage(getMessage("msg.error.technical", language));
		}
	}

}
