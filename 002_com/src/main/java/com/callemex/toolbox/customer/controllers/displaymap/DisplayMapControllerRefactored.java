/*
 * Runs the JavaFX screen where the user picks map updates or countries and copies the chosen
 * updates to a USB drive. initDisplayMapView is the entry point: it stores the BFF data, or keeps
 * the earlier data on a refresh, then reads the USB drive's format and space. It then binds the
 * buttons, labels and panes to a set of derived error and processing bindings, and wires listeners
 * once per controller. Finally it hands the data to the two child tab controllers. The download
 * button starts a one-shot Task on a daemon thread, which cleans the working directory and asks
 * the update service for a full-map or a partial download. Success resets the shared Context
 * progress state and opens the confirmation screen; failure is routed by exception type to a
 * notification, the proxy login popup or a retry. The Context singleton's processing, pause and
 * progression properties are the state shared with the download service and the listeners.
 */
package com.callemex.toolbox.customer.controllers.displaymap;

import com.callemex.toolbox.customer.controllers.AbstractController;
import com.callemex.toolbox.customer.controllers.ConfirmationManager;
import com.callemex.toolbox.customer.controllers.DisplayMapManager;
import com.callemex.toolbox.customer.controllers.proxyauthentication.ProxyAuthenticationManager;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.PackageToDownloadEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.DisplayMapDataModel;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.InsufficientDiskSpaceException;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.UsbDeviceUsage;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import javax.inject.Inject;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.lang.StringUtils;

/**
 * Main controller of the DisplayMap component. The component consists of
 *         two tabs :
 *         <ul>
 *         <li>Download Updates displayed as a list</li>
 *         <li>Manage Countries managed by a tree</li>
 *         </ul>
 *
 */
public class DisplayMapControllerRefactored extends AbstractController {

    /**
     * Initial tab name
     */
    protected static final String DOWNLOAD_UPDATES = "DOWNLOAD_UPDATES";

    /**
     * Second tab name
     */
    protected static final String MANAGE_COUNTRIES = "MANAGE_COUNTRIES";

    /**
     * Footer pane style for error
     */
    private static final String FOOTER_PANE_ERROR = "footerPaneError";

    /**
     * Footer pane style for no error
     */
    private static final String FOOTER_PANE = "footerPane";

    /**
     * Constant to determine how long a notification is displayed for
     * (1000 = 1 second)
     */
    protected static final int NOTIFICATION_DURATION = 10000;


    /**
     * The height of the scroll pane when the notification zone is NOT displayed (= default height)
     */
    private static final double SCROLL_PANE_HEIGHT = 365;

    /**
     * Message key used twice: as the message of the ToolboxException thrown when no drive is
     * selected, and as the lookup key for the user text. showErrorMessageCallback compares it
     * ignoring case to clear the USB selection.
     */
    private static final String MSG_ERROR_USB_COPY_REMOVEDSTICK = "msg.error.usb.copy.removedstick";

    /**
     * Set on every initDisplayMapView call; every getMessage and getMessagesProperties lookup in
     * this controller uses it.
     */
    protected String screenLanguage;

    /**
     * Information displayed for USB space.
     */
    private StringProperty selectedUsbPartitionFormat = new SimpleStringProperty(
            "FAT32");
    /**
     * Total size of the updates currently selected. The update tab controller and the selection
     * listeners write it, and remainingSpaceOnUsbState subtracts it from the USB free space.
     */
    private LongProperty totalUpdatesSize = new SimpleLongProperty(0);
    /**
     * Free bytes on the selected drive, set by initProperties from getSpaceOnStorage and passed to
     * the USB device-list listener, which can also change it.
     */
    private LongProperty availableSpaceOnUsb = new SimpleLongProperty(0);
    private LongProperty usedSpaceOnUsb = new SimpleLongProperty(0);
    /**
     * Starts at Long.MAX_VALUE and is replaced by availableSpaceOnVehicleLong each time
     * initProperties runs.
     */
    private LongProperty availableSpaceOnVehicle = new SimpleLongProperty(
            Long.MAX_VALUE);

    /**
     * Usage text built by the size listeners in DisplayMapListeners; the USB space info label is
     * bound to it.
     */
    private StringProperty usbUsageInfo = new SimpleStringProperty("");

    /**
     * Starts true; initProperties sets it false when no device is given, and
     * showErrorMessageCallback sets it false when the drive is reported removed. While false,
     * errorInFooterState is true and the space bars are hidden.
     */
    private BooleanProperty usbSelected = new SimpleBooleanProperty(true);

    /**
     * Title and tip texts of the footer error. The footer-state listener fills them and the two
     * error labels are bound to them.
     */
    private StringProperty errorInFooterTitleProperty = new SimpleStringProperty("");
    private StringProperty errorInFooterTipsProperty = new SimpleStringProperty("");
    /**
     * Download button stays disabled while this is false. It is computed from the countries and
     * updated by the update-selection listeners.
     */
    private BooleanProperty hasUpdateToDownloadProperty = new SimpleBooleanProperty(false);

    private StringProperty usbNameProperty = new SimpleStringProperty("");

    /**
     * Holds the USB device in use; a null value means no drive. initProperties and the download
     * task both read it, and the device-list listener passed in initListeners can change it.
     */
    private ObservableUsbDevice selectedUsbDeviceProperty = new ObservableUsbDevice();

    /**
     * Size of the selected full-map update, shared with the download tab controller and the
     * root-update selection listeners.
     */
    private LongProperty selectedFullMapUpdateSize = new SimpleLongProperty(0);

    /**
     * Holds DOWNLOAD_UPDATES or MANAGE_COUNTRIES. The download and format buttons are shown only
     * on the first, and the confirm button only on the second.
     */
    private StringProperty currentTabProperty = new SimpleStringProperty();

