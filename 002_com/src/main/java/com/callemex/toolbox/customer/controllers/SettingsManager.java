/*
 * Opens the settings screen as a popup window. Each public entry point loads the same FXML through
 * getGuiceFxmlLoader(langue) and gives this manager to the SettingsController, using either the
 * plain init or the one that also takes DisplayMapDataModel data. It then calls
 * performShowSettingsView. That method builds a transparent, fixed-size stage owned by the window
 * that fired the event, registers it in Context as the current popup stage, and blocks in
 * showAndWait until the popup closes. An IOException while loading is only logged, and no window
 * opens.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.DisplayMapDataModel;

import java.io.IOException;
import java.io.InputStream;

import javafx.beans.property.BooleanProperty;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SettingsManager extends AbstractManager {

    private static final double POPUP_WIDTH = 760d;
    private static final double POPUP_HEIGHT = 540d;

    public SettingsManager(Scene scene) {
        // Stores the scene in the field inherited from AbstractManager; the popup code below gets
        // its owner window from the event source instead.
        this.scene = scene;
    }

    public void showSettingsView(String langue, Event event, String screenParent, BooleanProperty popupOpened) {
        try {
            logger.info(" showSettingsView ...... ");

            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
            InputStream fxmlInputStream = getClass().getClassLoader()
                    .getResourceAsStream("com/callemex/toolbox/customer/fxml/Settings/Settings.fxml");
            Parent parent = fxmlLoader.load(fxmlInputStream);

            SettingsController controller = fxmlLoader.getController();

            // The controller must be initialised before performShowSettingsView runs, because that
            // call blocks in showAndWait until the popup is closed.
            controller.initSettingsView(this, screenParent, popupOpened);

            performShowSettingsView(event, parent, controller, langue);
        } catch (IOException ex) {
            logger.error("Error showSettingsView : {}", ex.getMessage(), ex);
        }
    }

    public void showSettingsViewFromDisplayMapScreen(String langue, Event event, String screenParent,
            BooleanProperty popupOpened, DisplayMapDataModel displayMapData) {
        try {
            logger.info(" showSettingsView ...... ");

            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
            InputStream fxmlInputStream = getClass().getClassLoader()
                    .getResourceAsStream("com/callemex/toolbox/customer/fxml/Settings/Settings.fxml");
            Parent parent = fxmlLoader.load(fxmlInputStream);

            SettingsController controller = fxmlLoader.getController();

            // Same flow as showSettingsView, except that the controller also receives the
            // DisplayMapDataModel instance.
            controller.initSettingsViewFromDisplayMapScreen(this, screenParent, popupOpened, displayMapData);

            performShowSettingsView(event, parent, controller, langue);
        } catch (IOException ex) {
            logger.error("Error showSettingsView : {}", ex.getMessage(), ex);
        }
    }

    private void performShowSettingsView(Event event, Parent parent, SettingsController controller, String langue) {
        // The event source must be a Node shown in a Stage; any other source makes one of these
        // casts throw ClassCastException.
        Node source = (Node) event.getSource();
        Scene primaryScene = source.getScene();
        Stage primaryStage = (Stage) primaryScene.getWindow();

        // The scene starts at the main scene's size, but the stage is forced to POPUP_WIDTH by
        // POPUP_HEIGHT (760 by 540) below.
        Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());
        scene.getStylesheets().add(getClass().getClassLoader().getResource("com/callemex/toolbox/customer/css/application.css").toExternalForm());
        // A null fill, together with StageStyle.TRANSPARENT, leaves every area the root does not
        // paint see-through.
        scene.setFill(null);

        controller.initTextTransformation(isRightToLeftLanguage(langue));

        Stage stage = new Stage();
        stage.initOwner(primaryStage);
        stage.initModality(Modality.NONE);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.setTitle("Settings - Dealer Toolbox");
        stage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/APP_NAME-setup-icon.png")));
        stage.setScene(scene);

        // The stage is registered before it is shown, so other code can reach it through Context
        // while showAndWait is blocking.
        Context.getInstance().setCurrentPopupStage(stage);

        stage.setWidth(POPUP_WIDTH);
        stage.setHeight(POPUP_HEIGHT);

        initPopupModality(primaryStage, stage);

        stage.setOnShowing(ev -> stage.hide());
        stage.setOnShown(ev -> stage.show());

        // Blocks the calling event handler until this stage is hidden; only then do the show
        // methods return.
        stage.showAndWait();
    }

    public void warningDialog(String feature) {
        logger.info(" warningDialog ...... ");
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Information Dialog");
        alert.setHeaderText(null);
        alert.setContentText("Not yet implemented ..." + feature);
        alert.showAndWait();
    }
}
