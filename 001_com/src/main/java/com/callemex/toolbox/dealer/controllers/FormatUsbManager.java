/*
 * Builds and shows the USB format popup. It loads the FormatUsb layout, then initializes its
 * FormatUsbController with the primary stage taken from the window of the control that fired the
 * event. The popup is a transparent, non-resizable 760x400 window owned by that stage and recorded
 * in the shared Context. showAndWait blocks until the popup closes, and the controller writes the
 * result back through setSuccessFormating, so the caller can read isSuccessFormating afterwards.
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

public class FormatUsbManager extends AbstractManager {

	/**
	 * Set false at construction and set to true by the controller when formatting succeeds; this
	 * class never resets it between popups.
	 */
	private boolean isSuccessFormating;

	private static final double POPUP_WIDTH = 760;
	private static final double POPUP_HEIGHT = 400;

	public FormatUsbManager(Scene scene) {
		this.scene = scene;
		isSuccessFormating = false;
	}

	public void showFormatUsbPopup(String language, BooleanProperty popupOpened, ActionEvent event,
			ObservableUsbDevice selectedUsbDeviceProperty) {
		logger.info("Showing format USB popup ...");
		FXMLLoader fxmlLoader = getGuiceFxmlLoader(language);
		InputStream fxmlInputStream = getClass().getClassLoader()
				.getResourceAsStream("com/callemex/toolbox/dealer/fxml/FormatUsb/FormatUsb.fxml");
		try {
			Parent parent = fxmlLoader.load(fxmlInputStream);
			FormatUsbController formatUsbController = fxmlLoader.getController();
			// The event source must be a Node inside a Stage, because the primary stage is derived
			// from it by casts.
			Node source = (Node) event.getSource();
			Scene primaryScene = source.getScene();
			Stage primaryStage = (Stage) primaryScene.getWindow();
			// The controller receives this manager so its done button can rebuild the settings
			// view on getScene().
			formatUsbController.initFormatUsbView(popupOpened, language, this, selectedUsbDeviceProperty, primaryStage);

			// The initial scene size follows the primary scene, but the stage width and height set
			// below override it.
			Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());

			scene.getStylesheets().add(getClass().getClassLoader()
					.getResource("com/callemex/toolbox/dealer/css/application.css").toExternalForm());
			scene.setFill(null);

			Stage stage = new Stage();
			// prepare popup stage
			stage.initOwner(primaryStage);
			stage.initModality(Modality.NONE);
			stage.initStyle(StageStyle.TRANSPARENT);
			stage.setResizable(false);
			stage.setTitle("Format USB");

			stage.getIcons().add(new Image(this.getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/dealer/images/APP_NAME-setup-icon.bmp")));
			stage.setScene(scene);

			// associate the popup stage with the current context
			Context.getInstance().setCurrentPopupStage(stage);

			stage.setWidth(POPUP_WIDTH);
			stage.setHeight(POPUP_HEIGHT);

			initPopupModality(primaryStage, stage);

			stage.setOnShowing(windowEvent -> stage.hide());
			stage.setOnShown(windowEvent -> stage.show());

			// Blocks until the popup closes, so isSuccessFormating reflects the outcome once this
			// method returns.
			stage.showAndWait();

		} catch (IOException e) {
			// A load failure is only logged, and no popup is shown.
			logger.error("Unable to load {} : {}", "com/callemex/toolbox/dealer/fxml/FormatUsb/FormatUsb.fxml", e);
		}
	}

	public void setSuccessFormating(boolean isSuccessFormating) {
		this.isSuccessFormating = isSuccessFormating;
	}

	public boolean isSuccessFormating() {
		return isSuccessFormating;
	}

}
