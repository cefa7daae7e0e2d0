/*
 * Drives the Okta login screen. It wires the authenticate, settings and help buttons, shows an
 * optional information message, and in main-window mode runs application and language auto-update
 * checks. Each long operation is a JavaFX Task on its own daemon thread. UI changes made inside
 * call() go through Platform.runLater, while the succeeded and failed handlers update the controls
 * directly. Authentication picks one of two services from the selected radio button's text, then
 * opens role selection and the next screen from the IdP token held in Context. initialize must run
 * before initManager, because the button handlers use the services it fetches.
 */
package com.callemex.toolbox.dealer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.constantes.ApplicationUpdateStatus;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.OktaTokenBean;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.dealer.service.IAuthenticationOktaService;
import com.callemex.toolbox.dealer.service.IAuthenticationService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.UpdateFX;
import com.callemex.toolbox.transverse.model.VersionJar;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;
import com.callemex.toolbox.transverse.service.ILanguageAutoUpdateService;

import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.Notifications;

public class AuthentificationOktaController extends AbstractController {
	@FXML
	private Button loginSettingsButtonId;
	@FXML
	private Pane loginSettingsSplitId;
	@FXML
	private Button authentificateOktaButton;
	@FXML
	private Button loginHelpButtonId;
	@FXML
	private Label appVersionLabel;
	@FXML
	private Pane connectivityPane;
	
	@FXML
	private ToggleGroup selectModel;
	
	/**
	 * Keystore reset by windowsMyKeystoreReInit after a failed login; the reset only happens while
	 * this field is non-null.
	 */
	private KeyStore ks = null;

	private IAuthenticationService authenticationService;
	
	private ILanguageAutoUpdateService languageAutoUpdateService;
	
	private IAuthenticationOktaService authenticationOktaService;
	
	/**
	 * Thread names passed as the source tag to sendLogbackEnd for update entries (this one) and
	 * authentication entries (the next one).
	 */
	private static final String AU_PROCESS_THREAD_NAME= "AuthentificationOktaController.autoUpdateProcessThread";
	private static final String DO_AUTHENT_OKTA_NAME ="AuthentificationOktaController.doAuthentificationOkta";

	private static final String AU_TITLE = "Auto-update";

	@Inject
	public AuthentificationOktaController( ISettingsService settingsService) {
		// The injected value is replaced in initialize by the instance from the global injector.
		this.settingsService=settingsService;
	}

	/**
	 * Initializes JavaFX components and inject objects
	 */
	public void initialize() {
		// Services come from the global Guice injector; autoUpdateService and logBackendService
		// are not declared here and belong to AbstractController, but are set here as well.
		final Injector injector = GuiceInjector.getGlobalInjector();
		this.settingsService = injector.getInstance(ISettingsService.class);
		this.authenticationService = injector.getInstance(IAuthenticationService.class);
		this.autoUpdateService = injector.getInstance(IAutoUpdateService.class);
		this.authenticationOktaService = injector.getInstance(IAuthenticationOktaService.class);
		this.logBackendService = injector.getInstance(ILogBackendService.class);
		authentificateOktaButton.setText(authentificateOktaButton.getText().toUpperCase());
		languageAutoUpdateService = injector.getInstance(ILanguageAutoUpdateService.class);
	}
 
	

