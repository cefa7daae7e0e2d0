package com.callemex.toolbox.customer.controllers.formatusb;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.controllers.AbstractController;
import com.callemex.toolbox.customer.controllers.displaymap.ObservableUsbDevice;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang.SystemUtils;

/**
 * Controller of the format USB popup. Five boolean properties drive a small state machine (before,
 * formatting, success, failure, impossible), and every visible element is bound to a binding
 * derived from them, so changing a property is the only way to change the screen.
 */
public class FormatUsbController extends AbstractController {

    /** The Constant USB_TOTAL_SPACE_FORMAT_LIMIT. */
    private static final int USB_TOTAL_SPACE_FORMAT_LIMIT = 32;

    /** The format USB apply button id. */
    @FXML
    private Button formatUsbApplyButtonId;

    /** The format USB cancel button id. */
    @FXML
    private Button formatUsbCancelButtonId;

    /** The format USB title. */
    @FXML
    private Label formatUsbTitle;

    /** The format USB description text. */
    @FXML
    private TextFlow formatUsbDescriptionText;

    /** The format USB confirmation text. */
    @FXML
    private Label formatUsbConfirmationText;

    /** The format USB impossible description text. */
    @FXML
    private Label formatUsbImpossibleDescriptionText;

    /** The format USB result text. */
    @FXML
    private Label formatUsbResultText;

    /** The format USB image view alert. */
    @FXML
    private Pane formatUsbImageViewAlert;

    /** The format USB image view neutral. */
    @FXML
    private Pane formatUsbImageViewNeutral;

    /** The format USB image view success. */
    @FXML
    private Pane formatUsbImageViewSuccess;

    /** The format USB image view failed. */
    @FXML
    private Pane formatUsbImageViewFailed;

    /** The format USB done button id 1. */
    @FXML
    private Button formatUsbDoneButtonId1;

    /** The formatting property. */
    private BooleanProperty formattingProperty = new SimpleBooleanProperty(false);

    /** The formatted success property. */
    private BooleanProperty formattedSuccessProperty = new SimpleBooleanProperty(false);

    /** The formatted failure property. */
    private BooleanProperty formattedFailureProperty = new SimpleBooleanProperty(false);

    /** The format impossible. */
    private BooleanProperty formatImpossible = new SimpleBooleanProperty(false);

    /** The format failure usb removed. */
    private BooleanProperty formatFailureUsbRemoved = new SimpleBooleanProperty(false);

    /** The success format state. */
    private BooleanBinding successFormatState = Bindings.and(formattedSuccessProperty, formattingProperty.not());

    /** The failed format state. */
    private BooleanBinding failedFormatState = Bindings.and(formattedFailureProperty, formattingProperty.not());

    /** The show usb image condition. */
    private BooleanBinding showUsbImageCondition = Bindings.and(formattedSuccessProperty.not(), formattedFailureProperty.not());

    /** The before format state. */
    private BooleanBinding beforeFormatState = Bindings.and(Bindings.and(Bindings.and(formattingProperty.not(), formattedSuccessProperty.not()), formattedFailureProperty.not()),
            formatImpossible.not());

    /** The usb drive service. */
    private IUsbDriveService usbDriveService;

    /**
     * Instantiates a new format usb controller.
     *
     * @param pUsbDriveService the usb drive service
     */
    @Inject
    public FormatUsbController(IUsbDriveService pUsbDriveService) {

        // The service is injected through the constructor, so the FXML loader must create this
        // controller through the injector, not through its no-arg path.
        this.usbDriveService = pUsbDriveService;
    }

    public void initialize() {

        // Text transform ...
        TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
    }

