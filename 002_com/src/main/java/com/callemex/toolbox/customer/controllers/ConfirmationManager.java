/*
 * Loads the confirmation FXML into the shared scene with the loader for the given language and
 * passes itself to the controller so the controller can reach the scene. It then applies
 * right-to-left text transformation when the language needs it. A load failure is only logged,
 * because the exception is thrown before setRoot, and the previous root stays in place.
 */
package com.callemex.toolbox.customer.controllers;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;

public class ConfirmationManager extends AbstractManager {

	public ConfirmationManager(final Scene scene) {
		this.scene = scene;
	}

	public void showConfirmationScreen(final String langue) {

		try {

			logger.info(" showConfirmationScreen ...... ");

			final FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
			final InputStream fxmlInputStream = getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/customer/fxml/Confirmation.fxml");
			scene.setRoot(fxmlLoader.load(fxmlInputStream));
			final ConfirmationController controller = (ConfirmationController) fxmlLoader.getController();

			controller.initConfirmationView(this);

			controller.initTextTransformation(isRightToLeftLanguage(langue));
		} catch (final IOException ex) {
			logger.error("Error showConfirmationScreen : {}", ex.getMessage(), ex);
		}
	}
}
