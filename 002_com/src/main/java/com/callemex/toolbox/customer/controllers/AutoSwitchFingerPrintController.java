/*
 * Watches the USB drive list, reads a vehicle fingerprint from the plugged drives, looks up
 * updates and maps for it on a background task, and then opens the car display screen or shows a
 * message. fingerPrintHandlingonUSB checks the drives once and registers a listener that checks
 * them again on every list change. Each listener is recorded in listenersToClean so that
 * cleanListenersOnUSB can detach it. searchUpdatesByFingerPrint sets the loading state and builds
 * a Task that fills the updateModel and mapPackageModel fields. It registers the success and
 * failure handlers, which read that shared state on the FX thread, before starting the thread. On
 * a proxy authentication failure the user may retry, which runs a fresh task wired the same way.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.constants.CacheFolder;
import com.callemex.toolbox.customer.controllers.proxyauthentication.ProxyAuthenticationManager;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.helpers.MapListHelpers;
import com.callemex.toolbox.customer.helpers.UpdateListHelpers;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.maps.MapPackageModel;
import com.callemex.toolbox.customer.model.updates.UpdateModel;
import com.callemex.toolbox.customer.service.IFingerPrintService;
import com.callemex.toolbox.customer.service.ILocalCacheService;
import com.callemex.toolbox.customer.service.IMapListService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.IUpdateListService;
import com.callemex.toolbox.customer.utils.UsbDeviceUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.callemex.toolbox.transverse.service.IVinHistoryService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

/**
 * The services, screenLanguage and currentScene are read here but never assigned in this class, so
 * they must be set before fingerPrintHandlingonUSB is called.
 */
public class AutoSwitchFingerPrintController extends AbstractController {

    /** Finger print service */
    protected IFingerPrintService fingerPrintService;

    /** update list service */
    protected IUpdateListService updatesListService;

    /** map list service */
    protected IMapListService mapListService;

    /** Regionalization service */
    protected IRegionalizationGeneriqueService regionalizationGeneriqueService;

    /** Usb drive service */
    protected IUsbDriveService usbDriveService;

    /** Screen language */
    protected String screenLanguage;

    /**
     * Its window is cast to Stage when a USB change arrives, and the scene is passed to
     * DisplayMapManager and ProxyAuthenticationManager.
     */
    protected Scene currentScene;

    /** Updates tree list */
    private UpdateModel updateModel;

    /** Map tree list */
    private MapPackageModel mapPackageModel;

    /**
     * Each call to fingerPrintHandlingonUSB that sees a non-null device list appends one listener
     * here.
     */
    private List<ListChangeListener<USBStorageDevice>> listenersToClean = new ArrayList<>();

    /** Property indicating an update is in progress */
    protected BooleanProperty updatingApplicationProperty = new SimpleBooleanProperty(false);

    /**
     * Checks the plugged USB drives for a fingerprint and listens for further USB changes
     * @param isFingerPrintMode
     *            the finger print mode
     * @param fingerprintIdentificationButton
     *            the finger print button
     * @param vinIdentificationButton
     *            vin button
     */
    protected void fingerPrintHandlingonUSB(boolean isFingerPrintMode, Button fingerprintIdentificationButton,
            Button vinIdentificationButton) {
        // First check if a usb is plugged
        final ObservableList<USBStorageDevice> listObsUSBStorage = usbDriveService.usbDevicesList();
        // The notification area is initialised before the first check, since that check can post
        // loading or error messages.
        initNotificationArea();
        // A null device list means no immediate check and no listener, so USB changes are never
        // observed.
        if (listObsUSBStorage != null) {
            // Immediate pass over drives that were already plugged before any change event.
            fingerPrintHandlingonUSBListener(listObsUSBStorage, isFingerPrintMode, fingerprintIdentificationButton,
                    vinIdentificationButton);
            // The change object c is not inspected; every accepted change rescans the whole
            // current list.
            ListChangeListener<USBStorageDevice> listener = c -> {
                // Changes are ignored unless the application is enabled, modality is off, no
                // application update is running and the current screen is car identification or
                // fingerprint.
                if (!Context.getInstance().isApplicationDisabled()
                        && Context.getInstance().enableModalityProperty().not().get() && !updatingApplicationProperty.get()
                        && ("CAR_IDENTIFICATION".equals(Context.getInstance().getCurrentScreen())
                                || "FINGER_PRINT".equals(Context.getInstance().getCurrentScreen()))) {
                    logger.info("Detected new change on USB list !");
                    // Cast to Stage; the null check below covers a scene that is not attached to a
                    // window.
                    Stage primaryStage = (Stage) currentScene.getWindow();
                    if (primaryStage != null && primaryStage.isIconified()) {
                        logger.info("Window is iconified : showing ...");
                        // An iconified window is restored so the user sees the result of plugging
                        // in a drive.
                        showStage(primaryStage);
                    }

                    fingerPrintHandlingonUSBListener(listObsUSBStorage, isFingerPrintMode, fingerprintIdentificationButton,
                            vinIdentificationButton);
                }
            };
            listObsUSBStorage.addListener(listener);
            listenersToClean.add(listener);

        }
    }

