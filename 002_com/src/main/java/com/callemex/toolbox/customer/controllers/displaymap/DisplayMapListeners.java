/*
 * Wires JavaFX change listeners and button handlers that keep the display-map screen's controls,
 * selection entities and size properties in step with the shared Context singleton. Every property
 * and list listener added here is also recorded in one of two static maps, so cleanListeners can
 * detach them all at once, as the settings shortcut does before opening settings. Country and
 * update selection changes feed a total package size, which in turn drives the USB usage bar and
 * the footer error text. The confirm handler gives the country actions to the partial-map root,
 * recomputes the total and returns the user to the download tab.
 */
package com.callemex.toolbox.customer.controllers.displaymap;

import com.callemex.toolbox.customer.controllers.SettingsManager;
import com.callemex.toolbox.customer.controllers.formatusb.FormatUsbManager;
import com.callemex.toolbox.customer.controllers.popup.termsandconditions.TermsAndConditionsPopupManager;
import com.callemex.toolbox.customer.controllers.popup.warning.WarningPopupManager;
import com.callemex.toolbox.customer.entity.displaymap.CountryActionEntity;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.DisplayMapDataModel;
import com.callemex.toolbox.customer.model.NotificationAreaModel;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains all technicals listeners (model listeners)
 */
class DisplayMapListeners {

    private static final Logger logger = LoggerFactory.getLogger(DisplayMapListeners.class.getName());

    /**
     * Style class put on the footer grid while the footer error binding is true and taken off when
     * it turns false.
     */
    private static final String FOOTER_PANE_ERROR = "footerPaneError";
    /**
     * Screen name stored in Context and in the current-tab property while the country management
     * tab is active; the tab listener only looks for unsaved changes when this is the current
     * screen.
     */
    private static final String MANAGE_COUNTRIES = "MANAGE_COUNTRIES";
    /**
     * Screen name for the download tab, which the confirm and cancel paths reach by selecting tab
     * index 0.
     */
    private static final String DOWNLOAD_UPDATES = "DOWNLOAD_UPDATES";
    /**
     * Node id of the country management tab; any other selected tab id is handled as the download
     * tab.
     */
    private static final String TAB_MANAGE_COUNTRIES = "tabManageCountries";

    /**
     * Monitors held by the update-selection success handlers while they write the download flag
     * and the total package size.
     */
    private static final Object lockHasUpdateToDownloadProperty = new Object();
    private static final Object lockTotalPackageSizeProperty = new Object();

    /**
     * Shared by every tab listener. It is true while the unsaved-changes popup is being handled,
     * so the tab re-selection done on cancel, which fires the listener again, skips the popup.
     */
    private static boolean popupAlreadyOpened = false;

    /**
     * Keyed by the observed value, so each observable holds one listener to detach here; a second
     * put for the same observable replaces the earlier entry. Raw types let listeners on Boolean,
     * Number, Long and Tab values share one map.
     */
    private static Map<ObservableValue, ChangeListener> listOfListenersToClean = new HashMap<>();
    /**
     * Same role for list listeners; here it is filled only by the USB devices list.
     */
    private static Map<ObservableList, ListChangeListener> listOfListenersOnListToClean = new HashMap<>();

    private DisplayMapListeners() {}

    /**
     * Cleaning all listeners
     */
    static void cleanListeners() {
        // Each recorded listener is removed from its observable; the maps themselves keep their
        // entries.
        logger.debug("Cleaning listeners ({} items to clean", listOfListenersToClean.size() + listOfListenersOnListToClean.size());
        listOfListenersToClean.forEach((key, value) -> key.removeListener(value));
        listOfListenersOnListToClean.forEach((key, value) -> key.removeListener(value));
    }

    /**
     * Initialize version label listener (access to settings and user consent)
     *  @param scene
     * @param language
     * @param screenName
     * @param displayMapDataModel
     * @param appVersionLabel
     * @param enableModality
     */
    static void versionLabelListenerDisplayCar(Scene scene,
                                               String language,
                                               String screenName,
                                               DisplayMapDataModel displayMapDataModel,
                                               Label appVersionLabel,
                                               BooleanProperty enableModality) {
        // A null label leaves nothing wired. The label is disabled while either processing flag is
        // set, and the click handler checks both flags again before doing anything.
        if (appVersionLabel != null) {
            appVersionLabel.disableProperty().bind(Bindings.or(Context.getInstance().processingProperty(), Context.getInstance().processingWithoutProgressionProperty()));
            appVersionLabel.setOnMouseClicked(event -> {

                if (!Context.getInstance().processingWithoutProgressionProperty().get() &&
                        !Context.getInstance().processingProperty().get()) {

                    // A Control+Shift click opens settings behind a warning confirmation; any
                    // other click shows the user consent popup.
                    if (event.isControlDown() && event.isShiftDown()) {

                        logger.info("Showing popup cancel download");
                        WarningPopupManager warningPopupManager = new WarningPopupManager(scene);
                        // The returned boolean is the user's answer; false leaves the screen as it
                        // is and only logs.
                        boolean confirmed = warningPopupManager
                                .showWarningPopup(language, scene, enableModality,
                                        "screen.display.map.warning.settings.title",
                                        "screen.display.map.warning.settings.description");

                        if (confirmed) {
                            logger.info("User has confirmed action : opening settings popup");
                            // Listeners are detached before the settings view is shown, so later
                            // model changes no longer reach this screen's controls through them.
                            cleanListeners();
                            SettingsManager settingsManager = new SettingsManager(scene);
                            settingsManager.showSettingsViewFromDisplayMapScreen(language, event, screenName, enableModality, displayMapDataModel);
                        } else {
                            logger.info("Aborting open settings action");
                        }
                    } else {
                        logger.info("Clicked on APP version hyperlink");
                        TermsAndConditionsPopupManager termsAndConditionsPopupManager = new TermsAndConditionsPopupManager(scene);
                        // Uses Context's modality property rather than the enableModality argument
                        // passed in.
                        termsAndConditionsPopupManager.showUserConsentPopup(language, scene, Context.getInstance().enableModalityProperty());
                    }
                }
            });
        }
    }

