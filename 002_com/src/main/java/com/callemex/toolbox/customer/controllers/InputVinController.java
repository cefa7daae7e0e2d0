/*
 * Drives the VIN entry screen: it normalizes typed text to at most 17 uppercase characters, offers
 * a popup of previously used VINs, checks the value against a 5 to 17 character pattern, then
 * looks up updates and maps for it on a background task. The field loading is the shared busy
 * flag: it is set when a task is built, cleared by both completion callbacks, and bound to the
 * buttons, and the Enter key checks it too. Results pass from the task to the success callback
 * through the updateModel and mapPackageModel fields. The success callback then opens the car
 * display screen and records the VIN in the history list. initInputVinView must run after FXML
 * loading, since it wires the listeners and loads the history.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.constants.CacheFolder;
import com.callemex.toolbox.customer.controllers.proxyauthentication.ProxyAuthenticationManager;
import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.helpers.MapListHelpers;
import com.callemex.toolbox.customer.helpers.UpdateListHelpers;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.maps.MapPackageModel;
import com.callemex.toolbox.customer.model.updates.UpdateModel;
import com.callemex.toolbox.customer.service.ILocalCacheService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IMapListService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.IUpdateListService;
import com.callemex.toolbox.customer.utils.ScrollUtils;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.customer.utils.UsbDeviceUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.callemex.toolbox.transverse.service.IVinHistoryService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.inject.Inject;
import jakarta.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;

public class InputVinController extends AbstractController {

    /** The max number of history learning entries */
    private static final int MAX_ENTRIES = 15;
    /**
     * Longest text the editor keeps; the text listener cuts longer input to this many characters.
     */
    private static final int VIN_INPUT_MAX_LENGTH = 17;
    /**
     * Accepts 5 to 17 characters from A-Z, 0-9 and hyphen, so lowercase fails unless the text
     * listener has uppercased it first; e.g. "VF3-123" passes and "VF3 12" fails on the space.
     */
    private static final String VIN_INPUT_REGEX = "^[A-Z0-9-]{5,17}$";
    /**
     * Subtracted from the editor width to size the wrapped error label in the validation popup.
     */
    private static final int DELTA_CORRECTION_WIDHT = 27;
    /**
     * Base height of the scroll pane; the notification pane's preferred height is subtracted from
     * it, so a 60-pixel notification leaves 333.
     */
    private static final double SCROLL_PANE_HEIGHT = 393d;
    /**
     * Name of the history file under the DATAS cache folder, also passed to the history service as
     * its second argument.
     */
    static final String LISTOFVINS = "app-history";

    @FXML
    private Button inputVinAddButton;

    @FXML
    private ScrollPane scrollPaneInputVin;

    @FXML
    private TextField inputVinEditor;

    @FXML
    private Button buttonBackHeader;

    @FXML
    private Label appNameHeaderLabel;

    @FXML
    private GridPane footerPane;

    @FXML
    private Label appVersionLabel;
    /**
     * Error popup shown above the editor; initValidators replaces it with a fresh instance.
     */
    private ContextMenu inputVinValidator;
    private String screenLanguage;

    /** Update list service */
    private IUpdateListService updatesListService;
    /** Update model */
    private UpdateModel updateModel;
    /** Map package model */
    private MapPackageModel mapPackageModel;
    /** Current scene */
    private Scene currentScene;
    /** Setting service */
    private ISettingsService settingService;

    private IUsbDriveService usbDriveService;

    /** The popup with the existing matching entries */
    private ContextMenu entriesPopup = new ContextMenu();

    /**
     * Previously searched VINs; initInputVinView replaces the list with the one the history
     * service loads, and the listeners read the field at event time, so they see that replacement.
     */
    private ObservableList<VinHistoryModel> entries = FXCollections.observableArrayList();

    private IVinHistoryService vinHistoryService;

    /**
     * One shared instance, reused both to remove a suggestion and to add a VIN to entries, with
     * its VIN set just before each use.
     */
    private VinHistoryModel vinHistoryModel;

    /** The map service */
    private IMapListService mapListService;

    private IRegionalizationGeneriqueService regionalizationGeneriqueService;

    private ILocalCacheService localCacheService;

    /**
     * Busy flag, true from task creation until either callback runs; bound to the disable state of
     * the add button, the back button and the version label.
     */
    private BooleanProperty loading = new SimpleBooleanProperty(false);

    /**
     * Constructor for InputVin
     * @param updatesListService
     * @param service
     * @param usbDriveService
     * @param logBackendService
     * @param vinHistoryService
     * @param vinHistoryModel
     * @param mapListService
     */
    @Inject
    public InputVinController(final IUpdateListService updatesListService, final ISettingsService service,
            final IUsbDriveService usbDriveService, final ILogBackendService logBackendService,
            final IVinHistoryService vinHistoryService, final VinHistoryModel vinHistoryModel,
            final IMapListService mapListService,
            final IRegionalizationGeneriqueService regionalizationGeneriqueService,
            final ILocalCacheService localCacheService) {
        // Stores the injected services; logBackendService goes into an inherited field.
        super();

        this.updatesListService = updatesListService;
        this.settingService = service;
        this.usbDriveService = usbDriveService;
        this.logBackendService = logBackendService;
        this.vinHistoryService = vinHistoryService;
        this.vinHistoryModel = vinHistoryModel;
        this.mapListService = mapListService;
        this.regionalizationGeneriqueService = regionalizationGeneriqueService;
        this.localCacheService = localCacheService;

    }

    /**
     * Initialize request VIN screen
     */
    public void initialize() {
        /* Product line name */
        if (appNameHeaderLabel != null) {
            // FXMLLoader calls initialize after injecting the @FXML fields; the header and version
            // labels are null-checked, while the add and back buttons are used without a check.
            this.appNameHeaderLabel.setText(getConfig().getProperty("app.business.name"));
        }

        /* Version */
        if (appVersionLabel != null) {
            this.appVersionLabel.setText(getConfig().getProperty("app.version"));
            appVersionLabel.disableProperty().bind(this.loading);
        }

        // Binding rather than setting keeps both buttons disabled exactly while a lookup runs.
        this.inputVinAddButton.disableProperty().bind(loading);
        this.buttonBackHeader.disableProperty().bind(loading);

        // Launch text transform parent asynchronously
        TextTransformUtils.textTransformAsynchronously(this.parentAnchorPane);
    }

    /**
     * Init Input Vin view
     * @param inputVinManager
     */
    public void initInputVinView(final InputVinManager inputVinManager) {

        final String logDescription = "VIN research process";

        sendLogbackEnd(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.VEH_AUTH,
                "msg.general.info", TbxComTagEnum.TBX_TBX,
                "InputVinController.initInputVinView");

        Context.getInstance().setCurrentScreen("INPUT_VIN");

        // The scene comes from the manager and is reused for back navigation, the proxy popup and
        // the next screen.
        this.currentScene = inputVinManager.getScene();

        this.screenLanguage = this.settingService.getUserLanguage();

        // Must run before any listener fires, since the text listener and validation both use
        // inputVinValidator.
        initValidators();

        // Init listeners
        initListeners();

        try {
            // Loads the history from the LISTOFVINS file in the DATAS cache folder; on a
            // JAXBException the catch only logs, and entries keeps its earlier list, which starts
            // out empty.
            this.entries = this.vinHistoryService
                    .initializeObservableListVins(
                            new File(this.localCacheService.getFolderFromCache(CacheFolder.DATAS), LISTOFVINS),
                            LISTOFVINS);

        } catch (final JAXBException e) {
            this.logger.error("Impossible to find the XML file. ex : ", e);
        }
        // The modal overlay follows the global modality flag, which the proxy popup also receives.
        this.genericModalRegion.visibleProperty().bind(Context.getInstance().enableModalityProperty());

        initTermsCondtionsAndSettingsWithAppVersionListener(this.screenLanguage, this.currentScene,
                "com/callemex/toolbox/customer/fxml/InputVin.fxml");

        initNotificationArea();
    }

    /**
     * Init listener
     */
    private void initListeners() {

        // Init back button listener
        initBackButtonListener();

        // Init VIN input listener
        initVinInputListener();

        // Init add button listener
        initAddButtonListener();

        // Init warning process listener
        initWarningProcessListener();

        //listener prefHeightProperty notification pane
        gridPaneGenericNotificationId.prefHeightProperty().addListener((observable, oldValue, newValue) ->
                scrollPaneInputVin.setPrefHeight(SCROLL_PANE_HEIGHT - newValue.doubleValue())
        );

        // Init listener scroll
        ScrollUtils.initListenerScroll(scrollPaneInputVin, footerPane);
    }

    /**
     * Init back button listener
     */
    private void initBackButtonListener() {
        // Back navigation uses the scene and language stored by initInputVinView.
        this.buttonBackHeader.setOnAction(event -> backToPreviousScreen(this.currentScene, this.screenLanguage));
    }

    /**
     * Init add button listener
     */
    private void initAddButtonListener() {

        // Validates the raw editor text, where validation trims it, and calls addVin only when the
        // text is valid.
        this.inputVinAddButton.setOnAction(event -> {

            final String value = this.inputVinEditor.getText();

            // Validation VIN
            if (validateVinEditor(value)) {

                // Get vehicule with vin
                addVin(value);
            }
            // Recreated after every click, whether or not the VIN was valid.
            initValidators();
        });
    }

    /**
     * Init validator
     */
    private void initValidators() {
        // Each call creates a new, empty popup carrying the error style class.
        this.inputVinValidator = new ContextMenu();
        this.inputVinValidator.getStyleClass().add("context-menu-error");
    }

    /**
     * Init VIN input listener
     */
    private void initVinInputListener() {

        this.inputVinEditor.textProperty().addListener((observable, oldValue, newValue) -> {

            // Any earlier validation error is hidden as soon as the text changes.
            this.inputVinValidator.hide();

            if (StringUtils.isNotBlank(newValue)) {

                // Uppercases with the English locale and trims; a 20-character paste keeps its
                // first 17 characters.
                String val = newValue.toUpperCase(java.util.Locale.ENGLISH).trim();
                if (val.length() > VIN_INPUT_MAX_LENGTH) {
                    val = val.substring(0, 17);
                }
                // setText fires this listener again with the normalized text, and in that nested
                // pass setting the same text fires no further change, so the nesting stops there.
                this.inputVinEditor.setText(val);
                // Suggestions are ranked against the text as typed, before uppercasing and
                // trimming; the ranking itself compares in upper case.
                final String enteredText = newValue;

                 // Show context menu suggestion
                 showContextMenuSuggestion(enteredText);
            } else {
                // Hide popup
                this.entriesPopup.hide();
            }
        });

        // Any focus change closes the suggestions, and losing focus pulls it straight back, so the
        // editor keeps keyboard focus on this screen.
        this.inputVinEditor.focusedProperty().addListener((observableValue, oldValue, newValue) -> {
            this.entriesPopup.hide();
            if (Boolean.FALSE.equals(newValue)) {
                this.inputVinEditor.requestFocus();
            }
        });

        this.inputVinEditor.setOnKeyPressed(keyEvent -> {
            // Enter is ignored while a lookup runs, matching the disabled add button.
            if (keyEvent.getCode().equals(KeyCode.ENTER) &&  (!this.loading.get())) {
                // Unlike the add button, this path trims the text before both validation and the
                // lookup.
                final String value = this.inputVinEditor.getText().trim();
                keyEvent.consume();

                // Validation VIN
                if (validateVinEditor(value)) {

                    // Get vehicule with vin
                   addVin(value);
                }
            }
        });
    }

    /**
     * Rebuilds and shows the history popup for the entered text, or hides it when the history is
     * empty; called from the text listener and again after a suggestion is removed.
     */
    private void showContextMenuSuggestion(final String enteredText) {
        // Get the existing entries

        final List<String> listOfVinInEntries = new ArrayList<>();

        for (final VinHistoryModel vinHistory : this.entries) {
            listOfVinInEntries.add(vinHistory.getVin());
        }

        // A copy of every history VIN with no filtering, so VINs that do not match still appear
        // after the ones that do.
        List<String> filteredEntries = listOfVinInEntries.stream().collect(Collectors.toList());

        // Entries starting with or containing the entered text come first
        filteredEntries.sort((o1, o2) -> {
            final String o1UpperCase = o1.toUpperCase(java.util.Locale.ENGLISH);
            final String enteredTextUpperCase = enteredText.toUpperCase(java.util.Locale.ENGLISH);
            final String o2UpperCase = o2.toUpperCase(java.util.Locale.ENGLISH);
            // Ranking example for "AB": "ABX" comes before "XAB" because a prefix beats a
            // non-prefix, and "XAB" before "XYZ" because containing beats not containing; ties
            // return 0, and List.sort keeps their history order.
            if ((o1UpperCase.startsWith(enteredTextUpperCase)
                    && !o2UpperCase.startsWith(enteredTextUpperCase))
                    || (o1UpperCase.contains(enteredTextUpperCase)
                    && !o2UpperCase.contains(enteredTextUpperCase))) {

                return -1;
            } else if ((!o1UpperCase.startsWith(enteredTextUpperCase)
                    && o2UpperCase.startsWith(enteredTextUpperCase))
                    || (!o1UpperCase.contains(enteredTextUpperCase)
                    && o2UpperCase.contains(enteredTextUpperCase))) {

                return 1;
            } else {
                return 0;
            }
        });

        if (!filteredEntries.isEmpty()) {
            populatePopup(filteredEntries, enteredText);
            // The items have already been replaced, so a popup that is showing updates in place
            // and is positioned only when first shown.
            if (!this.entriesPopup.isShowing()) {

                // In right-to-left layouts the popup is offset by the editor width so it lines up
                // with the editor's other edge.
                if (NodeOrientation.RIGHT_TO_LEFT.equals(this.parentAnchorPane.getNodeOrientation())) {
                    entriesPopup.show(this.inputVinEditor, Side.BOTTOM, this.inputVinEditor.getWidth(), 0);
                } else {
                    entriesPopup.show(this.inputVinEditor, Side.BOTTOM, 0, 0);
                }
            }
        } else {
            this.entriesPopup.hide();
        }
    }

    /**
     * Populate the entry set with the given search results. Display is limited to 15 entries, for performance.
     *
     * @param searchResult The set of matching strings.
     * @param searchReauest The search request.
     */
    private void populatePopup(final List<String> searchResult, final String searchReauest) {
        // Rows are built first and swapped in together at the end.
        List<CustomMenuItem> menuItems = new LinkedList<>();
        // If you'd like more entries, modify this line.
        final int count = Math.min(searchResult.size(), MAX_ENTRIES);
        // count is at most MAX_ENTRIES, e.g. 40 history VINs give 15 rows, taken from the front of
        // the ranked list.
        for (int i = 0; i < count; i++) {
            String result = searchResult.get(i);
            final HBox hbox = new HBox();
            final Label entryLabel = new Label();

            // Shown in upper case, while the row's actions use the stored VIN unchanged.
            final Text textResult = new Text(result.toUpperCase(java.util.Locale.ENGLISH));
            entryLabel.setGraphic(new TextFlow(textResult));
            final Button button = new Button();
            button.setCursor(Cursor.HAND);

            // Per-row flag set by the remove button, so the row's own action does not then fill
            // the editor.
            final SimpleBooleanProperty removeSuggestion = new SimpleBooleanProperty(false);

            hbox.getChildren().add(entryLabel);
            hbox.getChildren().add(button);

            // false keeps the popup open when the row is clicked; the item action hides it itself.
            final CustomMenuItem item = new CustomMenuItem(hbox, false);

            menuItems.add(item);

            entryLabel.getStyleClass().add("labelVinHistory");
            button.getStyleClass().add("buttonVinHistory");
            this.entriesPopup.getStyleClass().add("contextMenuVinHistory");
            item.getStyleClass().add("menuItemVinHistory");

            final String stringToRemove = result;

            // Removes from entries whatever equals the shared model once its VIN is this row's
            // value, then rebuilds the popup for the same request.
            button.setOnAction(actionEvent -> {

                this.logger.info("Remove vin suggestion for : {}", stringToRemove);
                this.vinHistoryModel.setVin(stringToRemove);
                this.entries.remove(this.vinHistoryModel);
                this.entriesPopup.hide();
                showContextMenuSuggestion(searchReauest);
                removeSuggestion.set(true);
            });

            // Choosing a row fills the editor, moves the caret to the end, closes the popup and
            // submits the VIN the same way the add button does.
            item.setOnAction(actionEvent -> {

                if (!removeSuggestion.get()) {

                    removeSuggestion.set(false);

                    // This setText also fires the text listener, which may reopen the suggestions;
                    // the hide below closes them again.
                    this.inputVinEditor.setText(result);

                    this.inputVinEditor.positionCaret(result.length());

                    this.entriesPopup.hide();

                    final String value = this.inputVinEditor.getText();
                    // Validation VIN
                    if (validateVinEditor(value)) {

                        // Get vehicule with vin
                        addVin(value);
                    }
                }
            });
        }
        // Old rows are dropped only now, so the popup never shows a mix of old and new rows.
        this.entriesPopup.getItems().clear();
        this.entriesPopup.getItems().addAll(menuItems);
    }

    /**
     * Validate new value of VIN editor
     *
     * @return true when it is validated false otherwise
     */
    private boolean validateVinEditor(final String newValue) {
        // Blank text, or text whose trimmed form fails VIN_INPUT_REGEX, shows a single-message
        // error popup above the editor and returns false; otherwise the error popup is hidden and
        // the method returns true.
        this.inputVinValidator.hide();
        if (StringUtils.isBlank(newValue) || (!newValue.trim().matches(VIN_INPUT_REGEX))) {

            // Cleared first so that repeated failures show one message instead of a stack.
            this.inputVinValidator.getItems().clear();

            final Label lbl = new Label(getMessage("screen.inputVin.message.error.updateslist.vin.incorrect", this.screenLanguage));
            lbl.setStyle("-fx-text-fill: white; -fx-font-size: 13px");
            // Sized to the editor width minus the correction so the wrapped text fits inside the
            // popup.
            lbl.setPrefWidth(this.inputVinEditor.getWidth() - DELTA_CORRECTION_WIDHT);
            lbl.setWrapText(true);
            final MenuItem menuItem = new MenuItem();
            menuItem.setGraphic(lbl);

            this.inputVinValidator.getItems().add(menuItem);
            // Anchored above the editor and lifted 12 pixels.
            this.inputVinValidator.show(this.inputVinEditor, Side.TOP, 0, -12);

            return false;

        } else {
            this.inputVinValidator.hide();
            return true;
        }
    }

    /**
     * Gets the vehicule details task
     *
     * @return the task for get vehicule details call
     */
    private Task<String> getAddVinTask(final String value) {
        // Set on the calling thread when the task is built, so the controls are disabled before
        // the worker starts; both callbacks clear it again.
        this.loading.set(true);
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                InputVinController.this.logger.debug("Starting new ADD VIN task");
                // call runs on the worker thread, so the loading message goes through runLater.
                Platform.runLater(() -> InputVinController.this.notificationAreaModel.showLoadingMessage());
                InputVinController.this.logger.debug("Calling GETUPDATES avnext service");

                // The campaign response feeds both the update list and the map list below.
                final CampaignResponse updates = InputVinController.this.regionalizationGeneriqueService.getUpdatesByVin(value.trim(), InputVinController.this.screenLanguage);

                InputVinController.this.logger.debug("Building list of available UPDATES");
                // Results go into fields rather than the return value, and the success callback
                // reads them on the JavaFX application thread.
                InputVinController.this.updateModel = InputVinController.this.updatesListService.
                        getAvailableUpdatesByVin(updates, InputVinController.this.screenLanguage, getMessagesProperties(InputVinController.this.screenLanguage));

                InputVinController.this.logger.debug("Building list of available COUNTRIES");

                InputVinController.this.mapPackageModel = InputVinController.this.mapListService.getAvailableMapsByVin(value.trim(), updates, InputVinController.this.screenLanguage);

                // Returns the VIN unchanged; the callbacks also receive it directly.
                return value;
            }
        };
    }

    /**
     * Gets and manages the VEHICULES details call
     *
     */
    private void addVin(final String value) {
        // Shows the loading message, records an altered copy of the VIN in Context, then starts
        // the lookup on a daemon thread.
        notificationAreaModel.showLoadingMessage();
        final StringBuilder stringBuilder = new StringBuilder(value);
        // Replaces positions 6 to 13 with eight x's, so a 17-character VIN keeps its first six and
        // last three characters; a 5-character VIN gets "xxxxxxxx" appended, because replace
        // clamps the end to the length.
        Context.getInstance().setVin(stringBuilder.replace(Math.min(6, value.length()), 14, "xxxxxxxx").toString());

        final Task<String> task = getAddVinTask(value);
        // The failure handler receives the task itself so it can read the exception.
        task.setOnFailed(getAddVinOnFailureCallback(value, task));
        task.setOnSucceeded(getAddVinOnSuccessCallback(value));
        final Thread thread = new Thread(task);
        // Daemon, so a pending lookup does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();

    }

    /**
     * Get the on failed {@link EventHandler} of the add vin task
     * @param value : the entered vin number
     * @param task : the task whose failure is handled
     * @return the failure event Sequence :
     *1 - userName and password check
     *2 - launch the add vin task again
     */

    private EventHandler<WorkerStateEvent> getAddVinOnFailureCallback(final String value, final Task<String> task) {
        // Clears the busy flag, then picks the reaction by exception type, tested in this order;
        // the first matching instanceof wins.
        return event -> {
            this.loading.set(false);
            if (task.getException() instanceof BffException) {

                final BffException bffException = (BffException) task.getException();
                manageBffException(bffException, this.screenLanguage);
            } else if (task.getException() instanceof ToolboxException) {

                // The ToolboxException message is used as a message key for getMessage.
                final String message = getMessage(task.getException().getMessage(), this.screenLanguage);
                this.notificationAreaModel.showErrorMessage(message);

            } else if (task.getException() instanceof TechnicalException) {
                // A TechnicalException carries a separate user-message key, which is translated
                // here.
                final String message = getMessage(((TechnicalException) task.getException()).getUserMessage(),
                        this.screenLanguage);
                this.notificationAreaModel.showErrorMessage(message);
            } else if (task.getException() instanceof ProxyAuthenticationException) {
                this.logger.error("Proxy authentication required");

                this.logger.debug("Showing proxy authentication popup");

                // Filled in by the popup and read right after showProxyAuthenticationPopup
                // returns.
                final BooleanProperty retryOperation = new SimpleBooleanProperty(false);

                final ProxyAuthenticationManager proxyAuthenticationManager = new ProxyAuthenticationManager(this.currentScene);

                proxyAuthenticationManager.showProxyAuthenticationPopup(this.screenLanguage,
                        Context.getInstance().enableModalityProperty(), retryOperation);

                // Called when proxy authentication popup is closed
                if (retryOperation.get()) {
                    this.logger.info("Proxy authentication popup closed. Retrying task ...");

                    // A fresh task is needed because a Task runs only once; getAddVinTask sets
                    // loading again, and a new proxy failure comes back through this branch.
                    final Task<String> retryTask = getAddVinTask(value);

                    retryTask.setOnSucceeded(getAddVinOnSuccessCallback(value));

                    retryTask.setOnFailed(getAddVinOnFailureCallback(value, retryTask));
                    // call again the same task method
                    this.logger.debug("Retrying task");

                    final Thread thread = new Thread(retryTask);
                    thread.setDaemon(true);
                    thread.start();

                } else {
                    this.logger.info("Proxy authentication popup closed and operation cancelled");
                    // Cancelling only hides the notification area; no message is shown.
                    this.notificationAreaModel.setNotificationAreaVisible(false);

                }
            } else {
                // Any other exception is reported to the log backend with its message, and the
                // user sees the generic technical error.
                final String logDescription = "Error when search vehicule by vin : " + task.getException().getMessage();
                sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.VEH_AUTH,
                        "toolbox.technical.exception", TbxComTagEnum.TBX_TBX,
                        "InputVinController.getAddVinOnFailureCallback");
                final String message = getMessage("toolbox.technical.error", this.screenLanguage);
                this.notificationAreaModel.showErrorMessage(message);
            }
        };
    }

    /**
     * Getting the on success {@link EventHandler} of the add vin task
     * @return the success event Sequence :
     *1 - go to display car screen
     */
    private EventHandler<WorkerStateEvent> getAddVinOnSuccessCallback(final String value) {
        // Clears the busy flag and decides from updateModel whether there is anything to show.
        return event -> {
            this.loading.set(false);
            Platform.runLater(() -> this.notificationAreaModel.setNotificationAreaVisible(false));

            // && binds tighter than ||, so this passes when updateModel exists and either has
            // children or is named as the full-map update; otherwise the no-update message is
            // shown.
            if (this.updateModel != null && (this.updateModel.getChildren() != null
                    && !this.updateModel.getChildren().isEmpty()
                    || "labels.updates.types.map.full".equals(this.updateModel.getUpdateName()))) {
                if (this.updateModel != null) {
                    this.inputVinValidator.hide();
                    // Opens the car screen with the converted update and map entities, the VIN,
                    // the vehicle's available size and the USB device with the most free space.
                    final DisplayMapManager displayMapManager = DisplayMapManager.getInstance(this.currentScene);
                    try {
                        displayMapManager.showDisplayCarScreen(this.screenLanguage,
                                UpdateListHelpers.modelToEntity(this.updateModel, this.screenLanguage),
                                MapListHelpers.mapPackageModelToMapEntity(
                                        this.mapPackageModel, this.screenLanguage), value, null,
                                this.mapPackageModel.getAvailableVehicleSize(),
                                UsbDeviceUtils.getUsbDeviceWithMaxFreeSpace(this.usbDriveService.usbDevicesList()));

                        // The VIN joins the history only after the screen call returns without a
                        // TechnicalException, and only once: an exact, case-sensitive match
                        // against an existing entry skips it.
                        Boolean vinIsInVinsList = false;
                        for (final VinHistoryModel vinHM : this.entries) {
                            if (value.equals(vinHM.getVin())) {
                                vinIsInVinsList = true;
                            }
                        }

                        if (Boolean.FALSE.equals(vinIsInVinsList)) {
                            this.vinHistoryModel.setVin(value);
                            this.entries.add(this.vinHistoryModel);
                        }

                    } catch (final TechnicalException e) {
                        // On this path the history is left unchanged.
                        this.logger.error("Unable to find USB device : ", e);
                        this.notificationAreaModel.showErrorMessage(e.getUserMessage());
                    }
                }
            } else {
                this.logger.info("No update available !");
                Platform.runLater(() -> {
                    // The absence of updates is reported with a success-style message, not an
                    // error.
                    this.notificationAreaModel.showSuccessMessage(
                            getMessage("error.ws.avnext.no.update.available", this.screenLanguage));
                });
            }
        };
    }

    /**
     * Shows the warning named by the global key as an error, or hides the notification when the
     * key becomes blank; runLater moves the update onto the JavaFX application thread, whichever
     * thread changes the property.
     */
    private void initWarningProcessListener() {
        Context.getInstance().processWarningMessageProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            if (StringUtils.isNotBlank(newValue)) {
                this.notificationAreaModel.showErrorMessage(getMessage(newValue, this.screenLanguage));
            } else {
                this.notificationAreaModel.setNotificationAreaVisible(false);
            }
        }));
    }
}