    /**
     * Runs on the FX thread; modality is switched off before the stage is shown, de-iconified and
     * brought to the front.
     */
    private void showStage(Stage stage) {
        if (stage != null) {
            Platform.runLater(() -> {
                Context.getInstance().enableModalityProperty().setValue(false);
                stage.show();
                stage.setIconified(false);
                stage.toFront();
            });
        }
    }

    /**
     * Clean listeners on USB devices on each screen
     */
    protected void cleanListenersOnUSB() {
        // Each stored listener is removed from the list that usbDriveService returns now;
        // listenersToClean itself is not emptied.
        for (ListChangeListener<USBStorageDevice> listener : listenersToClean) {
            logger.debug("Cleaning listener on USB device list");
            usbDriveService.usbDevicesList().removeListener(listener);
        }

    }

    /**
     * @param listObsUSBStorage
     *            the list of USB on Vehicle
     * @param isFingerPrintMode
     *            the finger print mode
     * @param fingerprintIdentificationButton
     *            the finger print button
     * @param vinIdentificationButton
     *            vin button
     */
    private void fingerPrintHandlingonUSBListener(ObservableList<USBStorageDevice> listObsUSBStorage,
            boolean isFingerPrintMode, Button fingerprintIdentificationButton, Button vinIdentificationButton) {
        // Second, check if a car id is found on the drive
        if (listObsUSBStorage != null && !listObsUSBStorage.isEmpty()) {
            // An empty list skips the whole check, so no message is shown.
            try {
                // Get the map from usb to fingerprint
                Map<USBStorageDevice, String> mapFingerPrint = fingerPrintService.getFingerPrint(listObsUSBStorage);
                // Among the drives that have a fingerprint, the one with the most free space wins;
                // with two such sticks at 2 GB and 8 GB free, the 8 GB stick's fingerprint is
                // searched.
                USBStorageDevice device = UsbDeviceUtils.getUsbDeviceWithMaxFreeSpace(new ArrayList<>(mapFingerPrint.keySet()));
                if (device != null) {

                    searchUpdatesByFingerPrint(mapFingerPrint.get(device), device, fingerprintIdentificationButton, vinIdentificationButton);

                } else if (isFingerPrintMode) {
                    logger.info("CHECK FINGERPRINT :   no finger print found on usb sticks ");
                    // The log entry and the error message are posted to the FX thread with
                    // runLater.
                    Platform.runLater(() -> {
                        sendLogbackEnd(LogTypeEnum.ERROR,
                                "Sorry, there is no vehicle data on your USB drive. Please add vehicle data and try again(0077)",
                                TbxLogEventTypeEnum.VEH_AUTH, "error.fingerprint.usb.0077", TbxComTagEnum.TBX_USB,
                                "AutoSwitchFingerPrintController.fingerPrintHandlingonUSBListener");
                        notificationAreaModel.showErrorMessage(getMessage("screen.fingerprint.no.fingerprint.on.usb", screenLanguage));

                    });

                }
            } catch (TechnicalException e) {
                // The exception carries a message key, which getMessage translates into the screen
                // language.
                logger.error("CHECK FINGERPRINT :  TechnicalException : ", e);
                // Technical error, we got an user message for it
                Platform.runLater(() -> {
                    notificationAreaModel.showErrorMessage(getMessage(e.getUserMessage(), screenLanguage));
                });

            }
        }
    }

    /**
     * Search for updates with the given fingerprint
     *
     * @param fingerPrint
     *            the selected fingerprint
     * @param usbSelected
     *            Selected USB
     * @param fingerprintIdentificationButton
     *            the finger print button
     * @param vinIdentificationButton
     *            the VIN button
     */
    private void searchUpdatesByFingerPrint(String fingerPrint, USBStorageDevice usbSelected,
            Button fingerprintIdentificationButton, Button vinIdentificationButton) {

        // The callbacks are registered before the thread starts, so the task cannot finish before
        // its handlers exist.
        Platform.runLater(() -> {
            // Sets the loading/processing state
            setLoadingState(fingerprintIdentificationButton, vinIdentificationButton);

            // The task does not return the models; it stores them in fields that the success
            // handler reads.
            Task<String> task = searchUpdatesByFingerPrintTask(fingerPrint);

            initOnFingeprintFailCallback(usbSelected, fingerPrint, fingerprintIdentificationButton, vinIdentificationButton, task);

            initOnFingerprintSuccessCallback(usbSelected, task);

            Thread thread = new Thread(task);
            // As a daemon, the worker thread does not keep the JVM alive when the application
            // exits.
            thread.setDaemon(true);
            thread.start();
        });
    }

