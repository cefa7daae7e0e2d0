/*
 * Opens the update report as a fixed-size, transparent popup window owned by the window that fired
 * the triggering event, or swaps the current scene's root to the updates list screen. Both paths
 * load an FXML view through getGuiceFxmlLoader for the given language, pass the loaded controller
 * its data and the reading direction, and log any IOException instead of throwing it. The popup
 * path stores the popup stage in the shared Context singleton before showing it, then blocks in
 * showAndWait until the popup closes.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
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
import javafx.stage.WindowEvent;

public class PopupUpdateReportManager extends AbstractManager {

    private final static int MIN_WIDTH = 845;
    private final static int MIN_HIGHT = 450;

    public PopupUpdateReportManager(Scene pScene) {
        this.scene = pScene;
    }

    public void showPopupUpdateReportView(String langue, ActionEvent event, boolean isConfirmation, UpdatesListDescriptionEntity entity, BooleanProperty popupOpenedProperty) {

        try {
            logger.info(" showPopupUpdateReportView ...... ");

            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
            InputStream fxmlInputStream = getClass().getClassLoader()
                    .getResourceAsStream("com/callemex/toolbox/dealer/fxml/PopupUpdateReport.fxml");

            Parent parent = fxmlLoader.load(fxmlInputStream);
            PopupUpdateReportController controller = fxmlLoader.getController();

            // The event source must be a Node inside a scene shown in a Stage, or the cast throws
            // an unchecked exception that the IOException handler below does not catch.
            Node source = (Node) event.getSource();
            Scene primaryScene = source.getScene();
            Stage primaryStage = (Stage) primaryScene.getWindow();

            // The controller receives this manager, the primary stage and the shared
            // popupOpenedProperty before the popup scene is built.
            controller.initPopupUpdateReportView(this, isConfirmation, entity, primaryStage, popupOpenedProperty);
            controller.initLeftToRightReadDirrection(isRightToLeftLanguage(langue));

            // The initial scene size copies the primary scene, but the equal minimum and maximum
            // bounds set below fix the window at 845 by 450.
            Scene pScene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());
            pScene.getStylesheets().add(getClass().getClassLoader().getResource("com/callemex/toolbox/dealer/css/application.css").toExternalForm());
            // A null fill combined with the TRANSPARENT stage style leaves visible only what the
            // FXML root itself paints.
            pScene.setFill(null);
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

            stage.setScene(pScene);

            // The stage is stored in the shared Context singleton before it is shown, so code that
            // reads the current popup stage gets this one.
            Context.getInstance().setCurrentPopupStage(stage);

            initPopupModality(primaryStage, stage);

            // hidden while being laid out, shown again once ready
            stage.setOnShowing((WindowEvent ev) -> stage.hide());
            stage.setOnShown((WindowEvent ev) -> stage.show());

            // Blocks the calling event handler until the popup closes; like any showAndWait call,
            // it must run on the JavaFX application thread.
            stage.showAndWait();
        } catch (IOException ex) {
            // A failed FXML load is only logged, so the caller returns normally and no popup
            // appears.
            logger.error("Error showPopupUpdateReportView : {}", ex.getMessage(), ex);
        }
    }

    public void showUpdatesListView(String langue, String updateReportError, boolean isDismiss) {
        logger.info(" showUpdatesListView ...... ");

        try {
            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
            InputStream fxmlInputStream = getClass().getClassLoader()
                    .getResourceAsStream("com/callemex/toolbox/dealer/fxml/UpdatesList.fxml");

            // Unlike the popup path, this replaces the root of the manager's own scene, so the
            // updates list takes over the current window.
            scene.setRoot(fxmlLoader.load(fxmlInputStream));

            UpdatesListController controller = fxmlLoader.getController();
            // A new UpdatesListManager is built on the same scene, and the error text and dismiss
            // flag are passed through unchanged.
            controller.initUpdatesListView(new UpdatesListManager(getScene()), true, updateReportError, isDismiss);
            controller.initLeftToRightReadDirrection(isRightToLeftLanguage(langue));

        } catch (IOException ex) {
            logger.error("Error showUpdatesListView : {}", ex.getMessage(), ex);
        }
    }
}
