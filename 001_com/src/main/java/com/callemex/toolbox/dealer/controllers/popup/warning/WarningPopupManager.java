/*
 * Builds and shows the warning popup in one blocking call and returns the user's choice.
 * showWarningPopup loads the popup FXML through a Guice-aware loader for the given language and
 * hands the owner stage and texts to the controller. It then puts the view on a transparent,
 * fixed-size stage owned by the primary window. The stage is registered in the shared Context
 * before it is shown, and the controller's close handler clears that entry again.
 */
package com.callemex.toolbox.dealer.controllers.popup.warning;

import com.callemex.toolbox.dealer.controllers.AbstractManager;
import com.callemex.toolbox.dealer.model.Context;

import java.io.IOException;
import java.io.InputStream;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class WarningPopupManager extends AbstractManager {

	private static final int MIN_WIDTH = 600;
	/**
	 * Used as both the minimum and the maximum size, so the popup is held at 600 by 370.
	 */
	private static final int MIN_HIGHT = 370;

	public WarningPopupManager(Scene scene) {
		this.scene = scene;
	}

	public boolean showWarningPopup(String langue, Scene primaryScene, BooleanProperty popupOpenedProperty, String title, String description) {
		try {

			logger.info(" showing warning popup ...... ");
			FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);

			InputStream fxmlInputStream = getClass().getClassLoader()
					.getResourceAsStream("com/callemex/toolbox/dealer/fxml/popup/warning/WarningPopup.fxml");

			Parent parent = fxmlLoader.load(fxmlInputStream);
			WarningPopupController controller = (WarningPopupController) fxmlLoader.getController();
			Stage primaryStage = (Stage) primaryScene.getWindow();
			controller.initPopupUpdateReportView(primaryStage, popupOpenedProperty, title, description);
			controller.initLeftToRightReadDirrection(isRightToLeftLanguage(langue));

			// Customize popup window

			Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());
			scene.getStylesheets()
					.add(getClass().getClassLoader().getResource("com/callemex/toolbox/dealer/css/application.css").toExternalForm());
			// A null fill together with the TRANSPARENT stage style leaves only the FXML content
			// visible.
			scene.setFill(null);

			Stage stage = new Stage();
			stage.initOwner(primaryStage);
			stage.initModality(Modality.NONE);
			stage.initStyle(StageStyle.TRANSPARENT);

			stage.setMinWidth(MIN_WIDTH);
			stage.setMinHeight(MIN_HIGHT);
			stage.setMaxWidth(MIN_WIDTH);
			stage.setMaxHeight(MIN_HIGHT);
			stage.setHeight(MIN_HIGHT);
			stage.setWidth(MIN_WIDTH);

			stage.setTitle(String.valueOf(getApplicationProperties().get("app.name")));

			stage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/APP_NAME-setup-icon.bmp")));
			stage.setScene(scene);

			Context.getInstance().setCurrentPopupStage(stage);

			initPopupModality(primaryStage, stage);
			stage.setOnShowing(event -> stage.hide());
			stage.setOnShown(event -> stage.show());
			// Blocks until the popup closes, so the value returned below is the one set by the
			// button handler.
			stage.showAndWait();

			return controller.isConfirm();

		} catch (IOException ex) {
			// A load failure falls through to return false, which is the same result as a dismiss.
			logger.error("Error showPopupUpdateReportView : {}", ex.getMessage(), ex);
		}
		return false;

	}

}
