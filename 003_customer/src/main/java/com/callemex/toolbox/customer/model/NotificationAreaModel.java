/*
 * Drives a notification bar made of a grid pane, a progress indicator, a label and a close button,
 * restyling it for error, success, warning or loading. Each public show method passes its state to
 * showNotificationMessage, which picks inline colours and a close button class, swaps which child
 * controls are shown, and then opens the area through setNotificationAreaVisible. The close button
 * calls that same method to hide the area again.
 */
package com.callemex.toolbox.customer.model;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;

public class NotificationAreaModel {

	/**
	 * Replaces NOTIFICATION_GRID_CLASS on the grid while loading, because the loading branch
	 * clears the grid classes a second time before adding this one.
	 */
	private static final String NOTIFICATION_CLASS_LOADING = "notificationLoading";
	private static final String NOTIFICATION_GRID_CLASS = "notificationGrid";

	@FXML
	protected ProgressIndicator textFlowGenericNotificationIdProgressIndicator;
	@FXML
	protected Label textFlowGenericNotificationIdText;
	@FXML
	protected Button textFlowGenericNotificationIdCloseButton;
	@FXML
	protected GridPane gridPaneGenericNotificationId;

	private enum Notification {
		WARNING, ERROR, SUCCESS, LOADING;
	}

	public NotificationAreaModel(GridPane gridPaneGenericNotificationId, ProgressIndicator textFlowGenericNotificationIdProgressIndicator,
			Label textFlowGenericNotificationIdText, Button textFlowGenericNotificationIdCloseButton) {
		this.gridPaneGenericNotificationId = gridPaneGenericNotificationId;
		this.textFlowGenericNotificationIdProgressIndicator = textFlowGenericNotificationIdProgressIndicator;
		this.textFlowGenericNotificationIdText = textFlowGenericNotificationIdText;
		this.textFlowGenericNotificationIdCloseButton = textFlowGenericNotificationIdCloseButton;
	}

	public void showErrorMessage(final String message) {
		showNotificationMessage(Notification.ERROR, message);
	}

	public void showSuccessMessage(final String message) {
		showNotificationMessage(Notification.SUCCESS, message);
	}

	public void showWarningMessage(final String message) {
		showNotificationMessage(Notification.WARNING, message);
	}

	public void showLoadingMessage() {
		showNotificationMessage(Notification.LOADING, "");
	}

	private void showNotificationMessage(final Notification type, final String message) {
		String backgroundColor = "";
		String textColor = "";
		String closeButtonClass = "";
		// Each state picks a grid background, a label text fill and a close button class. LOADING
		// sets no button class because the button is hidden in that state.
		switch (type) {
		case ERROR:
			backgroundColor = "#f8d6d4;";
			textColor = "#df3229";
			closeButtonClass = "textFlowGenericNotificationIdCloseRedButton";
			break;
		case SUCCESS:
			backgroundColor = "#DBFEDB;";
			textColor = "#09a426";
			closeButtonClass = "textFlowGenericNotificationIdCloseGreenButton";
			break;
		case WARNING:
			backgroundColor = "#F2D2BC;";
			textColor = "#eea00f";
			closeButtonClass = "textFlowGenericNotificationIdCloseRedButton";
			break;
		case LOADING:
			backgroundColor = "#e5e5e5;";
			textColor = "#696969";
			break;
		}

		// Only the indicator, label and button are checked. If any of them is null the call
		// changes nothing and the area stays as it was.
		if (textFlowGenericNotificationIdProgressIndicator != null && textFlowGenericNotificationIdText != null
				&& textFlowGenericNotificationIdCloseButton != null) {
			// Clearing first stops classes from an earlier notification from piling up on the
			// button and the grid.
			textFlowGenericNotificationIdCloseButton.getStyleClass().clear();
			gridPaneGenericNotificationId.getStyleClass().clear();
			gridPaneGenericNotificationId.setStyle("-fx-background-color: " + backgroundColor);
			gridPaneGenericNotificationId.getStyleClass().add(NOTIFICATION_GRID_CLASS);
			textFlowGenericNotificationIdCloseButton.getStyleClass().add(closeButtonClass);
			if (Notification.LOADING.equals(type)) {
				textFlowGenericNotificationIdProgressIndicator.setVisible(true);
				// setManaged is switched together with setVisible so that hidden controls take no
				// room in the grid layout.
				textFlowGenericNotificationIdProgressIndicator.setManaged(true);
				textFlowGenericNotificationIdText.setVisible(false);
				textFlowGenericNotificationIdCloseButton.setVisible(false);
				textFlowGenericNotificationIdText.setManaged(false);
				textFlowGenericNotificationIdCloseButton.setManaged(false);
				gridPaneGenericNotificationId.getStyleClass().clear();
				gridPaneGenericNotificationId.getStyleClass().add(NOTIFICATION_CLASS_LOADING);

			} else {
				textFlowGenericNotificationIdProgressIndicator.setVisible(false);
				textFlowGenericNotificationIdProgressIndicator.setManaged(false);
				textFlowGenericNotificationIdText.setVisible(true);
				textFlowGenericNotificationIdCloseButton.setVisible(true);
				textFlowGenericNotificationIdText.setManaged(true);
				textFlowGenericNotificationIdCloseButton.setManaged(true);
				textFlowGenericNotificationIdText.setText(message);
				textFlowGenericNotificationIdText.setStyle("-fx-text-fill: " + textColor);
				// The handler is replaced on every call, so the button holds a single action, and
				// that action hides the whole area.
				textFlowGenericNotificationIdCloseButton.setOnAction(actionEvent -> setNotificationAreaVisible(false));
			}
			setNotificationAreaVisible(true);
		}
	}

	/**
	 * Showing sets a preferred height of 75 and hiding sets 0. Visible and managed are switched
	 * together so that a hidden area neither draws nor keeps its space. Nothing happens while the
	 * grid pane is null.
	 */
	public void setNotificationAreaVisible(final boolean visible) {
		if (gridPaneGenericNotificationId != null) {
			if (visible) {
				gridPaneGenericNotificationId.setPrefHeight(75d);
			} else {
				gridPaneGenericNotificationId.setPrefHeight(0d);
			}
			gridPaneGenericNotificationId.setVisible(visible);
			gridPaneGenericNotificationId.setManaged(visible);
		}
	}
}
