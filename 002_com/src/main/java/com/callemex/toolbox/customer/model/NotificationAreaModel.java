/*
 * Drives a notification strip built from a grid pane, a progress indicator, a text flow and a
 * close button, all passed into the constructor. The four public show methods all go through
 * showNotificationMessage. That method picks a background colour, a text colour and a close-button
 * style class for the type, restyles the grid, replaces the Text children of the text flow, and
 * switches which nodes are visible and managed. Loading shows only the spinner. The other types
 * show the message, split into Text nodes with links by TextTransformUtils, and a close button
 * that hides the strip. setNotificationAreaVisible changes the grid's preferred height, visibility
 * and managed state together.
 */
package com.callemex.toolbox.customer.model;

import com.callemex.toolbox.customer.utils.TextTransformUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Define model for notification
 */

public class NotificationAreaModel {

    /**
     * Style class that replaces the grid class while loading is shown.
     */
    private static final String NOTIFICATION_CLASS_LOADING = "notificationLoading";
    private static final String NOTIFICATION_GRID_CLASS = "notificationGrid";

    @FXML
    protected ProgressIndicator textFlowGenericNotificationIdProgressIndicator;
    @FXML
    protected TextFlow textFlowGenericNotificationIdText;
    @FXML
    protected Button textFlowGenericNotificationIdCloseButton;
    @FXML
    protected GridPane gridPaneGenericNotificationId;


    public NotificationAreaModel(GridPane gridPaneGenericNotificationId,
                                 ProgressIndicator textFlowGenericNotificationIdProgressIndicator,
                                 TextFlow textFlowGenericNotificationIdText,
                                 Button textFlowGenericNotificationIdCloseButton) {
        this.gridPaneGenericNotificationId = gridPaneGenericNotificationId;
        this.textFlowGenericNotificationIdProgressIndicator = textFlowGenericNotificationIdProgressIndicator;
        this.textFlowGenericNotificationIdText = textFlowGenericNotificationIdText;
        this.textFlowGenericNotificationIdCloseButton = textFlowGenericNotificationIdCloseButton;
    }

    public void showErrorMessage(String message) {
        showNotificationMessage(Notification.ERROR, message);
    }

    public void showSuccessMessage(String message) {
        showNotificationMessage(Notification.SUCCESS, message);
    }

    public void showWarningMessage(String message) {
        showNotificationMessage(Notification.WARNING, message);
    }

    public void showLoadingMessage() {
        // The message is empty because the loading branch never reads it.
        showNotificationMessage(Notification.LOADING, "");
    }

    private void showNotificationMessage(Notification type, String message) {
        // These empty defaults survive only through the default branch, which none of the four
        // Notification constants reaches.
        String backgroundColor = "";
        String textColor = "";
        String closeButtonClass = "";
        switch (type) {
            case ERROR:
                // The trailing semicolon ends the inline -fx-background-color declaration built
                // below. Text colours have none because they go to TextTransformUtils instead.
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
                // No close-button class is chosen here, so closeButtonClass stays empty for
                // loading.
                backgroundColor = "#e5e5e5;";
                textColor = "#696969";
                break;
            default:
                break;
        }

        // If any of these three nodes is null, for example not yet injected, the call changes
        // nothing, not even visibility.
        if (textFlowGenericNotificationIdProgressIndicator != null
                && textFlowGenericNotificationIdText != null
                && textFlowGenericNotificationIdCloseButton != null) {
            // Both class lists are cleared first, so classes from an earlier type do not pile up,
            // such as the green close-button class lingering after an error.
            textFlowGenericNotificationIdCloseButton.getStyleClass().clear();
            gridPaneGenericNotificationId.getStyleClass().clear();
            gridPaneGenericNotificationId.setStyle("-fx-background-color: " + backgroundColor);
            gridPaneGenericNotificationId.getStyleClass().add(NOTIFICATION_GRID_CLASS);
            // class for close button depending on notification type
            textFlowGenericNotificationIdCloseButton.getStyleClass().add(closeButtonClass);
            // Only Text children are removed, which drops the previous message; children of other
            // node types stay in the flow.
            textFlowGenericNotificationIdText.getChildren().removeIf(Text.class::isInstance);

            if (Notification.LOADING.equals(type)) {
                // show node for loading
                textFlowGenericNotificationIdProgressIndicator.setVisible(true);
                textFlowGenericNotificationIdProgressIndicator.setManaged(true);
                // hide error or success nodes
                textFlowGenericNotificationIdText.setVisible(false);
                textFlowGenericNotificationIdCloseButton.setVisible(false);
                textFlowGenericNotificationIdText.setManaged(false);
                textFlowGenericNotificationIdCloseButton.setManaged(false);
                // While loading, the grid keeps its inline background but carries
                // notificationLoading instead of notificationGrid.
                gridPaneGenericNotificationId.getStyleClass().clear();
                gridPaneGenericNotificationId.getStyleClass().add(NOTIFICATION_CLASS_LOADING);
            } else {
                // show nodes for success or error
                textFlowGenericNotificationIdProgressIndicator.setVisible(false);
                textFlowGenericNotificationIdProgressIndicator.setManaged(false);
                textFlowGenericNotificationIdText.setVisible(true);
                textFlowGenericNotificationIdCloseButton.setVisible(true);
                textFlowGenericNotificationIdText.setManaged(true);
                textFlowGenericNotificationIdCloseButton.setManaged(true);
                // add links
                for (Text t : TextTransformUtils.parseMessageWithLinks(message, textColor)) {
                    textFlowGenericNotificationIdText.getChildren().add(t);
                }

                // The handler is set again on each call; it only hides the strip through
                // setNotificationAreaVisible(false).
                textFlowGenericNotificationIdCloseButton
                        .setOnAction(actionEvent -> setNotificationAreaVisible(false));
            }
            // Reached for every type once the three nodes exist, so each show call reveals the
            // strip.
            setNotificationAreaVisible(true);
        }
    }

    /**
     * remove or add notification area height
     *
     * @param visible set height if visible
     */
    public void setNotificationAreaVisible(boolean visible) {
        // With no grid, the call does nothing.
        if (gridPaneGenericNotificationId != null) {

            if (visible) {
                // Height 75 when shown and 0 when hidden. Together with managed=false, the hidden
                // strip takes no room in its parent's layout.
                gridPaneGenericNotificationId.setPrefHeight(75);
            } else {
                gridPaneGenericNotificationId.setPrefHeight(0);
            }

            gridPaneGenericNotificationId.setVisible(visible);
            gridPaneGenericNotificationId.setManaged(visible);
        }

    }

    /**
     * Private: it only selects styling inside showNotificationMessage.
     */
    private enum Notification {
        WARNING,
        ERROR,
        SUCCESS,
        LOADING
    }
}