    /**
     * Init listener on USB list change
     *
     * @param usbDriveService
     * @param selectedUsbDeviceProperty
     * @param availableSpaceOnUsb
     * @param usedSpaceOnUsb
     * @param selectedUsbPartitionFormat
     */
    static void initListenerOnUsbDevicesList(IUsbDriveService usbDriveService,
                                             ObservableUsbDevice selectedUsbDeviceProperty,
                                             LongProperty availableSpaceOnUsb,
                                             LongProperty usedSpaceOnUsb,
                                             StringProperty selectedUsbPartitionFormat,
                                             BooleanProperty usbSelected,
                                             StringProperty usbNameProperty,
                                             BooleanProperty usbHasWritePermission) {

        // One listener instance receives all seven selection and space properties and updates them
        // when the device list changes.
        AvailableUsbListChangeListener listener = new AvailableUsbListChangeListener
                (selectedUsbDeviceProperty,
                        availableSpaceOnUsb,
                        usedSpaceOnUsb,
                        selectedUsbPartitionFormat,
                        usbSelected,
                        usbNameProperty,
                        usbHasWritePermission);

        usbDriveService.usbDevicesList().addListener(listener);
        // Recorded against the same list so cleanListeners can remove it from the service's list.
        listOfListenersOnListToClean.put(usbDriveService.usbDevicesList(), listener);
    }

    /**
     * Initializes listeners on package size and available space property
     *
     * @param usedSpaceOnUsb
     * @param totalPackagesSizeProperty
     * @param availableSpaceOnUsbProperty
     * @param displayMapSegmentBar
     * @param displayMapUsedSpaceBar
     * @param displayMapNotEnoughSpaceBar
     * @param displayMapNeededSpaceBar
     * @param displayMapFreeSpaceBar
     * @param usbUsageInfo
     * @param messageProperties
     */
    static void initListenersOnSizesProperties(LongProperty usedSpaceOnUsb,
                                               LongProperty totalPackagesSizeProperty,
                                               LongProperty availableSpaceOnUsbProperty,
                                               HBox displayMapSegmentBar,
                                               Pane displayMapUsedSpaceBar,
                                               Pane displayMapNotEnoughSpaceBar,
                                               Pane displayMapNeededSpaceBar,
                                               Pane displayMapFreeSpaceBar,
                                               StringProperty usbUsageInfo,
                                               Properties messageProperties) {

        // Add listeners on properties for ajust MAP segments
        ChangeListener listenerOnTotalPackagesSize = (ChangeListener<Long>) (observable, oldValue, newValue) -> {

            logger.debug("Total package size has changed from {} to {}", oldValue, newValue);

            // Redraws the bar from the new total and the current used and available space. Used
            // space is read at call time and has no listener of its own here, so a change to it
            // alone does not redraw.
            DisplayMapHelpers.updateUsbUsageBar(usedSpaceOnUsb.get(),
                    newValue,
                    availableSpaceOnUsbProperty.get(),
                    displayMapSegmentBar,
                    displayMapUsedSpaceBar,
                    displayMapNotEnoughSpaceBar,
                    displayMapNeededSpaceBar,
                    displayMapFreeSpaceBar,
                    messageProperties,
                    usbUsageInfo);
        };
        totalPackagesSizeProperty.addListener(listenerOnTotalPackagesSize);
        // Recorded for cleanListeners; every addListener in this class is paired with such a put.
        listOfListenersToClean.put(totalPackagesSizeProperty, listenerOnTotalPackagesSize);

        ChangeListener listenerOnAvailableSpaceOnUsbProperty = (ChangeListener<Long>) (observable, oldValue, newValue) -> {
            logger.debug("Available space on USB has changed from {} to {}", oldValue, newValue);

            // Mirror of the total-size listener: here the new available space is passed in and the
            // total is read from its property.
            DisplayMapHelpers.updateUsbUsageBar(usedSpaceOnUsb.get(),
                    totalPackagesSizeProperty.get(),
                    newValue,
                    displayMapSegmentBar,
                    displayMapUsedSpaceBar,
                    displayMapNotEnoughSpaceBar,
                    displayMapNeededSpaceBar,
                    displayMapFreeSpaceBar,
                    messageProperties,
                    usbUsageInfo);
        };
        availableSpaceOnUsbProperty.addListener(listenerOnAvailableSpaceOnUsbProperty);
        listOfListenersToClean.put(availableSpaceOnUsbProperty, listenerOnAvailableSpaceOnUsbProperty);
    }