    /**
     * Set by the country-selection and tab listeners; the confirm button is disabled while it is
     * false.
     */
    private BooleanProperty hasSelectionToConfirm = new SimpleBooleanProperty(false);

    /**
     * Result of canWriteOnUsbDrive. When false, the footer goes into error and the format button
     * is hidden.
     */
    private BooleanProperty usbHasWritePermission = new SimpleBooleanProperty(true);

    // Error conditions

    private BooleanBinding wrongParititionFormatState = selectedUsbPartitionFormat
            .isNotEqualToIgnoreCase("FAT32")
            .and(selectedUsbPartitionFormat.isNotEqualToIgnoreCase("MSDOS"));
    /**
     * USB free space minus the selected total. Example: 8,000,000,000 free and 10,000,000,000
     * selected gives -2,000,000,000, so notEnoughSapceOnUsbState becomes true.
     */
    private NumberBinding remainingSpaceOnUsbState = Bindings.subtract(
            availableSpaceOnUsb, totalUpdatesSize);
    /**
     * Built from two new false properties that no other code holds, so this binding stays false.
     * The vehicle-space listener and the download button's disable rule therefore never see it
     * turn true.
     */
    private BooleanBinding notEnoughSpaceOnVehicleState = Bindings.and(
            new SimpleBooleanProperty(false), new SimpleBooleanProperty(false));

    /**
     * True only when the format is accepted and the remaining space is negative. A wrong format
     * takes precedence over the space error, so both are never true at once.
     */
    private BooleanBinding notEnoughSapceOnUsbState = Bindings.and(wrongParititionFormatState.not(),
            remainingSpaceOnUsbState.lessThan(0));

    /**
     * Footer is in error when no drive is selected, the format is neither FAT32 nor MSDOS (case
     * ignored), space is short, or the drive is not writable. Any one of these disables the
     * download button.
     */
    private BooleanBinding errorInFooterState = Bindings
            .or(Bindings.or(usbSelected.not(),
                            Bindings.or(wrongParititionFormatState, notEnoughSapceOnUsbState)), usbHasWritePermission.not());

    /**
     * This is the Context processing property itself, not a copy. postDownloadProcess setting it
     * false immediately hides the progress panes and brings back the download button.
     */
    private BooleanProperty downloadingToUsbState = Context.getInstance()
            .processingProperty();

    /**
     * True during either kind of processing. It disables the download button and is passed to the
     * tab listener.
     */
    private BooleanBinding anyProcessingState = Bindings.or(
            Context.getInstance().processingProperty(),
            Context.getInstance().processingWithoutProgressionProperty());

    /**
     * A pause counts only while processing is true. This decides whether the pause button or the
     * resume button is shown.
     */
    private BooleanBinding processInPauseState = Bindings.and(
            Context.getInstance().processingProperty(),
            Context.getInstance().processInPauseProperty());

    @FXML
    private Button displayMapFormatUsbButton;
    @FXML
    private Label displayMapUpdateErreurTitleLabel;
    @FXML
    private Label displayMapUsbSpaceInfoErrorLabel;
    @FXML
    private GridPane footerGridPane;
    @FXML
    private Label displayMapUsbSpaceInfoLabel;
    @FXML
    private Pane displayMapFreeSpaceBar;
    @FXML
    private Button displayMapDownloadUsbButton;
    @FXML
    private Button displayMapPauseButton;
    @FXML
    private Button displayMapResumeButton;
    @FXML
    private Text displayMapProgressSpinnerText;
    @FXML
    private HBox displayMapSegmentBar;
    @FXML
    private Button settingsButton;
    @FXML
    private Pane progressPane;
    @FXML
    private Pane imageUsbPane;


    @FXML
    private TabPane tabPaneDisplayMap;
    @FXML
    private Tab tabManageCountries;
    @FXML
    private Text displayMapProgressBarText;
    @FXML
    private Pane displayMapUsedSpaceBar;
    @FXML
    private Tab tabDownloadUpdate;
    @FXML
    private Pane displayMapNotEnoughSpaceBar;
    @FXML
    private Pane displayMapNeededSpaceBar;
    @FXML
    private Pane roundProgressSpin;
    @FXML
    private Pane roundProgressBack;
    @FXML
    private Label usbName;
    @FXML
    private Label appNameHeaderLabel;
    @FXML
    private Label appVersionLabel;

    /**
     * Nested controller of the included update list, injected by FXML from the include's fx:id
     * with the Controller suffix.
     */
    @FXML
    private DownloadUpdatesController updateListFxmlController;

    /**
     * Nested controller of the included country tree, injected the same way.
     */
    @FXML
    private ManageCountriesController mapListFxmlController;

    @FXML
    private Button displayMapConfirmButton;

    private IUsbDriveService usbDriveService;

    private ISystemService systemService;

    private IUpdateDownloadService updateDownloadService;

    /**
     * Kept across screen refreshes. A refresh call passes null lists and leaves these as they
     * were.
     */
    private List<UpdateRootEntity> listOfRootUpdateEntity;
    private List<CountryEntity> listOfCountryEntity;

    /**
     * Set to true on the first call that passes null lists and a null device, and never reset in
     * this class. From then on initListeners and the tab-height listener are skipped.
     */
    private boolean isRefreshScreen;
    private Scene currentScene;
    private String vin;
    private String fingerprint;
    /**
     * Raw vehicle space from the caller, copied into availableSpaceOnVehicle by initProperties and
     * passed to the version-label data model.
     */
    private long availableSpaceOnVehicleLong;
    /**
     * Injected constructor. The ISettingsService argument is not stored by this class.
     */
    @Inject
    public DisplayMapControllerRefactored(IUsbDriveService usbDriveService, ISettingsService service,
                                          ISystemService systemService, IUpdateDownloadService updateDownloadService,
                                          ILogBackendService logBackendService) {
        // The field has no initializer, so it is still null here and the injected service is
        // stored.
        if (this.usbDriveService == null) {
            this.usbDriveService = usbDriveService;
        }

        this.systemService = systemService;
        this.updateDownloadService = updateDownloadService;
        // Assigns the inherited logBackendService field.
        this.logBackendService = logBackendService;
    }

