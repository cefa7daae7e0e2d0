/*
 * Builds and shows the terms-and-conditions popup as a fixed-size, transparent window owned by the
 * main application stage. The Guice-aware loader from AbstractManager creates the controller,
 * which receives the primary stage and two caller-owned properties. The controller sets
 * popupOpened to true at once and back to false on close, and it writes the user's choice into
 * acceptTermsAndConditionsProperty. The method returns right after show() without waiting, so the
 * caller learns the outcome only through those properties.
 */
package com.callemex.toolbox.customer.controllers.popup.userconsent;

import com.callemex.toolbox.customer.MainApplication;
import com.callemex.toolbox.customer.controllers.AbstractManager;
import com.callemex.toolbox.customer.model.Context;

import java.io.IOException;
import java.io.InputStream;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Display the user consent popup : This popup shows terms and conditions to the one who want to use the software
 */
public class UserConsentPopupManager extends AbstractManager {


	/**
	 * Used as the minimum, the maximum and the initial size, so the popup stays at 700 by 550 and
	 * cannot be resized.
	 */
	private static final int PREF_WIDTH = 700;

	private static final int PREF_HEIGHT = 550;

	/**
	 * Constructor
	 */
	public UserConsentPopupManager(final Scene scene) {
		this.scene = scene;
	}

	/**
	 * 
	 * @param langue
	 * @param primaryScene
	 * @param popupOpenedProperty
	 * @param acceptTermsAndConditionsProperty
	 */
	public Stage showUserConsentPopup(final String langue, final Scene primaryScene,final BooleanProperty popupOpenedProperty, final BooleanProperty acceptTermsAndConditionsProperty) {

		try {	

			logger.info("Showing user consent popup ...... ");

			final FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);

			InputStream fxmlInputStream = getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/fxml/popup/userConsent/UserConsentPopup.fxml");

			// getController() below only returns the controller after this load has run.
			final Parent parent = (Parent) fxmlLoader.load(fxmlInputStream);

			UserConsentPopupController controller = fxmlLoader.getController();
            // This stage, not primaryScene's window, is the one the controller shows again when
            // either button closes the popup.
            Stage primaryStage = MainApplication.getPrimaryStage();

			// Popup initialization
			controller.initPopupUserConsentView(primaryStage,popupOpenedProperty,acceptTermsAndConditionsProperty);

			// Starts at the primary scene's size, but the stage limits below cut it to 700 by 550;
			// the null fill lets the transparent stage style show through.
			Scene scene = new Scene(parent, primaryScene.getWidth(),primaryScene.getHeight());
			scene.getStylesheets().add(getClass().getClassLoader().getResource("com/callemex/toolbox/customer/css/application.css").toExternalForm());
			scene.setFill(null);

			controller.initTextTransformation(isRightToLeftLanguage(langue));

			final Stage stage = new Stage();

			stage.initOwner(primaryStage);     
			stage.initModality(Modality.NONE);
			stage.initStyle(StageStyle.TRANSPARENT);

			stage.setMinWidth(PREF_WIDTH);
			stage.setMinHeight(PREF_HEIGHT);
			stage.setMaxWidth(PREF_WIDTH);
			stage.setMaxHeight(PREF_HEIGHT);
			stage.setHeight(PREF_HEIGHT);
			stage.setWidth(PREF_WIDTH);
			
			stage.setTitle(String.valueOf(getApplicationProperties().get("app.name")));
			stage.setScene(scene);
			// The controller's closePopup sets this back to null, so Context tracks only the popup
			// that is currently open.
			Context.getInstance().setCurrentPopupStage(stage);
			
			// Disable all features on primary stage
			initPopupModality(primaryStage, stage);

			stage.setOnShowing(ev -> stage.hide());

			stage.setOnShown(ev -> stage.show());

			stage.show();

			// The stage is returned while it is still open; Cancel or Confirm later closes it.
			return stage;

		} catch (IOException ex) {
			logger.error("Error showUserConsentView : {}",ex.getMessage(),ex);
		}

		// Returned only after an IOException has been logged, so callers must expect null.
		return null;

	}
}