    /**
     * Initializes listener on the not enough space on vehicle state
     *
     * @param notEnoughSpaceOnVehicle
     * @param messageProperties
     */
    static void initListenersNotEnoughSpaceOnVehicle(NotificationAreaModel notificationAreaModel,
                                                     BooleanBinding notEnoughSpaceOnVehicle,
                                                     Properties messageProperties) {

        ChangeListener<Boolean> booleanChangeListener = (observable, oldValue, newValue) -> {
            logger.info("Not enough space on vehicle state has changed from {} to {}", oldValue, newValue);
            // The error shows only when space runs short while the download screen is current. On
            // any other change, including true on another screen, the whole notification area is
            // hidden, not only this message.
            if (Boolean.TRUE.equals(newValue) &&
                    DOWNLOAD_UPDATES.equals(Context.getInstance().getCurrentScreen())) {
                logger.debug("Showing {} error message", "screen.display.map.available.vehicle.mapSize");
                notificationAreaModel.showErrorMessage(messageProperties.getProperty("screen.display.map.available.vehicle.mapSize"));
            } else {
                logger.debug("Hide error message");
                notificationAreaModel.setNotificationAreaVisible(false);
            }
        };
        notEnoughSpaceOnVehicle.addListener(booleanChangeListener);
        listOfListenersToClean.put(notEnoughSpaceOnVehicle, booleanChangeListener);
    }

    /**
     * Initializes listeners on footerError
     *
     * @param usbSelected
     * @param notEnoughSpaceOnUsb
     * @param wrongPartitionType
     * @param footerGridPane
     * @param errorInFooterTitle
     * @param errorInFooterLabel
     * @param messageProperties
     * @param usbHasWritePermission
     */
    static void initListenersOnFooterState(BooleanProperty usbSelected,
                                           BooleanBinding errorInFooterState,
                                           BooleanBinding notEnoughSpaceOnUsb,
                                           BooleanBinding wrongPartitionType,
                                           GridPane footerGridPane,
                                           StringProperty errorInFooterTitle,
                                           StringProperty errorInFooterLabel,
                                           Properties messageProperties,
                                           LongProperty totalUpdatesSize,
                                           BooleanProperty usbHasWritePermission) {

        // Adds the error class on true and removes it on false; a ChangeListener only fires on an
        // actual value change, so add and remove alternate.
        ChangeListener<Boolean> listenerOnErrorInFooterState = (observable, oldValue, newValue) -> {
            logger.debug("error in footer state has changed from {} to {}", oldValue, newValue);
            if (Boolean.TRUE.equals(newValue)) {
                logger.debug("Adding CSS class to footer : {}", FOOTER_PANE_ERROR);
                footerGridPane.getStyleClass().add(FOOTER_PANE_ERROR);
            } else {
                logger.debug("Removing CSS class to footer : {}", FOOTER_PANE_ERROR);
                footerGridPane.getStyleClass().remove(FOOTER_PANE_ERROR);
            }
        };
        errorInFooterState.addListener(listenerOnErrorInFooterState);
        listOfListenersToClean.put(errorInFooterState, listenerOnErrorInFooterState);

        // This and the next four listeners all rebuild the footer message through
        // checkErrorMessageToDisplay, which reads every flag afresh, so the order in which the
        // flags change does not affect the final text.
        ChangeListener<Boolean> listenerOnUsbSelected = (observable, oldValue, newValue) -> {
            logger.debug("USB selected state has changed from {} to {}", oldValue, newValue);
            checkErrorMessageToDisplay(usbSelected,
                    notEnoughSpaceOnUsb,
                    wrongPartitionType,
                    errorInFooterTitle,
                    errorInFooterLabel,
                    messageProperties,
                    totalUpdatesSize,
                    usbHasWritePermission);
        };
        usbSelected.addListener(listenerOnUsbSelected);
        listOfListenersToClean.put(usbSelected, listenerOnUsbSelected);

        ChangeListener<Boolean> listenerOnNotEnoughSpaceOnUsb = (observable, oldValue, newValue) -> {
            logger.debug("not enough space on USB state has changed from {} to {}", oldValue, newValue);
            checkErrorMessageToDisplay(usbSelected,
                    notEnoughSpaceOnUsb,
                    wrongPartitionType,
                    errorInFooterTitle,
                    errorInFooterLabel,
                    messageProperties,
                    totalUpdatesSize,
                    usbHasWritePermission);
        };
        notEnoughSpaceOnUsb.addListener(listenerOnNotEnoughSpaceOnUsb);
        listOfListenersToClean.put(notEnoughSpaceOnUsb, listenerOnNotEnoughSpaceOnUsb);

        ChangeListener<Boolean> listenerOnWrongPartitionType = (observable, oldValue, newValue) -> {
            logger.debug("wrong partition type state has changed from {} to {}", oldValue, newValue);
            checkErrorMessageToDisplay(usbSelected,
                    notEnoughSpaceOnUsb,
                    wrongPartitionType,
                    errorInFooterTitle,
                    errorInFooterLabel,
                    messageProperties,
                    totalUpdatesSize,
                    usbHasWritePermission);
        };
        wrongPartitionType.addListener(listenerOnWrongPartitionType);
        listOfListenersToClean.put(wrongPartitionType, listenerOnWrongPartitionType);

        // Fires on any total size change; the size only enters the message when no USB is
        // selected, where it sets the amount of free space asked for.
        ChangeListener<Number> listenerTotalUpdateSizeWhenUsbNotSelected = (observable, oldValue, newValue) -> {
            logger.debug("USB selected state has changed from {} to {}", oldValue, newValue);
            checkErrorMessageToDisplay(usbSelected,
                    notEnoughSpaceOnUsb,
                    wrongPartitionType,
                    errorInFooterTitle,
                    errorInFooterLabel,
                    messageProperties,
                    totalUpdatesSize,
                    usbHasWritePermission);
        };
        totalUpdatesSize.addListener(listenerTotalUpdateSizeWhenUsbNotSelected);
        listOfListenersToClean.put(totalUpdatesSize, listenerTotalUpdateSizeWhenUsbNotSelected);

        ChangeListener<Boolean> listenerOnUsbWritePermission = (observableValue, oldValue, newValue) -> {
            logger.debug("USB write permission has changed from {} to {}", oldValue, newValue);
            // A change of write permission can move the footer between the permission message and
            // the partition or space messages below it in priority.
            checkErrorMessageToDisplay(usbSelected,
                    notEnoughSpaceOnUsb,
                    wrongPartitionType,
                    errorInFooterTitle,
                    errorInFooterLabel,
                    messageProperties,
                    totalUpdatesSize,
                    usbHasWritePermission);
        };
        usbHasWritePermission.addListener(listenerOnUsbWritePermission);
        listOfListenersToClean.put(usbHasWritePermission, listenerOnUsbWritePermission);
    }

