/*
 * Shows a splash window while the main application starts up. It builds a scene with the shared
 * stylesheet and loads SplashScreen.fxml through an FXMLLoader from the Guice injector with the
 * English messages bundle. It sets the title from config.properties and the application icon, and
 * it only logs each preloader state change.
 */
package com.callemex.toolbox.dealer;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Preloader;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainPreloader extends Preloader {


    /** Logger. */
    protected static final Logger LOG = LoggerFactory.getLogger(Main.class);

    @Override
    public void start(final Stage primaryStage) throws Exception {

        final Scene scene = new Scene(new StackPane());

        // The relative name is resolved against this class's package, giving
        // com/callemex/toolbox/dealer/css/application.css.
        scene.getStylesheets().add(this.getClass().getResource("css/application.css").toExternalForm());

        // The language is fixed to "en" because no user preference is read at this point.
        final FXMLLoader fxmlLoader = getGuiceFxmlLoader("en");

        final InputStream fxmlInputStream = this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/fxml/SplashScreen.fxml");
        // The FXML root replaces the empty StackPane the scene was created with.
        scene.setRoot((Parent) fxmlLoader.load(fxmlInputStream));

        primaryStage.setScene(scene);
        primaryStage.setResizable(true);
        primaryStage.setTitle(String.valueOf(getApplicationProperties().get("app.name")));
        primaryStage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/APP_NAME-setup-icon.bmp")));
        primaryStage.show();
    }

    @Override
    public void handleStateChangeNotification(final StateChangeNotification stateChangeNotification) {
        // Only logs the notification type; the splash stage is never hidden here.
        LOG.info("Toolbox Preloader state notification : {}", stateChangeNotification.getType());
    }

    private FXMLLoader getGuiceFxmlLoader(final String langue) {
        final Injector injector = GuiceInjector.getGlobalInjector();
        // The loader comes from the global injector; its resources are set to the messages bundle
        // for the given locale, read as UTF-8.
        final FXMLLoader fxmlLoader = injector.getInstance(FXMLLoader.class);
        fxmlLoader.setResources(ResourceBundle.getBundle("messages", new Locale(langue), new Utf8ResourceBundleControl()));
        return fxmlLoader;
    }

    /**
     * Loads the application properties from the config.properties file.
     *
     * @return A map of property keys and values.
     */
    private Map<Object, Object> getApplicationProperties() {
        // Reads the file on every call; on an IOException it returns an empty map, and the title
        // becomes "null".
        try {
            final Properties config = new Properties();
            config.load(this.getClass().getClassLoader().getResourceAsStream("config/config.properties"));
            return config;
        } catch (IOException e) {
            LOG.error("Unable to load properties : {}", e);
        }
        return new HashMap<>();
    }
}
