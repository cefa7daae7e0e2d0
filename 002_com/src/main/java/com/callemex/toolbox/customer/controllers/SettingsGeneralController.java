/*
 * Runs the general cell of the settings tree. It binds the language combo box both ways to the
 * shared cell entity, sets the entity's changed flag on any combo action, and exports logs to a
 * directory the user picks on a background task. initialize pulls services from the global Guice
 * injector. setEntity must be called before initComponentsGeneralCell, which dereferences the
 * entity. A successful export shows the archive path and opens its folder in the desktop browser
 * when the platform allows it.
 */
package com.callemex.toolbox.customer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.entity.settings.SettingsGeneralCellEntity;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.Language;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.transverse.service.IExportLogsService;
import com.sun.javafx.PlatformUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;

public class SettingsGeneralController extends AbstractController {

	@FXML
	private ComboBox<Language> settingsLanguageComboboxId;
	@FXML
	private Label settingsLanguageLabel;
	@FXML
	private Button settingsExportLogsButton;
	@FXML
	private Label settingsExportLabel;

	private SettingsGeneralCellEntity entity;
	private ISettingsService settingsService;
	/**
	 * The entity's own changed flag. Setting it enables the settings popup's apply button through
	 * that controller's binding.
	 */
	private BooleanProperty changed;
	private String screenLanguage;
	private IExportLogsService exportLogsService;
	private ISystemService systemService;

	public SettingsGeneralCellEntity getEntity() {
		return entity;
	}

	public void setEntity(SettingsGeneralCellEntity entity) {
		this.entity = entity;
	}

	public void initialize() {
		// Services come from the global injector, and logBackendService is an inherited field.
		Injector injector = GuiceInjector.getGlobalInjector();
		settingsService = injector.getInstance(ISettingsService.class);
		logBackendService = injector.getInstance(ILogBackendService.class);
		exportLogsService = injector.getInstance(IExportLogsService.class);
		systemService = injector.getInstance(ISystemService.class);
	}

	public void initComponentsGeneralCell(String language) {
		this.screenLanguage = language;

		changed = entity.getChanged();

		// Language names are built from the message properties of the stored preference code, not
		// from the language argument.
		String codeLangePreference = settingsService.getSettings().getLanguageCode();

		ObservableList<Language> data = FXCollections
				.observableList(settingsService.getLanguages(getMessagesProperties(codeLangePreference)));
		settingsLanguageComboboxId.getItems().setAll(data);
		// Items are set before the two-way binding, so the language placed in the entity by the
		// settings popup shows as selected, and combo choices flow back to be read on apply.
		settingsLanguageComboboxId.valueProperty().bindBidirectional(entity.getSettingsLanguageCombobox());

		// I18N
		settingsExportLogsButton.setText(
				StringUtils.upperCase(getMessage("screen.settings.logs.export.button", screenLanguage), Locale.ENGLISH));
		settingsExportLabel.setText(getMessage("screen.settings.logs.export.label", screenLanguage));
		initListeners();
		initMessage();
		initNotificationArea();

	}

	/**
	 * Init listeners
	 */
	private void initListeners() {
		// when selecting object from combo box, enabled apply button
		settingsLanguageComboboxId.setOnAction(event -> changed.setValue(true));
		settingsExportLogsButton.setOnAction(getClickOnLogExportButton());
	}

	/**
	 * A cancelled chooser returns null and is only logged. Otherwise the button stays disabled
	 * until the export task either succeeds or fails, and the task runs on its own thread so the
	 * FX thread stays free.
	 */
	private EventHandler<ActionEvent> getClickOnLogExportButton() {
		return event -> {
			logger.info("Click on LOG EXPORT button");

			// open directory chooser
			Node source = (Node) event.getSource();
			Stage primaryStage = (Stage) source.getScene().getWindow();
			DirectoryChooser chooser = new DirectoryChooser();
			chooser.setTitle(getMessage("screen.settings.logs.export.select.directory", screenLanguage));
			File selectedDirectory = chooser.showDialog(primaryStage);
			if (selectedDirectory != null) {
				logger.debug("Selected directory : {}", selectedDirectory.getAbsolutePath());
				settingsExportLogsButton.setDisable(true);
				// start export service
				Task<File> task = getLogExportTask(selectedDirectory);
				setLogExportTaskCallback(task);
				new Thread(task).start();
			} else {
				logger.info("No directory selected. Cancel export ...");
			}
		};
	}

