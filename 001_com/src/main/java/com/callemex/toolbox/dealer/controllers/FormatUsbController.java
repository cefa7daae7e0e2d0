/*
 * Formats the selected USB device on a background thread and switches the popup between before,
 * formatting, success, failure and impossible states. Five boolean properties hold that state, and
 * derived bindings drive each node's visible and managed flags, so the view changes only through
 * those properties. initFormatUsbView must run after FXML injection: it wires the buttons,
 * localized texts and bindings, and stores the language and manager that the handlers use later.
 * The apply button starts a Task whose success and failure handlers set the properties and report
 * success back to FormatUsbManager. Cancel and done both close the popup and clear the shared
 * Context popup stage, and done also reloads the updates list.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.SystemUtils;

public class FormatUsbController extends AbstractController {

	/**
	 * Size threshold in gigabytes: on Windows, a failed format of a larger device is shown as
	 * impossible rather than as a retryable failure.
	 */
	private static final int USB_TOTAL_SPACE_FORMAT_LIMIT = 32;
	@FXML
	private Button formatUsbApplyButtonId;
	@FXML
	private Button formatUsbCancelButtonId;
	@FXML
	private Text formatUsbTitle;
	@FXML
	private Text formatUsbDescriptionText;
	@FXML
	private Text formatUsbImpossibleDescription;
	@FXML
	private Text formatUsbConfirmationText;
	@FXML
	private Pane formatUsbImageViewError;
	@FXML
	private Pane formatUsbImageViewNeutral;
	@FXML
	private Pane formatUsbImageViewSuccess;
	@FXML
	private Text formatUsbSuccessDescription;
	@FXML
	private Text formatUsbFailureDescription;
	@FXML
	private Button formatUsbDoneButtonId1;

	private BooleanProperty formattingProperty = new SimpleBooleanProperty(false);
	private BooleanProperty formattedSuccessProperty = new SimpleBooleanProperty(false);
	private BooleanProperty formattedFailureProperty = new SimpleBooleanProperty(false);
	private BooleanProperty formatImpossible = new SimpleBooleanProperty(false);
	/**
	 * Only ever set to true in this class, so after a removal during formatting the apply button
	 * stays disabled for the rest of this popup.
	 */
	private BooleanProperty formatFailureUsbRemoved = new SimpleBooleanProperty(false);

	/**
	 * Success visuals appear only once the success flag is set and formatting has ended.
	 */
	private BooleanBinding successFormatState = Bindings.and(formattedSuccessProperty, formattingProperty.not());
	/**
	 * The neutral USB image shows while neither success nor failure is set, which includes the
	 * formatting and impossible states.
	 */
	private BooleanBinding showUsbImageCondition = Bindings.and(formattedSuccessProperty.not(),
			formattedFailureProperty.not());
	/**
	 * True only in the initial state, when all four flags are false; after a failure it turns
	 * false, but apply and cancel stay visible through the OR bindings with the failure flag.
	 */
	private BooleanBinding beforeFormatState = Bindings.and(
			Bindings.and(Bindings.and(formattingProperty.not(), formattedSuccessProperty.not()),
					formattedFailureProperty.not()),
			formatImpossible.not());

	private IUsbDriveService usbDriveService;

	private String language;
	private FormatUsbManager formatUsbManager;

	@Inject
	public FormatUsbController(IUsbDriveService usbDriveService) {
		this.usbDriveService = usbDriveService;
	}

	/**
	 * The button handlers read the language and formatUsbManager fields only when clicked, so
	 * assigning those fields after wiring is enough.
	 */
	public void initFormatUsbView(BooleanProperty popupOpened, String language, FormatUsbManager formatUsbManager,
			ObservableUsbDevice selectedUsbDeviceProperty, Stage primaryStage) {
		initConfirmButton(selectedUsbDeviceProperty);
		initCancelButton(popupOpened, primaryStage);
		initDoneButton(popupOpened, primaryStage);
		initLabels(language);
		initBindings();
		this.language = language;
		this.formatUsbManager = formatUsbManager;
		popupOpened.set(true);
	}

	private void initConfirmButton(ObservableUsbDevice selectedUsbDeviceProperty) {
		formatUsbApplyButtonId.setOnAction(event -> {
			// A fresh Task is built on each click, because a Task can run only once and a retry
			// after failure needs a new one.
			Task<?> formatTask = formatUsbTask(selectedUsbDeviceProperty);
			// The formatting state is switched here on the FX thread before the task starts.
			formattedFailureProperty.set(false);
			formattingProperty.set(true);
			Thread thread = new Thread(formatTask);
			// As a daemon thread, the format job does not keep the JVM alive if the application
			// exits.
			thread.setDaemon(true);
			thread.start();
		});
	}

	private void initCancelButton(BooleanProperty popupOpened, Stage primaryStage) {
		formatUsbCancelButtonId.setOnAction(event -> {
			logger.info("Click on cancel !");
			closeStage(event, formatUsbManager, popupOpened, primaryStage, false);
		});
	}

	private void initDoneButton(BooleanProperty popupOpened, Stage primaryStage) {
		formatUsbDoneButtonId1.setOnAction(event -> {
			logger.info("Click on done !");
			closeStage(event, formatUsbManager, popupOpened, primaryStage, true);
		});
	}

	/**
	 * The popup stage is taken from the clicked button's window; reloadUpdateListView is true only
	 * for the done button.
	 */
	private void closeStage(ActionEvent event, FormatUsbManager formatUsbManager, BooleanProperty popupOpened,
			Stage primaryStage, boolean reloadUpdateListView) {
		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		popupOpened.setValue(false);
		if (reloadUpdateListView) {
			// The settings view is rebuilt on the scene FormatUsbManager was created with, so the
			// underlying window shows the refreshed update list.
			final SettingsManager settingsManager = new SettingsManager(formatUsbManager.getScene());
			settingsManager.showUpdatesListView(language);
		}
		primaryStage.show();
		Context.getInstance().setCurrentPopupStage(null);
		stage.close();
	}

	private void initLabels(String language) {
		formatUsbCancelButtonId.setText(getMessage("screen.format.usb.button.cancel", language));
		formatUsbDoneButtonId1.setText(getMessage("screen.format.usb.button.done", language));
		formatUsbTitle.setText(getMessage("screen.format.usb.label.title", language));
		formatUsbDescriptionText.setText(getMessage("screen.format.usb.label.description", language));
		formatUsbConfirmationText.setText(getMessage("screen.format.usb.label.confirmation", language));
		formatUsbSuccessDescription
				.setText(getMessage("screen.format.usb.label.success.confirmation", language));
		formatUsbFailureDescription
				.setText(getMessage("screen.format.usb.label.failure.confirmation", language));
		// The apply button's text is bound to this property, so the failure listener below can
		// switch it between apply and retry.
		StringProperty formatLabel = new SimpleStringProperty(getMessage("screen.format.usb.button.apply", language));
		formatUsbApplyButtonId.textProperty().bind(formatLabel);
		formattedFailureProperty.addListener(
				(ChangeListener<Boolean>) (observable, oldValue, newValue) -> Platform.runLater(() -> {
					if (Boolean.TRUE.equals(newValue)) {
						formatLabel.set(getMessage("screen.format.usb.button.retry", language));
					} else {
						formatLabel.set(getMessage("screen.format.usb.button.apply", language));
					}
				}));
		formattingProperty.addListener(
				(ChangeListener<Boolean>) (observable, oldValue, newValue) -> Platform.runLater(() -> {
					if (Boolean.TRUE.equals(newValue)) {
						formatUsbTitle.setText(getMessage("screen.format.usb.label.formatting", language));
					} else {
						formatUsbTitle.setText(getMessage("screen.format.usb.label.title", language));
					}
				}));
	}

	private void initBindings() {
		// The error image covers both a retryable failure and an impossible format.
		formatUsbImageViewError.visibleProperty()
				.bind(Bindings.or(formattedFailureProperty, formatImpossible));
		formatUsbImageViewError.managedProperty().bind(Bindings.or(formattedFailureProperty, formatImpossible));
		formatUsbImageViewSuccess.visibleProperty().bind(successFormatState);
		formatUsbImageViewSuccess.managedProperty().bind(successFormatState);
		formatUsbImageViewNeutral.visibleProperty().bind(showUsbImageCondition);
		formatUsbImageViewNeutral.managedProperty().bind(showUsbImageCondition);
		formatUsbApplyButtonId.visibleProperty().bind(Bindings.or(beforeFormatState, formattedFailureProperty));
		formatUsbApplyButtonId.managedProperty().bind(Bindings.or(beforeFormatState, formattedFailureProperty));
		formatUsbApplyButtonId.disableProperty().bind(formatFailureUsbRemoved);
		formatUsbDescriptionText.visibleProperty().bind(beforeFormatState);
		formatUsbDescriptionText.managedProperty().bind(beforeFormatState);
		formatUsbConfirmationText.visibleProperty().bind(beforeFormatState);
		formatUsbConfirmationText.managedProperty().bind(beforeFormatState);
		formatUsbSuccessDescription.visibleProperty().bind(successFormatState);
		formatUsbSuccessDescription.managedProperty().bind(successFormatState);
		formatUsbFailureDescription.visibleProperty().bind(formattedFailureProperty);
		formatUsbFailureDescription.managedProperty().bind(formattedFailureProperty);
		formatUsbImpossibleDescription.visibleProperty().bind(formatImpossible);
		formatUsbImpossibleDescription.managedProperty().bind(formatImpossible);
		// Done appears after success or in the impossible state, while cancel appears before
		// formatting or after a retryable failure, so the user always has one way to close.
		formatUsbDoneButtonId1.visibleProperty().bind(Bindings.or(successFormatState, formatImpossible));
		formatUsbDoneButtonId1.managedProperty().bind(Bindings.or(successFormatState, formatImpossible));
		formatUsbCancelButtonId.visibleProperty().bind(Bindings.or(beforeFormatState, formattedFailureProperty));
		formatUsbCancelButtonId.managedProperty().bind(Bindings.or(beforeFormatState, formattedFailureProperty));
	}

	private Task<Void> formatUsbTask(ObservableUsbDevice selectedUsbDeviceProperty) {
		Task<Void> task = new Task<>() {
			@Override
			protected Void call() throws Exception {
				logger.debug("Click on confirm !");
				usbDriveService.formatUsbDevice(selectedUsbDeviceProperty.getValue());
				return null;
			}
		};

		// Task handlers run on the FX thread; success is set before formatting is cleared, and the
		// manager is told so its caller can read the result after showAndWait returns.
		task.setOnSucceeded(event -> {
			formattedSuccessProperty.set(true);
			formattedFailureProperty.set(false);
			formattingProperty.set(false);
			formatUsbManager.setSuccessFormating(true);
		});

		// A failure is sorted into one of three outcomes, checked in order: device removed,
		// oversized device on Windows (impossible), or a generic retryable failure.
		task.setOnFailed(event -> {
			logger.error("An error has occurred during format process : {}", task.getException().getMessage());
			formattingProperty.set(false);
			try {
				// A missing root directory is taken to mean the device was unplugged; a null
				// device skips this check and goes on to the size test.
				if(selectedUsbDeviceProperty.getValue() != null && !selectedUsbDeviceProperty.getValue().getRootDirectory().exists()) {
					logger.error("The USB device has been removed during formatting");
					formatFailureUsbRemoved.set(true);
					formattedFailureProperty.set(true);	
				} else if (FileSizeUtils
						.convertValue(usbDriveService.getSpaceOnStorage(selectedUsbDeviceProperty.getValue())
								.getTotalSpace(), FileSizeUnits.B, FileSizeUnits.GB) > USB_TOTAL_SPACE_FORMAT_LIMIT
						&& SystemUtils.IS_OS_WINDOWS) {
					// The comparison ignores case and matches the technical error key against the
					// exception message.
					if (Strings.CI.equals("toolbox.technical.error", task.getException().getMessage())) {
						logger.error(
								"An error has occurred when formatting USB device larger than {} GB on Windows platform",
								USB_TOTAL_SPACE_FORMAT_LIMIT);
						formatUsbImpossibleDescription.setText(getMessage("screen.format.usb.label.impossible.description", language));
					} else {
						logger.error("The process cannot access the file because it is being used by another process.");						
						// Any other message is used directly as a message key for the localized
						// explanation.
						formatUsbImpossibleDescription.setText(getMessage(task.getException().getMessage(), language));
					}
					// Setting impossible hides apply and cancel, because beforeFormatState becomes
					// false, and shows done together with the error image.
					formatImpossible.setValue(true);
				} else {
					formattedFailureProperty.set(true);
				}
			} catch (ToolboxException e) {
				logger.error("Unable to retrieve USB device space", e);
				formattedFailureProperty.set(true);
			}
		});

		return task;
	}
}
