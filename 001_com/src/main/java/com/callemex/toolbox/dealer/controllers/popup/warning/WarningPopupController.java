/*
 * Drives a confirm-or-dismiss warning popup. After FXML loading, initialize takes the settings
 * service from the global Guice injector and ties both buttons' disabled state to processing. The
 * opener then calls initPopupUpdateReportView, which marks popupOpened true, fills the title,
 * message and button texts in the preferred language, and wires the buttons. Either button stores
 * the choice in confirm and runs closePopup, which shows the owner stage again, clears the
 * context's popup stage and sets popupOpened back to false. isConfirm reads the choice afterwards.
 */
package com.callemex.toolbox.dealer.controllers.popup.warning;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.controllers.AbstractController;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.ISettingsService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class WarningPopupController extends AbstractController {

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

	private boolean confirm;

	/**
	 * While this is true, both buttons are disabled through the bindings made in
	 * initializeBindings.
	 */
	private BooleanProperty processing = new SimpleBooleanProperty(false);

	/**
	 * 
	 * Initialize fxml controller
	 * 
	 */
	public void initialize() {

		initializeDependencies();
		initializeBindings();

	}

	/**
	 * Must run after initialize, because it uses settingsService. Title and description go through
	 * getMessage, just like the fixed button keys.
	 */
	void initPopupUpdateReportView(Stage primaryStage, BooleanProperty popupOpened, String title, String description) {

		popupOpened.setValue(true);
		String screenLanguage = settingsService.getCodeLanguagePrefrence();

		initializeListener(primaryStage, popupOpened);
		initializeLabels(screenLanguage, title, description);
	}

	/**
	 * @return the confirm
	 */
	boolean isConfirm() {
		// Stays false until the confirm button is clicked.
		return confirm;
	}

	private void initializeDependencies() {
		Injector injector = GuiceInjector.getGlobalInjector();
		this.settingsService = injector.getInstance(ISettingsService.class);
	}

	private void initializeBindings() {
		warningPopupCancelButton.disableProperty().bind(processing);
		warningPopupConfirmButton.disableProperty().bind(processing);
	}

	private void initializeLabels(String screenLanguage, String title, String description) {

		warningPopupTitle.setText(getMessage(title, screenLanguage));
		warningPopupMessage.setText(getMessage(description, screenLanguage));

		warningPopupConfirmButton.setText(getMessage("screen.popup.warning.button.confirm", screenLanguage));
		warningPopupCancelButton.setText(getMessage("screen.popup.warning.button.dismiss", screenLanguage));

	}

	private void initializeListener(Stage primaryStage, BooleanProperty popupOpened) {

		warningPopupCancelButton.setOnAction(event -> {
			logger.info("Click on button cancel ...");
			confirm = false;
			closePopup(primaryStage, popupOpened, event);
		});

		warningPopupConfirmButton.setOnAction(event -> {
			logger.info("Click on button confirm ...");
			confirm = true;
			closePopup(primaryStage, popupOpened, event);
		});

	}

	/**
	 * The popup stage is found from the clicked button's window rather than from a stored field.
	 * popupOpened is reset last, after the stage is closed.
	 */
	private void closePopup(Stage primaryStage, BooleanProperty popupOpened, ActionEvent event) {
		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		primaryStage.show();
		Context.getInstance().setCurrentPopupStage(null);
		stage.close();
		popupOpened.setValue(false);
	}

}