    /**
     * Format button listener
     *
     * @param formatButton
     * @param selectedUsbDeviceProperty
     * @param currentScene
     * @param screenLanguage
     * @param enableModality
     */
    static void initFormatButtonListener(Button formatButton,
                                         ObservableUsbDevice selectedUsbDeviceProperty,
                                         Scene currentScene,
                                         String screenLanguage,
                                         BooleanProperty enableModality) {

        formatButton.setOnAction(event -> {
            logger.info("Click on format USB button");
            // Without a selected device the click only logs an error and no popup opens.
            if (selectedUsbDeviceProperty.getValue() != null) {
                logger.info("{} will be formatted to FAT32", selectedUsbDeviceProperty.getValue().getDeviceName());
                FormatUsbManager formatUsbManager = new FormatUsbManager(currentScene);
                // The popup receives the device property itself, not just its current value.
                formatUsbManager.showFormatUsbPopup(screenLanguage, enableModality, event, selectedUsbDeviceProperty);
            } else {
                logger.error("No USB selected ! Unable to format");
            }
        });
    }

    /**
     * Initializes listener on the pause button
     *
     * @param pauseButton
     */
    static void initPauseButtonListener(Button pauseButton) {
        pauseButton.setOnAction(event -> {
            logger.info("Pause process request ...");
            // Only sets the shared pause flag in Context; whatever runs the process reads it from
            // there.
            Context.getInstance().processInPauseProperty().set(true);
        });
    }

    /**
     * Initializes listener on the resume button
     *
     * @param resumeButton
     */
    static void initResumeButtonListener(Button resumeButton) {
        resumeButton.setOnAction(event -> {
            logger.info("Resume process request ...");
            // Clears the same shared pause flag that the pause button sets.
            Context.getInstance().processInPauseProperty().set(false);
        });
    }

    /**
     * Initializes listeners on round progress spinner and its text
     *
     * @param roundProgressSpin
     * @param displayMapProgressSpinnerText
     */
    static void initListenersOnFooterComponents(Pane roundProgressSpin,
                                                Text displayMapProgressSpinnerText) {

        // Listener on displayMapSpinnerPane to start spin animation
        ChangeListener<Boolean> booleanChangeListener = (observable, oldValue, newValue) -> {
            // A spin is started each time processing turns true, unless the run is flagged as one
            // without progression; a false value leaves any running animation as it is.
            if (Boolean.TRUE.equals(newValue) && !Context.getInstance().processingWithoutProgressionProperty().get()) {

                Platform.runLater(() -> {
                    // One 360 degree turn every 3000 ms, linear and repeated indefinitely, giving
                    // a steady rotation.
                    RotateTransition rt = new RotateTransition(Duration.millis(3000), roundProgressSpin);
                    rt.setByAngle(360);
                    rt.setCycleCount(Transition.INDEFINITE);
                    rt.setInterpolator(Interpolator.LINEAR);
                    rt.play();
                });
            }
        };
        Context.getInstance().processingProperty().addListener(booleanChangeListener);
        listOfListenersToClean.put(Context.getInstance().processingProperty(), booleanChangeListener);

        // Listener on displayMapSpinnerText to show progression
        ChangeListener<Number> numberChangeListener = (observable, oldValue, newValue) -> Platform.runLater(() -> {
            // Progression is a fraction scaled to a rounded percentage, for example 0.456 becomes
            // Math.round(45.6) = 46 and shows as 46%. The text update is posted to the FX thread.
            long value = Math.round(newValue.doubleValue() * 100);
            String percentSpinner = String.valueOf(value) + "%";
            displayMapProgressSpinnerText.setText(percentSpinner);
        });
        Context.getInstance().processProgressionProperty().addListener(numberChangeListener);
        listOfListenersToClean.put(Context.getInstance().processProgressionProperty(), numberChangeListener);
    }

