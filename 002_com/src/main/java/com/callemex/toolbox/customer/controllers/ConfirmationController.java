/*
 * Drives the confirmation screen. After FXML injection, initialize fills the header labels from
 * the configuration and starts text transformation. The manager then calls initConfirmationView
 * with the loaded scene, which wires the modal overlay, the scrolling and the confirmation link. A
 * click on the link picks a URL for the JVM's country, taking it from a classpath properties file
 * keyed by upper-case country code or else from the configured default, and opens it in the system
 * browser. A failure to open it is reported both to the log backend and to the local logger.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Properties;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ConfirmationController extends AbstractController {

	@FXML
	private Hyperlink linkConfirmation;

	@FXML
	private Label appNameHeaderLabel;

	@FXML
	private ScrollPane confirmationScrollPane;

	@FXML
	private Label appVersionLabel;

	/**
	 * Supplies the user language that initConfirmationView passes to the terms and settings
	 * listener.
	 */
	private ISettingsService settingsService;

	@Inject
	public ConfirmationController(final ISettingsService service, final ILogBackendService logBackendService) {
		settingsService = service;
		this.logBackendService = logBackendService;
	}

	public void initialize() {
		// Each label is filled only when the loaded FXML declares it, so a layout without that
		// label does not fail here.
		if (appNameHeaderLabel != null) {
			appNameHeaderLabel.setText(getConfig().getProperty("app.business.name"));
		}

		if (appVersionLabel != null) {
			appVersionLabel.setText(getConfig().getProperty("app.version"));
		}

		initNotificationArea();

		TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
	}

	public void initConfirmationView(final ConfirmationManager confirmationManager) {
		// The modal overlay is shown whenever modality is enabled in the context
		genericModalRegion.visibleProperty().bind(Context.getInstance().enableModalityProperty());
		logger.info("Init. confirmation ...");
		confirmationScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

		// Opens the confirmation link in the browser
		if (linkConfirmation != null) {
			// The URL is resolved inside the handler, so the properties file is read again on
			// every click of the link.
			linkConfirmation.setOnAction((event) -> {
				try {
					// Getting the URL according to country code
					String confirmationUrl = buildConfirmationUrl();
					Desktop.getDesktop().browse(new URI(confirmationUrl));

				} catch (final IOException | URISyntaxException e) {
					// Send logback end
					final String logDescription = "Error when open browser and go to the specified link  : "
							+ e.getMessage();
					sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.UPDATE_LIST,
							"toolbox.technical.exception", TbxComTagEnum.TBX_TBX,
							"ConfirmationController.initConfirmationView");

					logger.error("Can't read url, ", e);
				}
			});
		}

		initTermsCondtionsAndSettingsWithAppVersionListener(settingsService.getUserLanguage(),
				confirmationManager.getScene(), "com/callemex/toolbox/customer/fxml/Confirmation.fxml");
	}

	private String buildConfirmationUrl() throws IOException {
		// Loading the confirmation .properties file
		Properties confirmationUrlProperties = getConfirmationUrlProperties();
		// Get the user country
		String countryCode = StringUtils.upperCase(System.getProperty("user.country"), Locale.ENGLISH);

		logger.info("Current country code is {}", countryCode);
		String confirmationUrl;
		// If the file holds an FR entry, its value is returned; with no FR key, the
		// url.confirmation setting from the configuration is used instead.
		if (confirmationUrlProperties.containsKey(countryCode)) {
			// Getting its URL if country code is mentioned in
			// confirmation_url.properties file
			confirmationUrl = confirmationUrlProperties.getProperty(countryCode);

		} else {
			// Falling back to the default URL from the configuration
			logger.debug("Confirmation URL properties does not contain current country code. Using default value : {}",
					getConfig().getProperty("url.confirmation"));
			confirmationUrl = getConfig().getProperty("url.confirmation");
		}

		return confirmationUrl;
	}

	private Properties getConfirmationUrlProperties() throws IOException {
		logger.debug("Loading confirmation url properties");
		Properties config = new Properties();
		// The file is looked up at the classpath root through this class's loader.
		config.load(getClass().getClassLoader().getResourceAsStream("confirmation_url.properties"));

		return config;
	}
}
