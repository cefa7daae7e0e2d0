/*
 * Builds Guice-provided FXML loaders with localized message bundles, centers popup stages over a
 * primary stage, and reads the bundled application configuration. getGuiceFxmlLoader prefers an
 * external messages_<langue>.properties file in a languages folder under the installation path. It
 * adds an app.version entry taken from getApplicationProperties, and falls back to the classpath
 * bundle "messages" when no external file exists. initPopupModality places the popup once
 * immediately and then keeps it centered through listeners on the primary stage's position.
 */
package com.callemex.toolbox.dealer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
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
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractManager {

    protected static final int MIN_WIDTH = 980;

    protected static final int MIN_HIGHT = 560;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    
    private static final List<String> rightToLeftLanguages = Arrays.asList("ar", "fa");

    protected Scene scene;

    public FXMLLoader getGuiceFxmlLoader(String langue) {
        Injector injector = GuiceInjector.getGlobalInjector();

        FXMLLoader fxmlLoader = injector.getInstance(FXMLLoader.class);

        // Example: on a Mac with user.dir /Apps/Tool/MacOS and langue "fr", this resolves to
        // /Apps/Tool/Java/languages/messages_fr.properties.
        File externalResource = new File(new File(getInstallationPath(), "languages"), "messages_" + langue + ".properties");

        if (externalResource.exists()) {
            logger.debug("Loading resource from external bundle : {}", externalResource.getAbsolutePath());
            // Load resource and inject
            try (FileInputStream fis = new FileInputStream(externalResource.getAbsolutePath())) {
                // The file is read through a UTF-8 reader, so non-ASCII messages in the external
                // file are decoded as UTF-8.
                PropertyResourceBundle resources = new PropertyResourceBundle(new InputStreamReader(fis, StandardCharsets.UTF_8));

                Properties props = new Properties();
                // A PropertyResourceBundle cannot take new keys, so its entries are copied into a
                // Properties object that can be extended.
                resources.keySet().stream().forEach(k -> props.put(k, resources.getString(k)));
                // Added after the copy, so it replaces any app.version key in the external file;
                // the value gets a "V." prefix, and a missing config key yields the text "V.null".
                props.put("app.version", "V." + getApplicationProperties().get("app.version"));

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The stored bytes are read back into a new bundle on the next statements, giving
                // the loader the file's messages plus the added version key.
                props.store(output, null);

                fxmlLoader.setResources(new PropertyResourceBundle(new ByteArrayInputStream(output.toByteArray())));

            } catch (IOException e) {
                // On a read failure the loader is still returned, with its resources left as the
                // injector provided them.
                logger.error("Unable to load language resource : {}", e);
            }
        } else {
            logger.debug("Can't find external bundle for resources. Loading local");
            // No app.version entry is added on this path; lookup follows the standard
            // ResourceBundle locale fallback for the given language code.
            ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(langue), new Utf8ResourceBundleControl());
            fxmlLoader.setResources(resourceBundle);
        }

        return fxmlLoader;
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * Each call adds two position listeners to the primary stage and does not remove them here.
     */
    protected void initPopupModality(Stage primaryStage, Stage popupStage) {
        // à chaque changemnt de la positio nde la mainStage
        primaryStage.xProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
            // The update is deferred to the FX thread, where the primary stage's current width is
            // read.
            Platform.runLater(() -> {
                // raffrachir la position de la popup
                double newCenterXPosition = newCenterPosition(((Number) newValue).doubleValue(), primaryStage.getWidth());
                popupStage.setX(newCenterXPosition - (popupStage.getWidth() / 2));
            });
        });
        primaryStage.yProperty().addListener((ChangeListener) (ObservableValue observable, Object oldValue, Object newValue) -> {
            Platform.runLater(() -> {
                // raffrachir la position de la popup
                double newCenterYPosition = newCenterPosition(((Number) newValue).doubleValue(), primaryStage.getHeight());
                // Uses the same 11-pixel downward shift as the initial placement, so moves and the
                // first display give the same vertical position.
                popupStage.setY(newCenterYPosition - (popupStage.getHeight() / 2) + 11);
            });
        });
        // recupérer le centre de la mainStage
        final double centerXPosition = newCenterPosition(primaryStage.getX(), primaryStage.getWidth());
        final double centerYPosition = newCenterPosition(primaryStage.getY(), primaryStage.getHeight());
        // positionner la popup au centre de la mainStage
        popupStage.setX(centerXPosition - (popupStage.getWidth() / 2));
        popupStage.setY(centerYPosition - (popupStage.getHeight() / 2) + 11);
    }

    private double newCenterPosition(double position, double size) {
        return position + (size / 2);
    }

    /**
     * The file is read anew on every call; on an IOException an empty map is returned, so lookups
     * on it give null.
     */
    protected Map<Object, Object> getApplicationProperties() {
        try {
            Properties config = new Properties();
            config.load(getClass().getClassLoader().getResourceAsStream("config/config.properties"));

            return config;
        } catch (IOException e) {
            logger.error("Unable to load properties : {}", e);
            return new HashMap<>();
        }
    }

    /**
     * The match ignores case and covers only "ar" and "fa"; a null code matches nothing and gives
     * false.
     */
    protected boolean isRightToLeftLanguage(String languageCode) {
        return rightToLeftLanguages.stream().anyMatch((rightToLeftLanguageCode) -> (rightToLeftLanguageCode.equalsIgnoreCase(languageCode)));
    }

    /**
     * Parent of the working directory plus a platform folder; the working directory on other systems.
     */
    private String getInstallationPath() {
        String programPath = System.getProperty("user.dir");
        File file = new File(programPath);

        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows
            return file.getParent() + File.separator + "app";
        } else if (SystemUtils.IS_OS_MAC) {
            // Mac
            return file.getParent() + File.separator + "Java";
        } else {
            // Unsupported OS
            return programPath;
        }
    }
}
