/*
 * Loads the VIN input screen into the scene it was built with and hands itself to the controller.
 * showInputVinScreen sets the loaded root, applies right-to-left text handling for the language,
 * then calls initInputVinView, which reads the scene back from this manager.
 */
package com.callemex.toolbox.customer.controllers;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

public class InputVinManager extends AbstractManager {

    /**
     * Constructor for InputVinManager
     * @param scene
     */
    public InputVinManager(final Scene scene) {
        this.scene = scene;
    }

    /**
     * Show inputVin view
     *
     * @param langue the selected language
     */
    public void showInputVinScreen(final String langue) {
        try {
            this.logger.info(" showInputVinScreen ...... ");

            final FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);

            final InputStream fxmlInputStream = getClass().getClassLoader()
                    .getResourceAsStream("com/callemex/toolbox/customer/fxml/InputVin.fxml");

            this.scene.setRoot((Parent) fxmlLoader.load(fxmlInputStream));

            final InputVinController controller = fxmlLoader.getController();

            controller.initTextTransformation(isRightToLeftLanguage(langue));

            controller.initInputVinView(this);

        } catch (final IOException ex) {
            // On an IOException the error is only logged, and the scene root changes only after a
            // successful load.
            this.logger.error("Error showInputVinScreen : {}", ex.getMessage(), ex);
        }
    }
}
