/*
 * Drives the car identification screen and its startup sequence: an internet check, then a
 * language resource update, then the terms-and-conditions consent, then the application
 * self-update. Each step is started by a listener on the boolean property that the previous step
 * sets. Network and update work runs in JavaFX Tasks on daemon threads. Their success and failure
 * handlers run on the FX thread and update shared state, mainly the Context singleton's
 * processing, modality and disabled flags. The screen stays disabled until a combined binding over
 * the step flags turns true, and then USB fingerprint handling starts with the two identification
 * buttons.
 */
package com.callemex.toolbox.customer.controllers;

import com.callemex.toolbox.customer.controllers.popup.userconsent.UserConsentPopupManager;
import com.callemex.toolbox.customer.controllers.proxyauthentication.ProxyAuthenticationManager;
import com.callemex.toolbox.customer.model.AutoUpdateStatus;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.IBffGeneriqueService;
import com.callemex.toolbox.customer.service.IFingerPrintService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IMapListService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.IStartupService;
import com.callemex.toolbox.customer.service.IUpdateListService;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.LanguageUpdateStatus;
import com.callemex.toolbox.transverse.model.UpdateFX;
import com.callemex.toolbox.transverse.model.VersionJar;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;
import com.callemex.toolbox.transverse.service.ILanguageAutoUpdateService;
import com.callemex.toolbox.transverse.service.IUsbDriveService;

import java.net.Proxy;
import java.net.URI;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.controlsfx.control.Notifications;

/**
 * Fields such as logBackendService, usbDriveService, fingerPrintService, currentScene,
 * screenLanguage, parentAnchorPane and notificationAreaModel are used here but declared in the
 * superclass chain.
 */
public class CarIdentificationController extends AutoSwitchFingerPrintController {
    @FXML
    private Button fingerprintIdentificationButton;
    @FXML
    private Button vinIdentificationButton;
    @FXML
    private Label appNameHeaderLabel;
    @FXML
    private Label appVersionLabel;
    @FXML
    private Label serverConnectivity;
    @FXML
    private ImageView connectivityImageView;

    private ISettingsService settingsService;

    private IStartupService startupService;

    private IAutoUpdateService autoUpdateService;

    private ILanguageAutoUpdateService languageAutoUpdateService;

    private IBffGeneriqueService bffService;

    /**
     * Set from the connectivity task's result; its change to true starts the language update.
     */
    private BooleanProperty connectionCheckSuccess = new SimpleBooleanProperty(false);

    /**
     * Set to true when the self-update task ends, whether it succeeded, failed or asked for an
     * uninstall.
     */
    private BooleanProperty applicationAutoUpdateCheckFinished = new SimpleBooleanProperty(false);

    /**
     * Set only when the self-update check returns UNINSTALL_REQUIRED; once it is true, the ready
     * binding can no longer become true.
     */
    private BooleanProperty uninstallCommandReceived = new SimpleBooleanProperty(false);

    /**
     * Set to true after the language update on both success and failure, so the consent step
     * always follows.
     */
    private BooleanProperty languageAutoUpdateFinished = new SimpleBooleanProperty(false);

    /**
     * True once consent is found stored or the user accepts it in the popup; its change to true
     * starts the self-update.
     */
    private BooleanProperty legalTermsConsentChecked = new SimpleBooleanProperty(false);

    /**
     * True only when all four conditions hold. For example, with the connection, update and
     * language flags true and uninstall false, it is true; an uninstall flag of true alone makes
     * it false. Consent is not part of it, but it gates the binding through the self-update step
     * that sets applicationAutoUpdateCheckFinished.
     */
    private BooleanBinding applicationReadyToUse = Bindings.and(connectionCheckSuccess,
            Bindings.and(Bindings.and(applicationAutoUpdateCheckFinished, uninstallCommandReceived.not()),
                    languageAutoUpdateFinished));

