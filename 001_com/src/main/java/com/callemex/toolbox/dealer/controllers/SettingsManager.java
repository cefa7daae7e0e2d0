/*
 * Opens the settings screen as a separate transparent, fixed-size window owned by the window that
 * raised the event, and switches the current scene to the updates list. Both paths load their FXML
 * through a Guice-aware loader for the given language and tell the controller whether that
 * language reads right to left. An IOException while loading is logged and not rethrown.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.model.Context;

import java.io.IOException;
import java.io.InputStream;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SettingsManager extends AbstractRoleManager {
	
	/**
	 * SettingsManager Constructor
	 */
	public SettingsManager(Scene scene) {
		// Stored in the inherited field whose root showUpdatesListView replaces.
		this.scene = scene;
	}

	public void showSettingsView(String langue, ActionEvent event, String screenParent, BooleanProperty popupOpenedProperty) {
		try {

			logger.info(" showSettingsView ...... ");

			FXMLLoader fxmlLoader = this.getGuiceFxmlLoader(langue);

			InputStream fxmlInputStream = getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/fxml/Settings/Settings.fxml");

			Parent parent = fxmlLoader.load(fxmlInputStream);

			// init settings controller
			SettingsController controller = fxmlLoader.getController();

			// The event source must be a Node attached to a scene whose window is a Stage, or
			// these casts fail.
			Node src = (Node)event.getSource();
			Scene primaryScene = src.getScene();
			Stage primaryStage = ((Stage)primaryScene.getWindow());
			
			controller.initSettingsView(this, screenParent, primaryStage, popupOpenedProperty);
			controller.initLeftToRightReadDirrection(this.isRightToLeftLanguage(langue));

			// Sized to the primary scene, though the stage below pins the window at 980 by 560.
			Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());

			scene.getStylesheets().add(getClass().getClassLoader().getResource("com/callemex/toolbox/dealer/css/application.css").toExternalForm());

			scene.setFill(null); // we need scene fill reset to transparent in
			// order to have a transparent window

			Stage stage = new Stage();
			stage.initOwner(primaryStage);
			stage.initModality(Modality.NONE);
			stage.initStyle(StageStyle.TRANSPARENT);
			
			// Force size
			stage.setMinWidth(980.0);
			stage.setMinHeight(560.0);
			stage.setMaxWidth(980.0);
			stage.setMaxHeight(560.0);
			stage.setHeight(560.0);
			stage.setWidth(980.0);
			
			stage.setTitle("Settings -" + this.getApplicationProperties().get("app.name"));
			stage.getIcons().add(new Image(getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/dealer/images/APP_NAME-setup-icon.bmp")));


			stage.setScene(scene);
			
			// add a reference in context
			Context.getInstance().setCurrentPopupStage(stage);

			this.initPopupModality(primaryStage, stage);
			
			// Hide stage while it is being shown
			stage.setOnShowing(windowEvent -> {
					stage.hide();
			});
			
			// Just make visible
			stage.setOnShown(windowEvent -> {
					stage.show();
			});
			
			// Blocks until the settings window closes, so this method returns only afterwards.
			stage.showAndWait();
		
		} catch (IOException ex) {
			logger.error("Error showSettingsView : {}", ex.getMessage(), ex);
		}

	}

	public void showUpdatesListView(String langue) {
		try {

			logger.info(" showUpdatesListView ...... ");

			final FXMLLoader fxmlLoader = this.getGuiceFxmlLoader(langue);

			InputStream fxmlInputStream = getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/fxml/UpdatesList.fxml");

			// Replaces the root of the stored scene in place instead of opening a new window.
			scene.setRoot(fxmlLoader.load(fxmlInputStream));

			// init update controller
			UpdatesListController controller = fxmlLoader.getController();
			controller.initUpdatesListView(new UpdatesListManager(getScene()), true, null,
					false);
			controller.initLeftToRightReadDirrection(this.isRightToLeftLanguage(langue));

		} catch (IOException ex) {
			logger.error("Error showUpdatesListView : {}", ex.getMessage(), ex);
		}

	}

}
