/*
 * Loads the Okta authentication FXML layout and either swaps it into this manager's existing scene
 * or shows it in a separate transparent popup window owned by the primary stage. Both paths get a
 * loader from the inherited getGuiceFxmlLoader and fetch the controller after load. They then hand
 * the controller this manager and the primary stage, and the popup path also passes its own popup
 * stage. The popup path records the popup in the shared Context and raises the modality and
 * popup-auth flags there around a blocking showAndWait, so the caller resumes only after the popup
 * closes.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.model.Context;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AuthentificationOktaManager extends AbstractManager {

	/**
	 * Keeps the scene whose root showAuthentificationOktaScreen replaces; the popup path builds
	 * its own Scene instead.
	 */
	public AuthentificationOktaManager(Scene scene) {
		this.scene = scene;
	}

	/**
	 * Show AuthentificationOkta screen
	 * 
	 */
	public void showAuthentificationOktaScreen(String langue, Stage primaryStage) {
		try {
			logger.info("showAuthentificationOktaScreen , langue : {}...... ", langue);
			FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
			InputStream fxmlInputStream = getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/dealer/fxml/OktaAuthenticate.fxml");
			// The login view replaces the current root in place, so no new window is opened in
			// this mode.
			this.scene.setRoot(fxmlLoader.load(fxmlInputStream));
			AuthentificationOktaController controller = fxmlLoader.getController();
			// Null is passed as the popup stage because the screen lives in the existing window.
			controller.initManager(this, primaryStage, null);
			controller.initLeftToRightReadDirrection(isRightToLeftLanguage(langue));
		} catch (IOException ex) {
			logger.error("Error showLoginScreen : {}", ex.getMessage(), ex);
		}
	}

	/**
	 * Show AuthentificationOkta popup
	 * 
	 */
	public void showAuthentificationOktaPopup(String langue, Stage primaryStage) {
		try {
			logger.info("showAuthentificationOktaPopup , langue : {}...... ", langue);
			FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
			InputStream fxmlInputStream = getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/dealer/fxml/OktaAuthenticate.fxml");
			Parent parent = fxmlLoader.load(fxmlInputStream);
			AuthentificationOktaController controller = fxmlLoader.getController();
			Scene primaryScene = primaryStage.getScene();
			controller.initLeftToRightReadDirrection(isRightToLeftLanguage(langue));

			// The scene starts at the primary scene's size, but the fixed stage bounds set below
			// decide the final size.
			Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());

			scene.getStylesheets().add(getClass().getClassLoader()
					.getResource("com/callemex/toolbox/dealer/css/application.css").toExternalForm());
			// A null fill with the TRANSPARENT stage style leaves only the painted areas of the
			// root visible.
			scene.setFill(null);

			Stage stage = new Stage();
			controller.initManager(this, primaryStage, stage);

			// prepare popup stage
			stage.initOwner(primaryStage);
			stage.initModality(Modality.NONE);
			stage.initStyle(StageStyle.TRANSPARENT);
			// Minimum and maximum are both 980x560, which pins the window to that size.
			stage.setMinWidth(980.0);
			stage.setMinHeight(560.0);
			stage.setMaxWidth(980.0);
			stage.setMaxHeight(560.0);
			stage.setHeight(560.0);
			stage.setWidth(980.0);

			stage.getIcons().add(new Image(this.getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/dealer/images/APP_NAME-setup-icon.bmp")));
			stage.setScene(scene);

			// associate the popup stage with the current context
			Context.getInstance().setCurrentPopupStage(stage);

			initPopupModality(primaryStage, stage);

			stage.setOnShowing(windowEvent -> stage.hide());
			stage.setOnShown(windowEvent -> stage.show());
			// The flags bracket the blocking call, so modality stays true and popupAuthClose stays
			// false for exactly as long as the popup is open.
			Context.getInstance().enableModalityProperty().set(true);
			// set popup authentification close to false
			Context.getInstance().setPopupAuthClose(false);

			stage.showAndWait();

			Context.getInstance().enableModalityProperty().set(false);
			// set popup authentification close to true
			Context.getInstance().setPopupAuthClose(true);

		} catch (IOException ex) {
			// Load failures are only logged, and the caller gets no signal that no popup was
			// shown.
			logger.error("Error showLoginScreen : {}", ex.getMessage(), ex);
		}
	}

}