    @Inject
    public CarIdentificationController(ISettingsService service, IStartupService startupService,
            ILogBackendService logBackendService, IUsbDriveService usbDriveService, IFingerPrintService fingerPrintService, IUpdateListService updatesListService, IMapListService mapListService,
            IRegionalizationGeneriqueService regionalizationGeneriqueService, IAutoUpdateService autoUpdateService,
            ILanguageAutoUpdateService languageAutoUpdateService,IBffGeneriqueService bffService) {
        settingsService = service;
        this.startupService = startupService;
        this.logBackendService = logBackendService;
        // The injected drive service is used only when the field is still null after superclass
        // construction, so an existing instance is not replaced.
        if (this.usbDriveService == null) {
            this.usbDriveService = usbDriveService;
        }
        this.fingerPrintService = fingerPrintService;
        this.updatesListService = updatesListService;
        this.mapListService = mapListService;
        this.regionalizationGeneriqueService = regionalizationGeneriqueService;
        this.autoUpdateService = autoUpdateService;
        this.languageAutoUpdateService = languageAutoUpdateService;
        this.bffService = bffService;
    }

    public void initialize() {
        // set the application name and version
        if (appNameHeaderLabel != null) {
            appNameHeaderLabel.setText(getConfig().getProperty("app.business.name"));
        }
        if (appVersionLabel != null) {
            appVersionLabel.setText(getConfig().getProperty("app.version"));
        }
        TextTransformUtils.textTransformAsynchronously(parentAnchorPane);

    }

