/*
 * Shows a warning popup and reacts to its answer. The popup either asks to discard changes or
 * warns about installing or uninstalling a country. Texts and button handlers depend on the
 * current screen name stored in the shared Context singleton and on the two install and uninstall
 * flags. initPopupDiscardChangesView must run after FXML injection, because it sets texts and
 * handlers on the injected controls. Both buttons close the popup window, update the Context, and
 * set the caller's open flag back to false.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.controllers.displaymap.DisplayMapControllerRefactored;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.utils.TextTransformUtils;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import javax.inject.Inject;

public class PopupDiscardChangesController extends AbstractController {

	/**
	 * These are compared with Context.getCurrentScreen(); when the current screen matches neither,
	 * initPopupDiscardChangesView sets no button handlers.
	 */
	private static final String MANAGE_COUNTRIES = "MANAGE_COUNTRIES";

	private static final String DOWNLOAD_UPDATES = "DOWNLOAD_UPDATES";

	@FXML
	private Button popupWarningSelectionButtonCancel;

	@FXML
	private Button popupWarningSelectionButtonConfirm;

	@FXML
	private Label popupTextTitle;

	@FXML
	private Label popupTextTip;

	@FXML
	private ImageView popupImage;

	// Inject ISettingsService instance
	private ISettingsService settingsService;

	/**
	 * Constructor with Guice injection mechanism
	 * 
	 * @param service the ISettingsService implementation
	 */
	@Inject
	public PopupDiscardChangesController(ISettingsService service) {
		settingsService = service;
	}

	/**
	 * This method starts the asynchronous text transformation of the view
	 */
	@Override
	public void initialize() {

		// parentAnchorPane is inherited from AbstractController and is the root of the loaded
		// view.
		TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
	}

	/**
	 * Sets the open flag to true before wiring the handlers, and each handler clears it through
	 * closeStage. Returns the root pane's preferred size, which the caller may use to size the
	 * popup window.
	 */
	public Rectangle initPopupDiscardChangesView(BooleanProperty isPopupDiscardChangesOpen,
			List<UpdateRootEntity> listOfUpdateEntity, CountryEntity selectedContry,
			DisplayMapControllerRefactored displayMapcontroller, boolean isDisplayPopupInstallation,
			boolean isDisplayPopupUninstallation) {

		logger.info("Init. PopupDiscardChangesView ...");

		setPopupText(isDisplayPopupInstallation, isDisplayPopupUninstallation);

		isPopupDiscardChangesOpen.setValue(true);

		// A discard popup raised from the download updates screen: cancel stays there, and confirm
		// resets the update selection and moves on.
		if (DOWNLOAD_UPDATES.equals(Context.getInstance().getCurrentScreen())) {
			popupWarningSelectionButtonCancel.setOnAction(event -> {
				logger.debug("Closing warning popup and go back to {}", DOWNLOAD_UPDATES);
				Context.getInstance().setCurrentScreen(DOWNLOAD_UPDATES);
				closeStage(isPopupDiscardChangesOpen);
				// This runs after closeStage, so the Context records the cancelled tab change once
				// the popup is already closed.
				Context.getInstance().setTabChangeCancelled(true);
			});

			popupWarningSelectionButtonConfirm.setOnAction(event -> {
				logger.debug("Closing warning popup and go to {}", MANAGE_COUNTRIES);
				setUpdateToInitialState(listOfUpdateEntity);
				Context.getInstance().setCurrentScreen(MANAGE_COUNTRIES);
				closeStage(isPopupDiscardChangesOpen);
			});
		} else if (MANAGE_COUNTRIES.equals(Context.getInstance().getCurrentScreen())) {

			// With neither flag set this is a discard popup on the manage countries screen, and
			// confirm switches to download updates.
			if (!isDisplayPopupInstallation && !isDisplayPopupUninstallation) {
				popupWarningSelectionButtonCancel.setOnAction(event -> {
					Context.getInstance().setCurrentScreen(MANAGE_COUNTRIES);
					closeStage(isPopupDiscardChangesOpen);

					Context.getInstance().setTabChangeCancelled(true);
				});

				popupWarningSelectionButtonConfirm.setOnAction(event -> {
					Context.getInstance().setCurrentScreen(DOWNLOAD_UPDATES);
					closeStage(isPopupDiscardChangesOpen);
				});
			} else {
				// Cancel undoes the checkbox change: an install warning unselects the country and
				// an uninstall warning reselects it. If both flags are true, the install branch
				// wins.
				popupWarningSelectionButtonCancel.setOnAction(event -> {

					closeStage(isPopupDiscardChangesOpen);

					if (isDisplayPopupInstallation) {
						selectedContry.selectedProperty().set(false);
					} else if (isDisplayPopupUninstallation) {
						selectedContry.selectedProperty().set(true);
					}

					Task<String> task = setRefreshStar(displayMapcontroller);
					task.setOnFailed(errorEvent -> {
						logger.error("Failed to refresh the star selection");
					});

					// A daemon thread does not keep the JVM alive, and a failed refresh is only
					// logged.
					Thread thread = new Thread(task);
					thread.setDaemon(true);
					thread.start();
				});

				popupWarningSelectionButtonConfirm.setOnAction(event -> {
					closeStage(isPopupDiscardChangesOpen);
				});
			}
		}

		return new Rectangle(parentAnchorPane.getPrefWidth(), parentAnchorPane.getPrefHeight());
	}

	private void closeStage(BooleanProperty isPopupDiscardChangesOpen) {
		// The window is found through the cancel button, so both buttons must share that scene.
		// The Context popup stage is cleared before the window closes.
		final Stage stage = (Stage) popupWarningSelectionButtonCancel.getScene().getWindow();
		Context.getInstance().setCurrentPopupStage(null);
		isPopupDiscardChangesOpen.setValue(false);
		stage.close();
	}

	private void setUpdateToInitialState(List<UpdateRootEntity> listOfUpdateEntity) {
		// The early return on an empty list keeps get(0) below from throwing.
		if (listOfUpdateEntity.isEmpty()) {
			return;
		}

		listOfUpdateEntity.forEach(updateEntity -> updateEntity.selectedProperty().set(false));

		Optional<UpdateRootEntity> optionalMapFull = listOfUpdateEntity.stream()
				.filter(UpdateRootEntity::isFullMapUpdate).findFirst();

		// Every entry is unselected first, then one is reselected. With [partial, full], the
		// full-map entry is selected. With three entries that include a full map, the first entry
		// is selected instead.
		if (listOfUpdateEntity.size() == 2 && optionalMapFull.isPresent()) {
			UpdateRootEntity mapFull = optionalMapFull.get();
			mapFull.selectedProperty().set(true);

		} else {
			listOfUpdateEntity.get(0).selectedProperty().set(true);
		}
	}

	/**
	 * Install and uninstall texts are only used on the manage countries screen. Any other case
	 * gets the discard text, the warning image and a title. Only the discard branch sets the
	 * title. The install labels keep their case, while the uninstall and discard labels are
	 * uppercased with Locale.ENGLISH, so the result does not depend on the default locale.
	 */
	private void setPopupText(boolean isDisplayPopupInstallation, boolean isDisplayPopupUninstallation) {
		if (MANAGE_COUNTRIES.equals(Context.getInstance().getCurrentScreen()) && isDisplayPopupInstallation) {

			logger.debug("Showing INSTALL warning popup from " + MANAGE_COUNTRIES + " tab");
			popupTextTip.setText(
					getMessage("screen.display.map.popup.warning.message.install.tip", settingsService.getUserLanguage()));
			popupWarningSelectionButtonConfirm
					.setText(getMessage("labels.common.yes", settingsService.getUserLanguage()));
			popupWarningSelectionButtonCancel.setText(getMessage("labels.common.no", settingsService.getUserLanguage()));

		} else if (MANAGE_COUNTRIES.equals(Context.getInstance().getCurrentScreen()) && isDisplayPopupUninstallation) {
			logger.debug("Showing UNINSTALL warning popup from " + MANAGE_COUNTRIES + " tab");
			popupTextTip.setText(
					getMessage("screen.display.map.popup.warning.message.uninstall.tip", settingsService.getUserLanguage()));
			popupWarningSelectionButtonConfirm
					.setText(getMessage("labels.common.yes", settingsService.getUserLanguage()).toUpperCase(Locale.ENGLISH));
			popupWarningSelectionButtonCancel
					.setText(getMessage("labels.common.no", settingsService.getUserLanguage()).toUpperCase(Locale.ENGLISH));
		} else {
			logger.debug("Showing DISCARD warning popup from {} tab", Context.getInstance().getCurrentScreen());
			popupImage.imageProperty()
					.set(new Image(getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/warning.png")));

			popupTextTip.setText(getMessage("screen.display.map.popup.warning.message.discard.tip",
					settingsService.getUserLanguage()));

			popupTextTitle.setText(getMessage("screen.display.map.popup.warning.message.discard.title",
					settingsService.getUserLanguage()));

			popupWarningSelectionButtonConfirm
					.setText(getMessage("screen.display.map.popup.warning.button.confirm", settingsService.getUserLanguage())
							.toUpperCase(Locale.ENGLISH));
			popupWarningSelectionButtonCancel
					.setText(getMessage("screen.display.map.download.cancel", settingsService.getUserLanguage())
							.toUpperCase(Locale.ENGLISH));
		}
	}

	/**
	 * The task's result is always null; callers only use its failure handler.
	 */
	private Task<String> setRefreshStar(DisplayMapControllerRefactored controller) {
		return new Task<String>() {
			@Override
			protected String call() throws Exception {
				controller.getMapListFxmlController().refreshTreeView();
				return null;
			}
		};

	}

}