    /**
     * Initialize listener on tab change
     *
     * @param scene
     * @param displayMapController
     * @param tabDisplayMapPane
     * @param screenLanguage
     * @param enableModality
     * @param processing
     * @param currentTabProperty
     * @param hasSelectionToConfirm
     */
    static void initListenerOnTabs(Scene scene,
                                   DisplayMapControllerRefactored displayMapController,
                                   ManageCountriesController manageCountriesController,
                                   DownloadUpdatesController downloadUpdatesController,
                                   TabPane tabDisplayMapPane,
                                   String screenLanguage,
                                   BooleanProperty enableModality,
                                   BooleanBinding processing,
                                   StringProperty currentTabProperty,
                                   BooleanProperty hasSelectionToConfirm) {

        ChangeListener<Tab> tabChangeListener = (observable, oldValue, newValue) -> {

            // Tab changes made while processing are ignored entirely: nothing is checked,
            // processed or recorded.
            if (!processing.get()) {
                logger.debug("Selected pane item has changed from {} to {}", oldValue.getId(), newValue.getId());

                // Unsaved changes are only looked for when leaving the country management screen;
                // from any other screen existsChange stays false and the switch goes straight
                // through.
                boolean existsChange = false;
                if (MANAGE_COUNTRIES.equals(Context.getInstance().getCurrentScreen())) {
                    existsChange = manageCountriesController.existsChange();
                }

                checkTabToDisplay(scene,
                        displayMapController,
                        manageCountriesController,
                        downloadUpdatesController,
                        tabDisplayMapPane,
                        screenLanguage,
                        enableModality,
                        newValue,
                        existsChange,
                        currentTabProperty,
                        hasSelectionToConfirm);
            }
        };
        tabDisplayMapPane.getSelectionModel().selectedItemProperty().addListener(tabChangeListener);
        listOfListenersToClean.put(tabDisplayMapPane.getSelectionModel().selectedItemProperty(), tabChangeListener);
    }

    /**
     * Decides what a tab change does: with unsaved country changes it asks the user first,
     * otherwise it runs the selection steps for the chosen tab and records that tab in
     * currentTabProperty.
     */
    private static void checkTabToDisplay(Scene scene,
                                          DisplayMapControllerRefactored displayMapController,
                                          ManageCountriesController manageCountriesController,
                                          DownloadUpdatesController downloadUpdatesController,
                                          TabPane tabDisplayMapPane,
                                          String screenLanguage,
                                          BooleanProperty enableModality,
                                          Tab newValue,
                                          boolean existsChange,
                                          StringProperty currentTabProperty,
                                          BooleanProperty hasSelectionToConfirm) {

        // popupAlreadyOpened keeps the popup from opening again when this method is re-entered by
        // the re-selection in the cancel branch.
        if (existsChange && !popupAlreadyOpened) {
            logger.debug("there is an existing change. showing warning popup");
            popupAlreadyOpened = true;
            // The popup's outcome comes back through Context's tab-change-cancelled flag, which is
            // read right after the call.
            DisplayMapHelpers.showPopupWarningSelectionButton(screenLanguage,
                    scene,
                    downloadUpdatesController.getUpdateEntity(),
                    null,
                    displayMapController,
                    false,
                    false,
                    enableModality);

            if (Context.getInstance().isTabChangeCancelled()) {
                logger.info("Tab change has been cancelled");
                // Goes back to the screen still recorded in Context: index 0 for DOWNLOAD_UPDATES,
                // 1 otherwise. This select fires the tab listener again while the flag is still
                // true, so that nested call takes the plain selection path.
                int idx = Context.getInstance().getCurrentScreen().equalsIgnoreCase(DOWNLOAD_UPDATES) ? 0 : 1;
                tabDisplayMapPane.getSelectionModel().select(idx);
                // The flag and the cancel marker are reset only after the re-selection, for the
                // reason given above.
                popupAlreadyOpened = false;
                Context.getInstance().setTabChangeCancelled(false);
                return;
            }

            logger.debug("Tab switch is confirmed by user. Showing {} tab", newValue.getId());

            // On a confirmed switch the pending country state is reset and DOWNLOAD_UPDATES is
            // recorded whichever tab was chosen; Context's current screen is not changed on this
            // path.
            manageCountriesController.resetManageCountriesState();
            hasSelectionToConfirm.set(false);
            currentTabProperty.set(DOWNLOAD_UPDATES);
            popupAlreadyOpened = false;
        } else if (TAB_MANAGE_COUNTRIES.equals(newValue.getId())) {
            // Sets Context's screen, recomputes country sizes and refreshes the tree before the
            // tab name is recorded.
            processManageCountriesSelection(manageCountriesController);
            currentTabProperty.set(MANAGE_COUNTRIES);
        } else {
            processDownloadUpdatesSelection(downloadUpdatesController);
            currentTabProperty.set(DOWNLOAD_UPDATES);
        }
    }

    /**
     * Initialize listener on country selection
     *
     * @param listOfCountryEntity
     * @param manageCountriesController
     */
    static void initListenerOnCountrySelection(List<CountryEntity> listOfCountryEntity,
                                               ManageCountriesController manageCountriesController,
                                               BooleanProperty hasSelectionToConfirm) {

        // Each country gets its own listener, yet any one change recomputes sizes for the whole
        // list, not just the changed entry.
        for (CountryEntity countryEntity : listOfCountryEntity) {
            ChangeListener<Boolean> booleanChangeListener = (observable, oldValue, newValue) -> {
                logger.debug("Selection of {} has changed from {} to {}", countryEntity.countryNameProperty().get(), oldValue, newValue);
                onSelectCheckBoxCountryEntity(listOfCountryEntity);
                if (MANAGE_COUNTRIES.equals(Context.getInstance().getCurrentScreen())) {
                    // The confirm flag follows the controller's existsChange result on every
                    // toggle, so it can turn false again; on other screens it is left untouched.
                    hasSelectionToConfirm.set(manageCountriesController.existsChange());
                }
            };
            countryEntity.selectedProperty().addListener(booleanChangeListener);
            listOfListenersToClean.put(countryEntity.selectedProperty(), booleanChangeListener);
            // The tree is refreshed once per country, inside the loop.
            manageCountriesController.refreshTreeView();
        }
    }

