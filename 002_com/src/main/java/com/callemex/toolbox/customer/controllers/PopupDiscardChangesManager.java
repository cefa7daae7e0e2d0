package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.controllers.displaymap.DisplayMapControllerRefactored;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.model.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Builds and shows the discard or warning popup as a transparent stage owned by the caller's
 * window.
 */
public class PopupDiscardChangesManager extends AbstractManager {
	/** The Constant POPUP_WIDTH. */
	private static final double POPUP_WIDTH = 500;
	
	/** The Constant POPUP_HEIGHT. */
	private static final double POPUP_HEIGHT = 100;

	/**
	 * Class constructor.
	 *
	 * @param scene the {@link Scene}
	 */
	public PopupDiscardChangesManager(final Scene scene) {
		super();
		this.scene = scene;
	}

	/**
	 * This method displays the discard changes / warning selection popup
	 * 
	 * @param langue                       The language to show
	 * @param currentScene                 The parent scene
	 * @param isPopupDiscardChangesOpen    The property indicating if the popup is
	 *                                     displayed
	 * @param listOfUpdateEntity           The updates to reset on confirmation
	 * @param selectedContry               The country whose selection is reverted
	 *                                     on cancel
	 * @param displayMapcontroller         The display map controller
	 * @param isDisplayPopupInstallation   Whether the installation warning is shown
	 * @param isDisplayPopupUninstallation Whether the uninstallation warning is
	 *                                     shown
	 */
	public void showPopupDiscardChanges(String langue, Scene currentScene, BooleanProperty isPopupDiscardChangesOpen,
			List<UpdateRootEntity> listOfUpdateEntity, CountryEntity selectedContry,
			DisplayMapControllerRefactored displayMapcontroller, boolean isDisplayPopupInstallation,
			boolean isDisplayPopupUninstallation) {
		try {
			logger.info(" showSettingsView ...... ");

			final FXMLLoader fxmlLoader = this.getGuiceFxmlLoader(langue);
			InputStream fxmlInputStream;

			// The FXML file depends on the flags: with neither flag set it is the discard popup,
			// otherwise the warning-selection popup. Both must name PopupDiscardChangesController
			// as their controller, because of the cast below.
			if (!isDisplayPopupInstallation && !isDisplayPopupUninstallation) {
				// Open it the PopupDiscardChanges
				fxmlInputStream = getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/fxml/DisplayMap/PopupDiscardChanges.fxml");
			} else {
				fxmlInputStream = getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/fxml/DisplayMap/PopupWarningSelection.fxml");
			}

			// Loading the FXML creates the controller, so it can only be fetched after load.
			final Parent parent = fxmlLoader.load(fxmlInputStream);
			final PopupDiscardChangesController controller = fxmlLoader.getController();

			// Init. popup view and get its dimensions
			final Rectangle popupDiscardChangesRectangle = controller
					.initPopupDiscardChangesView(isPopupDiscardChangesOpen, listOfUpdateEntity, selectedContry, displayMapcontroller,
							isDisplayPopupInstallation, isDisplayPopupUninstallation);

			final Stage primaryStage = (Stage) currentScene.getWindow();
			// Create a new scene
			final Scene scene = new Scene(parent, currentScene.getWidth(), currentScene.getHeight());
			// Import the CSS files
			scene.getStylesheets().add(getClass().getClassLoader().getResource("com/callemex/toolbox/customer/css/application.css").toExternalForm());
			// Set the scene transparent to avoid white background
			scene.setFill(null);

			controller.initTextTransformation(isRightToLeftLanguage(langue));

			// Create the stage
			final Stage stage = new Stage();
			// Set the stage initial owner
			stage.initOwner(primaryStage);
			// No window modality on the stage itself
			stage.initModality(Modality.NONE);
			// Create a transparent stage
			stage.initStyle(StageStyle.TRANSPARENT);
			// Prevent from resizing the stage
			stage.setResizable(false);
			// Set the stage icon
			stage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/APP_NAME-setup-icon.png")));
			// The stage scene
			stage.setScene(scene);
			// Set the new stage current instance
			Context.getInstance().setCurrentPopupStage(stage);

			// The discard popup takes its size from the FXML root's preferred size; the warning
			// popup uses the fixed 500 x 100.
			if (!isDisplayPopupInstallation && !isDisplayPopupUninstallation) {
				stage.setWidth(popupDiscardChangesRectangle.getWidth());
				stage.setHeight(popupDiscardChangesRectangle.getHeight());
			} else {
				stage.setWidth(POPUP_WIDTH);
				stage.setHeight(POPUP_HEIGHT);
			}

			// Init. the modal properties
			initPopupModality(primaryStage, stage);
			// Define the stage behavior on showing
			stage.setOnShowing(ev -> {
				// The showing handler hides the stage and the shown handler shows it again;
				// showAndWait then blocks until a button handler closes the stage.
				stage.hide();
			});
			// Define the stage behavior on shown
			stage.setOnShown(ev -> {
				stage.show();
			});
			// Show the stage and wait
			stage.showAndWait();
		} catch (final IOException ex) {
			// A load failure is only logged, so no popup appears and the open flag is left
			// unchanged.
			logger.error("Error showPopUpView : {}", ex.getMessage(), ex);
		}
	}
}
