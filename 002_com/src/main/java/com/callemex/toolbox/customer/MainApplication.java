package com.callemex.toolbox.customer;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.controllers.CarIdentificationManager;
import com.callemex.toolbox.customer.controllers.popup.warning.WarningPopupManager;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ILocalCacheService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.IStartupService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.service.impl.StartupService;
import com.callemex.toolbox.customer.service.impl.SystemService;
import com.callemex.toolbox.customer.utils.RegionalizationUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.GetTextResourceBundle;
import com.callemex.toolbox.transverse.model.InstallUUIDBean;
import com.callemex.toolbox.transverse.model.UpdateFX;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;
import com.callemex.toolbox.transverse.service.ITechnicalLogsService;
import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;
import com.sun.javafx.PlatformUtil;
import com.sun.javafx.application.LauncherImpl;

import de.codecentric.centerdevice.MenuToolkit;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * MainApplication.
 */
public class MainApplication extends Application {

    // Get logger
    protected static final Logger LOG = LogManager.getLogger(MainApplication.class);

    // Application properties
    private static final String APP_NAME_KEY = "app.name";
    /**
     * Fixed window size in pixels; the stage is made non-resizable and sized to this scene.
     */
    private static final int APP_WIDTH = 800;
    private static final int APP_HEIGHT = 570;

    // Services
    private ISystemService systemService;
    private ISettingsService settingsService;
    private ITechnicalLogsService technicalLogsService;
    private ILogBackendService logBackendService;
    private IUpdateDownloadService updateDownloadService;

    // Fields for checking application instance
    private File fileForRandomAccess;
    private File filePreventRunnig;
    private RandomAccessFile randomAccessFile;
    private FileLock fileLock;

    // main javafx stage
    private Stage stage;

    // System tray
    private SystemTray tray;
    private TrayIcon trayIcon;
    private ResourceBundle messagesBundle;

    // Application running
    private boolean applicationRunning = true;

    // Main stage
    private static Stage primaryStage;