    public void initialize() {
        if (appNameHeaderLabel != null) {
            appNameHeaderLabel.setText(getConfig().getProperty("app.business.name"));
        }
        if (appVersionLabel != null) {
            appVersionLabel.setText(getConfig().getProperty("app.version"));
        }
        TextTransformUtils.textTransformAsynchronously(parentAnchorPane);
    }

    /**
     * Initializes the controller class with the information provided by
     * previous parent screen.<br/>
     * Controller components are initiated with the updates and maps entities
     * provided by the BFF service.
     *
     * @param listOfupdateRootEntity   list of root updates entity
     * @param listOfCountryEntity      list of countries entity
     * @param vin                      vehicle VIN
     * @param fingerprint              vehicle fingerprint
     * @param availableSpaceOnVehicle  available space on vehicle storage
     * @param selectedUsbDevice        USB device used to store data
     * @param screenLanguage           the user selected language
     */
    public void initDisplayMapView(DisplayMapManager displayMapManager,
                                   List<UpdateRootEntity> listOfupdateRootEntity,
                                   List<CountryEntity> listOfCountryEntity, String vin, String fingerprint,
                                   long availableSpaceOnVehicle, USBStorageDevice selectedUsbDevice, String screenLanguage)
            throws TechnicalException {
        // Language and VIN are taken on every call, including refreshes, while the entity lists,
        // device, fingerprint and vehicle space are taken only on a full load.
        this.screenLanguage = screenLanguage;
        this.vin = vin;
        // Resets the footer to its normal style class before the footer listeners decide whether
        // to switch it to the error style.
        footerGridPane.getStyleClass().remove(FOOTER_PANE_ERROR);
        footerGridPane.getStyleClass().add(FOOTER_PANE);

        if (listOfupdateRootEntity == null && listOfCountryEntity == null && selectedUsbDevice == null) {
            // screen refresh: previously loaded data is kept
            isRefreshScreen = true;
        } else {
            // Full load: each value replaces the previous one, and a null list here later disables
            // its tab in initBindings.
            this.listOfRootUpdateEntity = listOfupdateRootEntity;
            this.listOfCountryEntity = listOfCountryEntity;
            // Set before initProperties, which reads the device to fill the format, space and name
            // properties.
            this.selectedUsbDeviceProperty.setValue(selectedUsbDevice);
            this.fingerprint = fingerprint;
            this.availableSpaceOnVehicleLong = availableSpaceOnVehicle;
        }

        // The scene is captured here because the listeners, popups and confirmation screen below
        // all open on it.
        this.currentScene = displayMapManager.getScene();

        initNotificationArea();
        // Listeners are added only on the first load. Running initListeners again on a refresh
        // would add a second set of listeners to the same Context and entity properties.
        if (!isRefreshScreen) {
            initListeners();
        }
        // Must run after the fields above are set, since it reads the selected device and
        // availableSpaceOnVehicleLong.
        initProperties();
        Context.getInstance().setCurrentScreen(DOWNLOAD_UPDATES);
        // Rebinding on a refresh is harmless because JavaFX bind replaces any earlier binding on
        // the same property.
        initBindings();
        initFXMLComponentsLabel();
        initListenerHeightNotification();
        initScrollListener();

        // Init Controller
        if (this.listOfRootUpdateEntity != null && !this.listOfRootUpdateEntity.isEmpty()) {
            // The update tab is filled only when there is at least one root update. The tab
            // controller receives the processing flag and the two size properties it updates.
            updateListFxmlController.initializeDownloadUpdateTab(this.listOfRootUpdateEntity, this.screenLanguage,
                    this.downloadingToUsbState, this.selectedFullMapUpdateSize, this.totalUpdatesSize);
        }

        if (this.listOfCountryEntity != null && !this.listOfCountryEntity.isEmpty()) {
            // Selection is reset to the installed state before the tree is built, so the tree
            // opens showing what is on the car.
            setCountriesToInitialState(this.listOfCountryEntity);
            mapListFxmlController.initTreeView(this.listOfCountryEntity, screenLanguage, downloadingToUsbState,
                    this.notificationAreaModel);

            // Derives the initial hasUpdateToDownloadProperty value from the country list.
            DisplayMapHelpers.initHasUpdateToDownloadBoolean(this.listOfCountryEntity, hasUpdateToDownloadProperty);
        }

        if (!isRefreshScreen) {
            // shrink the tab pane when the notification area grows
            gridPaneGenericNotificationId.prefHeightProperty().addListener(
                    (observable, oldValue, newValue) ->{
                    // Keeps the notification area and tab pane inside a fixed 365 height. Example:
                    // a notification height of 80 gives a tab pane height of 285.
                    tabPaneDisplayMap.setPrefHeight(SCROLL_PANE_HEIGHT - newValue.doubleValue());
                    }
            );
        }
        logger.debug("ErrorInFooterState is {}", errorInFooterState.get());

        // Set last, after the bindings exist, so the button visibility bound to the current tab
        // follows this value.
        currentTabProperty.set(DOWNLOAD_UPDATES);
    }

    public DownloadUpdatesController getUpdateListFxmlController() {
        return updateListFxmlController;
    }

    public ManageCountriesController getMapListFxmlController() {
        return mapListFxmlController;
    }

