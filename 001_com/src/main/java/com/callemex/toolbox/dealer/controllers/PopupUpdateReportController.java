package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.updates.list.IUpdatesListService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import java.util.Objects;

import javax.inject.Inject;

/**
 * This class manage the update report popup
 */
public class PopupUpdateReportController extends AbstractController {

    @FXML
    private Button popupUpdateButtonDismiss;
    @FXML
    private Button popupUpdateButtonCancel;
    @FXML
    private Button popupUpdateButtonConfirm;
    @FXML
    private TextArea popupUpdateReportTextarea;
    @FXML
    private TextFlow popupUpdateReportWarningTextFlow;
    @FXML
    private ImageView popupUpdateImageView;
    @FXML
    private GridPane popupUpdateReportGridPane;

    private String screenLanguage;
    private UpdatesListDescriptionEntity entity;
    private IUpdatesListService updatesListService;
    /**
     * One flag drives the disabled state of all three buttons, so a click on confirm or dismiss
     * locks every button until the popup closes.
     */
    private BooleanProperty disableButtonsProperty = new SimpleBooleanProperty(false);
    private Scene currentScene;
    private static final String INIT_LISTENER_METHOD_STRING = "PopupUpdateReportController.initListener";

    /**
     * Constructor
     *
     * @param settingsService     service
     * @param logBackendService   service
     * @param updatesListService  the update list service
     */
    @Inject
    public PopupUpdateReportController(final ISettingsService settingsService, final ILogBackendService logBackendService, final IUpdatesListService updatesListService) {
        this.settingsService = settingsService;
        this.logBackendService = logBackendService;
        this.updatesListService = updatesListService;
    }

    /**
     * init update report view
     *
     * @param popupUpdateReportManager the popup update report manager
     * @param isConfirmation           is a confirmation report to upload
     * @param entity                   the update list description entity
     * @param primaryStage             the primary stage
     * @param popupOpened              the information that a popup is opened
     */
    public void initPopupUpdateReportView(final PopupUpdateReportManager popupUpdateReportManager, final boolean isConfirmation, final UpdatesListDescriptionEntity entity, final Stage primaryStage, final BooleanProperty popupOpened) {
        this.currentScene = popupUpdateReportManager.getScene();
        // Marks a popup as open at once; closeUpdateReportPopup clears it on every exit path.
        popupOpened.setValue(true);
        this.screenLanguage = settingsService.getCodeLanguagePrefrence();
        this.entity = entity;
        popupUpdateButtonCancel.setText(getMessage("screen.popupupdatereport.button.cancel", screenLanguage).toUpperCase());
        // Visibility and layout participation are both toggled, so the hidden button takes no
        // space.
        showButton(isConfirmation);
        // Confirm and dismiss use different images and texts; only the dismiss path changes the
        // grid rows.
        if (isConfirmation) {
            initConfirmPopup();
        } else {
            initDismissPopup();
        }
        // Binding happens after the buttons are configured, and the flag starts false, so all
        // buttons start enabled.
        initBinding();
        initListener(popupUpdateReportManager, primaryStage, popupOpened);
    }

    /**
     * init the popup in case of confirmation
     */
    private void initConfirmPopup() {
        Image imageConfirm = new Image(getClass().getClassLoader()
                                               .getResourceAsStream("com/callemex/toolbox/dealer/images/report_confirm.png"));
        popupUpdateImageView.setImage(imageConfirm);
        popupUpdateButtonConfirm.setVisible(true);
        popupUpdateButtonDismiss.setVisible(false);
        popupUpdateButtonConfirm.setText(getMessage("screen.popupupdatereport.button.confirm", screenLanguage).toUpperCase());
        popupUpdateReportTextarea.setText(getMessage("screen.popupupdatereport.text.successful", screenLanguage));
        initPopupUpdateReportWarningTextFlow();
    }

    /**
     * init the popup in case of dismiss
     */
    private void initDismissPopup() {
        Image imageDismiss = new Image(getClass().getClassLoader()
                                               .getResourceAsStream("com/callemex/toolbox/dealer/images/report_dismiss.png"));
        popupUpdateImageView.setImage(imageDismiss);
        popupUpdateButtonDismiss.setText(getMessage("screen.popupupdatereport.button.dismiss", screenLanguage).toUpperCase());
        popupUpdateReportTextarea.setText(getMessage("screen.popupupdatereport.text.failure", screenLanguage));
        // Remove the warning row and shift the rows below it up
        popupUpdateReportGridPane.getRowConstraints()
                .remove(2);
        for (Node node : popupUpdateReportGridPane.getChildren()) {
            if (GridPane.getRowIndex(node) != null && GridPane.getRowIndex(node) > 2) {
                GridPane.setRowIndex(node, GridPane.getRowIndex(node) - 1);
            }
        }
    }

