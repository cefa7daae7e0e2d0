/*
 * Base class for JavaFX screen controllers, providing a shared notification banner, message lookup
 * with language fallback, a startup check and an update check. The FXML loader injects the banner
 * nodes. showNotificationArea styles and fills them, and setNotificationAreaVisible sizes and
 * shows the grid on the FX thread. getMessage searches four property sets that
 * initializeMessageProperties loads lazily, from a languages folder under getInstallationPath and
 * from the classpath bundle. The three service fields are not assigned here and must be set before
 * the methods that use them run.
 */
package com.callemex.toolbox.dealer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.utils.ValidPathUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.GetTextResourceBundle;
import com.callemex.toolbox.transverse.model.VersionJar;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;
import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AbstractController.
 */
public class AbstractController {
  /**
   * Style class that replaces all others on the banner grid while loading is shown.
   */
  private static final String NOTIFICATION_CLASS_LOADING = "notificationLoading";

  private static final String NOTIFICATION_GRID_CLASS = "notificationGrid";

  /** The logger. */
  protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

  /** Modal window region. */
  @FXML protected Region genericModalRegion;

  /**
   * showNotificationArea does nothing unless this, the close button and the progress indicator are
   * all injected.
   */
  @FXML protected TextFlow textFlowGenericNotificationIdText;

  @FXML protected Button textFlowGenericNotificationIdCloseButton;

  @FXML protected ProgressIndicator textFlowGenericNotificationIdProgressIndicator;

  @FXML protected GridPane gridPaneGenericNotificationId;

  @FXML protected AnchorPane parentAnchorPane;

  /** The settings service. */
  protected ISettingsService settingsService;

  /**
   * Not assigned in this class; must be set before sendLogbackEnd runs, including for a startup
   * error report.
   */
  protected ILogBackendService logBackendService;

  /**
   * Not assigned in this class; must be set before checkAvailableUpdateVersion runs.
   */
  protected IAutoUpdateService autoUpdateService;

  /**
   * getMessage searches these in order: external user language, local user language, external
   * English, local English. Each is loaded at most once per controller instance and then reused.
   */
  private Properties localMessageProperties;
  private Properties externalMessageProperties;
  private Properties externalEnglishMessageProperties;
  private Properties localEnglishMessageProperties;

  /**
   * Called by the FXML loader once the fields are injected; does nothing unless a controller
   * overrides it.
   */
  public void initialize() {
  }

  /**
   * The hide is queued on the FX thread, so it takes effect after the current event.
   */
  protected void initNotificationArea() {
    setNotificationAreaVisible(false);
  }

  /**
   * Only Boolean.TRUE gives right-to-left; false and null both give left-to-right.
   * parentAnchorPane must be injected.
   */
  public void initLeftToRightReadDirrection(final Boolean isRightToLeftReadDirection) {
    if (Boolean.TRUE.equals(isRightToLeftReadDirection)) {
      logger.debug("Using RIGHT to LEFT layout");
      this.parentAnchorPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
    } else {
      logger.debug("Using LEFT to RIGHT layout");
      this.parentAnchorPane.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
    }
  }