    /**
     * Initializes properties not directly related with view.
     */
    private void initProperties() {

        // Checking USB device
        if (this.selectedUsbDeviceProperty.getValue() != null) {
            // The partition type is read first, because the space error only applies once the
            // format is accepted.
            logger.info("checking USB device partition type");
            String partitionType = "";

            // A failure is only logged; the format property then receives this method's initial
            // value, which is neither accepted format.
            try {
                partitionType = usbDriveService
                        .getPartitionType(this.selectedUsbDeviceProperty.getValue());
            } catch (ToolboxException e) {
                logger.error("Unable to get partition type", e);
            }

            logger.info("partition type is {}", partitionType);
            selectedUsbPartitionFormat.set(partitionType);

            logger.info("Checking available space on USB device");
            UsbDeviceUsage usbDeviceUsage;
            // On failure a fresh UsbDeviceUsage is used, so the free and used sizes below come
            // from its defaults instead of aborting the screen setup.
            try {
                usbDeviceUsage = usbDriveService
                        .getSpaceOnStorage(this.selectedUsbDeviceProperty.getValue());
            } catch (ToolboxException e) {
                logger.error("Unable to get usb device usage");
                usbDeviceUsage = new UsbDeviceUsage();
            }
            logger.info("Available space on USB is {} bytes",
                    usbDeviceUsage.getFreeSpace());
            availableSpaceOnUsb.set(usbDeviceUsage.getFreeSpace());

            logger.info("Used space on USB is {} bytes",
                    usbDeviceUsage.getUsedSpace());
            usedSpaceOnUsb.set(usbDeviceUsage.getUsedSpace());

            // Marks the drive as selected, shows its system name and records whether it can be
            // written. A read-only drive puts the footer into error even with enough space.
            usbSelected.set(true);
            usbNameProperty.set(this.selectedUsbDeviceProperty.getValue().getSystemDisplayName());
            this.usbHasWritePermission.set(usbDriveService.canWriteOnUsbDrive(this.selectedUsbDeviceProperty.getValue()));

        } else {
            // No device: usbSelected false makes errorInFooterState true and hides the space bars
            // and info label.
            this.selectedUsbDeviceProperty.setValue(null);
            usbSelected.set(false);
        }

        logger.info("Available space on vehicle is {} bytes",
                availableSpaceOnVehicleLong);
        // Copies the vehicle space into its property on every call, including refreshes that keep
        // the earlier value.
        availableSpaceOnVehicle.set(availableSpaceOnVehicleLong);

    }

    /**
     * Init components label.
     */
    private void initFXMLComponentsLabel() {
        // Locale.ENGLISH makes the upper-casing independent of the default locale, so letters such
        // as i are not mapped by locale-specific rules.
        tabDownloadUpdate.setText(getMessage(
                "screen.display.map.tab.download.update", screenLanguage)
                .toUpperCase(Locale.ENGLISH));
        tabManageCountries.setText(getMessage(
                "screen.display.map.tab.manage.countries", screenLanguage)
                .toUpperCase(Locale.ENGLISH));
        displayMapFormatUsbButton.setText(getMessage(
                "screen.display.map.format.usb", screenLanguage));
        displayMapResumeButton.setText(getMessage(
                "screen.display.map.resume", screenLanguage));
        displayMapPauseButton.setText(getMessage(
                "screen.display.map.pause", screenLanguage));
        displayMapDownloadUsbButton.setText(getMessage(
                "screen.display.map.download.usb", screenLanguage));
    }

