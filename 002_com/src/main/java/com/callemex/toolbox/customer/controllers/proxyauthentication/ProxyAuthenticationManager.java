package com.callemex.toolbox.customer.controllers.proxyauthentication;

import com.callemex.toolbox.customer.controllers.AbstractManager;
import com.callemex.toolbox.customer.model.Context;

import java.io.IOException;
import java.io.InputStream;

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
 * Manager for the Proxy authentication popup.
 *
 */
public class ProxyAuthenticationManager extends AbstractManager {

	/**
	 * Constructor.
	 *
	 * @param scene
	 *            the current stage's scene
	 */
	public ProxyAuthenticationManager(Scene scene) {
		this.scene = scene;
	}

	/**
	 * Shows the popup for proxy authentication.
	 *
	 */
	public void showProxyAuthenticationPopup(String languageLocal, BooleanProperty popupOpened, final BooleanProperty retryOperation) {
		logger.info("Showing proxy authentication popup ...");
		// Retrieval of fxml loader related to internationalization
		FXMLLoader fxmlLoader = getGuiceFxmlLoader(languageLocal);
		// A missing resource gives a null stream, which the loader does not treat as an
		// IOException.
		InputStream fxmlInputStream = this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/fxml/ProxyAuthentication/ProxyAuthentication.fxml");
		try {
			// Loading of fxml
			final Parent parent = (Parent) fxmlLoader.load(fxmlInputStream);
			final ProxyAuthenticationController proxyAuthenticationController = fxmlLoader.getController();
			// Initialization of fxml elements
			final Rectangle popupProxyAuthentication = proxyAuthenticationController.initProxyAuthenticationPopup(popupOpened, languageLocal, retryOperation);
			// The owner of the current popup
			final Scene primaryScene = scene;
			final Stage primaryStage = (Stage) primaryScene.getWindow();
			// Creation of a new scene from the fxml root node
			final Scene scene = new Scene(parent, primaryScene.getWidth(), primaryScene.getHeight());
			// Adding the stylesheet application.css
			scene.getStylesheets().add(this.getClass().getClassLoader().getResource("com/callemex/toolbox/customer/css/application.css").toExternalForm());
			// Transparent background for the scene
			scene.setFill(null);
			final Stage stage = new Stage();
			stage.initOwner(primaryStage);
			// Modality is NONE here; initPopupModality is what handles the overlay over the owner
			// window.
			stage.initModality(Modality.NONE);
			stage.initStyle(StageStyle.TRANSPARENT);
			stage.setResizable(false);
			stage.setTitle("Proxy authentication");
			stage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/APP_NAME-setup-icon.png")));
			stage.setScene(scene);
			Context.getInstance().setCurrentPopupStage(stage);
			// Setting the size of the popup
			stage.setWidth(popupProxyAuthentication.getWidth());
			stage.setHeight(popupProxyAuthentication.getHeight());
			// Manages modal overlay over the primary scene (window)
			initPopupModality(primaryStage, stage);
			// The stage is hidden while showing and shown again once shown; both handlers run on
			// each showAndWait.
			stage.setOnShowing(ev -> stage.hide());
			stage.setOnShown(ev -> stage.show());
			// This blocks until the popup closes, so the caller can read popupOpened and
			// retryOperation right afterwards.
			stage.showAndWait();
		} catch (IOException e) {
			// Load failures are only logged, so the popup never appears and the flags stay as the
			// caller left them.
			logger.error("Unable to load {} : {}", "com/callemex/toolbox/customer/fxml/ProxyAuthentication/ProxyAuthentication.fxml", e);
		}
	}

}
