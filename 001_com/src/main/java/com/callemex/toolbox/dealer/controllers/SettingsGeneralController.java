/*
 * Runs the general settings panel: a launch-on-startup checkbox, a language combobox, two
 * favourite-country comboboxes with autocompletion, and a log export button. initialize pulls the
 * services from the global Guice injector. setEntity must be called before
 * initComponentsGeneralCell, which reads the entity's properties and its shared changed flag.
 * Edits to the controls write into the entity, through bindings or listeners, and set changed to
 * true. The second country list hides whichever country is selected first. The export runs on a
 * background Task and reports through the notification area that setNotificationAreaComponents
 * supplies.
 */
package com.callemex.toolbox.dealer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.entity.settings.SettingsGeneralCellEntity;
import com.callemex.toolbox.dealer.graphics.ComboboxAutocompleteUtils;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.FavouriteCountryModel;
import com.callemex.toolbox.dealer.model.Language;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.ISystemService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.service.IExportLogsService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class SettingsGeneralController extends AbstractController {

	/* SETTINGS GENERAL CELL COMPONENTS */
	@FXML
	private CheckBox settingsLaunchOnStartUpCheckBoxId;
	@FXML
	private ComboBox<Language> settingsLanguageComboboxId;
	@FXML
	private Label settingsLanguageLabel;
	@FXML
	private Label settingsFirstFavouriteCountryLabel;
	@FXML
	private Label settingsSecondFavouriteCountryLabel;	
	@FXML
	private Button settingsExportLogsButton;
	@FXML
	private Label settingsExportLabel;	
	@FXML
	private HBox hboxFirstCountry ;
	@FXML
	private ComboBox<FavouriteCountryModel> firstFavouriteCountry;
	@FXML
	private ComboBox<FavouriteCountryModel> secondFavouriteCountry;
	
	/* SETTINGS GENERAL CELL ENTITY */
	private SettingsGeneralCellEntity entity;

	/* Change tracking */
	private BooleanProperty changed;

	/* Screen language */
	private String screenLanguage;
	
	/* LOG EXPORT SERVICE */
	private IExportLogsService exportLogsService;
	
	/* SYSTEM SERVICE */
	private ISystemService systemService;
	
	/**
	 * Visible row count for both country dropdowns; longer lists scroll.
	 */
	private int maxRowsDisplayed = 8;

	public SettingsGeneralCellEntity getEntity() {
		return entity;
	}

	public void setEntity(SettingsGeneralCellEntity entity) {
		this.entity = entity;
	}

	/**
	 * Assigns the inherited settingsService and logBackendService fields as well as this class's
	 * own services, and every later method depends on them, so this must run before
	 * initComponentsGeneralCell.
	 */
	@Override 
	public void initialize() {
		Injector injector = GuiceInjector.getGlobalInjector();
		super.settingsService = injector.getInstance(ISettingsService.class);
		super.logBackendService = injector.getInstance(ILogBackendService.class);
		this.exportLogsService = injector.getInstance(IExportLogsService.class);
		this.systemService = injector.getInstance(ISystemService.class);
	}

	/**
	 * Requires a non-null entity. The language preference is read once here and cached in
	 * screenLanguage before the country and message setup, which use it for every lookup.
	 */
	public void initComponentsGeneralCell(Stage primaryStage) {

		String codeLangePreference = super.settingsService.getCodeLanguagePrefrence();
		this.screenLanguage = codeLangePreference;

		/* Change tracking */
		changed = entity.getChanged();

		/* Checkbox */
		Bindings.bindBidirectional(settingsLaunchOnStartUpCheckBoxId.selectedProperty(),
				entity.getSettingsLaunchOnStartUpCheckBox());

		/* Languages combobox */
		final ObservableList<Language> data = FXCollections
				.observableList(super.settingsService.getLanguages(super.getMessagesProperties(this.screenLanguage)));

		settingsLanguageComboboxId.getItems().setAll(data);
		// The bidirectional binding starts the combobox on the entity's language and writes user
		// choices back; the items are filled first.
		settingsLanguageComboboxId.valueProperty().bindBidirectional(entity.getSettingsLanguageCombobox());
		
		/* Export logs button */
		this.settingsExportLogsButton.setText(StringUtils.upperCase(super.getMessage("screen.settings.logs.export.button", this.screenLanguage)));
		this.settingsExportLabel.setText(getMessage("screen.settings.logs.export.label", this.screenLanguage));
		
		/* Country Combobox */
		this.initCountryCombobox();
		
		/* Listeners */	
		this.initListeners(primaryStage);

		/* Messages */
		this.initMessage();

	}
	
	/**
	 * Captured before any listener exists, so it keeps the value the panel opened with; the
	 * onHidden handler below restores it.
	 */
	private void initCountryCombobox() {
		FavouriteCountryModel defaultFirstFavouriteCountry = this.entity.getSettingsFirstFavouriteCountryModelCombobox().get();
		ObservableList<FavouriteCountryModel> availableCountriesList = FXCollections.observableArrayList(this.settingsService.getListOfAvailableCountries(super.getMessagesProperties(this.screenLanguage)));
		// The first combo gets a copy of the list, while the second wraps the original in a
		// FilteredList, so filtering the second never removes items from the first.
		this.firstFavouriteCountry.setItems(FXCollections.observableArrayList(availableCountriesList));
	
		this.firstFavouriteCountry.setVisibleRowCount(this.maxRowsDisplayed);
		// A FilteredList with no predicate shows every item; it is only narrowed once the first
		// selection changes.
		final FilteredList<FavouriteCountryModel> secondFiltered = new FilteredList<>(availableCountriesList);
		this.secondFavouriteCountry.setItems(secondFiltered);
	
		this.secondFavouriteCountry.setVisibleRowCount(this.maxRowsDisplayed);
		
		
		/* Configure converter */
	    StringConverter<FavouriteCountryModel> converter = new StringConverter<FavouriteCountryModel>() {
	        @Override
	        public String toString(FavouriteCountryModel c) {
	            // Null renders as an empty string, so a cleared combo shows blank text rather than
	            // "null".
	            return c == null ? "" : c.toString();
	        }

	        @Override
	        public FavouriteCountryModel fromString(String s) {
	            // Empty or null text yields no selection. Otherwise the first item whose display
	            // text equals the input after trimming wins, e.g. typing " Spain " selects the
	            // item shown as "Spain", and unmatched text gives null.
	            if (s == null || s.isEmpty()) return null;
	            // Match on the displayed text, ignoring surrounding whitespace
	            return availableCountriesList.stream()
	                    .filter(c -> c != null && converterSafeEquals(c.toString(), s))
	                    .findFirst()
	                    .orElse(null);
	        }
	        
            private boolean converterSafeEquals(String a, String b) {
                return a != null && b != null && a.trim().equals(b.trim());
            }
	    };

	    this.firstFavouriteCountry.setConverter(converter);
	    this.secondFavouriteCountry.setConverter(converter);
		
		
		// Initial values are set before the value listeners are attached, so loading them neither
		// marks the panel changed nor filters the second list.
		this.firstFavouriteCountry.setValue(this.entity.getSettingsFirstFavouriteCountryModelCombobox().getValue());
		this.secondFavouriteCountry.setValue(this.entity.getSettingsSecondFavouriteCountryModelCombobox().getValue());
		
		
		// Case-insensitive substring match on the display text, e.g. typing "AN" matches "France".
		ComboboxAutocompleteUtils.enableAutocompletionOnCombobox(this.firstFavouriteCountry, (typedText, objectToCompare) -> {
			return Strings.CI.contains(objectToCompare.toString(), typedText);
		});
		
		// Also excludes the country currently stored as the entity's first favourite, so it cannot
		// be picked twice through typing.
		ComboboxAutocompleteUtils.enableAutocompletionOnCombobox(this.secondFavouriteCountry, (typedText, objectToCompare) -> {
			return !objectToCompare.equals(this.entity.getSettingsFirstFavouriteCountryModelCombobox().get()) && Strings.CI.contains(objectToCompare.toString(), typedText);
		});		
	
		/* When selection changes, update entity and enforce that the second combo
		 * does not show the selected item. 
		 */
		this.firstFavouriteCountry.valueProperty().addListener((ChangeListener<FavouriteCountryModel>) (obs, oldVal, newVal) -> {
			// Writes the new value to the entity first, so code reacting to the clear below sees
			// the updated first favourite.
			this.entity.getSettingsFirstFavouriteCountryModelCombobox().set(newVal);
			
		    // 1) Filter the second combo's view: show everything except the newly selected one
		    secondFiltered.setPredicate(c -> !Objects.equals(c, newVal));

		    // 2) If the currently selected value in combo2 is the same as the new selection, clear it
		    if (Objects.equals(this.secondFavouriteCountry.getValue(), newVal)) {
		    	// Clearing triggers the second combo's listener, which stores null in the entity
		    	// and sets changed.
		    	this.secondFavouriteCountry.setValue(null); // this clears the selection so the user must choose a different one
		    }
		    // Registers the matcher again, this time comparing against the first combo's current
		    // value rather than the entity.
		    ComboboxAutocompleteUtils.enableAutocompletionOnCombobox(this.secondFavouriteCountry, (typedText, objectToCompare) -> {
		    	return !objectToCompare.equals(this.firstFavouriteCountry.getValue()) && Strings.CI.contains(objectToCompare.toString(), typedText);
			});
		    
			this.changed.set(true);
		});
		
		// Mirrors the second combo into the entity and marks the panel changed.
		this.secondFavouriteCountry.valueProperty().addListener((ChangeListener<FavouriteCountryModel>) (obs, oldVal, newVal) -> {
			this.entity.getSettingsSecondFavouriteCountryModelCombobox().set(newVal);
			this.changed.set(true);
		});
		
		/* If first is set null, restore its initial value */
		this.firstFavouriteCountry.setOnHidden(e -> {
			// A null first favourite is not kept: closing the popup with nothing selected restores
			// the opening value, and the value listener then writes it back to the entity.
			if (this.firstFavouriteCountry.getValue() == null) {
				this.firstFavouriteCountry.setValue(defaultFirstFavouriteCountry);
			}
		});
		
		this.secondFavouriteCountry.setOnHidden(e -> {
			if (this.secondFavouriteCountry.getValue() == null) {
				// A null second favourite becomes a placeholder model with two empty strings,
				// stored in both the combo and the entity, so the entity never holds null here
				// after the popup closes.
				FavouriteCountryModel empty = new FavouriteCountryModel("","");
				this.secondFavouriteCountry.setValue(empty);
				this.entity.getSettingsSecondFavouriteCountryModelCombobox().set(empty);
			}
		});
	}

	/**
	 * The checkbox and language handlers only set the changed flag, because their values already
	 * reach the entity through the bindings.
	 */
	private void initListeners(Stage primaryStage) {
		settingsLaunchOnStartUpCheckBoxId.setOnAction((ActionEvent event) -> {
			changed.setValue(true);
		});

		settingsLanguageComboboxId.setOnAction((ActionEvent event) -> {
			changed.setValue(true);
		});
		
		this.settingsExportLogsButton.setOnAction(this.getClickOnLogExportButton(primaryStage));
	}
	
	/**
	 * Cancelling the chooser returns null and only logs. Otherwise the button stays disabled until
	 * one of the task callbacks re-enables it, which prevents overlapping exports.
	 */
	private EventHandler<ActionEvent> getClickOnLogExportButton(Stage primaryStage) {
		return event -> {
			logger.info("Click on LOG EXPORT button");

			// Open directory chooser
			DirectoryChooser chooser = new DirectoryChooser();
			chooser.setTitle(super.getMessage("screen.settings.logs.export.select.directory", this.screenLanguage));
			File selectedDirectory = chooser.showDialog(primaryStage);

			if (selectedDirectory != null) {
				logger.debug("Selected directory : {}", selectedDirectory.getAbsolutePath());	
				
				// Disable button until task complete
				this.settingsExportLogsButton.setDisable(true);

				Task<File> task = this.getLogExportTask(selectedDirectory);
				// Callbacks are attached before the thread starts, so a fast completion cannot
				// fire before they are in place.
				this.setLogExportTaskCallback(task);
				Thread logExportThread = new Thread(task);
				logExportThread.start();
			} else {
				logger.info("No directory selected. Cancel export ...");
			}
		};
	}

	/**
	 * call() runs on the worker thread. It exports the temporary "logs" directory named after
	 * app.name into the chosen directory, using "<app.name>-logs-export" as the base name, the
	 * installation identifier and the screen language.
	 */
	private Task<File> getLogExportTask(File selectedDirectory) {
		return new Task<File>() {

			@Override
			protected File call() throws Exception {
				return exportLogsService.export(
							systemService.getTmpDirectory(getConfig().getProperty("app.name"), new String[] {"logs"}),
							selectedDirectory, 
							getConfig().getProperty("app.name") + "-logs-export",
							Context.getInstance().getInstallationIdentifier(),
							true,
							screenLanguage
						);
			}

		};
	}

	private void setLogExportTaskCallback(Task<File> task) {
		// JavaFX runs onFailed and onSucceeded on the application thread, which is where the
		// button and notification area must be updated.
		task.setOnFailed(status -> {
			// Re-enable button
			this.settingsExportLogsButton.setDisable(false);

			showNotificationArea(Notification.ERROR, getMessage("screen.settings.logs.export.failure", this.screenLanguage));
		});

		task.setOnSucceeded(status -> {
			logger.info("Logs archive successfully created under {}", task.getValue().getAbsolutePath());

			// Re-enable button
			this.settingsExportLogsButton.setDisable(false);

			// The localized template receives the archive's absolute path through String.format.
			showNotificationArea(Notification.SUCCESS, String.format(getMessage("screen.settings.logs.export.success", this.screenLanguage), task.getValue().getAbsolutePath()));

			// Open directory in Finder or Explorer 
			try {
				// Opens the folder containing the created archive in the system file browser. An
				// IOException is only logged, so the export still counts as successful.
				Desktop.getDesktop().browse(task.getValue().getParentFile().toURI());
			} catch (IOException e) {
				logger.error("Unable to browse to {} : {}", task.getValue().getAbsolutePath(), e);
			}

		});
	}

	/**
	 * The language prompt text is shown in the combobox and also sent to the backend as an INFO
	 * settings event.
	 */
	private void initMessage() {
		settingsLanguageComboboxId
				.setPromptText(getMessage("screen.settings.language.preference.prompt.text", this.screenLanguage));
		super.sendLogbackEnd(LogTypeEnum.INFO,
				getMessage("screen.settings.language.preference.prompt.text", this.screenLanguage),
				TbxLogEventTypeEnum.SETTINGS, "msg.general.info", TbxComTagEnum.TBX_TBX,
				"SettingsGeneralController.initMessage");

		settingsLaunchOnStartUpCheckBoxId
				.setText(getMessage("screen.settings.launch.on.computer.start.up", this.screenLanguage));

		settingsLanguageLabel
				.setText(getMessage("screen.settings.language.preference.label", this.screenLanguage));
		
		settingsFirstFavouriteCountryLabel.setText(getMessage("screen.settings.regionalization.first.country.label", this.screenLanguage));
		
		settingsSecondFavouriteCountryLabel.setText(getMessage("screen.settings.regionalization.second.country.label", this.screenLanguage));
	}

	/**
	 * Fills inherited fields that showNotificationArea uses; the export callbacks need these set
	 * before they run.
	 */
	public void setNotificationAreaComponents(GridPane genericNotificationArea, ProgressIndicator textFlowGenericNotificationIdProgressIndicator, TextFlow textFlowGenericNotificationIdText, Button textFlowGenericNotificationIdCloseButton) {
		this.gridPaneGenericNotificationId = genericNotificationArea;
		this.textFlowGenericNotificationIdCloseButton = textFlowGenericNotificationIdCloseButton;
		this.textFlowGenericNotificationIdText = textFlowGenericNotificationIdText;
		this.textFlowGenericNotificationIdProgressIndicator = textFlowGenericNotificationIdProgressIndicator;
	}
}