    /**
     * Initializes different listeners used for this screen.
     */
    private void initListeners() {

        // Reacts only while a download is running. A non-blank warning is shown as an error and a
        // blank one hides the notification area. Both go through Platform.runLater so the UI is
        // changed on the JavaFX thread, whichever thread changed the property.
        ChangeListener<String> warningDuringDownloadChangeListener = (observable, oldValue,
                                                                      newValue) -> {
            logger.debug("Warning during download has changed form {} to {}",
                    oldValue, newValue);
            if (Context.getInstance().processingProperty().get()) {
                if (StringUtils.isNotBlank(newValue)) {
                    Platform.runLater(
                            () -> notificationAreaModel.showErrorMessage(newValue));
                } else {
                    logger.debug("No more download warning");
                    Platform.runLater(() -> this.notificationAreaModel.setNotificationAreaVisible(false));
                }
            } else {
                logger.debug(
                        "Warning during download has changed out of download process. Ignoring");
            }
        };
        Context.getInstance().warningDuringDownloadProperty()
                .addListener(warningDuringDownloadChangeListener);

        displayMapDownloadUsbButton.setOnAction(event -> {
            // Captured at click time. The success handler subtracts it from its own timestamp; for
            // example, a start of 1,000 and an end of 61,000 gives a 60,000 ms total.
            final long startTime = System.currentTimeMillis();
            String sourceClass = "DisplayMapControllerRefactored.initListeners";
            sendLogbackEnd(LogTypeEnum.INFO, "Download to USB",
                    TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "msg.general.info",
                    TbxComTagEnum.TBX_TBX, sourceClass);

            // A new Task is built on each click because a JavaFX Task can run only once.
            Task<String> task = getDownloadTask();

            // Runs on the JavaFX thread after call() returns. It resets progress, opens the
            // confirmation screen, then logs the duration and the success message to the backend.
            task.setOnSucceeded(ev -> {
                postDownloadProcess(true);

                long endTime = System.currentTimeMillis();
                long downloadTotalDurationTime = (endTime - startTime);
                logger.info(String.format("Download total duration time : %d", downloadTotalDurationTime));

                String msg = "Total duration of the download process in milliseconds : " + downloadTotalDurationTime;
                sendLogbackEnd(LogTypeEnum.INFO, msg, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                        "total.duration.download", TbxComTagEnum.TBX_TBX,
                        "DisplayMapControllerRefactored.initListeners");

                sendLogbackEnd(LogTypeEnum.INFO,
                        "The updates were successfully downloaded and copied to your USB drive",
                        TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "msg.general.info",
                        TbxComTagEnum.TBX_TBX, "DisplayMapControllerRefactored.initListeners");
            });
            // The same failure handler is used for the retry started after proxy authentication.
            task.setOnFailed(downloadFailureCallback(task));

            // Daemon thread, so a running download does not keep the JVM alive when the
            // application exits.
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
        });

        // Progress spinner text
        DisplayMapListeners.initListenersOnFooterComponents(roundProgressSpin,
                displayMapProgressSpinnerText);

        // USB visual space indication
        DisplayMapListeners.initListenersOnSizesProperties(usedSpaceOnUsb, totalUpdatesSize,
                availableSpaceOnUsb, displayMapSegmentBar,
                displayMapUsedSpaceBar, displayMapNotEnoughSpaceBar,
                displayMapNeededSpaceBar, displayMapFreeSpaceBar, usbUsageInfo,
                getMessagesProperties(screenLanguage));

        // Data storage issues
        DisplayMapListeners.initListenersNotEnoughSpaceOnVehicle(notificationAreaModel,
                notEnoughSpaceOnVehicleState, getMessagesProperties(screenLanguage));

        // USB state, error state
        DisplayMapListeners.initListenersOnFooterState(usbSelected, errorInFooterState,
                notEnoughSapceOnUsbState, wrongParititionFormatState,
                footerGridPane, errorInFooterTitleProperty,
                errorInFooterTipsProperty, getMessagesProperties(screenLanguage), totalUpdatesSize, usbHasWritePermission);

        // Formating button
        DisplayMapListeners.initFormatButtonListener(displayMapFormatUsbButton,
                selectedUsbDeviceProperty, currentScene, screenLanguage, Context.getInstance().enableModalityProperty());

        // Pause and Resume button
        DisplayMapListeners.initPauseButtonListener(displayMapPauseButton);

        // Pause and resume buttons receive their own handlers; their visibility comes from
        // processInPauseState in initBindings.
        DisplayMapListeners.initResumeButtonListener(displayMapResumeButton);

        // Version label
        DisplayMapListeners.versionLabelListenerDisplayCar(currentScene, screenLanguage,
                "com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMap.fxml",
                new DisplayMapDataModel(listOfRootUpdateEntity, listOfCountryEntity, vin, fingerprint, selectedUsbDeviceProperty, availableSpaceOnVehicleLong),
                appVersionLabel, Context.getInstance().enableModalityProperty());

        // listen to tabs
        DisplayMapListeners.initListenerOnTabs(currentScene, this, mapListFxmlController, updateListFxmlController,
                tabPaneDisplayMap, screenLanguage, Context.getInstance().enableModalityProperty(), anyProcessingState,
                currentTabProperty, hasSelectionToConfirm);

        // listen to updates to define whether there are data to download or not
        if (listOfRootUpdateEntity != null) listOfRootUpdateEntity.forEach(entity -> {
            // Each root update, and each child of a non-empty root, gets a selection listener that
            // updates the selected sizes and the has-update flag feeding the download button.
            DisplayMapListeners.initListenerOnRootUpdateSelection(entity,
                    selectedFullMapUpdateSize, totalUpdatesSize, hasUpdateToDownloadProperty);
            if (!entity.getChildren().isEmpty()) {
                entity.getChildren().forEach(child -> DisplayMapListeners.initListenerOnUpdateSelection(child,
                        updateListFxmlController, totalUpdatesSize, hasUpdateToDownloadProperty));
            }

        });

        // Country selection changes drive hasSelectionToConfirm, which enables the confirm button.
        if (listOfCountryEntity != null) {

            // if tree selection changes, disable/enable confirm button
            DisplayMapListeners.initListenerOnCountrySelection(listOfCountryEntity, mapListFxmlController, hasSelectionToConfirm);

        }

        // listening to USB devices
        DisplayMapListeners.initListenerOnUsbDevicesList(usbDriveService, selectedUsbDeviceProperty,
                availableSpaceOnUsb, usedSpaceOnUsb, selectedUsbPartitionFormat, usbSelected, usbNameProperty, usbHasWritePermission);

        // to capture confirmation after selection in tabs
        DisplayMapListeners.initListenerOnConfirmButton(updateListFxmlController, mapListFxmlController, displayMapConfirmButton, hasSelectionToConfirm,
                tabPaneDisplayMap, totalUpdatesSize, listOfRootUpdateEntity, currentTabProperty, hasUpdateToDownloadProperty);

    }