	/**
	 * Set the AuthentificationOktaManager view manager. 
	 * @param authentificationOktaManager
	 * @param primaryStage
	 * @param dialog
	 */
	public void initManager(final AuthentificationOktaManager authentificationOktaManager, final Stage primaryStage, final Stage dialog) {
		// A non-null dialog means the screen is shown as a modal re-login window; null means it is
		// the main login window.
		logger.debug("Init. Authentification Okta Manager ..."); //$NON-NLS-1$

		authentificateOktaButton.setOnAction(event ->{
			doAuthentificationOkta(authentificationOktaManager.getScene(), dialog);
		});

		loginSettingsButtonId.setOnAction(event ->{
			SettingsManager settingsManager = new SettingsManager(authentificationOktaManager.getScene());
			settingsManager.showSettingsView(getCodeUserLanguage(), event, "com/callemex/toolbox/dealer/fxml/OktaAuthenticate.fxml",Context.getInstance().enableModalityProperty());
		});

		loginHelpButtonId.setOnAction(event ->{
			HelpManager helpManager = new HelpManager(authentificationOktaManager.getScene());
			helpManager.showHelpScreen(getCodeUserLanguage(), event,Context.getInstance().enableModalityProperty());
		});

		showInformationMessageIfExistThread();

		//Check whether Threads need to start 
		if(dialog == null && !verificationOnStartupToolBox( authentificateOktaButton)) {

			autoUpdateProcessThread(primaryStage);
			languageAutoUpdateProcessThread();
		}

		// In dialog mode the settings, help, glass region and version controls are hidden and the
		// session-expired error is shown at once; otherwise the glass region follows the Context
		// modality flag through a binding.
		if(dialog != null) {
			loginSettingsButtonId.visibleProperty().set(Boolean.FALSE);
			loginSettingsSplitId.visibleProperty().set(Boolean.FALSE);
			loginHelpButtonId.visibleProperty().set(Boolean.FALSE);
			//Manage the glass pane region when show modal window is clicked
			genericModalRegion.visibleProperty().set(Boolean.FALSE);
			appVersionLabel.visibleProperty().set(Boolean.FALSE);
			showNotificationArea(Notification.ERROR, getMessage("screen.authentificationrnet.usb.token.unplugged.session.expired", getCodeUserLanguage()));
		} else {
			//Manage the glass pane region when show modal window is clicked
			genericModalRegion.visibleProperty().bind(Context.getInstance().enableModalityProperty());
		}
	}
	