    /**
     * Main entry point.
     *
     * @param args arguments.
     * @throws java.net.URISyntaxException when the URI form is bad.
     *
     */
    public static void main(String[] args) throws URISyntaxException {
        // Bootstrap
        Path path = Paths.get(MainApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The path is the jar or class directory this class was loaded from; toURI is what throws
        // URISyntaxException.
        UpdateFX.bootstrap(MainApplication.class, path, args);

    }

    /**
     * Returns the toolbox javafx primary stage.
     *
     * @return the {@link Stage}
     */
    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Sets the toolbox javafx primary stage.
     *
     * @param primaryStage
     *            the application primary stage.
     */
    private static void setPrimaryStage(Stage primaryStage) {
        MainApplication.primaryStage = primaryStage;
    }

    @Override
    public void start(final Stage primaryStage) throws IOException {

        /* init preferred region */
        Context.getInstance()
                .setPreferredRegion(RegionalizationUtils.getFirstPreferredRegionForCountryCode(System.getProperty("user.country")).getUpperCaseValue());

        // The region is set first and the instance check follows. A second instance exits inside
        // checkInstanceApp before identifiers, windows or backend logs are created.
        stage = primaryStage;
        // Stored statically so other code can reach the main window through getPrimaryStage.
        setPrimaryStage(stage);

        // Check instance app
        checkInstanceApp();

        /* init installation identifier */
        InstallUUIDBean installUUIDBean = settingsService.setupInstallationIdentifier();
        Context.getInstance().setInstallationIdentifier(installUUIDBean.getUuid());

        /* init session identifier */
        LOG.info("Setup session identifier ...");
        // A new session identifier is generated on every launch, while the installation identifier
        // comes from the settings service.
        Context.getInstance().setSessionIdentifier(UUID.randomUUID());
        LOG.debug("/!\\ /!\\ DEBUG ONLY ! Generated session UUID : {}", Context.getInstance().getSessionIdentifier());

        StackPane screen = new StackPane();
        Scene scene = new Scene(screen, APP_WIDTH, APP_HEIGHT);
        // Resolved relative to this class's package; a missing stylesheet fails here with a
        // NullPointerException.
        scene.getStylesheets().add(getClass().getResource("css/application.css").toExternalForm());

        // Init app stage
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        primaryStage.sizeToScene();
        primaryStage.setTitle(String.valueOf(getApplicationProperties().get(APP_NAME_KEY)));
        primaryStage.getIcons().add(new Image(
                getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/APP_NAME-setup-icon.png")));
        // Keeps the JavaFX runtime alive when the last window is hidden, which closing to the tray
        // and iconifying rely on. The process therefore ends only through closeInstanceOperation
        // or System.exit.
        Platform.setImplicitExit(false);
        primaryStage.setOnCloseRequest((windowEvent) -> closeApplicationRequest(primaryStage, windowEvent));
        // Minimizing hides the window entirely, leaving only the tray icon. showStage clears the
        // iconified flag when restoring.
        primaryStage.iconifiedProperty()
                .addListener((observable, oldValue, iconified) -> {
                    if (Boolean.TRUE.equals(iconified)) {
                        primaryStage.hide();
                    }
                });

        // show main stage
        if (PlatformUtil.isMac()) {
            LOG.info("Mac OS system detected. Enable Apple system menu bar");
            // Set before createTrayIcon first loads the AWT toolkit, which reads this property
            // when it starts.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
        primaryStage.show();

        // car identification mechanism
        CarIdentificationManager carIdentificationManager = new CarIdentificationManager(scene);

        // users language
        String language = settingsService.getUserLanguage();
        // The initial content is the car identification screen, shown in the user's saved
        // language.
        carIdentificationManager.showCarIdentificationScreen(language);

        /* system tray of AWT */
        createTrayIcon(primaryStage, language);

        /* create menu */
        if (PlatformUtil.isMac()) {
            this.createCustomerMacOsMenu(primaryStage);
        }

        /* technical logs to indicate the installation of the toolbox if it is new */
        if (installUUIDBean.isInstall()) {
            String logNewInstallDescription = "New installation of the toolbox application";
            this.sendLogbackEnd(LogTypeEnum.INFO,
                    logNewInstallDescription,
                    TbxLogEventTypeEnum.TBX_INSTALL,
                    "new.installation.toolbox.application",
                    TbxComTagEnum.TBX_TBX,
                    "MainApplication.start");
        }

        /* technical logs to indicate the launch of the toolbox */
        String logDescription = "Launching the toolbox application";
        this.sendLogbackEnd(LogTypeEnum.INFO,
                logDescription,
                TbxLogEventTypeEnum.TBX_LAUCH,
                "launching.toolbox.application",
                TbxComTagEnum.TBX_TBX,
                "MainApplication.start");

        // Only Windows runs the monitor that reacts to the marker file left by a second launch.
        if (PlatformUtil.isWindows()) {
            LOG.info("Windows platform detected. Starting running instance monitor thread");
            showRunningInstanceWhenAnotherInstanceIsLaunched();
        }
    }

    /**
     * This method watch if another instance is running or not. If yes we notify
     * the running application to show to the front
     */
    private void showRunningInstanceWhenAnotherInstanceIsLaunched() {
        // This is not a daemon thread, so it keeps the JVM up while it waits. Shutdown depends on
        // the System.exit calls in closeInstanceOperation and closeApplicationDuringDownload.
        Thread thread = new Thread(() -> {
            while (true) {
                // Each pass opens a new WatchService, waits for one batch of creation events, then
                // closes it before looping.
                Path path = systemService.getApplicationDirectory().toPath();
                try (WatchService watcher = path.getFileSystem().newWatchService()) {

                    // register watcher created event
                    path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

                    // get watched events (blocks until a watched event happens)
                    WatchKey watchKey = watcher.take();

                    List<WatchEvent<?>> events = watchKey.pollEvents();
                    filePreventRunnig = new File(systemService.getApplicationDirectory(), "toolbox.prevent.running");
                    for (WatchEvent<?> event : events) {

                        // file created and corresponding file exists
                        if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && filePreventRunnig.exists()) {
                            LOG.info("Another instance has been started ! Showing running instance !");
                            // The marker is deleted so the next launch can create it again.
                            // createNewFile returns false and raises no create event when the file
                            // already exists.
                            Files.delete(filePreventRunnig.toPath());
                            // showStage touches JavaFX nodes, so it must run on the FX application
                            // thread.
                            Platform.runLater(this::showStage);
                        }
                    }
                } catch (Exception e) {
                    LOG.error("IOException : Error when putting the application to front ", e);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
        thread.start();
    }

    /**
     * Check if the application is currently downloading. If yes we will notify
     * the user.
     *
     * @param primaryStage This is the main stage.
     * @param event This event will be used ONLY from the close event of the
     * main stage. We set null for triggering the close and not keeping the
     * application running.
     */
    private void closeApplicationRequest(Stage primaryStage, Event event) {

        LOG.info("CLOSE APPLICATION REQUEST ....");

        boolean isProcessing = Context.getInstance().processingProperty().get();
        // The warning appears only when the processing flag is set and at least one download is
        // registered. Either condition alone closes straight away.
        if (isProcessing && !Context.getInstance().getRunningDownloads().isEmpty()) {
            LOG.info("A download is currently running.. Showing warning popup");
            this.closeApplicationDuringDownload(primaryStage, event);
        } else {
            LOG.info("NO running download. Closing application ...");
            // The tray icon is removed first because closeInstanceOperation ends the JVM and never
            // returns.
            exitStage();
            closeInstanceOperation();
        }
    }

    /**
     * Show a popup 'warning' if the user try to close the app during an
     * download process.
     *
     * @param primaryStage This is the main stage.
     * @param event This event will be used ONLY from the close event of the
     * main stage. We set null for triggering the close and not keeping the
     * application running.
     */
    private void closeApplicationDuringDownload(Stage primaryStage, Event event) {
        // warning popup
        WarningPopupManager warningPopupManager = new WarningPopupManager(primaryStage.getScene());
        // A true result means the user confirmed closing despite the running downloads.
        boolean confirmClose = warningPopupManager.showWarningPopup(settingsService.getUserLanguage(),
                primaryStage.getScene(),
                Context.getInstance().enableModalityProperty(),
                "screen.popup.warning.title",
                "screen.popup.warning.description");
        if (confirmClose) {
            LOG.info("Closing application confirmed");

            // A failed cancellation is only logged; closing still proceeds.
            try {
                // cancel running downloads
                updateDownloadService.cancelRunningDownloads();
            } catch (ToolboxException e) {
                LOG.error("An error has occurred when cancelling running downloads : ", e);
            }

            exitStage();
            this.closeInstanceOperation();
            System.exit(0);
        } else if (event != null) {
            // Only a window close request carries an event, and consuming it keeps the window
            // open. Calls from the tray pass null and leave the stage as it is.
            LOG.info("Closing application aborted");
            primaryStage.show();
            event.consume();
        }
    }

    /**
     * init the injector for the life of application.
     *
     * @throws Exception : Error during the init of the start.
     */
    @Override
    public void init() throws Exception {
        // init injector
        Injector injector = GuiceInjector.getGlobalInjector();

        // JavaFX calls init before start, and not on the FX application thread. No stage work
        // belongs here, and start relies on the services resolved here.
        this.systemService = injector.getInstance(SystemService.class);
        IStartupService startupService = injector.getInstance(StartupService.class);
        this.settingsService = injector.getInstance(ISettingsService.class);
        this.technicalLogsService = injector.getInstance(ITechnicalLogsService.class);
        this.logBackendService = injector.getInstance(ILogBackendService.class);
        ILocalCacheService localCacheService = injector.getInstance(ILocalCacheService.class);
        this.updateDownloadService = injector.getInstance(IUpdateDownloadService.class);

        // init working directory
        startupService.initWorkingDirectory();

        // create local cache directory
        localCacheService.initCacheDirectory();

        // display the temporary directory
        this.showConfigurationLogsAtStartup();
        
        // allow every authentication scheme (including Basic) when tunneling through the proxy
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes","");

        // init proxy setting
        settingsService.initProxySettings();

        // init log4j
        this.initConfigurationLog4j(String.valueOf(getApplicationProperties().get("logger.level")),
                String.valueOf(getApplicationProperties().get(APP_NAME_KEY)));
    }

    /**
     * init log4j2 setting
     *
     * @param logLevel the logger level
     * @param appName the application name
     * @throws java.io.IOException error thrown
     */
    private void initConfigurationLog4j(String logLevel, String appName) throws IOException {
        // set root logger level
        String effectiveLogLevel = logLevel;
        // Falls back first to the config property, then to INFO. A missing property arrives here
        // as the text "null" from String.valueOf, which is neither null nor empty. Level.toLevel
        // maps any unrecognized name to DEBUG.
        if (logLevel == null || logLevel.isEmpty()) {
            effectiveLogLevel = String.valueOf(getApplicationProperties().get("logger.level"));
            if (effectiveLogLevel == null || effectiveLogLevel.isEmpty()) {
                effectiveLogLevel = "INFO";
            }
        }

        // get the LoggerContext and its Configuration, then configure the
        // Appenders and Layout
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();

        // get file log path information from settings
        String logDir = systemService.getTmpDirectory(appName, new String[] {"logs"})
                .getAbsolutePath();
        // For app name "Toolbox" this gives logDir/Toolbox.log, with daily archives named
        // Toolbox.log.yyyy-MM-dd beside it.
        String logFile = logDir + "/" + appName + ".log";

        // build pattern layout
        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern("%d{yyyy-MM-dd HH:mm:ss zzz}{GMT+0} %-5p [%C] [%M] %m%n")
                .withConfiguration(config)
                .build();

        // console appender
        Appender consoleAppender = ConsoleAppender.newBuilder()
                .setName("Console")
                .setLayout(layout)
                .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                .build();
        // Appenders are started before being attached; an appender that is not started does not
        // write events.
        consoleAppender.start();

        // file appender
        RollingFileAppender fileAppender = RollingFileAppender.newBuilder()
                .setName("File")
                .setLayout(layout)
                .withFileName(logFile)
                .withFilePattern(logFile + ".%d{yyyy-MM-dd}")
                .withPolicy(TimeBasedTriggeringPolicy.newBuilder().withInterval(1).build())
                .withStrategy(
                        DefaultRolloverStrategy.newBuilder().withMax("7").withConfig(config)
                .build())
                .setConfiguration(config)
                .build();
        // Rolls over once a day: interval 1 counts in the smallest date unit of the file pattern,
        // which is the day.
        fileAppender.start();

        // add appenders to root logger
        LoggerConfig rootLoggerConfig = config.getLoggerConfig("");
        // Each appender gets the same threshold as the root level. For example, "WARN" lets WARN,
        // ERROR and FATAL through to both console and file.
        rootLoggerConfig.addAppender(consoleAppender, Level.toLevel(effectiveLogLevel), null);
        rootLoggerConfig.addAppender(fileAppender, Level.toLevel(effectiveLogLevel), null);
        rootLoggerConfig.setLevel(Level.toLevel(effectiveLogLevel));
        // Pushes the changed configuration to loggers already created, including static LOG fields
        // obtained before init ran.
        context.updateLoggers();

        // purge logs after 7 days
        technicalLogsService.purgeLogs(systemService.getTmpDirectory(appName, new String[] {"logs"}), 7L);

        // Anything logged before this point went through the Log4j configuration in effect at
        // startup, not through these appenders.
        LOG.info("Logs will be saved to {}", logFile);
    }

    public void createTrayIcon(final Stage primaryStage, final String language) {
        // Without tray support, tray and trayIcon stay null and there is no tray icon to restore
        // the window from. exitStage checks for null.
        if (SystemTray.isSupported()) {

            // get the SystemTray instance
            // Please note : operations should be performed on the Event Dispatch Thread.
            try {
                // Called for its side effect of loading the AWT toolkit before the tray is
                // touched.
                Toolkit.getDefaultToolkit();
                tray = SystemTray.getSystemTray();
                // load an image
                java.awt.Image image = ImageIO.read((getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/customer/images/APP_NAME-setup-icon.png")));

                // create the tray icon
                trayIcon = new TrayIcon(image, String.valueOf(getApplicationProperties().get(APP_NAME_KEY)));
                // set true to auto size the image to fit the space allocated for the image
                trayIcon.setImageAutoSize(true);

                // Add a mouse listener to listen for single clicks on the tray
                trayIcon.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // The first click of a double click also has a count of 1, so a double
                        // click restores the window once.
                        if (e.getClickCount() == 1) {
                            // Execution on JavaFX thread
                            Platform.runLater(MainApplication.this::showStage);
                        }
                    }
                });

                // The tray item for open the stage when it has been closed
                MenuItem openItem = new MenuItem(this.getMessage("system.tray.item.show", language));
                // AWT listeners run on the Event Dispatch Thread, so JavaFX work is handed over
                // with runLater.
                openItem.addActionListener(event -> {
                    // Execution on JavaFX thread
                    Platform.runLater(MainApplication.this::showStage);
                });

                // The tray item 'Exit', to close the stage
                MenuItem exitItem = new MenuItem(this.getMessage("system.tray.item.exit", language));
                // With a null event, declining the warning leaves the stage as it is.
                exitItem.addActionListener(event -> {
                    // Execution on JavaFX thread
                    Platform.runLater(() -> closeApplicationRequest(primaryStage, null));
                });

                // Create the menu and add its items
                PopupMenu popup = new PopupMenu();
                popup.add(openItem);
                popup.addSeparator();
                popup.add(exitItem);

                // Set the containing popup
                trayIcon.setPopupMenu(popup);

                // Add the tray icon to the system tray
                if (applicationRunning) {
                    // applicationRunning is false only after a failed lock check, so only the lock
                    // owner shows a tray icon.
                    tray.add(trayIcon);
                }

            } catch (AWTException | IOException e) {
                LOG.error(" error while initializing the system tray, exception : ", e);
            }
        }
    }

    /**
     * Show the main stage('The app').
     */
    private void showStage() {
        // Null until start has run.
        if (stage != null) {
            stage.show();

            // Forcing to set stage un-iconified
            stage.setIconified(false);
            stage.toFront();
            stage.sizeToScene();

            // If a popup is currently showing.
            Stage childStage = Context.getInstance().getCurrentPopupStage();
            // A popup left open when the window was hidden is shown again, with the modality flag
            // set again.
            if (childStage != null) {
                Context.getInstance().enableModalityProperty().setValue(true);
                childStage.show();
            }
        }
    }

    /**
     * Remove the tray icon (except on Mac OS).
     */
    private void exitStage() {
        // On Mac the icon is left in place; the JVM exit that follows removes it anyway.
        if (tray != null && !PlatformUtil.isMac()) {
            tray.remove(trayIcon);
        }
    }

    /**
     * Loads the properties file from resources
     *
     * @return map, contains all the properties, won't be {@code null}
     */
    private Map<Object, Object> getApplicationProperties() {
        // The file is read again on every call. Missing keys come back as null, which callers turn
        // into the text "null" with String.valueOf. An I/O error yields an empty map.
        try {
            Properties config = new Properties();
            config.load(getClass().getClassLoader().getResourceAsStream("config/config.properties"));
            return config;
        } catch (IOException e) {
            LOG.error("Unable to load properties : ", e);
            return new HashMap<>();
        }
    }

    /**
     * display the temporary directory.
     */
    private void showConfigurationLogsAtStartup() {
        // display the temporary directory
        String appName = String.valueOf(getApplicationProperties().get(APP_NAME_KEY));
        LOG.info("Temporary directory: {}", systemService.getTmpDirectory(appName, new String[0]).getAbsolutePath());
    }

    /**
     * Method to check if an other instance of app is running.
     */
    private void checkInstanceApp() {
        LOG.info("Checking for another application instance running ...");
        // Define a lock file in the working directory
        fileForRandomAccess = new File("toolbox.lock");
        // This is a relative path, so the lock file lives in the process working directory, not
        // the application directory.
        LOG.info("A lock file will be created at {}", fileForRandomAccess.getAbsolutePath());
        try {
            // We are creating a lock
            LOG.info("Create lock file for this instance");
            // Mode "rw" creates the file if it does not exist.
            randomAccessFile = new RandomAccessFile(fileForRandomAccess, "rw");
            // tryLock never blocks. It returns null when another process holds the lock, and
            // throws OverlappingFileLockException when this JVM already holds an overlapping one.
            fileLock = randomAccessFile.getChannel()
                    .tryLock();
            // If the lock is not aquire.
            if (fileLock == null) {
                applicationRunning = false;
                // Signal file watched by showRunningInstanceWhenAnotherInstanceIsLaunched in the
                // running instance. The name must match the one used there.
                filePreventRunnig = new File(systemService.getApplicationDirectory(), "toolbox.prevent.running");
                // file creation
                if (!filePreventRunnig.createNewFile()) {
                    LOG.error("Error creating new file : {}", filePreventRunnig.getName());
                }
                LOG.error("Unable to create lock file => another instance may be running. Closing application ...");
                Platform.exit();
                // System.exit never returns, so a second instance never gets past checkInstanceApp
                // in start. The marker file created above is what signals the first instance.
                System.exit(0);
            }
        } catch (OverlappingFileLockException e) {
            applicationRunning = false;
            LOG.error("Instance already running : ", e);
            Platform.exit();
        } catch (IOException e) {
            // An I/O failure is only logged; startup continues without holding a lock.
            LOG.error("Error when checking app instance : ", e);
        }
    }

    /**
     * Method used for closing the app instance manner.
     */
    private void closeInstanceOperation() {
        // Order matters: the lock is released and the file closed before deleting it, since an
        // open file may not be deletable on Windows.
        LOG.info("Close application requested ...");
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
            LOG.error("Error when closing app instance : ", ex);
        }

        // Close threads
        LOG.info("Properly closing running threads ...");
        // System.exit never returns; it also ends the non-daemon instance monitor thread.
        Platform.exit();
        System.exit(0);
    }

    /**
     * Getter for the message.
     *
     * @param key the key.
     * @param language the language.
     * @return the message in local language.
     */
    private String getMessage(String key, String language) {
        // The bundle is loaded once, so the language of the first call applies for the whole
        // session. Language "fr" loads base name messages_fr.
        if (messagesBundle == null) {
            messagesBundle = new GetTextResourceBundle(
                    ResourceBundle.getBundle("messages_" + language, new Utf8ResourceBundleControl()));
        }
        return messagesBundle.getString(key);
    }

    /**
     * Send logs to the log backend.
     *
     * @param logType the log type.
     * @param logDescription the description.
     * @param eventType the type.
     * @param eventSubType the subtype.
     * @param comtag the comtag.
     * @param service the service.
     */
    private void sendLogbackEnd(LogTypeEnum logType, String logDescription, TbxLogEventTypeEnum eventType,
            String eventSubType, TbxComTagEnum comtag, String service) {
        // Create object
        PayloadLog payload = new PayloadLog(logType, comtag, eventType, eventSubType,
                logDescription, service);
        // Send log to backend
        logBackendService.sendLog(payload);
    }

    /**
     * Launches the JavaFX application.
     *
     * @param args
     * the arguments.
     */
    public static void realMain(String[] args) {
        // Starts the JavaFX runtime for this class, which calls init and then start with the
        // primary stage.
        LauncherImpl.launchApplication(MainApplication.class, args);
    }

    /**
     * This method provide a specific menu for Mac os system.
     *
     * @param primaryStage This is the main stage.
     */
    private void createCustomerMacOsMenu(Stage primaryStage) {
        LOG.debug("Overriding Mac OS system menu");

        // Create an application menu with an 'about' menu item, a hide menu item
        // and a quit menu item using the application specific quit handling.
        MenuToolkit tk = MenuToolkit.toolkit();
        // The default items are cleared and rebuilt as About, Hide, a separator and Quit.
        Menu defaultApplicationMenu = tk.createDefaultApplicationMenu(String.valueOf(getApplicationProperties().get("app.name")));
        tk.setApplicationMenu(defaultApplicationMenu);
        defaultApplicationMenu.getItems().clear();
        defaultApplicationMenu.getItems().add(tk.createAboutMenuItem(String.valueOf(getApplicationProperties().get("app.name"))));
        defaultApplicationMenu.getItems().add(tk.createHideMenuItem(String.valueOf(getApplicationProperties().get("app.name"))));
        defaultApplicationMenu.getItems().add(new SeparatorMenuItem());
        javafx.scene.control.MenuItem quit = tk.createQuitMenuItem(String.valueOf(getApplicationProperties().get("app.name")));
        // Quit goes through closeApplicationRequest, so it gets the same running-download warning
        // as closing the window.
        quit.setOnAction(event -> {
            LOG.debug("Click on quit from Mac OS system menu bar");
            this.closeApplicationRequest(primaryStage, event);
        });
        defaultApplicationMenu.getItems().add(quit);
    }
}