    /**
     * The buttons are bound to processingProperty, not just disabled, so they enable again as soon
     * as a handler sets it to false.
     */
    private void setLoadingState(Button fingerprintIdentificationButton, Button vinIdentificationButton) {
        Context.getInstance().processingProperty().setValue(true);
        // When called from inside runLater, this nested runLater defers the loading message and
        // bindings to a later FX pulse.
        Platform.runLater(() -> {
            notificationAreaModel.showLoadingMessage();
            // Buttons are disabled while processing
            if (fingerprintIdentificationButton != null) {
                fingerprintIdentificationButton.disableProperty().bind(Context.getInstance().processingProperty());
            }
            if (vinIdentificationButton != null) {
                vinIdentificationButton.disableProperty().bind(Context.getInstance().processingProperty());
            }

        });
    }

    private void initOnFingerprintSuccessCallback(USBStorageDevice usbSelected, Task<String> task) {
        // The onSucceeded handler runs on the FX thread after call() has set updateModel and
        // mapPackageModel.
        task.setOnSucceeded(event -> {

            // The USB listeners are detached first, so no new scan starts while the car screen
            // opens.
            cleanListenersOnUSB();
            Context.getInstance().processingProperty().setValue(false);

            // The null check on updateModel guards both branches.
            // The label comparison runs whenever updateModel has no usable children, and a null
            // update name does not match it.
            if (updateModel != null && (updateModel.getChildren() != null && !updateModel.getChildren().isEmpty()
                    || "labels.updates.types.map.full".equals(updateModel.getUpdateName()))) {

                // Only a non-null children list opens the screen: an empty list with the full-map
                // label passes, but null children with that label show neither the screen nor a
                // message.
                if (updateModel != null && updateModel.getChildren() != null) {
                    // This works only if mapPackageModel is non-null, since its fingerprint and
                    // vehicle size are read below.
                    DisplayMapManager displayMapManager = DisplayMapManager.getInstance(currentScene);

                    List<UpdateRootEntity> updateEntity = UpdateListHelpers.modelToEntity(updateModel, screenLanguage);
                    List<CountryEntity> countryEntityList = MapListHelpers.mapPackageModelToMapEntity(mapPackageModel, screenLanguage);
                    // Show the car screen

                    displayMapManager.showDisplayCarScreen(screenLanguage, updateEntity, countryEntityList, task.getValue(),
                            mapPackageModel.getFingerPrint(), mapPackageModel.getAvailableVehicleSize(), usbSelected);

                }
            } else {
                // Also reached when updateModel is null; the absence of updates is shown as a
                // success message, not an error.
                logger.info("No update available !");
                Platform.runLater(() -> notificationAreaModel.showSuccessMessage(getMessage("error.ws.avnext.no.update.available", screenLanguage)));
            }
        });
    }

    private void initOnFingeprintFailCallback(USBStorageDevice usbSelected, String fingerPrint, Button fingerprintIdentificationButton,
            Button vinIdentificationButton, Task<String> task) {
        // register fail event
        task.setOnFailed(fingerprintSearchFailureCallback(usbSelected, fingerPrint, fingerprintIdentificationButton, vinIdentificationButton, task));
    }