	/**
	 * Run language auto updates on a dedicated thread
	 */
	private void languageAutoUpdateProcessThread() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Task<String> performLanguageAutoUpdateTask = new Task() {	
			@Override
			protected String call() throws Exception {
				// call() runs on the worker thread, so disabling the buttons and showing the
				// loading message are posted to the FX thread.
				Platform.runLater(()-> {
					authentificateOktaButton.setDisable(true);
					loginSettingsButtonId.setDisable(true);
					showNotificationArea(Notification.LOADING, AuthentificationOktaController.this.getMessage("screen.authentificationrnet.autoupdate.download.progress", getCodeUserLanguage()));
				});
				//Get the user current language code 
				final String language = settingsService.getCodeLanguagePrefrence();
				// The same configured URL is used as the download location and to pick the proxy
				// from settings for that URI.
				languageAutoUpdateService.updateLanguage(language, getConfig().getProperty("language.auto.update.url"), settingsService.getProxyFromConfiguration(new URI(getConfig().getProperty("language.auto.update.url"))));
				return null;
			}
		};
		performLanguageAutoUpdateTask.setOnSucceeded(event -> {

			logger.info("Language auto-update checks finished");
			authentificateOktaButton.setDisable(false);
			loginSettingsButtonId.setDisable(false);
			//Clear the resource bundle cache
			ResourceBundle.clearCache();
			setNotificationAreaVisible(false);
		});
		// On failure the buttons are re-enabled and the notification hidden as on success, but the
		// bundle cache is left untouched.
		performLanguageAutoUpdateTask.setOnFailed( event -> {
			logger.error("Language auto-update process failed : {}" , performLanguageAutoUpdateTask.getException());
			authentificateOktaButton.setDisable(false);
			loginSettingsButtonId.setDisable(false);
			setNotificationAreaVisible(false);
		});
		final Thread thread = new Thread(performLanguageAutoUpdateTask);
		thread.setDaemon(true);
		thread.start();

	}
	/**
	 * Run auto updates on a dedicated thread
	 * @param primaryStage
	 */
	private void autoUpdateProcessThread(final Stage primaryStage) {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Task<ApplicationUpdateStatus> checkAvailableUpdateVersionTask  = new Task() {	
			@Override
			protected ApplicationUpdateStatus call() throws Exception {

				// The invalid-version flag is tested before the new-version flag, so when both are
				// true the result is UPDATE_JRE and nothing is downloaded.
				final BuildInfo buildInfo = checkAvailableUpdateVersion(authentificateOktaButton);
				// Built once, before branching, and sent in both the invalid-version and download
				// log entries.
				final String description="Update available: "+" current version : "+ getConfig().getProperty("version") +  
						" minimum version allowed: "+  buildInfo.getMinVersion().getVersion() + "  and remote version "  + buildInfo.getRemoteVersion().getVersion();
				final ApplicationUpdateStatus retour;
				//block the UI when the current version is invalid
				if ( Boolean.TRUE.equals(buildInfo.isInvalidCurrentVersion())) {
					// This helper posts its changes through runLater, so it can be called here on
					// the worker thread.
					setScreenButtonsEnableState(false);
					Platform.runLater(() ->showNotificationArea(Notification.WARNING, AuthentificationOktaController.this.getMessage("screen.authentificationrnet.autoupdate.unistall.current.version", getCodeUserLanguage()) ));

					sendLogbackEnd(LogTypeEnum.INFO, description, TbxLogEventTypeEnum.TBX_UPDATE, "autoupadte.invalid.current.version", TbxComTagEnum.TBX_TBX, AU_PROCESS_THREAD_NAME );
					
					final String description1="User must uninstall the current version and install the new version as the jar has been mofified";
					sendLogbackEnd(LogTypeEnum.INFO, description1, TbxLogEventTypeEnum.TBX_UPDATE, "autoupadte.invalid.current.version", TbxComTagEnum.TBX_TBX, AU_PROCESS_THREAD_NAME );
					retour = ApplicationUpdateStatus.UPDATE_JRE;
				}
				else if ( Boolean.TRUE.equals(buildInfo.isAvailableNewVersion())) {
					setScreenButtonsEnableState(false);
					Platform.runLater(() ->{
						Notifications.create()
						.owner(primaryStage)
						.darkStyle()
						.position(Pos.BOTTOM_LEFT)
						.title(AU_TITLE)
						.text(AuthentificationOktaController.this.getMessage("screen.authentificationrnet.autoupdate.news.version.available", getCodeUserLanguage()) )
						.hideAfter(Duration.seconds(10))
						.showInformation();
						Notifications.create()
						.owner(primaryStage)
						.darkStyle()
						.position(Pos.BOTTOM_LEFT)
						.title(AU_TITLE)
						.text(AuthentificationOktaController.this.getMessage("screen.authentificationrnet.autoupdate.download.progress", getCodeUserLanguage()))
						.hideAfter(Duration.seconds(10))
						.showInformation();
						showNotificationArea(Notification.LOADING, AuthentificationOktaController.this.getMessage("screen.authentificationrnet.autoupdate.download.progress", getCodeUserLanguage()));

					});
					
					sendLogbackEnd(LogTypeEnum.INFO, description, TbxLogEventTypeEnum.TBX_UPDATE, "autoupadte.download.new.version", TbxComTagEnum.TBX_TBX, AU_PROCESS_THREAD_NAME );

					//Set the the Proxy or Null a proxy
					final Proxy proxy = settingsService.getProxyFromConfiguration(URI.create(getConfig().getProperty("http.backend.auto.update.blob")));
					logger.info("Build info remote version : {}", buildInfo.getRemoteVersion()); 
					 
					// A TechnicalException thrown here fails the task, so onFailed runs instead of
					// returning UPDATE_DONE.
					downloadNewVersionOrJar(buildInfo, proxy);
					//Restart the app
					retour =ApplicationUpdateStatus.UPDATE_DONE;
				} else {
					retour =ApplicationUpdateStatus.NO_UPDATE;
				}
				return retour;
			}
		};

		checkAvailableUpdateVersionTask.setOnSucceeded(event ->   {

			// Buttons are re-enabled first; for UPDATE_JRE the runLater below is posted
			// afterwards, so runnables execute in posting order and the buttons end up disabled.
			setScreenButtonsEnableState(true);

			// UPDATE_DONE shows a two-second restart warning, logs success and calls
			// UpdateFX.restartApp; NO_UPDATE only leaves the buttons enabled.
			if (ApplicationUpdateStatus.UPDATE_DONE.equals(checkAvailableUpdateVersionTask.getValue())) {
				Platform.runLater(() ->{
					Notifications.create()
					.owner(primaryStage)
					.darkStyle()
					.position(Pos.BOTTOM_LEFT)
					.title(AU_TITLE)
					.text(getMessage("screen.authentificationrnet.autoupdate.restart.app", getCodeUserLanguage()) )
					.hideAfter(Duration.seconds(2))
					.showWarning();
					//Wait 2 seconds. then force restart
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						logger.error("Interrupted thread : {}",e);
					}
				});
				sendLogbackEnd(LogTypeEnum.INFO, "Auto update proccesssing successefully", TbxLogEventTypeEnum.TBX_UPDATE, "msg.general.info", TbxComTagEnum.TBX_TBX, AU_PROCESS_THREAD_NAME );

				//restart app after auto-update is done
				UpdateFX.restartApp();
			}else if (ApplicationUpdateStatus.UPDATE_JRE.equals(checkAvailableUpdateVersionTask.getValue())) {
				Platform.runLater(() ->{
					authentificateOktaButton.setDisable(true);
					loginHelpButtonId.setDisable(true);
					loginSettingsButtonId.setDisable(true);
				});
			}

		});

		//Set on failed event
		checkAvailableUpdateVersionTask.setOnFailed(event -> Platform.runLater(()   -> {

			setScreenButtonsEnableState(true);
			logger.error("autoUpdateService failed ,  ex:{}" , checkAvailableUpdateVersionTask.getException());
			// A failure whose message is exactly this signature-length text shows no on-screen
			// error, but it is still logged and sent to the backend below.
			if (!"java.security.SignatureException: Signature length not correct: got 256 but was expecting 384".equals(checkAvailableUpdateVersionTask.getException().getMessage())) {
				showNotificationArea(Notification.ERROR,getMessage("screen.authentificationrnet.autoupdate.error.process", getCodeUserLanguage()));
			}
	
			final String description = "Exception when processing the  auto update of the toolbox " + checkAvailableUpdateVersionTask.getException();
			sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.TBX_UPDATE, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, AU_PROCESS_THREAD_NAME );

		}));


		//Run a autoUpdate thread
		final Thread thread = new Thread(checkAvailableUpdateVersionTask);
		thread.setDaemon(true);
		thread.start();
	}

	private void downloadNewVersionOrJar(final BuildInfo buildInfo, final Proxy proxy ) throws TechnicalException {
		// The runtime download is chosen only when the configured version string is exactly
		// "3.2.9" and the remote version compares at or above 3.3.0. For example, local 3.2.9 with
		// remote 3.3.0 calls downloadNewRuntime, while local 3.3.0 downloads the jar with its
		// checksum and then updates the cfg file with the jar name.
		if(getConfig().getProperty("version").compareTo("3.2.9")==0 && buildInfo.getRemoteVersion().compareTo(new VersionJar("3.3.0", null))>=0){
			logger.info("Major java version update detected, downloading new runtime...");
			autoUpdateService.downloadNewRuntime();
		}else{
			autoUpdateService.downloadJar(buildInfo.getJarName(), buildInfo.getCheckSumjar(), proxy);
			autoUpdateService.updateCfgFile(buildInfo.getJarName());
		}
	}

	/**
	 * Okta authentication on a dedicated thread
	 * @param scene
	 * @param dialog
	 */
	private void doAuthentificationOkta( final Scene scene, final Stage dialog) {
		// The button stays disabled while the task runs, so further clicks start no parallel
		// authentication; both handlers re-enable it.
		authentificateOktaButton.setDisable(true);
		showNotificationArea(AbstractController.Notification.LOADING,StringUtils.EMPTY);
		//Run an authentication thread
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Task authentificationOktaTask  = new Task() {
			@Override
			protected Object call() throws Exception {

				logger.info("Requesting authentication ..."); //$NON-NLS-1$

				// With no toggle selected the cast yields null and getText throws, so the task
				// fails and the generic technical error is shown.
				RadioButton selectedRadioButton = (RadioButton) selectModel.getSelectedToggle();
				final String selectedValue = selectedRadioButton.getText();
				// "VIN" uses the combined Okta and VCPS flow with the first favourite country; any
				// other text uses plain Okta authentication.
				if("VIN".equals(selectedValue)) {
					final OktaTokenModel oktaAccessToken = authenticationService.oktaAndVcpsAuthenticate(scene, settingsService.getFirstFavouriteCountry());
					logger.debug("okta token : {}", oktaAccessToken.getAccessToken());
					return oktaAccessToken;
				} else {
					final OktaTokenBean oktaToken = authenticationOktaService.performOktaAuthentication(scene);
					logger.debug("idp token : {}", oktaToken.getIdpAccessToken());
					
					//Forcing connexion mode OTS
					Context.getInstance().setModeConnexionOTS(Boolean.TRUE);
					
					return oktaToken;
				}
			}
		};

		authentificationOktaTask.setOnSucceeded(event -> {


			logger.info("Okta authentication success !");
			// The token returned by call() is not read here; this handler uses
			// Context.getInstance().currentTokenIdp(), so it relies on the services having stored
			// the token in Context.
			String description = String.format("User roles : %s", Context.getInstance().currentTokenIdp().getListOfRoles());
			logger.info(description);
			sendLogbackEnd(LogTypeEnum.INFO, description, TbxLogEventTypeEnum.TBX_AUTH, "msg.general.info", TbxComTagEnum.TBX_RNET, DO_AUTHENT_OKTA_NAME );
			handleAuthenticationResult(scene, Context.getInstance().currentTokenIdp());
			// The popup stage reference in Context is cleared once authentication has finished.
			Context.getInstance().setCurrentPopupStage(null);
			authentificateOktaButton.setDisable(false);

			// In dialog mode the modal window is closed and no new screen is opened; the caller's
			// screen stays as it was.
			if( dialog != null) {
				//Close the modal window
				dialog.close();
			} else {
				//Show the screen
				if(Context.getInstance().currentTokenIdp().getSelectedRole() != null) {
					//Get the login mangager screen
					final LoginManager loginManager = new LoginManager(scene);
					loginManager.showUpdatesListView(getCodeUserLanguage());
				} else {
					setNotificationAreaVisible(false);
				}
			}
		});

		//Set on failed event
		authentificationOktaTask.setOnFailed(event -> {


			authentificateOktaButton.setDisable(false);
			logger.error("authentificationOktaService failed ,  ex : {}" ,authentificationOktaTask.getException()); 
			String logDescription = "Authentionn Okta  failed . exception : " +  authentificationOktaTask.getMessage() ;
			sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.TBX_AUTH, "toolbox.technical.exception", TbxComTagEnum.TBX_RNET, DO_AUTHENT_OKTA_NAME );

			// A ToolboxException message is treated as a message key and translated; any other
			// exception shows the generic technical error.
			if (authentificationOktaTask.getException() instanceof ToolboxException) {
				showNotificationArea(Notification.ERROR , getMessage(authentificationOktaTask.getException().getMessage(), getCodeUserLanguage()));
			}else {
				showNotificationArea(Notification.ERROR, getMessage("toolbox.technical.error", getCodeUserLanguage()));
			}
			//Reinitialize the windowsMyKeystore in the case the authentication failed
			try {
				// If resetting the keystore throws, the failure is logged, sent to the backend,
				// and the generic error replaces the notification shown above.
				windowsMyKeystoreReInit();
			} catch (final  Exception e) {
				logger.error("windowsMyKeystoreReInit Exception ex : {}",e);
				sendLogbackEnd(LogTypeEnum.ERROR,  getMessage("toolbox.technical.error", getCodeUserLanguage()), TbxLogEventTypeEnum.TBX_AUTH, "toolbox.technical.exception", TbxComTagEnum.TBX_RNET, DO_AUTHENT_OKTA_NAME );
				showNotificationArea(AbstractController.Notification.ERROR, getMessage("toolbox.technical.error", getCodeUserLanguage()));
			}
		});

		//Run the authentication task on a daemon thread
		final Thread thread = new Thread(authentificationOktaTask);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reset the KeyStore.
	 * @throws IOException 
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 */
	private void windowsMyKeystoreReInit() throws NoSuchAlgorithmException, CertificateException, IOException {
		logger.info("windowsMyKeystoreReInit ... ");
		//Reload the certificate
		if(ks != null) {
			// Loading with a null stream and null password re-initialises the keystore in place.
			ks.load(null, null);			
			logger.info("ks re-init ");
		} 
	}

	/**
	 * Set the enable state of buttons to true or false
	 * @param status
	 */
	private void setScreenButtonsEnableState(final boolean status) {
		
		// All changes are posted through runLater, so callers on worker threads and on the FX
		// thread can both use this method.
		Platform.runLater(() -> {
				authentificateOktaButton.setDisable(!status);
				loginHelpButtonId.setDisable(!status);
				loginSettingsButtonId.setDisable(!status);
		});
		
	}

	/**
	 * Display a warning msg if  a informative message exist
	 */
	private void showInformationMessageIfExistThread() {

		// Read on the calling thread before the task starts; the task only evaluates the result.
		final String informationMessage = getMessage("screen.authentification.information.msg", getCodeUserLanguage());
		//Check the information message on a dedicated thread
		@SuppressWarnings({ "rawtypes", "unchecked" })
		final Task<Boolean> checkCommunicationMsgTask  = new Task() { 
			@Override
			protected Boolean call() throws Exception {
				// A result equal to the key itself, or a blank one, counts as no message. For
				// example, if getMessage returns "screen.authentification.information.msg", the
				// task returns false and nothing is shown.
				return (!"screen.authentification.information.msg".equals(informationMessage) && StringUtils.isNotBlank(informationMessage));
			}
		};

		//Set an on success event
		checkCommunicationMsgTask.setOnSucceeded(event -> Platform.runLater(() ->{
			// The warning appears only for a true result; a failed task has no handler here, so it
			// shows nothing.
			if (Boolean.TRUE.equals(checkCommunicationMsgTask.getValue())) {
				showNotificationArea(Notification.WARNING, informationMessage);
			} 
		}));

		//Run the check task on a daemon thread
		final Thread thread = new Thread(checkCommunicationMsgTask);
		thread.setDaemon(true);
		thread.start();
	}

	private void handleAuthenticationResult(final Scene parentScene, OktaTokenBean result) {
		
		// A null result or an empty role list only logs an error and opens no screen; otherwise
		// SelectTwinIpnManager shows the change screen only when there are multiple roles.
		if(result!= null && !result.getListOfRoles().isEmpty()) {
			logger.info("Requesting authentication selected role ..."); //$NON-NLS-1$			
			
			//create SelectTwinIpnManager and initialize role selection view
			SelectTwinIpnManager authTwinUserOktaManager = new SelectTwinIpnManager( parentScene);
			authTwinUserOktaManager.showChangeIpnScreenIfMultipleRole(getCodeUserLanguage(), parentScene, Context.getInstance().enableModalityProperty());
		} else {
			//An error has occurred during authentication !
			logger.error("No role found in response !");
		}
	}
}
