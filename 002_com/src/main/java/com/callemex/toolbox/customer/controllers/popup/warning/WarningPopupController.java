/*
 * Backs a two-button warning popup, such as asking whether to cancel a download. A public
 * no-argument initialize() is called by FXMLLoader after field injection. It gets the settings
 * service and ties both buttons' disabled state to processing. initPopupCancelDownloadView then
 * sets the texts from message keys, wires the buttons and returns the root pane's preferred size
 * for the manager to use as the window size. Each button stores the choice in confirm and closes
 * the window, and the manager reads isConfirm() once the window is gone.
 */
package com.callemex.toolbox.customer.controllers.popup.warning;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.controllers.AbstractController;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.utils.TextTransformUtils;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class WarningPopupController extends AbstractController{

	@FXML
	private Button warningPopupCancelButton;

	@FXML
	private Button warningPopupConfirmButton;

	@FXML
	private ImageView warningPopupImageView;

	@FXML
	private Label warningPopupTitle;

	@FXML
	private Label warningPopupMessage;

	/**
	 * Stays false unless Confirm is clicked, so the popup reads as a cancel when it closes any
	 * other way.
	 */
	private boolean confirm;

	/**
	 * While this is true, neither button can be clicked.
	 */
	private BooleanProperty processing = new SimpleBooleanProperty(false);

	private ISettingsService settingsService;

	public void initialize() {

		initializeDependencies();

		initializeBindings();

		TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
	}

	/**
	 * 
	 * @param primaryStage
	 * @param popupOpened
	 * @param title
	 * @param description
	 * @return
	 */
	public Rectangle initPopupCancelDownloadView(final Stage primaryStage, final BooleanProperty popupOpened, final String title, final String description) {

		// Inform that popup is opened
		popupOpened.setValue(true);

		// Get screen language
		String screenLanguage = settingsService.getUserLanguage();

		// The handlers capture primaryStage and popupOpened so that closePopup can restore the
		// main window and reset the flag.
		initializeListener(primaryStage,popupOpened);

		// Labels (texts)
		initializeLabels(screenLanguage,title,description);

		// Popup size
		return new Rectangle(parentAnchorPane.getPrefWidth(),parentAnchorPane.getPrefHeight());

	}

	/**
	 * 
	 * @return
	 */
	boolean isConfirm() {
		// Meaningful only after the popup has closed, which is when WarningPopupManager reads it.
		return confirm;
	}

	private void initializeDependencies(){

		Injector injector = GuiceInjector.getGlobalInjector();

		settingsService = injector.getInstance(ISettingsService.class);

	}

	private void initializeBindings() {

		warningPopupCancelButton.disableProperty().bind(processing);
		warningPopupConfirmButton.disableProperty().bind(processing);

	}

	/**
	 * 
	 * @param screenLanguage
	 * @param title
	 * @param description
	 */
	private void initializeLabels(final String screenLanguage,final String title,final String description) {

		// title and description are message keys, not display text; they are resolved in the
		// user's saved language.
		warningPopupTitle.setText(getMessage(title,screenLanguage));

		warningPopupMessage.setText(getMessage(description,screenLanguage));

		warningPopupConfirmButton.setText(getMessage("screen.popup.warning.button.confirm",screenLanguage));

		warningPopupCancelButton.setText(getMessage("screen.popup.warning.button.dismiss",screenLanguage));

	}

	/**
	 * 
	 * @param primaryStage
	 * @param popupOpened
	 */
	private void initializeListener(final Stage primaryStage,final BooleanProperty popupOpened) {

		// Event handler on cancel button
		warningPopupCancelButton.setOnAction((final ActionEvent event) -> {
			logger.info("Click on button cancel ...");

			confirm = false;
			closePopup(primaryStage, popupOpened, event);

		});

		warningPopupConfirmButton.setOnAction((final ActionEvent event) -> {
			logger.info("Click on button confirm ...");

			confirm= true;
			closePopup(primaryStage, popupOpened, event);

		});


	}

	/**
	 * 
	 * @param primaryStage
	 * @param popupOpened
	 * @param event
	 */
	private void closePopup(final Stage primaryStage, final BooleanProperty popupOpened, final ActionEvent event) {

		Node source = (Node) event.getSource();
		// The window to close is found from the clicked button's scene, so no stage reference has
		// to be stored.
		Stage stage = (Stage) source.getScene().getWindow();
		primaryStage.show();
		Context.getInstance().setCurrentPopupStage(null);
		stage.close();
		// Reset last, so anything listening to this flag sees the popup already closed and the
		// Context slot already cleared.
		popupOpened.setValue(false);

	}

}
