/*
 * Loads CarIdentification.fxml with the loader from getGuiceFxmlLoader and makes it the root of
 * the existing scene. It then hands this manager to the controller, which starts the startup
 * workflow. An IOException is only logged and leaves the previous root in place.
 */
package com.callemex.toolbox.customer.controllers;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

public class CarIdentificationManager extends AbstractManager {


    public CarIdentificationManager(Scene scene) {
        this.scene = scene;
    }

    public void showCarIdentificationScreen(String langue) {
        try {
            logger.info(" showCarIdentificationScreen ...... ");
            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);

            InputStream fxmlInputStream = this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/fxml/CarIdentification.fxml");
            Parent root = fxmlLoader.load(fxmlInputStream);
            scene.setRoot(root);
			CarIdentificationController controller = fxmlLoader.getController();
			// The controller starts its startup workflow here, before the right-to-left text
			// transformation is applied.
			controller.initCarIdentificationView(this);
			// for RTL languages
			controller.initTextTransformation(isRightToLeftLanguage(langue));
			
        } catch (IOException ex) {
            logger.error("Error showCarIdentificationScreen : {}", ex.getMessage(), ex);
        }
    }
}