    /**
     * Both icons are loaded from the classpath once per controller instance and swapped by
     * setConnectionIconStatus.
     */
    private final Image successConnectionImage = new Image(
            this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/circle_vallid.png"));
    private final Image failureConnectionImage = new Image(
            this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/circle_cross.png"));

    /**
     * Called by CarIdentificationManager after the FXML is loaded and set as the scene root. The
     * workflow listeners and the disabled state are set up before performConnectionCheck starts
     * the first step, so no flag change is missed and the screen cannot be used while the checks
     * run.
     */
    public void initCarIdentificationView(CarIdentificationManager carIdentificationManager) {
        screenLanguage = settingsService.getUserLanguage();
        // Find the current scene
        currentScene = carIdentificationManager.getScene();
        // We set up the startup process
        initializeStartupWorkflow();
        initListenerOnApplicationState();

        // The overlay's visibility follows the Context modality flag, which is the same property
        // handed to the proxy and consent popups.
        genericModalRegion.visibleProperty().bind(Context.getInstance().enableModalityProperty());

        fingerprintIdentificationButton.setOnAction(event -> {
            // USB listeners are removed before the scene's root is replaced by the fingerprint
            // screen.
            cleanListenersOnUSB();
            sendLogbackEnd(LogTypeEnum.INFO, "Authentication by fingerprint", TbxLogEventTypeEnum.VEH_AUTH, "msg.general.info", TbxComTagEnum.TBX_TBX, "CarIdentificationController.initCarIdentificationView");
            FingerPrintManager fingerPrintManager = new FingerPrintManager(currentScene);
            fingerPrintManager.showFingerPrintScreen(settingsService.getUserLanguage());
        });

        vinIdentificationButton.setOnAction(event -> {
            cleanListenersOnUSB();
            sendLogbackEnd(LogTypeEnum.INFO, "Authentication by VIN", TbxLogEventTypeEnum.VEH_AUTH, "msg.general.info", TbxComTagEnum.TBX_TBX, "CarIdentificationController.initCarIdentificationView");
            InputVinManager inputVinManager = new InputVinManager(currentScene);
            inputVinManager.showInputVinScreen(settingsService.getUserLanguage());
        });
        initNotificationArea();
        // A failed startup check only shows its translated message in the notification area; the
        // connection check and the rest of the workflow still run.
        try {
            startupService.performStartupChecks();
        } catch (ToolboxException e) {
            logger.error("Startup checks failed", e);
            notificationAreaModel.showErrorMessage(getMessage(e.getMessage(), screenLanguage));
        }

        Context.getInstance().setCurrentScreen("CAR_IDENTIFICATION");

        // Starts the chain; everything after it happens asynchronously through the property
        // listeners.
        performConnectionCheck();
        initTermsCondtionsAndSettingsWithAppVersionListener(this.screenLanguage, currentScene,
                "com/callemex/toolbox/customer/fxml/CarIdentification.fxml");
    }

    private void performConnectionCheck() {
        String url = getConfig().getProperty("internet.availability.check.url");
        Task<Boolean> internetConnectivityCheckTask = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                Context.getInstance().processingProperty().set(true);
                // A property is used instead of a local boolean because the proxy popup, running
                // later on the FX thread, sets it to request another attempt. Each pass clears it
                // first. After a ProxyAuthenticationException and the 5 second sleep, the loop
                // repeats only if the popup has set it to true by then; otherwise call returns
                // false.
                BooleanProperty retryOperation = new SimpleBooleanProperty(true);
                while (retryOperation.get()) {
                    retryOperation.set(false);
                    try {
                        return startupService.checkInternetConnectivity(url);
                    } catch (ProxyAuthenticationException e) {
                        // Get proxy authentication exception : display popup
                        logger.error("Got proxy authentication exception", e);
                        // The popup must be built on the FX thread, while this code runs on the
                        // worker thread.
                        Platform.runLater(() -> {
                            ProxyAuthenticationManager proxyAuthenticationManager = new ProxyAuthenticationManager(
                                    currentScene);
                            proxyAuthenticationManager.showProxyAuthenticationPopup(screenLanguage,
                                    Context.getInstance().enableModalityProperty(), retryOperation);
                        });
                        // we retry connection in 5 seconds
                        Thread.sleep(5000);
                    }
                }
                return false;
            }
        };
        // Reached when call throws anything other than ProxyAuthenticationException, including an
        // interruption of the sleep. connectionCheckSuccess stays false, so no later step starts,
        // and the application is disabled.
        internetConnectivityCheckTask.setOnFailed(event -> {
            Context.getInstance().processingProperty().set(false);
            Context.getInstance().setApplicationDisabled(true);
            logger.error("Internet availability check finished with error");
            notificationAreaModel.setNotificationAreaVisible(false);
            notificationAreaModel.showErrorMessage(getMessage("msg.error.no.internet.connectivity", screenLanguage));
            setConnectionIconStatus(connectivityImageView, false);
        });
        internetConnectivityCheckTask.setOnSucceeded(event -> {
            Context.getInstance().processingProperty().set(false);
            logger.info("Internet availability check finished");
            notificationAreaModel.setNotificationAreaVisible(false);
            // Boolean.TRUE.equals treats a null value as failure instead of throwing.
            if (Boolean.TRUE.equals(internetConnectivityCheckTask.getValue())) {
                logger.info("Internet connectivity check SUCCESS !");
                // The icon reflects backend service availability, checked on the FX thread.
                // connectionCheckSuccess below depends only on the internet result, so a reachable
                // internet with an unavailable backend still continues the workflow.
                boolean isServiceAvailable = bffService.isServiceAvailable();
                setConnectionIconStatus(connectivityImageView, isServiceAvailable);

            } else {
                // No connectivity, stop and notify
                logger.error("No internet connectivity");
                notificationAreaModel.showErrorMessage(getMessage("msg.error.no.internet.connectivity", screenLanguage));
                // Disable application
                vinIdentificationButton.setDisable(true);
                fingerprintIdentificationButton.setDisable(true);
                setConnectionIconStatus(connectivityImageView, false);
            }
            // Connectivity check finished : set connectionCheckSuccess property to move to
            // the next step
            connectionCheckSuccess.setValue(internetConnectivityCheckTask.getValue());
        });

        // A daemon thread, so a hanging check does not keep the JVM alive at exit.
        Thread thread = new Thread(internetConnectivityCheckTask);
        thread.setDaemon(true);
        // Shown before the thread starts; both handlers hide the notification area again.
        notificationAreaModel.showLoadingMessage();
        thread.start();
    }

    private void setConnectionIconStatus(ImageView imageView, boolean isSuccess) {
        imageView.setImage(isSuccess ? successConnectionImage : failureConnectionImage);
        imageView.setFitHeight(25);
    }

