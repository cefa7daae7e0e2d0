/*
 * Loads the help view from an FXML resource and shows it in a transparent, fixed-size window owned
 * by the stage of the node that fired the event. Before the view is shown, its controller receives
 * the popup-opened property and the reading direction for the chosen language. The new stage is
 * recorded as the current popup in the shared Context and then shown with a blocking call. A
 * failure to read the FXML is logged rather than rethrown.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.model.Context;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;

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

/**
 * This class is used to display the help screen
 */
public class HelpManager extends AbstractManager {

    /**
     * Constructor
     *
     * @param scene the default scene
     */
    public HelpManager(final Scene scene) {
        this.scene = scene;
    }

    /**
     * Show the help view
     *
     * @param langue     The user chosen language code
     * @param event      the action who calls this method
     * @param popupOpenedProperty the information that a popup is opened
     */
    public void showHelpScreen(final String langue, final ActionEvent event, final BooleanProperty popupOpenedProperty) {
        try {
            logger.info(" showHelpScreen ...... ");
            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);

            // A missing resource fails here with a NullPointerException carrying this message; the
            // IOException handler below does not catch it, so it reaches the caller.
            URL fxmlUrl = Objects.requireNonNull(getClass()
                                                         .getClassLoader()
                                                         .getResource("com/callemex/toolbox/dealer/fxml/Help.fxml"), "Error showHelpScreen : fxml not found");

            fxmlLoader.setLocation(fxmlUrl);
            Parent parent = (Parent) fxmlLoader.load();

            HelpController controller = (HelpController) fxmlLoader.getController();

            // The owner stage is found by walking from the clicked node to its scene and window,
            // so the event source must be a Node inside a Stage or these casts throw
            // ClassCastException.
            Node source = (Node) event.getSource();
            Scene primaryScene = source.getScene();
            Stage primaryStage = (Stage) primaryScene.getWindow();

            controller.initHelpView(popupOpenedProperty);
            // Initialize the orientation for right-to-left languages
            controller.initLeftToRightReadDirrection(isRightToLeftLanguage(langue));

            // This scene starts at the primary scene's size, but the stage limits set below
            // override it.
            Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());

            // Add the CSS file
            scene.getStylesheets()
                    .add(getClass().getClassLoader()
                                 .getResource("com/callemex/toolbox/dealer/css/application.css")
                                 .toExternalForm());
            // A null fill together with the TRANSPARENT stage style lets areas the root does not
            // paint show through.
            scene.setFill(null);

            // Create and configure the help stage
            Stage stage = new Stage();
            stage.initOwner(primaryStage);
            stage.initModality(Modality.NONE);
            stage.initStyle(StageStyle.TRANSPARENT);
            // Equal minimum, maximum and current sizes pin the window to 980 by 560, so it cannot
            // be resized.
            stage.setMinWidth(980.0);
            stage.setMinHeight(560.0);
            stage.setMaxWidth(980.0);
            stage.setMaxHeight(560.0);
            stage.setHeight(560.0);
            stage.setWidth(980.0);
            stage.setTitle("Help -" + getApplicationProperties().get("app.name"));
            stage.getIcons()
                    .add(new Image(getClass().getClassLoader()
                                           .getResourceAsStream("com/callemex/toolbox/dealer/images/APP_NAME-setup-icon.bmp")));
            stage.setScene(scene);
            Context.getInstance()
                    .setCurrentPopupStage(stage);
            initPopupModality(primaryStage, stage);
            stage.setOnShowing(windowEvent -> stage.hide());
            stage.setOnShown(windowEvent -> stage.show());
            // showAndWait blocks until the help stage closes, so this method returns only after
            // the user closes the help window.
            stage.showAndWait();

        } catch (IOException ex) {
            // Only the IOException from loading is handled; the method then returns without
            // showing a window.
            logger.error("Error showHelpScreen : {}", ex);
        }
    }
}
