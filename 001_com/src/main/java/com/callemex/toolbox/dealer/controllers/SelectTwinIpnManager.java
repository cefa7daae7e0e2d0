/*
 * Chooses a role from the current token held by the Context singleton, opening a twin IPN
 * selection popup only when there is a choice to make. With more than one role the dialog is
 * loaded from FXML through getGuiceFxmlLoader for the given language, shown as a fixed-size
 * transparent window owned by the given scene's stage, and blocks until it closes. Otherwise the
 * first role is stored as the selected role directly. An IOException from loading is logged rather
 * than thrown.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.controllers.dialog.SelectTwinIpn;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class SelectTwinIpnManager extends AbstractManager {

    public SelectTwinIpnManager(Scene scene) {
        this.scene = scene;
    }

    public void showChangeIpnScreenIfMultipleRole(String langue, Scene pScene, BooleanProperty popupOpenedProperty) {

        // Example: a token with three roles opens the dialog, while a token with exactly one role
        // gets that role selected without opening any window.
        if (showTwinRoleScreen()) {
            showChangeIpnScreen(langue, pScene, popupOpenedProperty);
        } else {
            // An empty role list fails here with IndexOutOfBoundsException, because
            // showTwinRoleScreen only checks for more than one role.
            OktaRole selectedRole = Context.getInstance().currentTokenIdp().getListOfRoles().get(0);
            Context.getInstance().currentTokenIdp().setSelectedRole(selectedRole);
        }
    }

    public void showChangeIpnScreen(String langue, Scene pScene, BooleanProperty popupOpenedProperty) {

        try {
            logger.info(" showSelectTwinScreen ...... ");

            FXMLLoader fxmlLoader = getGuiceFxmlLoader(langue);
            InputStream fxmlInputStream = getClass().getClassLoader()
                    .getResourceAsStream("com/callemex/toolbox/dealer/fxml/Dialog/TwinIPNsOkta.fxml");
            Parent parent = fxmlLoader.load(fxmlInputStream);
            SelectTwinIpn controller = fxmlLoader.getController();
            // The window of pScene becomes the popup's owner, and it must be a Stage or the cast
            // throws.
            Stage primaryStage = (Stage) pScene.getWindow();
            controller.initSelectTwinView(popupOpenedProperty);

            // This local scene shadows the manager's scene field, which this method leaves
            // untouched.
            Scene scene = new Scene(parent, pScene.getWidth(), pScene.getHeight());
            // requireNonNull turns a missing stylesheet or icon resource into a
            // NullPointerException, which the IOException handler does not catch.
            scene.getStylesheets().add(Objects.requireNonNull(getClass().getClassLoader().getResource("com/callemex/toolbox/dealer/css/application.css")).toExternalForm());
            scene.setFill(null);

            // create the Dialog
            Stage stage = new Stage();
            stage.initOwner(primaryStage);
            stage.initModality(Modality.NONE);
            stage.initStyle(StageStyle.TRANSPARENT);

            // Equal minimum and maximum bounds fix the dialog at 980 by 560, whatever scene size
            // was chosen above.
            stage.setMinWidth(980.0);
            stage.setMinHeight(560.0);
            stage.setMaxWidth(980.0);
            stage.setMaxHeight(560.0);
            stage.setHeight(560.0);
            stage.setWidth(980.0);

            stage.setTitle("SelectTwin -" + this.getApplicationProperties().get("app.name"));
            stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/APP_NAME-setup-icon.bmp"))));
            stage.setScene(scene);

            Context.getInstance().setCurrentPopupStage(stage);

            initPopupModality(primaryStage, stage);

            // hidden while being laid out, shown again once ready
            stage.setOnShowing((WindowEvent event) -> stage.hide());
            stage.setOnShown((WindowEvent event) -> stage.show());

            // Blocks until the dialog closes, so showChangeIpnScreenIfMultipleRole returns only
            // after the dialog is dismissed.
            stage.showAndWait();

        } catch (IOException ex) {
            logger.error("Error showSelectTwinScreen : ", ex);
        }
    }


    /**
     * True only when more than one role is present, so lists of size zero or one both go to direct
     * selection of the first role.
     */
    private boolean showTwinRoleScreen() {
        List<OktaRole> oktaRoles = Context.getInstance().currentTokenIdp().getListOfRoles();
        return oktaRoles.size() > 1;
    }
}