    /**
     * Reads the stored consent. If consent was already given, it moves straight on; otherwise it
     * shows the consent popup and waits for the popup to close.
     */
    private void checkTermsAndConditionsConsent() {
        boolean termsAndConditionsConsent = settingsService.getTermsAndConditionsConsent();
        logger.info("Terms & Conditions consent value : {}", termsAndConditionsConsent);
        if (!termsAndConditionsConsent) {
            // User hasn't accepted yet, lock page and show popup
            logger.info("Requesting user consent ...");
            BooleanProperty acceptTermsAndConditionsProperty = new SimpleBooleanProperty(false);
            UserConsentPopupManager userConsentPopupManager = new UserConsentPopupManager(currentScene);
            Stage userConsentPopupStage = userConsentPopupManager.showUserConsentPopup(screenLanguage, currentScene,
                    Context.getInstance().enableModalityProperty(), acceptTermsAndConditionsProperty);
            // Acts only while the main window is still showing, so a popup hidden because the main
            // window closed neither exits nor continues the workflow.
            userConsentPopupStage.setOnHidden(event -> {
                if (currentScene.getWindow().isShowing()) {
                    logger.debug("Window close request");
                    if (!acceptTermsAndConditionsProperty.get()) {
                        // Close application
                        logger.info("User refused terms & conditions ! Closing application");
                        Platform.exit();
                        // System.exit follows Platform.exit so the JVM also stops any other
                        // running threads.
                        System.exit(0);
                    } else {
                        logger.info("User accepted terms & conditions");
                        legalTermsConsentChecked.setValue(true);
                    }
                }
            });
        } else {
            legalTermsConsentChecked.setValue(true);
        }

    }