  /**
   * Display notification by colorize it depending on the notification type and set the style class
   *
   * @param type
   * @param message
   */
  protected void showNotificationArea(final Notification type, final String message) {
    // Background strings end with ';' because they are appended to an inline -fx-background-color
    // style; the default case leaves both colors empty.
    String backgroundColor = "";
    String textColor = "";
    switch (type) {
      case ERROR:
        backgroundColor = "fae9e9;";
        textColor = "#c3271f";
        break;
      case SUCCESS:
        backgroundColor = "#DBFEDB;";
        textColor = "#09a426";
        break;
      case WARNING:
        backgroundColor = "#F2D2BC;";
        textColor = "#eea00f";
        break;
      case LOADING:
        backgroundColor = "#e5e5e5;";
        textColor = "#696969";
        break;
      default:
        break;
    }

    if ((null != this.textFlowGenericNotificationIdProgressIndicator)
        && (null != this.textFlowGenericNotificationIdText)
        && (null != this.textFlowGenericNotificationIdCloseButton)) {
      // Only Text children are removed, so the old message goes while other nodes in the flow
      // stay.
      this.textFlowGenericNotificationIdText.getChildren().removeIf(Text.class::isInstance);
      // Clearing the classes and resetting the inline style stops a previous notification's look
      // from carrying over.
      this.gridPaneGenericNotificationId.getStyleClass().clear();
      this.gridPaneGenericNotificationId.setStyle("-fx-background-color: " + backgroundColor);
      this.gridPaneGenericNotificationId.getStyleClass().add(NOTIFICATION_GRID_CLASS);
      // Loading shows only the spinner. Text and close button are hidden and unmanaged so they
      // take no space, and the grid class is swapped for the loading class.
      if (Notification.LOADING.equals(type)) {
        this.textFlowGenericNotificationIdProgressIndicator.setVisible(true);
        this.textFlowGenericNotificationIdProgressIndicator.setManaged(true);
        this.textFlowGenericNotificationIdText.setVisible(false);
        this.textFlowGenericNotificationIdCloseButton.setVisible(false);
        this.textFlowGenericNotificationIdText.setManaged(false);
        this.textFlowGenericNotificationIdCloseButton.setManaged(false);
        this.gridPaneGenericNotificationId.getStyleClass().clear();
        this.gridPaneGenericNotificationId.getStyleClass().add(NOTIFICATION_CLASS_LOADING);
      } else {
        this.textFlowGenericNotificationIdProgressIndicator.setVisible(false);
        this.textFlowGenericNotificationIdProgressIndicator.setManaged(false);
        this.textFlowGenericNotificationIdText.setVisible(true);
        this.textFlowGenericNotificationIdCloseButton.setVisible(true);
        this.textFlowGenericNotificationIdText.setManaged(true);
        this.textFlowGenericNotificationIdCloseButton.setManaged(true);
        // convert message to text by detecting if there is an HTTP(s):// link in it
        for (final Text t : ValidPathUtils.parseMessageWithLinks(message, textColor)) {
          this.textFlowGenericNotificationIdText.getChildren().add(t);
        }
        // setOnAction replaces the handler on each call rather than adding another.
        this.textFlowGenericNotificationIdCloseButton.setOnAction(
            event -> AbstractController.this.setNotificationAreaVisible(false));
      }
      // The nodes above change at once on the calling thread, so this method must run on the FX
      // thread; only the show and size step is deferred.
      setNotificationAreaVisible(true);
    }
  }

  /**
   * set region visibility.
   *
   * @param state
   */
  protected void setNotificationAreaVisible(final boolean state) {
    // Queued with Platform.runLater, so callable from any thread. Shown height is 50 in OTS
    // connection mode and 75 otherwise; hidden height is 0.
    Platform.runLater(
        () -> {
          if (state) {
            // get is modeOTS from context
            this.gridPaneGenericNotificationId.setPrefHeight(
                Context.getInstance().isModeConnexionOTS() ? 50 : 75);
          } else {
            this.gridPaneGenericNotificationId.setPrefHeight(0);
          }
          // Managed follows visible, so a hidden banner gives its space back to the layout.
          this.gridPaneGenericNotificationId.setVisible(state);
          this.gridPaneGenericNotificationId.setManaged(state);
        });
  }

  /**
   * Get bundle from local ressources
   *
   * @return {@link GetTextResourceBundle} bundle
   */
  private GetTextResourceBundle getBundle() {
    // Builds a new bundle for the settings language on each call; getString on it throws
    // MissingResourceException for an unknown key.
    return new GetTextResourceBundle(
        ResourceBundle.getBundle(
            "messages", new Locale(getCodeUserLanguage()), new Utf8ResourceBundleControl()));
  }

  /**
   * Get language from settings
   *
   * @return {@link String} userLanguage
   */
  protected String getCodeUserLanguage() {
    // The language comes through the global injector, not the settingsService field, so this works
    // even before that field is set.
    final Injector injector = GuiceInjector.getGlobalInjector();
    return injector.getInstance(ISettingsService.class).getCodeLanguagePrefrence();
  }

  /**
   * Get Properties props from config file
   *
   * @return {@link Properties} props
   */
  protected Properties getConfig() {
    // Reloads config/config.properties from the classpath on every call; an IOException is logged
    // and whatever was loaded is returned.
    final Properties config = new Properties();
    try {
      config.load(
          this.getClass().getClassLoader().getResourceAsStream("config/config.properties"));
    } catch (final IOException e) {
      logger.error("Unable to open configuration file ex : {}", e);
    }
    return config;
  }