    /**
     * Initializes callback method to manage download process exceptions
     *
     * @return {@link EventHandler}
     */
    private EventHandler<WorkerStateEvent> downloadFailureCallback(Task<String> task) {
        // Exception types are checked in order: BFF errors, proxy authentication, disk space, then
        // all others. Only the last branch calls postDownloadProcess and showErrorMessageCallback
        // itself; the disk-space and proxy paths call postDownloadProcess inside their own
        // handlers.
        return errorEvent -> {
            if (task.getException() instanceof BffException) {
                BffException bffException = (BffException) task.getException();
                manageBffException(bffException, screenLanguage);
            } else if (task.getException() instanceof ProxyAuthenticationException) {
                manageProxyAuthenticationException();
            } else if (task.getException() instanceof InsufficientDiskSpaceException) {
                // Carries the required and remaining byte counts used in the log and the second
                // message line.
                InsufficientDiskSpaceException insufficientDiskSpaceException = (InsufficientDiskSpaceException) task
                        .getException();
                manageInsufficientDiskSpaceException(insufficientDiskSpaceException);
            } else {
                // Generic failure: logged locally and to the backend, progress reset without the
                // confirmation screen, then a user message chosen from the exception.
                logger.error("Download task failed : ", task.getException());

                String logDescription = "Download task failed : " + task.getException().getMessage();
                sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS,
                        "toolbox.technical.exception", TbxComTagEnum.TBX_TBX,
                        "DisplayMapController.downloadFailureCallback");
                postDownloadProcess(false);
                showErrorMessageCallback(task);
            }
        };
    }

    /**
     * manages {@link InsufficientDiskSpaceException}
     */
    private void manageInsufficientDiskSpaceException(
            InsufficientDiskSpaceException insufficientDiskSpaceException) {
        logger.error(
                "Insufficient disk space. Required : {} bytes ; Actual : {} bytes",
                insufficientDiskSpaceException.getRequiredSpace(),
                insufficientDiskSpaceException.getRemainingSpace());
        // Progress is reset before the message so the download controls come back while the error
        // is shown.
        postDownloadProcess(false);

        // Message made of a fixed text line and a line with the required and remaining sizes,
        // separated by the platform line separator.
        String errorMessageLine1 = getMessage(
                "msg.error.startup.workingdirectory.space.available",
                screenLanguage);
        String errorMessageLine2 = DisplayMapHelpers.getSpaceUsageLabels(
                insufficientDiskSpaceException.getRequiredSpace(),
                insufficientDiskSpaceException.getRemainingSpace(),
                getMessagesProperties(screenLanguage));

        notificationAreaModel.showErrorMessage(
                errorMessageLine1 + System.lineSeparator() + errorMessageLine2);
    }

    /**
     * manages {@link ProxyAuthenticationException}
     */
    private void manageProxyAuthenticationException() {

        logger.error("Proxy authentication required to perform download");

        // showing authentication popup and waiting for close to retry
        // operations or not
        logger.debug("Showing proxy authentication popup");

        // Flag the popup sets when the user asks to retry. It is read right after the popup call
        // returns, so it only reflects the user's choice if that call waits for the popup to
        // close.
        BooleanProperty retryOperation = new SimpleBooleanProperty(false);

        ProxyAuthenticationManager proxyAuthenticationManager = new ProxyAuthenticationManager(this.currentScene);
        proxyAuthenticationManager.showProxyAuthenticationPopup(screenLanguage,
                Context.getInstance().enableModalityProperty(), retryOperation);

        if (retryOperation.get()) {
            logger.info(
                    "Proxy authentication popup closed. Retrying task ...");
            // The retry gets a new Task because the failed one cannot be rerun. Its success
            // handler only calls postDownloadProcess, without the duration logs of the first
            // attempt. A second proxy failure reaches this method again through the shared failure
            // callback.
            Task<String> retryTask = getDownloadTask();
            retryTask.setOnSucceeded((ev) -> postDownloadProcess(true));
            retryTask.setOnFailed(downloadFailureCallback(retryTask));
            logger.debug("Retrying task");
            Thread thread = new Thread(retryTask);
            thread.setDaemon(true);
            thread.start();
        } else {
            logger.info(
                    "Proxy authentication popup closed. Operation cancelled");
            // Cancelled: the notification is hidden and progress reset, leaving the user on this
            // screen.
            notificationAreaModel.setNotificationAreaVisible(false);
            postDownloadProcess(false);
        }
    }

    /**
     * Shows the error message matching the exception of the failed task.
     *
     * @param task the executed {@link Task}
     */
    private void showErrorMessageCallback(Task<String> task) {

        // For a ToolboxException the exception message is treated as a message key. The
        // removed-stick key also clears the device and USB selection, which puts the footer into
        // error.
        if (task.getException() instanceof ToolboxException) {

            if (MSG_ERROR_USB_COPY_REMOVEDSTICK
                    .equalsIgnoreCase(task.getException().getMessage())) {
                usbSelected.set(false);
                selectedUsbDeviceProperty.setValue(null);
                notificationAreaModel
                        .showErrorMessage(getMessage(MSG_ERROR_USB_COPY_REMOVEDSTICK, screenLanguage));
            } else {
                // Any other ToolboxException message is looked up as a key in the screen language.
                String message = getMessage(task.getException().getMessage(), screenLanguage);
                notificationAreaModel.showErrorMessage(message);
            }
        } else if (task.getException() instanceof TechnicalException
                && StringUtils.isNotBlank(((TechnicalException) task.getException()).getUserMessage())) {
            // A TechnicalException with a non-blank user message shows that text as it is.
            notificationAreaModel.showErrorMessage(((TechnicalException) task.getException()).getUserMessage());
        } else {
            // Any other failure shows the generic technical error text.
            notificationAreaModel.showErrorMessage(getMessage("toolbox.technical.error", screenLanguage));
        }
    }

    /**
     * Initializes components and properties bindings.
     */
    private void initBindings() {

        // **************************************************************************************
        //
        // Binding on Buttons
        //
        // *******************************************************************************************
        // displayMapDownloadUsbButton manage
        displayMapDownloadUsbButton.managedProperty()
                .bind(Bindings.and(currentTabProperty.isEqualTo(DOWNLOAD_UPDATES),
                        Bindings.and(displayMapFormatUsbButton.visibleProperty().not(),
                                downloadingToUsbState.not())));
        // displayMapDownloadUsbButton visiable
        displayMapDownloadUsbButton.visibleProperty()
                .bind(Bindings.and(currentTabProperty.isEqualTo(DOWNLOAD_UPDATES),
                        Bindings.and(displayMapFormatUsbButton.visibleProperty().not(),
                                downloadingToUsbState.not())));
        // displayMapDownloadUsbButton disable
        displayMapDownloadUsbButton.disableProperty().bind(
                Bindings.or(errorInFooterState,
                        Bindings.or(notEnoughSpaceOnVehicleState,
                                Bindings.or(anyProcessingState, hasUpdateToDownloadProperty.not()))));
        // confirm button manage / visible / disable
        displayMapConfirmButton.managedProperty()
                .bind(currentTabProperty.isEqualTo(MANAGE_COUNTRIES));
        // The confirm button appears only on the countries tab and is enabled only when there is a
        // selection to confirm.
        displayMapConfirmButton.visibleProperty()
                .bind(currentTabProperty.isEqualTo(MANAGE_COUNTRIES));
        // The format button, bound just below, shows only on the download tab with a writable,
        // selected drive that has a wrong format or too little space. Its disable rule is the
        // inverse of that error condition, so while it is visible it is enabled.
        displayMapConfirmButton.disableProperty().bind(hasSelectionToConfirm.not());
        // displayMapFormatUsbButton manage
        displayMapFormatUsbButton.managedProperty().bind(usbHasWritePermission.and(currentTabProperty.isEqualTo(DOWNLOAD_UPDATES).and(usbSelected
                .and(Bindings.or(wrongParititionFormatState, notEnoughSapceOnUsbState)))));
        // displayMapFormatUsbButton vissible
        displayMapFormatUsbButton.visibleProperty().bind(usbHasWritePermission.and(currentTabProperty.isEqualTo(DOWNLOAD_UPDATES).and(usbSelected
                .and(Bindings.or(wrongParititionFormatState, notEnoughSapceOnUsbState)))));
        // displayMapFormatUsbButton disable
        displayMapFormatUsbButton.disableProperty()
                .bind(Bindings.and(wrongParititionFormatState.not(), notEnoughSapceOnUsbState.not()));
        // displayMapPauseButton manage
        displayMapPauseButton.managedProperty()
                .bind(Bindings.and(downloadingToUsbState, processInPauseState.not()));
        // displayMapPauseButton visible
        displayMapPauseButton.visibleProperty()
                .bind(Bindings.and(downloadingToUsbState, processInPauseState.not()));
        // displayMapPauseButton disable
        displayMapPauseButton.disableProperty()
                .bind(Bindings.or(downloadingToUsbState.not(), processInPauseState));
        // displayMapResumeButton manage
        displayMapResumeButton.managedProperty().bind(processInPauseState);
        // displayMapResumeButton visible
        displayMapResumeButton.visibleProperty().bind(processInPauseState);

        // **************************************************************************************
        //
        // Binding on Text
        //
        // *******************************************************************************************
        displayMapProgressSpinnerText.visibleProperty().
                bind(downloadingToUsbState);
        // Progress text is visible and takes layout space only during a USB download.
        displayMapProgressBarText.visibleProperty()
                .bind(downloadingToUsbState);
        displayMapProgressBarText.managedProperty()
                .bind(downloadingToUsbState);
        // Progression messages can come from the download thread, so the label text is set through
        // Platform.runLater. This listener is added on every initBindings call.
        Context.getInstance().processProgressionMessageProperty()
                .addListener((observable, oldValue, newValue) -> Platform.runLater(
                        () -> displayMapProgressBarText.textProperty().set(newValue)));

        // **************************************************************************************
        //
        // Binding on Labels
        //
        // *******************************************************************************************
        displayMapUpdateErreurTitleLabel.visibleProperty().bind(errorInFooterState);
        // Both footer error labels appear only while errorInFooterState is true and show the texts
        // set by the footer-state listener.
        displayMapUpdateErreurTitleLabel.managedProperty().bind(errorInFooterState);
        displayMapUpdateErreurTitleLabel.textProperty().bind(errorInFooterTitleProperty);
        displayMapUsbSpaceInfoErrorLabel.visibleProperty().bind(errorInFooterState);
        displayMapUsbSpaceInfoErrorLabel.managedProperty().bind(errorInFooterState);
        displayMapUsbSpaceInfoErrorLabel.textProperty().bind(errorInFooterTipsProperty);

        // **************************************************************************************
        //
        // Binding on Pane
        //
        // *******************************************************************************************
        tabPaneDisplayMap.disableProperty().bind(Context.getInstance().processingWithoutProgressionProperty());
        // During a download the progress panes replace the USB image; the whole tab pane is locked
        // while processing runs without progression.
        progressPane.visibleProperty().bind(downloadingToUsbState);
        roundProgressBack.visibleProperty().bind(downloadingToUsbState);
        imageUsbPane.visibleProperty().bind(downloadingToUsbState.not());
        // The modal overlay follows the shared enableModality flag that the popups and tab
        // listeners receive.
        genericModalRegion.visibleProperty().bind(Context.getInstance().enableModalityProperty());

        // **************************************************************************************
        //
        // Binding on Bar
        //
        // *******************************************************************************************
        // displayMapUsbSpaceInfoLabel visible
        displayMapUsbSpaceInfoLabel.visibleProperty().bind(usbSelected);
        // displayMapUsbSpaceInfoLabel manage
        displayMapUsbSpaceInfoLabel.managedProperty().bind(usbSelected);
        // displayMapUsbSpaceInfoLabel text
        displayMapUsbSpaceInfoLabel.textProperty().bind(usbUsageInfo);
        // usbName text
        usbName.textProperty().bind(usbNameProperty);
        // displayMapSegmentBar visible
        displayMapSegmentBar.visibleProperty().bind(usbSelected);
        // displayMapSegmentBar manage
        displayMapSegmentBar.managedProperty().bind(usbSelected);
        // displayMapNeededSpaceBar visible
        displayMapNeededSpaceBar.visibleProperty().bind(usbSelected);
        // displayMapNeededSpaceBar manage
        displayMapNeededSpaceBar.managedProperty().bind(usbSelected);
        // displayMapFreeSpaceBar visible
        displayMapFreeSpaceBar.visibleProperty().bind(usbSelected);
        // displayMapFreeSpaceBar manage
        displayMapFreeSpaceBar.managedProperty().bind(usbSelected);
        // displayMapNotEnoughSpaceBar visible
        displayMapNotEnoughSpaceBar.visibleProperty().bind(usbSelected);
        // displayMapNotEnoughSpaceBar manage
        displayMapNotEnoughSpaceBar.managedProperty().bind(usbSelected);

        // **************************************************************************************
        //
        // Binding on Tab
        //
        // *******************************************************************************************
        if (listOfRootUpdateEntity == null) {
            // The update tab is disabled only for a null list; an empty list leaves it enabled but
            // empty.
            tabDownloadUpdate.setDisable(true);
        }
        if (listOfCountryEntity == null || listOfCountryEntity.isEmpty()) {
            // The countries tab is disabled for a null or an empty list.
            tabManageCountries.setDisable(true);
        }

    }

    /**
     * Builds the one-shot background task. call() runs on the worker thread, and its exceptions
     * reach the onFailed handler through getException.
     */
    private Task<String> getDownloadTask() {
        Task<String> task = new Task<String>() {

            @Override
            protected String call() throws Exception {

                logger.info("Starting new download task");

                // Working directory location, logged before it is cleaned.
                File workingDirectory = systemService.getWorkingDirectory();
                logger.info("Working directory : {}", workingDirectory.getAbsolutePath());

                logger.info("Cleaning working directory before download...");
                // The working directory is cleaned before each download so earlier files are not
                // mixed into the new package.
                systemService.cleanWorkingDirectory();

                logger.info("Starting download task from {}", DOWNLOAD_UPDATES);

                // The task value is null; the success handler only uses the success state, not the
                // value.
                performDownloadFromDownloadUpdates();
                return null;
            }
        };
        return task;
    }

    /**
     * Start downloading maps for the download updates tab
     *
     * @throws ToolboxException
     * @throws ProxyAuthenticationException
     * @throws InsufficientDiskSpaceException
     * @throws BffException
     */
    private void performDownloadFromDownloadUpdates()
            throws ToolboxException, ProxyAuthenticationException, InsufficientDiskSpaceException, BffException {

        // The device is checked again inside the task because it can have been cleared after the
        // button was enabled.
        if (selectedUsbDeviceProperty.getValue() != null) {

            logger.info("Downloaded file will be extracted on device {} ({})",
                    selectedUsbDeviceProperty.getValue().getDeviceName(),
                    selectedUsbDeviceProperty.getValue().getRootDirectory());

            // Full map: only the first package's update ID is sent. Otherwise the IDs of all
            // selected packages are sent as one partial download.
            if (updateListFxmlController.isMapFullSelected()) {
                // download FULL MAP
                logger.info("Preparing download of FULL MAP");

                updateDownloadService.downloadFullMapUpdate(vin,
                        updateListFxmlController.getListOfPackagesToDownload().get(0).getUpdateID(),
                        selectedUsbDeviceProperty.getValue(), getMessagesProperties(screenLanguage));
            } else {
                // download PARTIAL MAP updates
                logger.info("Preparing download of PARTIAL MAPS");

                List<String> listOfUpdateIDs = updateListFxmlController.getListOfPackagesToDownload().stream()
                        .map(PackageToDownloadEntity::getUpdateID).collect(Collectors.toList());

                updateDownloadService.downloadPartialMapUpdates(vin, listOfUpdateIDs,
                        selectedUsbDeviceProperty.getValue(), getMessagesProperties(screenLanguage));
            }
        } else {
            logger.error("Unable to perform download. Missing USB device : {} ", selectedUsbDeviceProperty);

            // No drive: the selection is cleared, a backend error is logged, and a
            // ToolboxException carrying the removed-stick key is thrown. showErrorMessageCallback
            // turns this into the removed-stick message.
            this.selectedUsbDeviceProperty.setValue(null);

            String sourceClass = "DisplayMapControllerRefactored.performDownloadFromDownloadUpdates";
            String msg = "Your USB drive was removed too soon. Please try again";
            sendLogbackEnd(LogTypeEnum.ERROR, msg, TbxLogEventTypeEnum.UPDATE_LIST,
                    "error.usb.copy.removedstick.0012", TbxComTagEnum.TBX_TBX, sourceClass);

            throw new ToolboxException(MSG_ERROR_USB_COPY_REMOVEDSTICK);
        }
    }

    /**
     * Called from the task handlers on the JavaFX thread. It resets the shared processing state in
     * every case, which brings the download controls back through the bindings. On success it also
     * removes the DisplayMapListeners registrations and opens the confirmation screen on the
     * current scene.
     */
    private void postDownloadProcess(boolean success) {
        Context.getInstance().processingProperty().setValue(false);
        Context.getInstance().processProgressionMessageProperty().setValue("");
        Context.getInstance().processProgressionProperty().setValue(0);

        if (success) {
            logger.info("Download task success. Moving to confirmation screen ...");
            DisplayMapListeners.cleanListeners();
            ConfirmationManager confirmationManager = new ConfirmationManager(currentScene);
            confirmationManager.showConfirmationScreen(screenLanguage);
        }
    }

    /**
     * Adds a listener on notification height.
     */
    private void initListenerHeightNotification() {
        // Passes each new notification height to both tab controllers so their trees resize with
        // the tab pane.
        gridPaneGenericNotificationId.prefHeightProperty().addListener(
                (observable, oldValue, newValue) -> {
                    updateListFxmlController.setTreeviewHeight(newValue.doubleValue());
                    mapListFxmlController.setTreeviewHeight(newValue.doubleValue());
                }
        );
    }

    /**
     * Resets manage country tab to initial state.
     * <p>
     * Each country is selected according to whether it is installed on the car.
     * </p>
     *
     * @param countryEntityList country list
     */
    private void setCountriesToInitialState(
            List<CountryEntity> countryEntityList) {
        // Each country is selected if and only if it is installed on the car, discarding earlier
        // choices.
        for (CountryEntity countryEntity : countryEntityList) {
            countryEntity.selectedProperty()
                    .set(countryEntity.isInstalledOnCar());
        }
    }

    private void initScrollListener() {
        // Both tab controllers get the footer pane to react to their scroll changes.
        mapListFxmlController.initScrollChangeListener(footerGridPane);
        updateListFxmlController.initScrollChangeListener(footerGridPane);
    }

}