    /**
     * Initialize listener on update selection
     *
     * @param updateEntity
     * @param downloadUpdatesController
     * @param totalPackageSize
     * @param hasUpdateToDownloadProperty
     */
    static void initListenerOnUpdateSelection(UpdateEntity updateEntity,
                                              DownloadUpdatesController downloadUpdatesController,
                                              LongProperty totalPackageSize,
                                              BooleanProperty hasUpdateToDownloadProperty) {

        ChangeListener<Boolean> booleanChangeListener = (observable, oldValue, newValue) -> {
            logger.debug("Selection of {} update has changed from {} to {}", updateEntity.updateNameProperty().get(), oldValue, newValue);

            // Recomputes the total size and the download flag for this update's parent, then
            // refreshes the tree.
            onSelectCheckboxUpdateEntity(newValue, updateEntity, totalPackageSize, hasUpdateToDownloadProperty);
            downloadUpdatesController.refreshTreeView();

            // A change is marked on the controller only while the download screen is current.
            if (Context.getInstance().getCurrentScreen().equals(DOWNLOAD_UPDATES)) {
                downloadUpdatesController.setExistsChange(true);
            }
        };

        updateEntity.selectedProperty().addListener(booleanChangeListener);
        listOfListenersToClean.put(updateEntity.selectedProperty(), booleanChangeListener);
    }

    /**
     * Initialize listener on update root selection
     *
     * @param updateRootEntity
     * @param selectedFullMapUpdateSize
     * @param totalPackageSize
     * @param hasUpdateToDownloadProperty
     */
    static void initListenerOnRootUpdateSelection(UpdateRootEntity updateRootEntity,
                                                  LongProperty selectedFullMapUpdateSize,
                                                  LongProperty totalPackageSize,
                                                  BooleanProperty hasUpdateToDownloadProperty) {
        ChangeListener<Boolean> booleanChangeListener = (observable, oldValue, newValue) -> {

            // Only full-map roots act here: selecting one makes its package size the total,
            // deselecting zeroes both sizes and the download flag. Partial roots leave these
            // properties to the update and confirm paths.
            if (updateRootEntity.isFullMapUpdate() && Boolean.TRUE.equals(newValue)) {
                logger.info("Full MAP update has been selected");
                selectedFullMapUpdateSize.set(updateRootEntity.getPackageSize());
                totalPackageSize.set(updateRootEntity.getPackageSize());
                hasUpdateToDownloadProperty.set(true);
            } else if (updateRootEntity.isFullMapUpdate()) {
                selectedFullMapUpdateSize.set(0);
                totalPackageSize.set(0);
                hasUpdateToDownloadProperty.set(false);
            }
        };

        updateRootEntity.selectedProperty().addListener(booleanChangeListener);
        listOfListenersToClean.put(updateRootEntity.selectedProperty(), booleanChangeListener);
    }

    /**
     * Initialize listeners keeping only one update root selected at a time
     *
     * @param listOfUpdateRootEntity
     */
    static void initDownloadUpdateTogglesListener(List<UpdateRootEntity> listOfUpdateRootEntity) {

        listOfUpdateRootEntity.forEach(rootEntity -> {
            ChangeListener<Boolean> booleanChangeListener = (observable, oldValue, newValue) -> {
                // Selecting a root sets every other root false. Those false changes re-enter this
                // listener with false and do nothing here, and for a full-map root they fire its
                // selection listener, which zeroes the totals.
                if (Boolean.TRUE.equals(newValue)) {
                    listOfUpdateRootEntity.forEach(entityToUnselected -> {
                        if (!rootEntity.equals(entityToUnselected)) {
                            entityToUnselected.selectedProperty().set(false);
                        }
                    });
                }
            };
            rootEntity.selectedProperty().addListener(booleanChangeListener);
            listOfListenersToClean.put(rootEntity.selectedProperty(), booleanChangeListener);
        });
    }

