package com.callemex.toolbox.customer.controllers.popup.termsandconditions;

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

public class TermsAndConditionsPopupManager extends AbstractManager {

    private static final int PREF_WIDTH =  700;
    private static final int PREF_HEIGHT =  550;

    public TermsAndConditionsPopupManager(Scene scene) {
        this.scene = scene;
    }

    public void showUserConsentPopup(String langue, Scene primaryScene, BooleanProperty popupOpenedProperty) {

        try {

            logger.info("Showing user consent popup ...... ");

            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);

            // Load Root layout from fxml file
            InputStream fxmlInputStream = getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/fxml/popup/termsandconditions/TermsAndConditionsPopup.fxml");

            // Loading of root with fxmlInputStream
            Parent parent = fxmlLoader.load(fxmlInputStream);
            TermsAndConditionsController controller = fxmlLoader.getController();

            // Get the primary stage
            final Stage primaryStage = (Stage) primaryScene.getWindow();

            // Init scene
            Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());

            // Set the CSS
            scene.getStylesheets().add(getClass().getClassLoader().getResource("com/callemex/toolbox/customer/css/application.css").toExternalForm());

            // Make the scene background transparent
            scene.setFill(null);

            // Init the popup
            controller.initTermsAndConditionsPopup(popupOpenedProperty, primaryStage, langue);
            // Runs after initTermsAndConditionsPopup, which has already queued its own text
            // transform on the FX thread.
            controller.initTextTransformation(isRightToLeftLanguage(langue));

            // Create the stage for popup
            Stage stage = new Stage();
            stage.initOwner(primaryStage);
            // No modality is requested from JavaFX here; blocking of the primary stage is left to
            // initPopupModality below.
            stage.initModality(Modality.NONE);
            stage.initStyle(StageStyle.TRANSPARENT);

            // Equal min, max and current sizes pin the popup to exactly 700 by 550 so it cannot be
            // resized.
            stage.setMinWidth(PREF_WIDTH);
            stage.setMinHeight(PREF_HEIGHT);
            stage.setMaxWidth(PREF_WIDTH);
            stage.setMaxHeight(PREF_HEIGHT);
            stage.setHeight(PREF_HEIGHT);
            stage.setWidth(PREF_WIDTH);
            stage.setTitle(String.valueOf(getApplicationProperties().get("app.name")));
            stage.setScene(scene);

            // Set context with current modal stage
            Context.getInstance().setCurrentPopupStage(stage);

            // Set up the popup modality relative to the primary stage
            initPopupModality(primaryStage, stage);

            // Mark popup as opened
            popupOpenedProperty.set(true);

            // Hide the stage while it is showing, then show it once shown
            stage.setOnShowing(ev -> stage.hide());
            stage.setOnShown(ev -> stage.show());
            // Blocks the caller until the popup closes, even though its modality is NONE.
            stage.showAndWait();

        } catch (IOException ex) {
            logger.error("Error showTermsAndConditionsView : {}", ex.getMessage(), ex);
        }
    }

}
