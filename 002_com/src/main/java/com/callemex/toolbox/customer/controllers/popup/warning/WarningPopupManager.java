/*
 * Shows the warning popup and blocks until the user answers. It returns true only when Confirm was
 * clicked; Cancel, any other close and a load failure all give false. The primary stage is taken
 * from primaryScene's window, and the fixed size comes from the rectangle the controller returns.
 */
package com.callemex.toolbox.customer.controllers.popup.warning;

import com.callemex.toolbox.customer.controllers.AbstractManager;
import com.callemex.toolbox.customer.model.Context;

import java.io.IOException;
import java.io.InputStream;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Display popup when user wants to cancel downloading article
 */
public class WarningPopupManager extends AbstractManager {

	/**
	 * Constructor
	 * @param scene
	 */
	public WarningPopupManager(final Scene scene) {
		this.scene = scene;
	}

	/**
	 * 
	 * @param langue
	 * @param primaryScene
	 * @param popupOpenedProperty
	 * @param title
	 * @param description
	 */
	public boolean showWarningPopup(final String langue, final Scene primaryScene,final BooleanProperty popupOpenedProperty, final String title, final String description) {

		try {	

			logger.info("Showing popup cancel download... ");

			final FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);

			InputStream fxmlInputStream = getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/fxml/popup/warning/WarningPopup.fxml");

			final Parent parent = (Parent) fxmlLoader.load(fxmlInputStream);

			WarningPopupController controller = fxmlLoader.getController();
			
			// The cast requires primaryScene to be shown in a Stage, not in another kind of
			// window.
			Stage primaryStage = (Stage) primaryScene.getWindow();

			// The rectangle holds the root pane's preferred size from the FXML; for example, 400
			// by 200 gives a window fixed at 400 by 200.
			Rectangle popupCancelDownload = controller.initPopupCancelDownloadView(primaryStage,popupOpenedProperty, title, description);

			Scene scene = new Scene(parent, primaryScene.getWidth(),primaryScene.getHeight());
			scene.getStylesheets().add(getClass().getClassLoader().getResource("com/callemex/toolbox/customer/css/application.css").toExternalForm());
			scene.setFill(null);

			controller.initTextTransformation(isRightToLeftLanguage(langue));

			final Stage stage = new Stage();

			stage.initOwner(primaryStage);     
			stage.initModality(Modality.NONE);
			stage.initStyle(StageStyle.TRANSPARENT);

			// Equal minimum, maximum and current values lock the window to that size.
			stage.setMinWidth(popupCancelDownload.getWidth());
			stage.setMinHeight(popupCancelDownload.getHeight());
			stage.setMaxWidth(popupCancelDownload.getWidth());
			stage.setMaxHeight(popupCancelDownload.getHeight());
			stage.setHeight(popupCancelDownload.getHeight());
			stage.setWidth(popupCancelDownload.getWidth());
			
			stage.setTitle(String.valueOf(getApplicationProperties().get("app.name")));
			stage.setScene(scene);
			Context.getInstance().setCurrentPopupStage(stage);
			
			// Disable all features on primary stage
			initPopupModality(primaryStage, stage);

			stage.setOnShowing(ev -> stage.hide());

			stage.setOnShown(ev -> stage.show());

			// showAndWait blocks until closePopup closes the stage, and JavaFX allows it only on
			// the FX application thread.
			stage.showAndWait();

			return controller.isConfirm();
		} catch (IOException ex) {
			logger.error("Error showPopupUpdateReportView : {}",ex.getMessage(),ex);
		}
		
		// Reached only after an IOException, which the caller cannot tell apart from a cancel.
		return false;

	}
}