    /**
     * Hide or show button according to situation
     *
     * @param isConfirmation is a confirmation report to upload
     */
    private void showButton(final boolean isConfirmation) {

        // Confirm and dismiss are mutually exclusive: exactly one is visible and managed.
        popupUpdateButtonConfirm.setVisible(isConfirmation);
        popupUpdateButtonConfirm.setManaged(isConfirmation);
        popupUpdateButtonDismiss.setVisible(!isConfirmation);
        popupUpdateButtonDismiss.setManaged(!isConfirmation);
    }

    /**
     * Initialize listener for the button
     *
     * @param popupUpdateReportManager the popup report file manager
     * @param primaryStage             the current primary stage
     * @param popupOpened              boolean property to know if the popup is opened or not
     */
    private void initListener(final PopupUpdateReportManager popupUpdateReportManager, final Stage primaryStage, final BooleanProperty popupOpened) {
        popupUpdateButtonCancel.setOnAction(event -> {
            logger.info("Click on button cancel screen popup update report ...");
            // Get the hosting stage
            Node source = (Node) event.getSource();
            // The window is taken from the clicked button, which is the popup stage, not the
            // primary stage.
            Stage stage = (Stage) source.getScene()
                    .getWindow();
            primaryStage.show();
            Context.getInstance()
                    .setCurrentPopupStage(null);
            // Close the popup stage
            stage.close();
            popupOpened.setValue(false);
            // After closing, closeUpdateReportPopup runs the same close steps again and also
            // re-enables the buttons.
            closeUpdateReportPopup(event, primaryStage, popupOpened);

        });

        popupUpdateButtonConfirm.setOnAction(event -> {
            logger.info("Click on button confirm screen popup update report ...");
            // Buttons are disabled before the background work starts, to block a second confirm
            // while it is running.
            disableButtonsProperty.set(true);

            Task<Void> uploadReportConfirmTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // The entity is cast to the VIN variant, so confirm only works when a VIN
                    // entity was passed in; otherwise the task fails through onFailed.
                    updatesListService.confirmUpdateDownload((UpdatesListDescriptionVinEntity) entity, currentScene);
                    return null;
                }
            };

            // onSucceeded and onFailed run on the FX thread, so the UI and the entity's properties
            // are updated there.
            uploadReportConfirmTask.setOnSucceeded(workerEvent -> {
                entity.getReportedConfirm().setValue(true);
                // setting the messages : status and notification
                sendLogbackEnd(LogTypeEnum.INFO, "Please select Confirm to acknowledge that the update was successfully installed in the vehicle", TbxLogEventTypeEnum.UPDATE_LIST, "msg.general.info", TbxComTagEnum.TBX_TBX, INIT_LISTENER_METHOD_STRING);
                // Remove update from the list that are in download for module communication
                Context.getInstance().getUpdatesInDownload().remove(entity);
                // The list view is rebuilt before the popup closes. Confirm passes false as the
                // last argument, dismiss passes true.
                popupUpdateReportManager.showUpdatesListView(screenLanguage, null,false);
                // Popup window closed
                closeUpdateReportPopup(event, primaryStage, popupOpened);
            });
            uploadReportConfirmTask.setOnFailed(workerEvent -> {
                logger.error("Confirm update report fail : {}", uploadReportConfirmTask.getException().getMessage());
                // The exception message is used, trimmed, as a message key for translation. A null
                // message falls back to the technical exception key.
                String messageError = getMessage(Objects.toString(uploadReportConfirmTask.getException()
                                                         .getMessage(), "toolbox.technical.exception")
                                                         .trim(),
                        screenLanguage);
                // setting the message : status and notification
                sendLogbackEnd(LogTypeEnum.ERROR, messageError, TbxLogEventTypeEnum.UPDATE_LIST, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, INIT_LISTENER_METHOD_STRING);
                popupUpdateReportManager.showUpdatesListView(screenLanguage, messageError,false);
                // Popup window closed
                closeUpdateReportPopup(event, primaryStage, popupOpened);
            });
            // A daemon thread keeps a pending upload from stopping the JVM from exiting.
            Thread thread = new Thread(uploadReportConfirmTask);
            thread.setDaemon(true);
            thread.start();
        });

        popupUpdateButtonDismiss.setOnAction(event -> {
            logger.info("Click on button dismiss screen popup update report ...");
            disableButtonsProperty.set(true);
            Task<Void> uploadReportDismissTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    updatesListService.dismissUpdateDownload((UpdatesListDescriptionVinEntity) entity, currentScene);
                    return null;
                }
            };

            uploadReportDismissTask.setOnSucceeded(workerEvent -> {

                // Dismiss also clears the downloaded flag, so the update no longer counts as
                // downloaded; confirm leaves that flag alone.
                entity.getReportedDismiss().setValue(true);
                entity.downloaded().setValue(false);
                // setting the messages : status and notification
                sendLogbackEnd(LogTypeEnum.INFO, "Please select Dismiss to acknowledge that the update was not installed in the vehicle", TbxLogEventTypeEnum.UPDATE_LIST, "msg.general.info", TbxComTagEnum.TBX_TBX, INIT_LISTENER_METHOD_STRING);

                // Remove update from the list that are in download for module communication
                Context.getInstance().getUpdatesInDownload().remove(entity);
                popupUpdateReportManager.showUpdatesListView(screenLanguage, null, true);
                // Popup window closed
                closeUpdateReportPopup(event, primaryStage, popupOpened);
            });
            uploadReportDismissTask.setOnFailed(workerEvent -> {
                logger.error("Confirm update report fail : {}", uploadReportDismissTask.getException().getMessage());
                String messageError = getMessage(Objects.toString(uploadReportDismissTask.getException()
                                                         .getMessage(), "toolbox.technical.exception")
                                                         .trim(),
                        screenLanguage);
                // setting the message : status and notification
                sendLogbackEnd(LogTypeEnum.ERROR, messageError, TbxLogEventTypeEnum.UPDATE_LIST, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, INIT_LISTENER_METHOD_STRING);
                popupUpdateReportManager.showUpdatesListView(screenLanguage, messageError, true);
                // Popup window closed
                closeUpdateReportPopup(event, primaryStage, popupOpened);
            });

            Thread thread = new Thread(uploadReportDismissTask);
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * close the update report popup
     *
     * @param event       the event
     * @param primaryStage the current primary stage
     * @param popupOpened   boolean property to know if the popup is opened or not
     */
    private void closeUpdateReportPopup(final ActionEvent event, final Stage primaryStage, final BooleanProperty popupOpened) {
        // Get the hosting stage
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene()
                .getWindow();
        // The primary stage is shown again before the popup closes, so focus always has a window
        // to return to.
        primaryStage.show();
        Context.getInstance()
                .setCurrentPopupStage(null);
        // Close the popup stage
        stage.close();
        popupOpened.setValue(false);
        // Re-enables the buttons. The binding is never released, so this controller instance keeps
        // control of them.
        disableButtonsProperty.set(false);
    }

    /**
     * Bind the buttons' disabled state to the shared disable property
     */
    private void initBinding() {
        popupUpdateButtonConfirm.disableProperty()
                .bind(disableButtonsProperty);
        popupUpdateButtonDismiss.disableProperty()
                .bind(disableButtonsProperty);
        popupUpdateButtonCancel.disableProperty()
                .bind(disableButtonsProperty);
    }

    /**
     * Initialize the text flow for displaying the warning text
     */
    private void initPopupUpdateReportWarningTextFlow() {
        final String warningTitle = getMessage("screen.popupupdatereport.text.warning.title", screenLanguage);
        final String warningDetails = getMessage("screen.popupupdatereport.text.warning.details", screenLanguage);

        // The trailing newline puts the details on their own line below the red title.
        final Text titleText = new Text(warningTitle + "\n");
        titleText.setFill(Color.RED);
        titleText.setTextAlignment(TextAlignment.CENTER);

        final Text detailsText = new Text(warningDetails);
        detailsText.setTextAlignment(TextAlignment.CENTER);
        // Clearing first stops title and details from piling up if this runs more than once.
        popupUpdateReportWarningTextFlow.getChildren()
                .clear();
        popupUpdateReportWarningTextFlow.setTextAlignment(TextAlignment.CENTER);
        popupUpdateReportWarningTextFlow.getChildren()
                .addAll(titleText, detailsText);
    }
}