    private EventHandler<WorkerStateEvent> fingerprintSearchFailureCallback(USBStorageDevice usbSelected, String fingerPrint,
            Button fingerprintIdentificationButton, Button vinIdentificationButton, Task<String> task) {
        // The failure handler runs on the FX thread, logs the exception and sends a logback event
        // before choosing the user message.
        return event -> {
            logger.error("error when searchUpdatesByFingerPrint : ", task.getException());
            String logDescription = "Error when save configuration : " + task.getException().getMessage();
            sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.VEH_AUTH, "toolbox.technical.exception",
                    TbxComTagEnum.TBX_TBX, "AutoSwitchFingerPrintController.fingerprintSearchFailureCallback");

            // Default message
            String message = getMessage("toolbox.technical.error", screenLanguage);

            // The branches are tested in order, so an exception that matches an earlier type never
            // reaches a later one.
            if (task.getException() instanceof BffException) {
                BffException bffException = (BffException) task.getException();

                // manageBffException handles this case itself, but message keeps the default
                // technical error, which is still shown below.
                manageBffException(bffException, screenLanguage);

            } else if (task.getException() instanceof ToolboxException) {
                // The exception message is used as a message key, not shown as it is.
                message = getMessage(task.getException().getMessage(), screenLanguage);

            } else if (task.getException() instanceof TechnicalException) {
                // user message
                message = getMessage(((TechnicalException) task.getException()).getUserMessage(), screenLanguage);

            } else if (task.getException() instanceof ProxyAuthenticationException) {
                // No error message is set here, because the popup takes over the flow.
                manageProxyAuthenticationException(usbSelected, fingerPrint, fingerprintIdentificationButton, vinIdentificationButton);
            }

            // The proxy case skips this because manageProxyAuthenticationException resets
            // processing itself and then either retries or hides the notification area.
            if (!(task.getException() instanceof ProxyAuthenticationException)) {
                // User message
                notificationAreaModel.showErrorMessage(message);
                // deactivate processing msg
                Context.getInstance().processingProperty().setValue(false);
            }
        };
    }

    /**
     * The popup is given the modality property and a retry flag that it may set.
     */
    private void manageProxyAuthenticationException(USBStorageDevice usbSelected, String fingerPrint, Button fingerprintIdentificationButton,
            Button vinIdentificationButton) {
        logger.error("Proxy authentication required");

        logger.debug("Showing proxy authentication popup");
        BooleanProperty retryOperation = new SimpleBooleanProperty(false);
        // Manage proxy authentication
        ProxyAuthenticationManager proxyAuthenticationManager = new ProxyAuthenticationManager(currentScene);
        // retryOperation is read as soon as this call returns, so only a value set by then
        // triggers a retry.
        proxyAuthenticationManager.showProxyAuthenticationPopup(screenLanguage, Context.getInstance().enableModalityProperty(), retryOperation);
        // Processing is cleared first; a retry sets it back to true through setLoadingState.
        Context.getInstance().processingProperty().setValue(false);
        // Retry only if requested from the proxy authentication popup; otherwise the operation is cancelled
        if (retryOperation.get()) {
            // A Task can run only once, so the retry builds a new one; a second proxy failure
            // opens the popup again and nothing limits the number of retries.
            logger.info("Proxy authentication popup closed. Retrying task ...");
            // Retry task
            Task<String> retryTask = searchUpdatesByFingerPrintTask(fingerPrint);
            // Callback
            initOnFingerprintSuccessCallback(usbSelected, retryTask);
            // Register the fail event
            initOnFingeprintFailCallback(usbSelected, fingerPrint, fingerprintIdentificationButton, vinIdentificationButton, retryTask);
            // Sets the loading/processing state
            setLoadingState(fingerprintIdentificationButton, vinIdentificationButton);
            logger.debug("Retrying task");
            Thread thread = new Thread(retryTask);
            thread.setDaemon(true);
            thread.start();
        } else {
            // On cancel, the loading message is cleared by hiding the whole notification area.
            logger.info("Proxy authentication popup closed. Operation cancelled");
            // Close notification area
            notificationAreaModel.setNotificationAreaVisible(false);
        }
    }

    /**
     * call() runs on the worker thread and writes the updateModel and mapPackageModel fields,
     * which the success handler later reads.
     */
    private Task<String> searchUpdatesByFingerPrintTask(String fingerPrint) {
        return new Task<String>() {

            @Override
            protected String call() throws Exception {

                // reset vin
                Context.getInstance().setVin("");
                // The VIN history is loaded first, as the VIN screen does, so that the VIN found joins it and is saved
                File history = new File(GuiceInjector.getGlobalInjector().getInstance(ILocalCacheService.class).getFolderFromCache(CacheFolder.DATAS), InputVinController.LISTOFVINS);
                // The history file sits in the cache's DATAS folder under the name
                // InputVinController.LISTOFVINS.
                GuiceInjector.getGlobalInjector().getInstance(IVinHistoryService.class).initializeObservableListVins(history, InputVinController.LISTOFVINS);
                // Any exception thrown here fails the task and reaches
                // fingerprintSearchFailureCallback.
                CampaignResponse campaignResponse = regionalizationGeneriqueService.getUpdatesByFingerPrint(fingerPrint, screenLanguage);

                if (campaignResponse != null) {
                    // Get update model
                    updateModel = updatesListService.getAvailableUpdatesByFingerprint(campaignResponse, getMessagesProperties(screenLanguage));
                    // Get map model
                    mapPackageModel = mapListService.getAvailableMapsByFingerprint(fingerPrint, campaignResponse, screenLanguage);
                    // The VIN becomes task.getValue() in the success handler.
                    return campaignResponse.getVin();
                } else {
                    // A null response fails the task, and the failure handler shows this
                    // exception's user message.
                    throw new TechnicalException(1);
                }

            }
        };

    }

}