    /**
     * Initialize listener on confirm button
     *
     * @param downloadUpdatesController
     * @param manageCountriesController
     * @param confirmButton
     * @param hasSelectionToConfirm
     * @param tabPane
     * @param totalPackageSize
     * @param listOfUpdateRootEntity
     * @param currentTabProperty
     * @param hasUpdateToDownloadProperty
     */
    static void initListenerOnConfirmButton(DownloadUpdatesController downloadUpdatesController,
                                            ManageCountriesController manageCountriesController,
                                            Button confirmButton,
                                            BooleanProperty hasSelectionToConfirm,
                                            TabPane tabPane,
                                            LongProperty totalPackageSize,
                                            List<UpdateRootEntity> listOfUpdateRootEntity,
                                            StringProperty currentTabProperty,
                                            BooleanProperty hasUpdateToDownloadProperty) {
        // The loader is shown on the FX thread before the work is handed to a background task.
        // Both the success and failure handlers hide it again.
        confirmButton.setOnAction(event -> {
            manageCountriesController.showLoader(true);
            // call() only hands the work to the FX thread as a FutureTask and waits on get(); an
            // exception thrown there surfaces from get(), fails the task and reaches the failure
            // handler.
            Task<UpdateRootEntity> confirmTask = new Task<UpdateRootEntity>() {
                @Override
                protected UpdateRootEntity call() throws Exception {
                    FutureTask<UpdateRootEntity> fxWork = new FutureTask<>(() -> {
                        logger.info("Click on confirm button");

                        manageCountriesController.saveManageCountriesState();

                        hasSelectionToConfirm.set(false);

                        if (listOfUpdateRootEntity != null) {

                            // Country actions only apply to the first root that is not a full-map
                            // update; with no such root, or a null list, the work returns null and
                            // only the tab switch happens.
                            Optional optionalPartialMapRoot = listOfUpdateRootEntity.stream()
                                    .filter(updateRootEntity -> !updateRootEntity.isFullMapUpdate())
                                    .findFirst();

                            if (optionalPartialMapRoot.isPresent()) {
                                final UpdateRootEntity partialMapRoot = (UpdateRootEntity) optionalPartialMapRoot.get();
                                // The partial root is expanded and given the controller's current
                                // country action list.
                                partialMapRoot.expandedProperty().set(true);
                                List currentListOfCountryActionEntity = manageCountriesController.getCurrentListOfCountryActionEntity();
                                partialMapRoot.setCountryActionChildren(currentListOfCountryActionEntity);

                                // The total is recomputed from the selected children and the country
                                // actions, so confirming again does not count the actions twice.
                                totalPackageSize.set(calculateNeededSpaceRecursively(partialMapRoot));

                                // Only after the total is set are country actions merged into the
                                // update children and the tree and displayed size refreshed.
                                DisplayMapHelpers.mergeUpdateEntitiesWithCountryActionEntities(partialMapRoot.getChildren(),
                                        partialMapRoot.getCountryActionChildren());
                                downloadUpdatesController.refreshTreeViewAccordingToListOfCountryAction();
                                partialMapRoot.refreshUpdateSizeToShow();

                                // A download exists when any child update is selected, or when the
                                // root itself is selected and has at least one country action.
                                hasUpdateToDownloadProperty.set(partialMapRoot.getNumberOfSelectedChildren() > 0
                                        || partialMapRoot
                                        .selectedProperty().get() && !partialMapRoot
                                        .getCountryActionChildren().isEmpty());
                                return partialMapRoot;
                            }
                        }
                        return null;
                    });
                    // The work changes bound UI state, so it runs on the FX thread.
                    Platform.runLater(fxWork);
                    // Blocks this background thread until the FX thread has run fxWork and returns
                    // its result.
                    return fxWork.get();
                }
            };
            confirmTask.setOnSucceeded(successEvent -> {
                // Selecting the returned partial root fires the toggle listener, which deselects
                // every other root.
                if (confirmTask.getValue() != null) {
                    confirmTask.getValue().selectedProperty().set(true);
                }
                manageCountriesController.showLoader(false);
                logger.info("Moving to {} screen", DOWNLOAD_UPDATES);
                // Index 0 is the download tab. This selection fires the tab listener before
                // Context's current screen is set to DOWNLOAD_UPDATES on the following lines.
                tabPane.getSelectionModel().select(0);
                currentTabProperty.set(DOWNLOAD_UPDATES);
                Context.getInstance().setCurrentScreen(DOWNLOAD_UPDATES);
            });
            confirmTask.setOnFailed(failedEvent -> {
                manageCountriesController.showLoader(false);
                logger.error("An error has occurred during confirm action : ", confirmTask.getException());
            });

            // The task gets its own new thread on each click.
            new Thread(confirmTask).start();
        });
    }

    /**
     * Process actions on DOWNLOAD_UPDATES tab selection
     *
     * @param downloadUpdatesController
     */
    private static void processDownloadUpdatesSelection(DownloadUpdatesController downloadUpdatesController) {
        logger.info("Selected tab " + DOWNLOAD_UPDATES);
        // The screen is set in Context before the refresh, so listeners that check the current
        // screen see DOWNLOAD_UPDATES.
        Context.getInstance().setCurrentScreen(DOWNLOAD_UPDATES);
        downloadUpdatesController.refreshTreeView();
    }

    /**
     * Process actions on MANAGE_COUNTRIES tab selection
     *
     * @param manageCountriesController
     */
    private static void processManageCountriesSelection(ManageCountriesController manageCountriesController) {
        logger.info("Selected tab " + MANAGE_COUNTRIES);
        Context.getInstance().setCurrentScreen(MANAGE_COUNTRIES);
        // Country sizes are recomputed from each entity's own selection before the tree is
        // refreshed.
        onSelectCheckBoxCountryEntity(manageCountriesController.getCurrentListOfCountryEntity());
        manageCountriesController.refreshTreeView();
    }

