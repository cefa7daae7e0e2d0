/*
 * Runs the desktop client as a JavaFX application that lives in the system tray and allows one
 * running copy at a time. JavaFX calls init() first, which resolves the services from the Guice
 * injector, performs the promotion step and configures Logback, and then calls start(). start()
 * claims a file lock, fills the shared Context (region, installation and session identifiers),
 * sends launch events to the log backend, shows the authentication screen and adds the tray icon.
 * A second launch cannot get the lock, so it creates a marker file in the logs directory and
 * exits. A watcher thread in the first copy sees that file and brings its window to the front.
 * Closing may ask for confirmation while a download runs, then releases the lock and ends the JVM.
 */
package com.callemex.toolbox.dealer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.controllers.AuthentificationOktaManager;
import com.callemex.toolbox.dealer.controllers.popup.warning.WarningPopupManager;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.IAuthenticationOktaService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.ISystemService;
import com.callemex.toolbox.dealer.service.impl.SystemService;
import com.callemex.toolbox.dealer.service.updates.download.IUpdatesDownloadService;
import com.callemex.toolbox.dealer.tray.StormHandler;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.UpdateFX;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;
import com.callemex.toolbox.transverse.service.ITechnicalLogsService;
import com.callemex.toolbox.transverse.service.impl.PromotionService;
import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication extends Application {

	/** Logger. */
	protected static final Logger LOG = LoggerFactory.getLogger(MainApplication.class);

	/**
	 * Minimum stage size in pixels, applied in start(); the user can enlarge the window but not
	 * shrink it below 1040 by 680.
	 */
	private static final int MIN_WIDTH = 1040;
	private static final int MIN_HIGHT = 680;

	/**
	 * Key in config/config.properties whose value serves as the window title, the tray tooltip,
	 * the temp and log directory name, the log file base name and the base of the executable name
	 * for promotion.
	 */
	private static final String APP_NAME = "app.name";

	private ISystemService systemService;
	private ISettingsService settingsService;
	private ILogBackendService logBackendService;
	/**
	 * The lock file, its channel and the lock stay open for the whole run so that the lock holds;
	 * closeInstanceOperation releases them.
	 */
	private File fileForRandomAccess;
	private RandomAccessFile randomAccessFile;
	private FileLock fileLock;
	private Stage stage;
	private SystemTray tray;
	private TrayIcon trayIcon;
	private ResourceBundle messagesBundle;
	private ITechnicalLogsService technicalLogsService;
	private IUpdatesDownloadService updatesDownloadService;
	private IAuthenticationOktaService authenticationOktaService;
	private String language;
	/**
	 * Cleared only when this process turns out to be a duplicate; createTrayIcon adds the icon
	 * only while it is true.
	 */
	private boolean applicationRunning = true;
	/**
	 * Marker file in the logs directory: a duplicate instance creates it, and the first instance's
	 * watcher deletes it and shows its window.
	 */
	private File filePreventRunnig;

	/**
	 * Main application entry point.
	 * 
	 * @param args Default argument
	 */
	public static void realMain(final String[] args) {
		// JavaFX then calls init() and afterwards start(primaryStage) on the FX thread.
		launch(args);
	}

	@Override
	public void start(final Stage primaryStage) throws IOException {
		this.stage = primaryStage;
		// Runs before any setup, backend log or window, so a duplicate exits without side effects
		// other than the marker file.
		checkInstanceApp();
		// Hiding the window to the tray must not end the FX runtime; the app ends only through
		// exitStage and closeInstanceOperation.
		Platform.setImplicitExit(false);
		// NB disabledSchemes must be empty to enable Basic authorization scheme
		// (basic, digest, ntlm).
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		// preload proxy settings
		settingsService.initProxySettings();
		// preferred region
		Context.getInstance().setPreferredRegion(settingsService.getFirstFavouriteCountry());

		// A blank result leaves the Context value unchanged; only a non-blank key is stored for
		// later use.
		var keyMessageVerificationStartUp = settingsService.verificationOnStartupToolBox();
		if (StringUtils.isNotBlank(keyMessageVerificationStartUp)) {
			Context.getInstance().setKeyMessageVerificationStartUp(keyMessageVerificationStartUp);
		}
		System.setProperty("prism.order", "sw");

		final var installUUIDBean = settingsService.setupInstllationIdentifier();
		Context.getInstance().setInstallationIdentifier(installUUIDBean.getUuid());

		LOG.info("Setup session identifier ...");
		// A new random session id is made on every launch, while the installation id comes from
		// the settings service.
		Context.getInstance().setSessionIdentifier(UUID.randomUUID());
		LOG.debug("/!\\ /!\\ DEBUG ONLY ! Generated session UUID : {}",
				Context.getInstance().getSessionIdentifier());
		// A first installation sends an install event and then the launch event, so a fresh
		// install produces two backend logs.
		if (installUUIDBean.isInstall()) {
			final var logDescription = "New installation of the toolbox application";
			sendLogbackEndx(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.TBX_INSTALL,
					"new.installation.toolbox.application", TbxComTagEnum.TBX_TBX,
					"MainApplication.start");
		}
		final var logDescription = "Launching the toolbox application";
		sendLogbackEndx(LogTypeEnum.INFO, logDescription, TbxLogEventTypeEnum.TBX_LAUCH,
				"launching.toolbox.application", TbxComTagEnum.TBX_TBX, "MainApplication.start");

		// Kept in a field because the tray labels, the warning popup and the token popup all use
		// it later.
		language = settingsService.getCodeLanguagePrefrence();

		settingsService.initializeExternalLanguagesFolder(language);

		final Scene scene = new Scene(new StackPane());
		scene.getStylesheets()
			.add(this.getClass().getResource("/com/callemex/toolbox/dealer/css/application.css").toExternalForm());

		AuthentificationOktaManager authentificationOktaManager = new AuthentificationOktaManager(scene);
		authentificationOktaManager.showAuthentificationOktaScreen(language, primaryStage);
		// Check on user interaction whether the USB token was unplugged or changed.

		scene.setOnMousePressed(event -> checkKauthToken());

		// The token check runs on every mouse press, mouse move and key press, so it is called
		// very often while the user works.
		scene.setOnMouseMoved(event -> checkKauthToken());

		scene.setOnKeyPressed(event -> checkKauthToken());

		primaryStage.setScene(scene);
		primaryStage.setResizable(true);
		primaryStage.setMinWidth(MIN_WIDTH);
		primaryStage.setMinHeight(MIN_HIGHT);
		// If the config lacks the key, String.valueOf turns the null into the title "null".
		primaryStage.setTitle(String.valueOf(getApplicationProperties().get(APP_NAME)));
		primaryStage.getIcons()
			.add(new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/APP_NAME-setup-icon.bmp")));
		Platform.setImplicitExit(false);
		// Routing the close button here lets closeApplicationRequest consume the event and keep
		// the window open.
		primaryStage.setOnCloseRequest(event -> closeApplicationRequest(primaryStage, event));
		primaryStage.show();
		createTrayIcon(primaryStage, language);
		// Started last, after the window and tray exist, because a detected duplicate launch calls
		// showStage on this stage.
		showRunningInstanceWhenAnotherInstanceIsLaunched();
	}

	private void showRunningInstanceWhenAnotherInstanceIsLaunched() {

		// Each loop pass opens a new watch service on the logs directory, blocks in take() until a
		// file is created, handles that batch of events and then closes the watcher before the
		// next pass.
		var showInstanceThread = new Thread(() -> {
			while (true) {
				var logsDirectory = systemService.getTmpDirectory(String.valueOf(getApplicationProperties()
						.get(APP_NAME)), "logs");
				var path = logsDirectory.toPath();

				try (var watcher = path.getFileSystem()
						.newWatchService()) {
					path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

					var watchKey = watcher.take();

					var events = watchKey.pollEvents();
					// Path is rebuilt on every pass; the check relies on the marker existing, not
					// on the event's file name, so any new file in the logs directory triggers it.
					filePreventRunnig = new File(logsDirectory, "toolbox.prevent.running");
					for (var event : events) {
						checkIfNewFileCreated(event, filePreventRunnig);
					}
				} catch (IOException e) {
					// An IOException ends the monitoring for the rest of the run.
					LOG.error("IOException : Error when putting the application to front {}", e);
					return;
				} catch (InterruptedException e) {
					// Restores the interrupt flag and ends the monitoring, as a later take() would
					// throw again immediately.
					Thread.currentThread()
						.interrupt();
					LOG.error("Instance monitoring thread has been interrupted {}", e);
					return;
				}

			}
		});
		// mark as a daemon thread
		showInstanceThread.setDaemon(true);
		// Runs until an error or interrupt; as a daemon it does not hold the JVM open while
		// blocked in take().
		showInstanceThread.start();
	}

	/**
	 * Acts only when the marker really exists. Deleting it lets a later duplicate create it again,
	 * because Files.createFile fails on an existing file.
	 */
	private void checkIfNewFileCreated(WatchEvent<?> event, File filePreventRunnig) {

		if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && filePreventRunnig.exists()) {
			LOG.info("Another instance has been started ! Showing running instance !");
			try {
				Files.delete(filePreventRunnig.toPath());
			} catch (IOException e) {
				LOG.warn("Could not delete prevent running file: {}", e.getMessage());
			}
			// This runs on the watcher thread, and JavaFX stage calls must run on the FX thread.
			Platform.runLater(this::showStage);

		}

	}

	/**
	 * Shows the token popup only when the auth popup is closed, an alias was stored in Context and
	 * the alias read from the physical token now differs. If the token returns a null alias while
	 * "A" is stored, equals gives false and the popup opens.
	 */
	private void checkKauthToken() {
		try {
			if (Context.getInstance().isPopupAuthClose() 
					&& Context.getInstance().getCerticatAliase() != null
					&& !Context.getInstance().getCerticatAliase().equals(authenticationOktaService.getPhysicalTokenCertificatAliase())) {
				LOG.info("USB token is  unplugged or changed .......");
				AuthentificationOktaManager authentificationOktaManager = new AuthentificationOktaManager(
						stage.getScene());
				authentificationOktaManager.showAuthentificationOktaPopup(language, stage);
			}
		} catch (ToolboxException e) {

			// The failure is only logged; the next mouse or key event runs the check again.
			LOG.error("Unable to check if usb token is  unplugged: {}", e);

		}

	}

	/**
	 * Decides on the Context processing flag: a running download needs the user's confirmation,
	 * and otherwise the app closes at once.
	 */
	private void closeApplicationRequest(final Stage primaryStage, final WindowEvent event) {
		LOG.info("CLOSE APPLICATION REQUEST ....");
		if (Context.getInstance()
			.processing()
			.get()) {
			LOG.info("A download is currently running.. Showing warning popup");
			closeApplicationDuringDownload(primaryStage, event);
		}

		else {
			try {
				// A failed cancellation is logged and does not stop the shutdown.
				updatesDownloadService.cancelPendingInstallations(primaryStage.getScene());
			} catch (ToolboxException e) {
				LOG.error("An error has occurred when cancelling pending installations", e);
			}
			LOG.info("NO running download. Closing application ...");
			// exitStage removes the tray icon and stops JavaFX; closeInstanceOperation then
			// releases the lock and ends the JVM.
			exitStage();
			closeInstanceOperation();
		}
	}

	/**
	 * On confirmation, cancels running downloads and then pending installations before exiting. On
	 * refusal, consumes the window event so the window stays open.
	 */
	private void closeApplicationDuringDownload(final Stage primaryStage, final WindowEvent event) {

		WarningPopupManager warningPopupManager = new WarningPopupManager(primaryStage.getScene());
		boolean confirmClose = warningPopupManager.showWarningPopup(language, primaryStage.getScene(),
				Context.getInstance().enableModalityProperty(), "screen.popup.warning.title",
				"screen.popup.warning.description");

		if (confirmClose) {
			LOG.info("Closing application confirmed");
			try {
				updatesDownloadService.cancelRunningDownloads(primaryStage.getScene());
				updatesDownloadService.cancelPendingInstallations(primaryStage.getScene());
			} catch (ToolboxException e) {
				LOG.error("An error has occurred when cancelling running downloads", e);
			}
			exitStage();
			closeInstanceOperation();
			System.exit(0);
		} else {
			// The event is null when the request came from the tray Exit item, where there is
			// nothing to consume and the app simply keeps running.
			if (event != null) {
				LOG.info("Closing application aborted");
				event.consume();
			}
		}
	}

	/**
	 * Builds the tray icon: a single click shows the window, and the popup menu offers Show and
	 * Exit with labels from the messages bundle in the given language.
	 */
	public void createTrayIcon(final Stage primaryStage, final String language) {
		try {
			// Loads the AWT toolkit before the tray support is queried.
			Toolkit.getDefaultToolkit();
			// A tray is used only when AWT reports tray support and StormHandler reports Windows.
			if (!SystemTray.isSupported() || !StormHandler.isWindows()) {
				LOG.error("No system tray support, application exiting.");
				Platform.exit();
			}
			tray = SystemTray.getSystemTray();
			final java.awt.Image image = ImageIO.read(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/Logo_DTB_tray.bmp"));
			trayIcon = new TrayIcon(image, String.valueOf(getApplicationProperties().get(APP_NAME)));
			trayIcon.setImageAutoSize(true);
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final java.awt.event.MouseEvent e) {
					// A double click still shows the window through its first click event (count
					// 1); the second event, with count 2, is ignored.
					if (e.getClickCount() == 1) {
						Platform.runLater(() -> showStage());
					}
				}
			});
			final MenuItem openItem = new MenuItem(getMessage("system.tray.item.show", language));
			openItem.addActionListener(event -> Platform.runLater(this::showStage));
			final MenuItem exitItem = new MenuItem(getMessage("system.tray.item.exit", language));
			// Passes a null event, so declining the download warning from the tray leaves the app
			// running with nothing to consume.
			exitItem.addActionListener(event -> Platform.runLater(() -> closeApplicationRequest(primaryStage, null)));

			final PopupMenu popup = new PopupMenu();
			popup.add(openItem);
			popup.addSeparator();
			popup.add(exitItem);

			trayIcon.setPopupMenu(popup);
			// A duplicate instance has cleared this flag, so it never adds an icon.
			if (applicationRunning) {
				tray.add(trayIcon);
			}
		} catch (final AWTException | IOException e) {
			LOG.error(" error while initializing the system tray, exception : {}", e);
		}
	}

	/**
	 * Turns modality off, restores and raises the main window, then, if Context records an open
	 * popup stage, turns modality back on and shows that popup so it stays above the main window.
	 */
	private void showStage() {
		if (stage != null) {
			Context.getInstance()
				.enableModalityProperty()
				.set(false);
			stage.show();
			stage.setIconified(false);
			stage.toFront();
			Stage childStage = Context.getInstance()
				.getCurrentPopupStage();
			if (childStage != null) {
				Context.getInstance()
					.enableModalityProperty()
					.setValue(true);
				childStage.show();
			}
		}
	}

	/**
	 * The tray icon is removed before Platform.exit so it does not remain in the tray.
	 */
	private void exitStage() {
		if (tray != null) {
			tray.remove(trayIcon);
		}
		Platform.exit();
	}

	@Override
	public void init() throws Exception {
		// SystemService is requested as the concrete class; the other services are requested
		// through their interfaces.
		final Injector injector = GuiceInjector.getGlobalInjector();
		systemService = injector.getInstance(SystemService.class);
		settingsService = injector.getInstance(ISettingsService.class);
		logBackendService = injector.getInstance(ILogBackendService.class);
		technicalLogsService = injector.getInstance(ITechnicalLogsService.class);
		updatesDownloadService = injector.getInstance(IUpdatesDownloadService.class);
		authenticationOktaService = injector.getInstance(IAuthenticationOktaService.class);

		// The properties map is reused for the promotion and the logger settings. An app name "X"
		// gives the executable name "X.exe".
		final Map<Object, Object> applicationProperties = getApplicationProperties();

		(new PromotionService()).performPromotion(UpdateFX.appInstallDir, applicationProperties.get(APP_NAME)
			.toString()
				.concat(".exe"),
				Arrays.asList(UpdateFX.initArgs), true);

		// Initialize log configuration after promotion
		initConfigurationLogger(String.valueOf(applicationProperties.get("logger.level")),
				String.valueOf(applicationProperties.get(APP_NAME)));
		// Runs after the Logback setup so the temp directory line also reaches the log file.
		showConfigurationLogsAtStartup();
		// NB disabledSchemes must be empty to enable Basic authorization scheme
		// (basic, digest, ntlm).
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
	}

	/**
	 * Initialize logging using Logback with a console appender and a daily rolling
	 * file appender.
	 */
	private void initConfigurationLogger(final String logLevel, final String appName) {
		// 1) Resolve root level from config or fallback to INFO
		String effectiveLogLevel = logLevel;
		// The caller passes String.valueOf(...), so a missing key arrives as "null" rather than
		// null or empty; mapToLogbackLevel then maps it to INFO.
		if (effectiveLogLevel == null || effectiveLogLevel.isEmpty()) {
			final Object cfgLevel = getApplicationProperties().get("logger.level");
			effectiveLogLevel = cfgLevel != null ? String.valueOf(cfgLevel) : "INFO";
		}

		// Example: " debug " becomes Level.DEBUG.
		Level rootLevel = mapToLogbackLevel(effectiveLogLevel);

		// 2) Bootstrap Logback context
		final var context = (LoggerContext) LoggerFactory.getILoggerFactory();

		// 3) Compute log dir & file
		final String logDir = systemService.getTmpDirectory(appName, "logs")
			.getAbsolutePath();
		// An app name "X" gives "<logs dir>/X.log".
		final String logFile = logDir + "/" + appName + ".log";

		// 4) Common encoder (pattern + UTF-8)
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setCharset(StandardCharsets.UTF_8);
		// Each line carries a timestamp with its UTC offset, the level padded to 5 characters, the
		// thread and the logger name.
		encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss 'GMT'XXX} %-5level [%thread] [%logger] - %msg%n");
		// This one encoder is shared by the console and file appenders.
		encoder.start();

		// 5) Console appender
		ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
		consoleAppender.setContext(context);
		consoleAppender.setName("Console");
		consoleAppender.setEncoder(encoder);
		consoleAppender.start();

		// 6) File appender with daily rollover + keep last 7 days
		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
		fileAppender.setContext(context);
		fileAppender.setName("File");
		fileAppender.setEncoder(encoder);
		fileAppender.setFile(logFile);

		TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
		policy.setContext(context);
		// The active file stays X.log; at each daily rollover the previous day is archived as
		// X.log.<yyyy-MM-dd>, and maxHistory keeps 7 archives.
		policy.setFileNamePattern(logFile + ".%d{yyyy-MM-dd}");
		policy.setMaxHistory(7);
		// The policy takes the active file name from its parent appender.
		policy.setParent(fileAppender);
		policy.start();

		fileAppender.setRollingPolicy(policy);
		fileAppender.start();

		// 7) Root logger setup (single source of truth)
		ch.qos.logback.classic.Logger root = context.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
		// Removes any appenders from the default configuration, so each event is written once by
		// the two appenders added below.
		root.detachAndStopAllAppenders();
		root.setLevel(rootLevel);

		// 8) Attach
		root.addAppender(consoleAppender);
		root.addAppender(fileAppender);
		// 9) Purge old logs (keep 7 days)
		technicalLogsService.purgeLogs(systemService.getTmpDirectory(appName, "logs"), 7);

		LOG.info("Logs will be saved to {}", logFile);
	}

	// --- Helpers ---

	private static Level mapToLogbackLevel(final String lvl) {
		// Trimmed and upper-cased, so matching ignores case; null or an unknown name such as
		// "FINE" gives INFO.
		if (lvl == null)
			return Level.INFO;
		switch (lvl.trim()
			.toUpperCase()) {
		case "TRACE":
			return Level.TRACE;
		case "DEBUG":
			return Level.DEBUG;
		case "INFO":
			return Level.INFO;
		case "WARN":
			return Level.WARN;
		case "ERROR":
			return Level.ERROR;
		case "OFF":
			return Level.OFF;
		default:
			return Level.INFO;
		}
	}

	/**
	 * Loads the application properties from the config.properties file.
	 * 
	 * @return A map of property keys and values.
	 */
	private Map<Object, Object> getApplicationProperties() {
		// Reads the file again on every call; on an IOException it returns an empty map, so
		// lookups give null, which String.valueOf turns into "null".
		try {
			final Properties config = new Properties();
			config.load(this.getClass().getClassLoader().getResourceAsStream("config/config.properties"));
			return config;
		} catch (IOException e) {
			LOG.error("Unable to load properties : {}", e);
		}
		return new HashMap<>();
	}

	/**
	 * Logs the temporary directory used by the application.
	 */
	private void showConfigurationLogsAtStartup() {
		final String appName = String.valueOf(getApplicationProperties().get(APP_NAME));
		LOG.info("Temporary directory: {}", systemService.getTmpDirectory(appName)
			.getAbsolutePath());
	}

	/**
	 * Uses "flag.lock" in the working directory. tryLock returns null when another process holds
	 * the lock, and this process then creates the marker file and exits.
	 */
	private void checkInstanceApp() throws IOException {
		try {
			// Check if another instance is running
			fileForRandomAccess = new File("flag.lock");
			randomAccessFile = new RandomAccessFile(fileForRandomAccess, "rw");
			fileLock = randomAccessFile.getChannel()
				.tryLock();
			if (fileLock == null) {
				var logsDirectory = systemService.getTmpDirectory(String.valueOf(getApplicationProperties().get(APP_NAME)), "logs");
				filePreventRunnig = new File(logsDirectory, "toolbox.prevent.running");
				// Files.createFile throws if the marker already exists. The IOException is caught
				// below and logged, and this process still exits.
				Files.createFile(filePreventRunnig.toPath());
				// Cleared so that any later tray setup skips adding the icon.
				applicationRunning = false;
				Platform.exit();
				System.exit(0);

			}
		} catch (IOException e) {
			LOG.error("An exception has occurred : {}", e);
			// Only a duplicate instance, which is the one that set the marker file, exits here.
			if (filePreventRunnig != null) {
				applicationRunning = false;
				Platform.exit();
				System.exit(0);
			}
		}
	}

	/**
	 * Releases the lock, closes the file and deletes it, then ends JavaFX and the JVM. Any error
	 * in releasing is logged and the exit still happens.
	 */
	private void closeInstanceOperation() {
		LOG.info("Close application requested ...");
		// Release the lock
		try {
			LOG.info("Release lock file");
			if (fileLock != null) {
				fileLock.release();
			}
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
			if (fileForRandomAccess != null) {
				Files.delete(fileForRandomAccess.toPath());
			}

		} catch (Exception ex) {
			LOG.error("Error when closing app instance : {}", ex);
		}
		// Exit the platform and the JVM
		LOG.info("Properly closing running threads ...");
		Platform.exit();
		System.exit(0);
	}

	/**
	 * The bundle is loaded on the first call and cached. A first call with "fr" and a later one
	 * with "en" both read the "fr" bundle.
	 */
	private String getMessage(final String key, final String language) {
		if (messagesBundle == null) {
			messagesBundle = ResourceBundle.getBundle("messages", new Locale(language), new Utf8ResourceBundleControl());
		}
		// ResourceBundle.getString throws MissingResourceException for a key that is not in the
		// bundle.
		return messagesBundle.getString(key);
	}

	/**
	 * Helper method that sends a log to the log backend service.
	 */
	private void sendLogbackEndx(final LogTypeEnum logType, final String logDescription,
			final TbxLogEventTypeEnum eventType, final String eventSubType, final TbxComTagEnum comtag,
			final String service) {
		// Uses the preferred region from Context, which start() sets before the first send.
		final var payload = new PayloadLog(logType, comtag, eventType, eventSubType, logDescription, service);
		logBackendService.sendLog(payload, Context.getInstance()
			.getPreferredRegion());
	}

}