    /**
     * Inits the format usb view.
     *
     * @param popupOpened the popup opened
     * @param language the language
     * @param selectedUsbDeviceProperty the selected usb device property
     * @return the rectangle
     */
    public Rectangle initFormatUsbView(BooleanProperty popupOpened, String language, ObservableUsbDevice selectedUsbDeviceProperty) {

        // Initialize handlers ...
        initConfirmButton(selectedUsbDeviceProperty);
        // Cancel and Done share closeStage, so both reset popupOpened and clear the popup stage
        // held in the context.
        initCancelButton(popupOpened);
        initDoneButton(popupOpened);

        // Initialize labels ...
        initLabels(language);

        // Initialize bindings ...
        initBindings();

        // Open popup ...
        popupOpened.set(true);

        // The size comes from the preferred size declared in FXML, not from a layout pass, because
        // the stage is not shown yet.
        return new Rectangle(parentAnchorPane.getPrefWidth(), parentAnchorPane.getPrefHeight());
    }

    /**
     * Inits the confirm button.
     *
     * @param selectedUsbDeviceProperty the selected usb device property
     */
    private void initConfirmButton(ObservableUsbDevice selectedUsbDeviceProperty) {

        // 'Apply' button ...
        formatUsbApplyButtonId.setOnAction(event -> {

            // Start direct thread ...
            final Task<Void> formatTask = formatUsbTask(selectedUsbDeviceProperty);
            formattingProperty.set(true);
            // The format runs off the FX thread so the popup keeps repainting while the drive is
            // formatted. As a daemon, the thread cannot keep the JVM alive if the application
            // exits mid-format. A new task is built per click, because a Task can run only once,
            // which is what lets the Retry button reuse this handler.
            Thread thread = new Thread(formatTask);
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * Inits the cancel button.
     *
     * @param popupOpened the popup opened
     */
    private void initCancelButton(BooleanProperty popupOpened) {

        // 'Cancel' button ...
        formatUsbCancelButtonId.setOnAction((ActionEvent event) -> {
            logger.info("Click on cancel !");

            closeStage(event, popupOpened);
        });
    }

    /**
     * Inits the done button.
     *
     * @param popupOpened the popup opened
     */
    private void initDoneButton(BooleanProperty popupOpened) {

        // 'Done' button ...
        formatUsbDoneButtonId1.setOnAction((ActionEvent event) -> {
            logger.info("Click on done !");

            closeStage(event, popupOpened);
        });
    }

    /**
     * Close stage.
     *
     * @param event the event
     * @param popupOpened the popup opened
     */
    private void closeStage(ActionEvent event, BooleanProperty popupOpened) {
        // Assumes the event source is a node inside this popup's scene, so its window is the popup
        // stage.
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        popupOpened.setValue(false);

        // Set null recently popup stage ...
        Context.getInstance().setCurrentPopupStage(null);

        stage.close();
    }

    /**
     * Inits the labels.
     *
     * @param language the language
     */
    private void initLabels(String language) {

        // Set labels ...
        formatUsbCancelButtonId.setText(getMessage("screen.format.usb.button.cancel", language));
        // The description is split into two Text nodes with their own ids so each part can be
        // styled separately. The second part starts on a new line.
        formatUsbTitle.setText(getMessage("screen.format.usb.label.title", language));
        Text part1 = new Text(getMessage("screen.format.usb.label.description.P1", language));
        part1.setId("formatUsbDescriptionTextP1");
        Text part2 = new Text("\n" + getMessage("screen.format.usb.label.description.P2", language));
        part2.setId("formatUsbDescriptionTextP2");
        formatUsbDescriptionText.getChildren().setAll(part1, part2);
        formatUsbConfirmationText.setText(getMessage("screen.format.usb.label.confirmation", language));
        formatUsbImpossibleDescriptionText.setText(getMessage("screen.format.usb.label.impossible.description", language));
        formatUsbDoneButtonId1.setText(getMessage("screen.format.usb.button.done", language));
        formatUsbApplyButtonId.setText(getMessage("screen.format.usb.button.apply", language));

        // Apply button modify -> retry ...
        formattedFailureProperty.addListener((observable, oldValue, newValue) -> {
            // This property is also set from task handlers. Deferring the update to the FX thread
            // keeps the label change valid whichever thread fires the listener.
            Platform.runLater(() -> {
                if (Boolean.TRUE.equals(newValue)) {
                    formatUsbApplyButtonId.setText(getMessage("screen.format.usb.button.retry", language));
                } else {
                    formatUsbApplyButtonId.setText(getMessage("screen.format.usb.button.apply", language));
                }
            });
        });

        // Result text modify -> formatting || formatting results ...
        formattingProperty.addListener((observable, oldValue, newValue) -> {
            // On the false transition, successFormatState is read inside runLater. The success
            // handler sets formattedSuccessProperty before clearing formattingProperty, so the
            // success text is picked. In the failure handler, formattingProperty is cleared before
            // any other flag changes, so the failure text is shown.
            Platform.runLater(() -> {
                if (Boolean.TRUE.equals(newValue)) {
                    formatUsbResultText.setText(getMessage("screen.format.usb.label.formatting", language));
                } else {
                    if (successFormatState.get()) {
                        formatUsbResultText.setText(getMessage("screen.format.usb.label.success.confirmation", language));
                    } else {
                        formatUsbResultText.setText(getMessage("screen.format.usb.label.failure.confirmation", language));
                    }
                }
            });
        });
    }

    /**
     * Inits the bindings.
     */
    private void initBindings() {

        // Show format USB alert screen (before format process) ...
        formatUsbImageViewAlert.visibleProperty().bind(Bindings.or(this.beforeFormatState, this.formatImpossible));
        // The alert image stays visible in the impossible state too, although beforeFormatState is
        // false there.
        formatUsbImageViewAlert.managedProperty().bind(Bindings.or(this.beforeFormatState, this.formatImpossible));

        // Show format USB neutral, success and failure images ...
        this.formatUsbImageViewNeutral.visibleProperty().bind(this.showUsbImageCondition);
        // Each node binds managed as well as visible, so hidden nodes take no layout space and
        // states can share the same area.
        this.formatUsbImageViewNeutral.managedProperty().bind(this.showUsbImageCondition);
        this.formatUsbImageViewSuccess.visibleProperty().bind(this.successFormatState);
        this.formatUsbImageViewSuccess.managedProperty().bind(this.successFormatState);
        this.formatUsbImageViewFailed.visibleProperty().bind(this.failedFormatState);
        this.formatUsbImageViewFailed.managedProperty().bind(this.failedFormatState);

        // Format Usb button ...
        this.formatUsbApplyButtonId.visibleProperty().bind(Bindings.or(this.beforeFormatState, this.failedFormatState));
        // The Apply button stays visible after a failure so it can act as Retry. The label
        // listener switches its text in that case.
        this.formatUsbApplyButtonId.managedProperty().bind(Bindings.or(this.beforeFormatState, this.failedFormatState));
        // Once the device is reported removed, Retry is disabled for good, since nothing resets
        // this flag.
        this.formatUsbApplyButtonId.disableProperty().bind(this.formatFailureUsbRemoved);

        // Format USB title ...
        this.formatUsbTitle.visibleProperty().bind(this.beforeFormatState);
        this.formatUsbTitle.managedProperty().bind(this.beforeFormatState);

        // Format USB description text ...
        this.formatUsbDescriptionText.visibleProperty().bind(this.beforeFormatState);
        this.formatUsbDescriptionText.managedProperty().bind(this.beforeFormatState);

        // Format USB confirmation text ...
        this.formatUsbConfirmationText.visibleProperty().bind(this.beforeFormatState);
        this.formatUsbConfirmationText.managedProperty().bind(this.beforeFormatState);

        // Format USB impossible description text ...
        this.formatUsbImpossibleDescriptionText.visibleProperty().bind(this.formatImpossible);
        this.formatUsbImpossibleDescriptionText.managedProperty().bind(this.formatImpossible);

        // Format USB done button ...
        this.formatUsbDoneButtonId1.visibleProperty().bind(Bindings.or(this.successFormatState, this.formatImpossible));
        // Done appears only on success or when formatting is impossible. After an ordinary
        // failure, the user leaves with Cancel or retries.
        this.formatUsbDoneButtonId1.managedProperty().bind(Bindings.or(this.successFormatState, this.formatImpossible));

        // Format USB cancel button ...
        this.formatUsbCancelButtonId.visibleProperty().bind(Bindings.or(this.beforeFormatState, this.formattedFailureProperty));
        this.formatUsbCancelButtonId.managedProperty().bind(Bindings.or(this.beforeFormatState, this.formattedFailureProperty));

        // Format USB result text ...
        this.formatUsbResultText.visibleProperty().bind(this.beforeFormatState.not());
        // The result text shows in every state except the initial one, including while formatting.
        this.formatUsbResultText.managedProperty().bind(this.beforeFormatState.not());
    }

    /**
     * Format usb task.
     *
     * @param selectedUsbDeviceProperty the selected usb device property
     * @return the task
     */
    private Task<Void> formatUsbTask(ObservableUsbDevice selectedUsbDeviceProperty) {

        final Task<Void> task = new Task<Void>() {

            // Runs on the worker thread. formattingProperty is set on the FX thread before the
            // thread starts, so the bindings of visible nodes are not updated from here.
            @Override
            protected Void call() throws Exception {

                // Start ...
                logger.debug("Click on confirm !");

                // getValue() is read when the task runs, so the device selected at that moment is
                // formatted. Any exception thrown here routes to setOnFailed.
                usbDriveService.formatUsbDevice(selectedUsbDeviceProperty.getValue());

                return null;
            }
        };

        // Thread on succeeded ...
        task.setOnSucceeded(event -> {
            // Order matters: success must be true before formatting goes false, so the formatting
            // listener sees successFormatState as true.
            formattedSuccessProperty.set(true);
            formattedFailureProperty.set(false);
            formattingProperty.set(false);
        });

        // Thread on failed ...
        task.setOnFailed(event -> {
            // Failure handling has three outcomes: device removed (Retry is shown but disabled),
            // drive too large on Windows (impossible state), or plain failure (Retry is enabled).
            logger.error("An error has occurred during format process : {}", task.getException().getMessage());

            formattingProperty.set(false);
            try {
                // Verify if formatting failure is cause by USB remove ...
                if (selectedUsbDeviceProperty.getValue() == null
                        || (selectedUsbDeviceProperty.getValue() != null && !selectedUsbDeviceProperty.getValue().getRootDirectory().exists())) {
                    logger.error("The USB device has been removed during formatting");
                    formatFailureUsbRemoved.set(true);
                    formattedFailureProperty.set(true);

                    // Re-applies the text transform to the button, whose label the failure
                    // listener has just changed to Retry.
                    TextTransformUtils.textTransformAsynchronously(formatUsbApplyButtonId);
                } else {
                    // Verify if USB space is greater than 32 GB on Windows -> impossible ...
                    if (FileSizeUtils.convertValue(usbDriveService.getSpaceOnStorage(selectedUsbDeviceProperty.getValue()).getTotalSpace(), FileSizeUnits.B,
                            FileSizeUnits.GB) > USB_TOTAL_SPACE_FORMAT_LIMIT && SystemUtils.IS_OS_WINDOWS) {
                        formatImpossible.setValue(true);
                    } else {
                        formatImpossible.setValue(false);
                        formattedFailureProperty.set(true);
                    }
                }

            } catch (ToolboxException e) {
                // If the size cannot be read, the code falls back to the impossible state rather
                // than offering a retry.
                logger.error("Enable to get space storage : ", e);
                formatImpossible.setValue(true);
            }
        });

        return task;
    }
}