    /**
     * Defines corresponding error to display on footer
     *
     * @param usbSelected
     * @param notEnoughSpaceOnUsb
     * @param wrongPartitionType
     * @param errorInFooterTitle
     * @param errorInFooterLabel
     * @param messageProperties
     * @param usbHasWritePermission
     */
    private static void checkErrorMessageToDisplay(BooleanProperty usbSelected,
                                                   BooleanBinding notEnoughSpaceOnUsb,
                                                   BooleanBinding wrongPartitionType,
                                                   StringProperty errorInFooterTitle,
                                                   StringProperty errorInFooterLabel,
                                                   Properties messageProperties,
                                                   LongProperty totalUpdatesSize,
                                                   BooleanProperty usbHasWritePermission) {
        // All reads and writes happen in a task posted to the FX thread, so the text reflects the
        // flags as they are when it runs, not when the change fired.
        Platform.runLater(() -> {
            String messageTitle = "";
            String messageTips = "";
            // First match wins: no USB, then no write permission, then wrong partition, then not
            // enough space. When none applies both texts become empty, which clears the footer
            // message; only the no-USB case sets tips.
            if (!usbSelected.get()) {
                logger.debug("No USB selected");
                // Asks for the total update size plus a 10% margin, in whole GB rounded up.
                BigDecimal freeSpaceNeeded = getRoundingUpBigDecimalInGB(totalUpdatesSize.get(), 1.1);
                messageTitle = messageProperties.getProperty("screen.display.map.no.usb.error");
                // Apostrophes are doubled because MessageFormat treats a single quote as an
                // escape, and the property's {TWO_DIGITS} marker becomes MessageFormat's {0} slot.
                String strPattern = messageProperties.getProperty("msg.error.no.usb.need.space")
                        .replace("'", "''")
                        .replace("{TWO_DIGITS}", "{0}");
                // The rounded-up figure is passed as an int to fill the slot.
                messageTips = MessageFormat.format(strPattern, freeSpaceNeeded.intValue());

            } else if (usbHasWritePermission.not().get()) {
                logger.debug("USB has no write permission");
                // The write permission case fills both the title and the tips from their own
                // message keys.
                messageTitle = messageProperties.getProperty("msg.error.usb.write.protection.title");
                messageTips = messageProperties.getProperty("msg.error.usb.write.protection.tips");

            } else if (wrongPartitionType.get()) {
                logger.debug("Wrong partition type error");
                messageTitle = messageProperties.getProperty("msg.error.unformatted.usb.stick.title");

            } else if (notEnoughSpaceOnUsb.get()) {
                logger.debug("Not enough space on USB error");
                messageTitle = messageProperties.getProperty("msg.error.not.enough.available.space.title");
            }
            // Both properties are always written, so a previous message is replaced or cleared on
            // every check.
            errorInFooterTitle.set(messageTitle);
            errorInFooterLabel.set(messageTips);
        });
    }

    /**
     * Converts bytes to GiB after applying the factor and rounds any remainder up. The divisor is
     * 2^30, so divide without a MathContext always terminates. Example: 1,000,000,000 bytes × 1.1
     * = 1,100,000,000, divided by 1,073,741,824 gives about 1.02, rounded up to 2; 0 bytes gives
     * 0.
     */
    private static BigDecimal getRoundingUpBigDecimalInGB(long value, double pourcentage) {
        BigDecimal convertInGB = BigDecimal.valueOf(1073741824L);
        return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(pourcentage)).divide(convertInGB).setScale(0, RoundingMode.UP);
    }

    /**
     * Acts only while the parent root is selected; otherwise the total and the download flag are
     * left unchanged.
     */
    private static void onSelectCheckboxUpdateEntity(boolean selected,
                                                     UpdateEntity updateEntity,
                                                     LongProperty totalPackageSizeProperty,
                                                     BooleanProperty hasUpdateToDownloadProperty) {

        if (updateEntity.getParent().selectedProperty().get()) {
            // Two independent tasks on their own threads: one sums the parent's needed space, the
            // other checks for any selection. Their success handlers run on the FX thread and each
            // writes its property under its own lock.
            Task<Long> calculateNeededSpaceTask = new Task<Long>() {
                @Override
                protected Long call() throws Exception {
                    return calculateNeededSpaceRecursively(updateEntity.getParent());
                }
            };
            calculateNeededSpaceTask.setOnSucceeded(event -> {
                synchronized (lockTotalPackageSizeProperty) {
                    totalPackageSizeProperty.set(calculateNeededSpaceTask.getValue());
                }
            });

            Task<Boolean> checkHasUpdateToDownloadTask = new Task<Boolean>() {
                @Override
                protected Boolean call() throws Exception {
                    // selected is the new value of this update's checkbox, captured when the
                    // listener fired.
                    return  selected || updateEntity.getParent().getNumberOfSelectedChildren() > 0;
                }
            };
            checkHasUpdateToDownloadTask.setOnSucceeded(event -> {
                synchronized (lockHasUpdateToDownloadProperty) {
                    // A parent with country actions counts as having something to download even
                    // when no update is selected.
                    hasUpdateToDownloadProperty.set(checkHasUpdateToDownloadTask.getValue()
                            || !updateEntity.getParent().getCountryActionChildren().isEmpty());
                }
            });

            new Thread(calculateNeededSpaceTask).start();
            new Thread(checkHasUpdateToDownloadTask).start();
        }
    }

    /**
     * Each country sets its displayed size from its own selection state; the list is walked in
     * full on every call.
     */
    private static void onSelectCheckBoxCountryEntity(List<CountryEntity> countryEntityList) {
        for (CountryEntity countryEntity : countryEntityList) {
            countryEntity.setSizeAccordingPartialSelection(countryEntity.selectedProperty().get());
        }
    }

    /**
     * Goes one level deep. A selected full-map root counts only its own package size; otherwise
     * the total is the selected children plus every country action. Example: children of 100 bytes
     * (selected) and 200 bytes (not) with one 50-byte action give 150.
     */
    private static long calculateNeededSpaceRecursively(UpdateRootEntity rootUpdateEntity) {
        logger.debug("Calculating needed space");
        long neededSpace = 0;
        if (rootUpdateEntity.isFullMapUpdate() && rootUpdateEntity.selectedProperty().get()) {
            logger.debug("Root update is selected : {} Package size is {} bytes",
                    rootUpdateEntity.updateNameProperty().get(),
                    rootUpdateEntity.getPackageSize());
            return rootUpdateEntity.getPackageSize();
        }
        for (UpdateEntity child : rootUpdateEntity.getChildren()) {
            neededSpace += (child.selectedProperty().get() ? child.getPackageSize() : 0);
        }

        // Country actions are added whether or not anything else is selected, so a root with only
        // actions still needs space.
        for (CountryActionEntity childAction : rootUpdateEntity.getCountryActionChildren()) {
            neededSpace += childAction.getPackageSize();
        }
        return neededSpace;
    }
}