  /**
   * recuperer le message
   *
   * @param key
   * @param language
   * @return
   */
  protected String getMessage(final String key, final String language) {
    // Example: with user language fr and a key present only in the local English bundle, the first
    // three checks miss and the English value is returned. A key found nowhere is logged and
    // returned unchanged.
    initializeMessageProperties(language);
    if ((null != this.externalMessageProperties)
        && (this.externalMessageProperties.containsKey(key))) {
      logger.debug("Found {} key from external message properties", key);
      return this.externalMessageProperties.getProperty(key);
    }
    if ((null != this.localMessageProperties) && (this.localMessageProperties.containsKey(key))) {
      logger.debug("Found {} key from local message properties", key);
      return this.localMessageProperties.getProperty(key);
    }
    if ((null != this.externalEnglishMessageProperties)
        && (this.externalEnglishMessageProperties.containsKey(key))) {
      logger.debug("Found {} key from external ENGLISH message properties", key);
      return this.externalEnglishMessageProperties.getProperty(key);
    }
    if ((null != this.localEnglishMessageProperties)
        && (this.localEnglishMessageProperties.containsKey(key))) {
      logger.debug("Found {} key from local ENGLISH message properties", key);
      return this.localEnglishMessageProperties.getProperty(key);
    }
    logger.warn("{} key not found !", key);
    return key;
  }

  /**
   * codeLangePreference is only logged, and loading uses the settings language. Returns the
   * external set if it was loaded, otherwise the local one, with no English fallback.
   */
  protected Properties getMessagesProperties(final String codeLangePreference) {
    logger.debug("get message properties for {} language", codeLangePreference);
    initializeMessageProperties(getCodeUserLanguage());
    return (null != this.externalMessageProperties)
        ? this.externalMessageProperties
        : this.localMessageProperties;
  }

  /**
   * initialize messages properties files for given language
   *
   * @param screenLanguage language for message properties
   */
  private void initializeMessageProperties(final String screenLanguage) {
    // Example: language de resolves to <installation path>/languages/messages_de.properties, with
    // messages_en.properties beside it.
    final File externalRessourceFile =
        new File(
            new File(getInstallationPath(), "languages"),
            "messages_" + screenLanguage + ".properties");
    final File externalEnglishResourceFile =
        new File(new File(getInstallationPath(), "languages"), "messages_en.properties");
    // Loaded only when the file exists and nothing is cached yet. The Properties is created before
    // load, so a read failure leaves a non-null, possibly partial set that is never retried.
    if (externalRessourceFile.exists() && (null == this.externalMessageProperties)) {
      try (InputStream fis = Files.newInputStream(externalRessourceFile.toPath())) {
        this.externalMessageProperties = new Properties();
        this.externalMessageProperties.load(new InputStreamReader(fis, StandardCharsets.UTF_8));
        logger.info("Initialized external resource file for {} language", screenLanguage);
      } catch (final IOException e) {
        logger.error("Unable to read {} : {}", externalRessourceFile.getAbsolutePath(), e);
      }
    }
    if (externalEnglishResourceFile.exists() && (null == this.externalEnglishMessageProperties)) {
      try (InputStream fis = Files.newInputStream(externalEnglishResourceFile.toPath())) {
        this.externalEnglishMessageProperties = new Properties();
        this.externalEnglishMessageProperties.load(new InputStreamReader(fis, StandardCharsets.UTF_8));
        logger.info("Initialized external resource file for {} language", "en");
      } catch (final IOException e) {
        logger.error("Unable to read {} : {}", externalEnglishResourceFile.getAbsolutePath(), e);
      }
    }
    // Classpath bundles are copied into Properties once, so all four sets are searched the same
    // way.
    if (null == this.localMessageProperties) {
      this.localMessageProperties = new Properties();
      final GetTextResourceBundle localBundle = getBundle();
      localBundle.keySet().forEach(key -> this.localMessageProperties.put(key, localBundle.getString(key)));
    }
    if (null == this.localEnglishMessageProperties) {
      this.localEnglishMessageProperties = new Properties();
      final GetTextResourceBundle englishLocalBundle = new GetTextResourceBundle(
          ResourceBundle.getBundle("messages", new Locale("en"), new Utf8ResourceBundleControl()));
      englishLocalBundle.keySet().forEach(key -> this.localEnglishMessageProperties.put(key, englishLocalBundle.getString(key)));
    }
  }

  /**
   *  method for verification on startup toolbox
   *
   * @param authentificateRnetButton the authentication button to disable on failure
   */
  protected boolean verificationOnStartupToolBox(final Button authentificateRnetButton) {
    // First reports any message key left in Context. Unless comeFromPreloader is set, the settings
    // service runs the check again and its result replaces etat, so only that second outcome is
    // returned.
    String keyMessageVerificationStartUp =
        Context.getInstance().getKeyMessageVerificationStartUp();
    boolean etat = addKeyMessageVerificationCondtion(keyMessageVerificationStartUp, authentificateRnetButton);
    if (!Context.getInstance().isComeFromPreloader()) {
      keyMessageVerificationStartUp = settingsService.verificationOnStartupToolBox();
      etat = addKeyMessageVerificationCondtion(keyMessageVerificationStartUp, authentificateRnetButton);

    }
    // Clearing the flag and the stored key makes the Context result report only once; later calls
    // go straight to the settings check.
    Context.getInstance().setComeFromPreloader(false);
    Context.getInstance().setKeyMessageVerificationStartUp(null);
    return etat;
  }