	private Task<File> getLogExportTask(final File selectedDirectory) {

		return new Task<File>() {
			@Override
			protected File call() throws Exception {
				// The archive base name is the app.name property followed by "-logs-export", so
				// app.name "tbx" gives "tbx-logs-export". The File returned here is what the
				// success handler reports and browses to.
				return exportLogsService.export(
						systemService.getTmpDirectory(getConfig().getProperty("app.name"), "logs"), selectedDirectory,
						getConfig().getProperty("app.name") + "-logs-export",
						Context.getInstance().getInstallationIdentifier(), settingsService.getUserConsent(),
						screenLanguage);
			}
		};
	}

	private void setLogExportTaskCallback(Task<File> task) {
		// setting callback
		task.setOnFailed(status -> {
			// Task callbacks run on the FX thread, so the button and notification area can be
			// updated directly. Both outcomes re-enable the button.
			settingsExportLogsButton.setDisable(false);
			notificationAreaModel
					.showErrorMessage(getMessage("screen.settings.logs.export.failure", screenLanguage));
		});
		task.setOnSucceeded(status -> {
			// successfully created archive
			logger.info("Logs archive successfully created under {}", task.getValue().getAbsolutePath());
			settingsExportLogsButton.setDisable(false);
			// The success message key is used as a format string with the archive's absolute path.
			notificationAreaModel.showSuccessMessage(String.format(
					getMessage("screen.settings.logs.export.success", screenLanguage), task.getValue().getAbsolutePath()));
			
			// check if operating system is supported
			logger.info("Checking operating system before browsing to file");
			logger.info("OS name = {}", System.getProperty("os.name"));
			logger.info("OS version = {}", System.getProperty("os.version"));
			
			// Browsing is skipped on Mac OS version 10.14 and when the desktop cannot browse
			if ((PlatformUtil.isMac() && System.getProperty("os.version").contains("10.14"))
					|| (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))) {
				// Skipped for any Mac whose os.version contains "10.14" (for example "10.14.6")
				// and wherever the desktop lacks the BROWSE action.
				logger.warn("Browse desktop operation is not supported");
			} else {
				logger.info("Desktop operation is supported. Browsing to folder");
				try {
					// Opens the folder holding the archive, not the archive itself. An IOException
					// is only logged, and the success message stays shown.
					Desktop.getDesktop().browse(task.getValue().getParentFile().toURI());

				} catch (IOException e) {
					logger.error("Unable to browse to {} : {}", task.getValue().getAbsolutePath(), e);
					
				}
			}
		});
	}

	/**
	 * Init messages
	 */
	private void initMessage() {
		settingsLanguageComboboxId.setPromptText(
				getMessage("screen.settings.language.preference.prompt.text", screenLanguage));
		settingsLanguageLabel.setText(getMessage("screen.settings.language.preference.label", screenLanguage));
	}

	/**
	 * Set notification area components
	 */
	public void setNotificationAreaComponents(GridPane genericNotificationArea,
			ProgressIndicator textFlowGenericNotificationIdProgressIndicator, TextFlow textFlowGenericNotificationIdText,
			Button textFlowGenericNotificationIdCloseButton) {
		// Replaces the inherited notification controls with ones supplied by the caller, so this
		// cell's messages appear in another view's area. It should be called before
		// initComponentsGeneralCell, which ends with initNotificationArea.
		this.gridPaneGenericNotificationId = genericNotificationArea;
		this.textFlowGenericNotificationIdCloseButton = textFlowGenericNotificationIdCloseButton;
		this.textFlowGenericNotificationIdText = textFlowGenericNotificationIdText;
		this.textFlowGenericNotificationIdProgressIndicator = textFlowGenericNotificationIdProgressIndicator;
	}

}
