/*
 * Base class for screen managers that build FXMLLoaders from the Guice global injector with a
 * localized resource bundle, and that keep popup stages centered over the primary stage.
 * getGuiceFxmlLoader prefers the external "languages" folder and, in that case only, adds an
 * app.version entry read through getApplicationProperties. The scene field is not assigned in this
 * class.
 */
package com.callemex.toolbox.customer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.transverse.model.GetTextResourceBundle;
import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractManager {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Matched case-insensitively by isRightToLeftLanguage, so "AR" also counts.
	 */
	private static final List<String> rightToLeftLanguages = Arrays.asList("he", "ar", "fa");

	/**
	 * The scene managed by this class
	 */
	protected Scene scene;

	/**
	 * Return a FxmlLoader which the resourceBundle is loaded with the
	 * messages_<Language>.properties file, from the external languages folder if
	 * present, otherwise from the local resources
	 * 
	 * @param langue language preference code
	 * @return FxmlLoader
	 */
	public FXMLLoader getGuiceFxmlLoader(String langue) {
		Injector injector = GuiceInjector.getGlobalInjector();
		FXMLLoader fxmlLoader = injector.getInstance(FXMLLoader.class);
		// Same external folder layout as AbstractController uses: "<installation
		// path>/languages/messages_<lang>.properties".
		File externalResource = new File(new File(getInstallationPath(), "languages"),
				"messages_" + langue + ".properties");
		if (externalResource.exists()) {
			logger.debug("Loading resource from external bundle : {}", externalResource.getAbsolutePath());
			try (FileInputStream fis = new FileInputStream(externalResource.getAbsolutePath())) {
				PropertyResourceBundle resources = new PropertyResourceBundle(
						new InputStreamReader(fis, StandardCharsets.UTF_8));
				Properties props = new Properties();
				// A ResourceBundle cannot take new keys, so its entries are copied into
				// Properties, app.version is added, and the result is written out and parsed back
				// into a new bundle. If config has no app.version entry, the value becomes
				// "V.null".
				resources.keySet().stream().forEach(k -> props.put(k, resources.getString(k)));
				// Add app version to the resource bundle
				props.put("app.version", "V." + getApplicationProperties().get("app.version"));
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				props.store(output, null);
				fxmlLoader
						.setResources(new PropertyResourceBundle(new ByteArrayInputStream(output.toByteArray())));
			} catch (IOException e) {
				logger.error("Unable to load language resource : ", e);
			}
		} else {
			logger.debug("Can't find external bundle for resources. Loading local");
			// The local branch does not add app.version to the bundle.
			fxmlLoader.setResources(new GetTextResourceBundle(
					ResourceBundle.getBundle("messages_" + langue, new Utf8ResourceBundleControl())));
		}
		return fxmlLoader;
	}

	/**
	 * Return the current scene beloging to the class
	 * 
	 * @return Scene
	 */
	public Scene getScene() {
		return scene;
	}

	/**
	 * Keep the popup centered on the primary stage
	 * 
	 * @param primaryStage
	 * @param popupStage
	 */
	protected void initPopupModality(Stage primaryStage, Stage popupStage) {
		// Each move of the primary stage recenters the popup on the new position; the listeners
		// stay attached for the life of the primary stage and do not react to size changes.
		primaryStage.xProperty().addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> {
				double newCenterXPosition = newCenterPosition(newValue.doubleValue(), primaryStage.getWidth());
				popupStage.setX(newCenterXPosition - popupStage.getWidth() / 2);
			});
		});
		primaryStage.yProperty().addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> {
				double newCenterYPosition = newCenterPosition(newValue.doubleValue(), primaryStage.getHeight());
				// The same 11-pixel downward offset is applied as in the initial placement below.
				popupStage.setY(newCenterYPosition - popupStage.getHeight() / 2 + 11);
			});
		});
		// For example, a primary stage at x=100 with width 800 has its center at 500, so a popup
		// 300 wide is placed at x=350.
		double centerXPosition = newCenterPosition(primaryStage.getX(), primaryStage.getWidth());
		double centerYPosition = newCenterPosition(primaryStage.getY(), primaryStage.getHeight());

		// set position of second window, related to primary window
		popupStage.setX(centerXPosition - popupStage.getWidth() / 2);
		popupStage.setY(centerYPosition - popupStage.getHeight() / 2 + 11);
	}

	/**
	 * 
	 * @param newValue
	 * @param primaryStage
	 * @return the correct length of the new Center for calculing popup position
	 */
	private double newCenterPosition(double newValue, double primaryStage) {
		// The second parameter is a length (width or height), not a stage; the result is the start
		// position plus half that length.
		return newValue + primaryStage / 2;
	}

	protected boolean isRightToLeftLanguage(String languageCode) {
		return rightToLeftLanguages.stream()
				.anyMatch(rightToLeftLanguageCode -> rightToLeftLanguageCode.equalsIgnoreCase(languageCode));
	}

	/**
	 * Get application properties
	 * 
	 * @return Map<Object, Object>
	 */
	protected Map<Object, Object> getApplicationProperties() {
		try {
			Properties config = new Properties();
			// If loading fails with an IOException, an empty map is returned, so lookups such as
			// app.version yield null.
			config.load(getClass().getClassLoader().getResourceAsStream("config/config.properties"));
			return config;
		} catch (IOException e) {
			logger.error("Unable to load properties : ", e);
			return new HashMap<>();
		}
	}

	/**
	 * Duplicates AbstractController's rule: Windows adds "app" to the working directory, macOS
	 * uses the parent directory plus "Java", and any other system uses the working directory.
	 */
	private String getInstallationPath() {
		String programPath = System.getProperty("user.dir");
		File file = new File(programPath);
		if (SystemUtils.IS_OS_WINDOWS) {
			return file.getAbsolutePath() + File.separator + "app";
		}
		if (SystemUtils.IS_OS_MAC) {
			return file.getParent() + File.separator + "Java";
		} else {
			return programPath;
		}
	}

}
