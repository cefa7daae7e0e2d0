/*
 * Loads the format-USB FXML through a Guice-aware loader, lets FormatUsbController set up its
 * handlers, labels and bindings and return its preferred size, then shows that view in a
 * transparent stage owned by the caller's window. The stage is registered in the shared Context so
 * that the controller's Cancel and Done handlers can clear that entry when they close it. If the
 * FXML fails to load, the error is only logged and no popup is shown.
 */
package com.callemex.toolbox.customer.controllers.formatusb;

import com.callemex.toolbox.customer.controllers.AbstractManager;
import com.callemex.toolbox.customer.controllers.displaymap.ObservableUsbDevice;
import com.callemex.toolbox.customer.model.Context;

import java.io.IOException;
import java.io.InputStream;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class FormatUsbManager extends AbstractManager {

    /**
     * Instantiates a new format usb manager.
     *
     * @param pScene the scene
     */
    public FormatUsbManager(Scene pScene) {
        this.scene = pScene;
    }

    /**
     * Show format usb popup.
     *
     * @param language the language
     * @param popupOpened the popup opened
     * @param event the event
     * @param selectedUsbDeviceProperty the selected usb device property
     */
    public void showFormatUsbPopup(String language, BooleanProperty popupOpened, ActionEvent event, ObservableUsbDevice selectedUsbDeviceProperty) {
        logger.info("Showing format USB popup ...");

        FXMLLoader fxmlLoader = getGuiceFxmlLoader(language);
        final String formatUsbFXML = "com/callemex/toolbox/customer/fxml/FormatUsb/FormatUsb.fxml";
        // The class loader resolves this path from the classpath root, which is why it has no
        // leading slash.
        InputStream fxmlInputStream = getClass().getClassLoader().getResourceAsStream(formatUsbFXML);
        Parent parent;
        try {
            parent = fxmlLoader.load(fxmlInputStream);

            final FormatUsbController formatUsbController = (FormatUsbController) fxmlLoader.getController();
            // This has to come after load, because the controller and its injected FXML fields
            // only exist then; the call also sets popupOpened to true before the stage is built.
            final Rectangle popupFormatUsb = formatUsbController.initFormatUsbView(popupOpened, language, selectedUsbDeviceProperty);

            Node source = (Node) event.getSource();
            final Scene primaryScene = source.getScene();
            final Stage primaryStage = (Stage) primaryScene.getWindow();
            // The popup scene takes the full size of the caller's scene, but the stage itself is
            // sized further down from the controller's rectangle.
            final Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());
            scene.getStylesheets().add(getClass().getClassLoader().getResource("com/callemex/toolbox/customer/css/application.css").toExternalForm());

            // Set background transparent ...
            scene.setFill(null);

            final Stage stage = new Stage();
            stage.initOwner(primaryStage);
            stage.initModality(Modality.NONE);
            stage.initStyle(StageStyle.TRANSPARENT);
            stage.setResizable(false);
            stage.setTitle("Format USB");
            stage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/APP_NAME-setup-icon.png")));
            stage.setScene(scene);

            // Register the popup stage in the context ...
            Context.getInstance().setCurrentPopupStage(stage);

            // Set stage size ...
            stage.setWidth(popupFormatUsb.getWidth());
            stage.setHeight(popupFormatUsb.getHeight());

            initPopupModality(primaryStage, stage);

            stage.setOnShowing(ev -> stage.hide());
            stage.setOnShown(ev -> stage.show());

            // The calling event handler is blocked until the popup is closed by the controller's
            // Cancel or Done handler.
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Unable to load {} : {}", formatUsbFXML, e);
        }

    }
}
