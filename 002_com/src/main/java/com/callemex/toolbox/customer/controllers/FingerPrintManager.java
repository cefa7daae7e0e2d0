/*
 * Loads the fingerprint FXML into the shared scene with the loader for the given language and
 * passes itself to the controller so the controller can reach the scene. It then applies
 * right-to-left text transformation when needed. If loading fails, the error is only logged and
 * the scene keeps its old root.
 */
package com.callemex.toolbox.customer.controllers;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;

public class FingerPrintManager extends AbstractManager {

	public FingerPrintManager(final Scene scene) {
		this.scene = scene;
	}

	public void showFingerPrintScreen(final String langue) {

		try {
			logger.info(" showFingerPrintScreen ...... ");

			final FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
			final InputStream fxmlInputStream = getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/customer/fxml/FingerPrint.fxml");
			scene.setRoot(fxmlLoader.load(fxmlInputStream));

			final FingerPrintController controller = (FingerPrintController) fxmlLoader.getController();

			controller.initFingerPrintView(this);

			controller.initTextTransformation(isRightToLeftLanguage(langue));
		} catch (final IOException ex) {
			logger.error("Error showFingerPrintScreen : {}", ex.getMessage(), ex);
		}
	}

}