    private void performAutoUpdate(Stage primaryStage) {

        // Built before the task so that the failure handler can shorten this same download
        // notification.
        final Notifications notifAutoUpdateDownload = Notifications.create().owner(primaryStage).darkStyle()
                .position(Pos.BOTTOM_LEFT).title(getConfig().getProperty("app.name"))
                .text(getMessage("labels.autoupdate.download.progress", screenLanguage));

        Task<AutoUpdateStatus> autoUpdateStatusTask = new Task<>() {
            @Override
            protected AutoUpdateStatus call() throws Exception {
                Context.getInstance().processingProperty().set(true);
                updatingApplicationProperty.set(true);
                logger.debug("Starting auto-update checks ...");
                String currentVersion = getConfig().getProperty("version");
                Proxy proxy = settingsService
                        .getProxyFromConfiguration(URI.create(getConfig().getProperty("http.backend.auto.update.blob")));
                BuildInfo buildInfo = autoUpdateService
                        .getRemoteInfosUpdate(new VersionJar(currentVersion, null), proxy);
                String description = "Update available: " + " current version : "
                        + getConfig().getProperty("version") + " minimum version allowed: "
                        + buildInfo.getMinVersion().getVersion() + "  and remote version "
                        + buildInfo.getRemoteVersion().getVersion();
                logger.info("Auto-update informations : {}", description);
                // The invalid-version case is checked first, so an uninstall request takes
                // precedence over an available new version.
                if (buildInfo.isInvalidCurrentVersion()) {
                    logger.warn("JRE update ! Application must be uninstalled");
                    Platform.runLater(() -> notificationAreaModel.showErrorMessage(
                            CarIdentificationController.this.getMessage("labels.autoupdate.unistall.current.version", screenLanguage)));
                    return AutoUpdateStatus.UNINSTALL_REQUIRED;
                } else if (buildInfo.isAvailableNewVersion()) {
                    // The notifications are shown on the FX thread while the download below blocks
                    // this worker thread. The download notification stays until the application
                    // restarts or the failure handler shortens it.
                    Platform.runLater(() -> {
                        Notifications.create().owner(primaryStage).darkStyle().position(Pos.BOTTOM_LEFT)
                                .title(getConfig().getProperty("app.name"))
                                .text(CarIdentificationController.this.getMessage("labels.autoupdate.news.version.available", screenLanguage))
                                .hideAfter(javafx.util.Duration.seconds(5)).showInformation();
                        notifAutoUpdateDownload.hideAfter(javafx.util.Duration.INDEFINITE).showInformation();
                    });
                    autoUpdateService.downloadJar(buildInfo.getJarName(), buildInfo.getCheckSumjar(), proxy);
                    // Returned only when downloadJar returns without throwing; a thrown exception
                    // goes to the onFailed handler instead.
                    return AutoUpdateStatus.UPDATE_SUCCESS;
                } else {
                    // No update, it's ok !
                    logger.info("Application is up to date !");
                    return AutoUpdateStatus.ALREADY_UP_TO_DATE;
                }
            }
        };

        // After a successful download the application restarts. For UNINSTALL_REQUIRED, the
        // uninstall flag keeps the ready binding false. In every case the check is marked
        // finished.
        autoUpdateStatusTask.setOnSucceeded(event -> {
            Context.getInstance().processingProperty().set(false);
            if (AutoUpdateStatus.UPDATE_SUCCESS.equals(autoUpdateStatusTask.getValue())) {
                logger.info("Auto-update success ! Restarting application");
                UpdateFX.restartApp();
            } else if (AutoUpdateStatus.UNINSTALL_REQUIRED.equals(autoUpdateStatusTask.getValue())) {
                logger.info("Uninstall is required !");
                sendLogbackEnd(LogTypeEnum.INFO, "Found UNINSTALL_REQUIRED flag during auto-update : the application must be uninstalled !", TbxLogEventTypeEnum.TBX_UPDATE, "autoupdate.invalid.current.version", TbxComTagEnum.TBX_TBX, "CarIdentificationController.performAutoUpdate");
                uninstallCommandReceived.setValue(true);
                Context.getInstance().setApplicationDisabled(true);
            }
            updatingApplicationProperty.set(false);
            applicationAutoUpdateCheckFinished.setValue(true);
        });
        // A failed update still marks the check finished, so the screen can become usable with the
        // current version.
        autoUpdateStatusTask.setOnFailed(event -> {
            Context.getInstance().processingProperty().set(false);
            logger.error("Auto-update failed : ", autoUpdateStatusTask.getException());
            notifAutoUpdateDownload.hideAfter(Duration.seconds(1));
            Platform.runLater(() -> {
                // An exception whose message equals exactly this text is logged and reported to
                // the backend, but no error message is shown on screen.
                if (!"java.security.SignatureException: Signature length not correct: got 256 but was expecting 384"
                        .equals(autoUpdateStatusTask.getException().getMessage())) {
                    String messageErr = getMessage("labels.autoupdate.error.process", screenLanguage);
                    // On macOS, a message containing Read-only gets the bad-path text instead of
                    // the generic error.
                    if (autoUpdateStatusTask.getException().getMessage() != null
                            && autoUpdateStatusTask.getException().getMessage().contains("Read-only")
                            && isInstalledInMac())
                        messageErr = getMessage("labels.autoupdate.error.bad.path", screenLanguage);
                    notificationAreaModel.showErrorMessage(messageErr);
                }
                String description = "Exception when processing the  auto update of the CTB : "
                        + autoUpdateStatusTask.getException();
                sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.TBX_UPDATE, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX,
                        "CarIdentificationController.performAutoUpdate");
            });

            updatingApplicationProperty.set(false);
            applicationAutoUpdateCheckFinished.setValue(true);
        });
        Thread thread = new Thread(autoUpdateStatusTask);
        thread.setDaemon(true);
        thread.start();

    }

    private boolean isInstalledInMac() {
        return SystemUtils.IS_OS_MAC;
    }

    /**
     * Uses the user's language and the configured update URL, with a proxy chosen for that same
     * URL.
     */
    private void performLanguageAutoUpdate() {
        Task<LanguageUpdateStatus> performLanguageAutoUpdateTask = new Task<LanguageUpdateStatus>() {
            @Override
            protected LanguageUpdateStatus call() throws Exception {
                Context.getInstance().processingProperty().set(true);
                String language = settingsService.getUserLanguage();
                return languageAutoUpdateService.updateLanguage(language,
                        getConfig().getProperty("language.auto.update.url"),
                        settingsService.getProxyFromConfiguration(
                                new URI(getConfig().getProperty("language.auto.update.url"))));

            }
        };
        performLanguageAutoUpdateTask.setOnSucceeded(event -> {
            Context.getInstance().processingProperty().set(false);
            logger.info("Language auto-update checks finished");
            // Clears cached bundles so that later lookups load the updated language resources.
            ResourceBundle.clearCache();
            LanguageUpdateStatus updateStatus = performLanguageAutoUpdateTask.getValue();
            logger.info("{} language has been updated ? {}", updateStatus.getLanguageCode(),
                    updateStatus.isLanguageUpdated());
            // Example: legal countries ["fr"] and a display-locale country of "FR" match
            // case-insensitively, so the stored consent is reset and the consent popup appears
            // next. This reset must come before languageAutoUpdateFinished is set, because that
            // property's listener reads the consent at once.
            if (updateStatus.isLegalUpdate() && updateStatus.getLegalCountriesUpdated() != null &&
                    updateStatus.getLegalCountriesUpdated().stream()
                            .anyMatch(legalCountryUpdated -> StringUtils.equalsIgnoreCase(legalCountryUpdated,
                                    Locale.getDefault(Locale.Category.DISPLAY).getCountry()))) {
                // Consent update
                logger.info("A legal update has been performed for {}. Reset user consent ...",
                        Locale.getDefault(Locale.Category.DISPLAY).getCountry());
                settingsService.setTermsAndConditionsConsent(false);
            }
            languageAutoUpdateFinished.setValue(true);
        });
        performLanguageAutoUpdateTask.setOnFailed(event -> {
            Context.getInstance().processingProperty().set(false);
            logger.error("Language auto-update process failed", performLanguageAutoUpdateTask.getException());
            // set the property to true anyway, to process any step of the startup workflow
            // (process to legal consent)
            languageAutoUpdateFinished.setValue(true);
        });
        Thread thread = new Thread(performLanguageAutoUpdateTask);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * To call at the start of the workflow to disable the application at the start
     * and then enable the application when all startup checks are OK
     */
    private void initListenerOnApplicationState() {
        // Disabled immediately so that nothing can be used until the binding first turns true.
        Context.getInstance().applicationDisabledProperty().set(true);
        applicationReadyToUse.addListener(((observableValue, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                // Fingerprint USB handling starts only when the binding turns true; this listener
                // fires only when the binding's value changes.
                fingerPrintHandlingonUSB(false, fingerprintIdentificationButton, vinIdentificationButton);
            }
            // Mirrors the binding, so a later false value disables the application again.
            Context.getInstance().applicationDisabledProperty().set(!newValue);
        }));
    }

    /**
     * Each listener acts only on a change to true, and only if the next step's flag is still
     * false, so a step that has already finished is not started again.
     */
    private void initializeStartupWorkflow() {
        connectionCheckSuccess.addListener(((observableValue, oldValue, newValue) -> {
            // If connection check went ok and language auto update hasn't been done yet
            if (Boolean.TRUE.equals(newValue) && !languageAutoUpdateFinished.get()) {
                logger.info("Connection check finished. Starting language auto update ...");
                performLanguageAutoUpdate();
            }
        }));

        languageAutoUpdateFinished.addListener(((observableValue, oldValue, newValue) -> {
            // If language auto update has been done and legal consent hasn't been checked
            // yet
            if (Boolean.TRUE.equals(newValue) && !legalTermsConsentChecked.get()) {
                logger.info("Language auto-update finished. Starting legal consent check ...");
                checkTermsAndConditionsConsent();
            }
        }));
        legalTermsConsentChecked.addListener(((observableValue, oldValue, newValue) -> {
            // If legal consent has been checked and application update hasn't been checked yet
            if (Boolean.TRUE.equals(newValue) && !applicationAutoUpdateCheckFinished.get()) {
                logger.info("Legal consent check finished. Starting application update ...");
                // The scene's window is cast to Stage to serve as the owner of the update
                // notifications.
                performAutoUpdate((Stage) currentScene.getWindow());
            }
        }));
    }
}
