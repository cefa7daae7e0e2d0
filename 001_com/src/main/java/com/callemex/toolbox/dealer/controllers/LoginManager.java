package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.model.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * This class is used to display the login panel
 */
public class LoginManager extends AbstractManager {

    /**
     * Constructor
     *
     * @param scene the default scene
     */
    public LoginManager(final Scene scene) {
        this.scene = scene;
    }

    /**
     * Show a login panel
     *
     * @param langue The user chosen language code
     */
    public void showLoginScreen(final String langue) {
        try {
            logger.info(" showLoginScreen ...... ");
            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
            InputStream fxmlInputStream = getClass().getClassLoader()
                    .getResourceAsStream("com/callemex/toolbox/dealer/fxml/Login.fxml");
            // The Login.fxml root replaces the scene's root in place, so the window is reused
            // rather than recreated.
            scene.setRoot((Parent) fxmlLoader.load(fxmlInputStream));
            final LoginController controller = fxmlLoader.getController();
            // initManager needs its controls already injected, so it must run after load().
            controller.initManager(this);
            // Initialize the orientation for right-to-left languages
            controller.initLeftToRightReadDirrection(isRightToLeftLanguage(langue));
        } catch (IOException ex) {
            // On failure the scene keeps its previous root and the error is only logged.
            logger.error("Error showLoginScreen : {}", ex.getMessage(), ex);
        }
    }


    /**
     * Show the update list view
     *
     * @param langue The user chosen language code
     */
    public void showUpdatesListView(final String langue) {
        logger.info(" showUpdatesListView ...... ");
        try {
            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);

            InputStream fxmlInputStream = getClass().getClassLoader()
                    .getResourceAsStream("com/callemex/toolbox/dealer/fxml/UpdatesList.fxml");
            scene.setRoot((Parent) fxmlLoader.load(fxmlInputStream));

            final UpdatesListController controller = fxmlLoader.getController();
            // init the list of vehicle
            Context.getInstance().currentListOfVehicles().clear();
            Context.getInstance().setListSelectedUpdates(new ArrayList<>());
            // The list manager wraps the same scene, so navigation from the list view replaces
            // this root too.
            controller.initUpdatesListView(new UpdatesListManager(scene), false, null, false);
            // Initialize the orientation for right-to-left languages
            controller.initLeftToRightReadDirrection(isRightToLeftLanguage(langue));
        } catch (IOException ex) {
            logger.error("Error showUpdatesListView : {}", ex.getMessage(), ex);
        }
    }
}