  /** method for verification on startup toolbox */
  protected boolean addKeyMessageVerificationCondtion(final String keyMessageVerificationStartUp, final Button authentificateRnetButton) {
    // A blank or null key means no problem and returns false with no side effects. Otherwise the
    // button, if given, is disabled, the localized text is shown as an error and an error log is
    // sent. The key must exist in the bundle.
    boolean etat = false;
    etat = StringUtils.isNotBlank(keyMessageVerificationStartUp);
    if (etat) {
      if (null != authentificateRnetButton) {
        authentificateRnetButton.setDisable(true);
      }
      showNotificationArea(Notification.ERROR, getBundle().getString(keyMessageVerificationStartUp));
      sendLogbackEnd(
          LogTypeEnum.ERROR,
          getBundle().getString(keyMessageVerificationStartUp),
          TbxLogEventTypeEnum.TBX_AUTH,
          "toolbox.technical.exception",
          TbxComTagEnum.TBX_RNET,
          "AbstractController.addKeyMessageVerificationCondtion");
    }
    return etat;

  }

  /**
   * Send logbacks
   *
   * @param logType LogTypeEnum
   * @param logDescription {@link String}
   * @param eventType TbxLogEventTypeEnum
   * @param eventSubType {@link String}
   * @param comtag TbxComTagEnum
   * @param service {@link String}
   */
  protected void sendLogbackEnd(
      final LogTypeEnum logType,
      final String logDescription,
      final TbxLogEventTypeEnum eventType,
      final String eventSubType,
      final TbxComTagEnum comtag,
      final String service) {
    // The arguments become one PayloadLog, sent for the preferred region held in Context.
    final PayloadLog payload =
        new PayloadLog(logType, comtag, eventType, eventSubType, logDescription, service);
    logBackendService.sendLog(payload, Context.getInstance().getPreferredRegion());
  }

  /**
   * check if there is an available update for the user
   *
   * @param authentificateRnetButton
   * @return build type info
   * @throws TechnicalException the technical exception
   */
  protected BuildInfo checkAvailableUpdateVersion(final Button authentificateRnetButton)
      throws TechnicalException {
    // Each of the two getConfig calls here reloads the file.
    final String currentVersion = getConfig().getProperty("version");
    // The proxy is chosen for the auto-update blob URI specifically.
    final Proxy proxy =
        this.settingsService.getProxyFromConfiguration(
            URI.create(
                this.getConfig()
                    .getProperty("http.backend.auto.update.blob")));
    final BuildInfo buildInfo =
        this.autoUpdateService.getRemoteInfosUpdate(
            new VersionJar(currentVersion, null), proxy);
    // When a newer version exists, the button is disabled at once, so it must be non-null in that
    // case, and the error banner is queued on the FX thread. buildInfo is returned either way.
    if (buildInfo.isAvailableNewVersion()) {
      authentificateRnetButton.setDisable(true);
      Platform.runLater(
          () ->
              AbstractController.this.showNotificationArea(
                  Notification.ERROR,
                  getBundle()
                      .getString("screen.authentificationrnet.autoupdate.news.version.available")));
    }
    return buildInfo;
  }

  /**
   * Get Installation Path
   *
   * @return the installation path, or the working directory on other systems than Windows and Mac
   */
  private String getInstallationPath() {
    // Windows and Mac use the parent of the working directory. Example: working directory
    // /opt/tool/bin on Mac gives /opt/tool/Java.
    String programPath = "";
    programPath = System.getProperty("user.dir");

    final File file = new File(programPath);

    if (SystemUtils.IS_OS_WINDOWS) {
      return file.getParent() + File.separator + "app";
    }
    if (SystemUtils.IS_OS_MAC) {
      return file.getParent() + File.separator + "Java";
    }
    // Other systems keep the "languages" folder in the working directory.
    return programPath;
  }

  /**
   * Notification types
   */
  protected enum Notification {
    /**
     * The type only picks the banner colors and whether the spinner layout is used.
     */
    WARNING,
    ERROR,
    SUCCESS,
    LOADING
  }
}
