/*
 * Controller for a popup with four tabs (support, credits, terms and conditions, privacy). The
 * FXML loader injects the annotated fields and calls initialize, which fetches the services and
 * ties the disabled state of the consent checkbox and save-logs button to the processing flag. The
 * owner must then call initTermsAndConditionsPopup, which fills the localized texts, wires the
 * handlers, renders three markdown sources as HTML in WebViews, and finally narrows the tabs if
 * they overflow. Log export runs on its own thread, with processing held true until its success or
 * failure callback resets it.
 */
package com.callemex.toolbox.customer.controllers.popup.termsandconditions;

import com.google.inject.Injector;
import com.callemex.toolbox.customer.controllers.AbstractController;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.utils.HyperlinkRedirectListener;
import com.callemex.toolbox.customer.utils.SystemUtils;
import com.callemex.toolbox.customer.utils.TextTransformUtils;
import com.callemex.toolbox.transverse.service.IExportLogsService;
import com.callemex.toolbox.transverse.utils.markdown.MarkdownUtils;
import com.sun.javafx.PlatformUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class TermsAndConditionsController extends AbstractController {

    /**
     * Filled by FXMLLoader from the matching fx:id before initialize runs, so they are usable in
     * initialize but not in a constructor.
     */
    @FXML
    private TabPane termsAndConditionsPopupTabPane;
    @FXML
    private Button termsAndConditionsPopupCloseButton;
    @FXML
    private CheckBox termsAndConditionsPopupSendLogsCheckbox;
    @FXML
    private Button termsAndConditionPopupSaveLogButton;

    @FXML
    private Tab termsAndConditionsPopupSupportTab;
    @FXML
    private Tab termsAndConditionsPopupCreditsTab;
    @FXML
    private Tab termsAndConditionsPopupTermsAndConditionsTab;
    @FXML
    private Tab termsAndConditionsPopupPrivacyTab;

    @FXML
    private Label termsConditionsPopupSupportTitle;
    @FXML
    private Text termsAndConditionPopupGeneralDescription1;
    @FXML
    private Text termsAndConditionPopupGeneralDescription2;
    @FXML
    private Hyperlink termsAndConditionPopupGeneralHyperlink;

    @FXML
    private TitledPane termsConditionsPopupAnalyticsPane;
    @FXML
    private Text termsAndConditionsPopupAnalyticsDescription;

    @FXML
    private TitledPane termsAndConditionPopupAdvancedSupportPane;
    @FXML
    private Text termsAndConditionsPopupAdvancedSupportDescription;

    @FXML
    private WebView termsAndConditionsPopupMarkdownWebview;
    @FXML
    private WebView termsAndConditionsPopupCreditsWebView;
    @FXML
    private WebView termsAndConditionsPopupPrivacyWebView;

    /**
     * True only while a log export task is running; bound to the checkbox and save button so a
     * second export cannot be started meanwhile.
     */
    private BooleanProperty processing = new SimpleBooleanProperty(false);

    /**
     * The three services are null until initializeDependencies runs from initialize.
     */
    private ISettingsService settingsService;
    private IExportLogsService exportLogsService;
    private ISystemService systemService;

    /**
     * Null until initTermsAndConditionsPopup runs; the privacy tab, the save-logs handler and the
     * export callbacks all read this field rather than a parameter.
     */
    private String screenLanguage;
    /**
     * Full URL opened by the hyperlink; the hyperlink text shows it minus its last character.
     */
    private String easyConnectLink;

    /**
     * Leading slash makes Class.getResource resolve these from the classpath root, not from this
     * class's package.
     */
    private static final String CREDITS_MD = "/credits.md";
    private static final String GENERIC_WEBVIEW_CSS = "/com/callemex/toolbox/customer/css/generic-webview.css";
    private static final String CUSTOM_WEBVIEW = "custom-webview";
    /**
     * Pixels reserved between adjacent tabs when computing a reduced tab width in
     * initTabPaneDesign.
     */
    private static final int TAB_PADDING = 40;

    /**
     * Dependencies must be fetched before anything touches the services, and bindings are set
     * before any handler can change processing.
     */
    public void initialize() {
        initializeDependencies();
        initializeBindings();
        // Only a default: initializeSupportTab later replaces it with the stored consent value.
        termsAndConditionsPopupSendLogsCheckbox.setSelected(true);
    }


    /**
     * terms and conditions initialization.
     *
     * @param popupOpened      the popup opened
     * @param primaryStage     the primary stage
     * @param screenLanguage language of the user
     */
    void initTermsAndConditionsPopup(BooleanProperty popupOpened, Stage primaryStage, String screenLanguage) {
        // Reset to false by closePopup when the close button is used.
        popupOpened.set(true);
        // Stored before the tab setup below because initializePrivacyTab and later handlers read
        // the field.
        this.screenLanguage = screenLanguage;

        initializeLabels(screenLanguage);
        // Registered before initializeSupportTab sets the checkbox from stored consent, so that
        // change passes through the consent listener; it only writes back the value just read.
        initializeListeners(primaryStage, popupOpened);

        // Webviews initializing
        initializeTermsAndConditionsTab(screenLanguage);
        // Any failure here is only logged, leaving the credits view empty while the other tabs
        // still load.
        initializeCreditsTab();
        initializeSupportTab();
        initializePrivacyTab();

        // Initialize Notification area
        initNotificationArea();

        // Although a Task, it is handed to Platform.runLater, so call runs synchronously on the FX
        // application thread, which lets it modify the scene graph.
        Task<Void> textTransformTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // parentAnchorPane is not declared here and comes from AbstractController.
                TextTransformUtils.textTransform(parentAnchorPane);
                return null;
            }
        };
        // Tab widths are measured only after the transform has run, so the measurement sees the
        // labels as the transform leaves them.
        textTransformTask.setOnSucceeded(event -> initTabPaneDesign());
        Platform.runLater(textTransformTask);
    }

    // PRIVATE METHODS //

    private void initializeDependencies() {
        // Services are looked up by interface in the global Guice injector rather than injected
        // into fields.
        Injector injector = GuiceInjector.getGlobalInjector();
        settingsService = injector.getInstance(ISettingsService.class);
        exportLogsService = injector.getInstance(IExportLogsService.class);
        systemService = injector.getInstance(ISystemService.class);
    }

    private void initializeBindings() {
        // Because these properties are bound, calling setDisable on either control elsewhere would
        // throw; change processing instead.
        termsAndConditionsPopupSendLogsCheckbox.disableProperty().bind(processing);
        termsAndConditionPopupSaveLogButton.disableProperty().bind(processing);
    }


    private void initializeLabels(String screenLanguage) {
        // The property must exist and be non-empty, or substring fails; for a value "abc/" the
        // link text becomes "abc" while clicks still open "abc/".
        easyConnectLink = getConfig().getProperty("url.confirmation");
        termsAndConditionPopupGeneralHyperlink.setText(easyConnectLink.substring(0, easyConnectLink.length() - 1)); // drop the last character

        // Upper-casing with Locale.ENGLISH keeps tab titles independent of the default locale,
        // whose case rules can differ (Turkish dotted i, for example).
        termsAndConditionsPopupSupportTab.setText(getMessage("screen.popup.terms.and.conditions.tabs.support", screenLanguage).toUpperCase(Locale.ENGLISH));
        termsAndConditionsPopupCreditsTab.setText(getMessage("screen.popup.terms.and.conditions.tabs.credits", screenLanguage).toUpperCase(Locale.ENGLISH));
        termsAndConditionsPopupTermsAndConditionsTab.setText(getMessage("screen.popup.terms.and.conditions.tabs.termsandconditions", screenLanguage).toUpperCase(Locale.ENGLISH));
        termsAndConditionsPopupPrivacyTab.setText(getMessage("screen.popup.terms.and.conditions.tabs.privacy", screenLanguage).toUpperCase(Locale.ENGLISH));

        /** SUPPORT Tab **/
        // Title
        termsConditionsPopupSupportTitle.setText(getMessage("screen.popup.terms.and.conditions.support.general.title", screenLanguage));

        // Description
        termsAndConditionPopupGeneralDescription1.setText(getMessage("screen.popup.terms.and.conditions.support.general.description.1", screenLanguage));
        termsAndConditionPopupGeneralDescription2.setText(getMessage("screen.popup.terms.and.conditions.support.general.description.2", screenLanguage) + " ");

        // Analytics panel
        termsConditionsPopupAnalyticsPane.setText(getMessage("screen.popup.terms.and.conditions.support.analytics.title", screenLanguage));
        termsAndConditionsPopupAnalyticsDescription.setText(getMessage("screen.popup.terms.and.conditions.support.analytics.description", screenLanguage));
        termsAndConditionsPopupSendLogsCheckbox.setText(getMessage("screen.popup.terms.and.conditions.support.analytics.checkbox.label", screenLanguage));

        // Advanced support panel
        termsAndConditionPopupAdvancedSupportPane.setText(getMessage("screen.popup.terms.and.conditions.support.advanced.title", screenLanguage));
        termsAndConditionsPopupAdvancedSupportDescription.setText(getMessage("screen.popup.terms.and.conditions.support.advanced.description", screenLanguage));
        termsAndConditionPopupSaveLogButton.setText((getMessage("screen.popup.terms.and.conditions.support.advanced.save.logs.button.label", screenLanguage)).toUpperCase(Locale.ENGLISH));
    }

    private void initializeTermsAndConditionsTab(String screenLanguage) {

        // The key is built from the pattern and the upper-cased system country code, so a code
        // "fr" gives legal.cgu.FR; legal.cgu.DEFAULT is passed as the alternative key for the
        // lookup.
        String markdownContent = getMessageFromDynamicKey(
                "legal.cgu.%s",
                StringUtils.upperCase(SystemUtils.getSystemCountryCode(), Locale.ENGLISH),
                screenLanguage,
                "legal.cgu.DEFAULT"
        );
        String htmlContent = MarkdownUtils.convertMarkdownToHtml(markdownContent);

        // Attached before loadContent so the listener observes the load-worker state changes of
        // this load.
        termsAndConditionsPopupMarkdownWebview.getEngine().getLoadWorker().stateProperty().addListener(new HyperlinkRedirectListener(termsAndConditionsPopupMarkdownWebview));
        // Keeps the WebView's user data under the application cache directory supplied by
        // systemService.
        termsAndConditionsPopupMarkdownWebview.getEngine().setUserDataDirectory(systemService.getCacheDirectory());
        termsAndConditionsPopupMarkdownWebview.getEngine().loadContent(htmlContent);
        termsAndConditionsPopupMarkdownWebview.getEngine().setUserStyleSheetLocation(getClass().getResource(GENERIC_WEBVIEW_CSS).toExternalForm());
        // Adds the custom-webview style class so stylesheets can target these WebViews.
        termsAndConditionsPopupMarkdownWebview.getStyleClass().add(CUSTOM_WEBVIEW);
    }

    private void initializeCreditsTab() {
        try {
            // Any exception from reading or converting is caught below, so a missing or unreadable
            // credits.md only produces a log entry.
            String markdownContent = IOUtils.toString(getClass().getResourceAsStream(CREDITS_MD), StandardCharsets.UTF_8.name());
            String htmlContent = MarkdownUtils.convertMarkdownToHtml(markdownContent);
            termsAndConditionsPopupCreditsWebView.getEngine().getLoadWorker().stateProperty().addListener(new HyperlinkRedirectListener(termsAndConditionsPopupCreditsWebView));
            termsAndConditionsPopupCreditsWebView.getEngine().setUserDataDirectory(systemService.getCacheDirectory());
            termsAndConditionsPopupCreditsWebView.getEngine().loadContent(htmlContent);
            termsAndConditionsPopupCreditsWebView.getEngine().setUserStyleSheetLocation(getClass().getResource(GENERIC_WEBVIEW_CSS).toExternalForm());
            termsAndConditionsPopupCreditsWebView.getStyleClass().add(CUSTOM_WEBVIEW);

        } catch (Exception e) { //NOSONAR
            logger.error("Unable to retrieve credits file :", e);
        }
    }


    private void initializeSupportTab() {

        // Create an image for the Analytics panel and advanced support panel
        termsAndConditionsPopupSendLogsCheckbox.setSelected(settingsService.getUserConsent());

        // A JavaFX node can have only one parent, so each titled pane gets its own pair of chevron
        // ImageViews instead of sharing them.
        ImageView analyticsChevronExpanded = new ImageView(getClass().getResource("/com/callemex/toolbox/customer/images/support_chevron_expanded.png").toString());
        ImageView analyticsChevronNotExpanded = new ImageView(getClass().getResource("/com/callemex/toolbox/customer/images/support_chevron.png").toString());

        ImageView advancedSupportChevronExpanded = new ImageView(getClass().getResource("/com/callemex/toolbox/customer/images/support_chevron_expanded.png").toString());
        ImageView advancedSupportChevronNotExpanded = new ImageView(getClass().getResource("/com/callemex/toolbox/customer/images/support_chevron.png").toString());

        // Set the initial graphics for the panels
        termsConditionsPopupAnalyticsPane.setGraphic(analyticsChevronExpanded);
        termsAndConditionPopupAdvancedSupportPane.setGraphic(advancedSupportChevronNotExpanded);

        // Add listeners to change graphics when the panels are expanded
        termsConditionsPopupAnalyticsPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
            // Expanded heights are 110 for analytics and 200 for advanced support; both collapse
            // to 30.
            if (Boolean.TRUE.equals(newValue)) {
                logger.debug("Expanding analytics pane...");
                termsConditionsPopupAnalyticsPane.setGraphic(analyticsChevronExpanded);
                termsConditionsPopupAnalyticsPane.setPrefHeight(110.0);
            } else {
                logger.debug("Closing analytics pane...");
                termsConditionsPopupAnalyticsPane.setGraphic(analyticsChevronNotExpanded);
                termsConditionsPopupAnalyticsPane.setPrefHeight(30.0);
            }
        });

        termsAndConditionPopupAdvancedSupportPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                logger.debug("Expanding advanced support pane...");
                termsAndConditionPopupAdvancedSupportPane.setGraphic(advancedSupportChevronExpanded);
                termsAndConditionPopupAdvancedSupportPane.setPrefHeight(200.0);
            } else {
                logger.debug("Closing advanced support pane...");
                termsAndConditionPopupAdvancedSupportPane.setGraphic(advancedSupportChevronNotExpanded);
                termsAndConditionPopupAdvancedSupportPane.setPrefHeight(30.0);
            }
        });

        // Opens easyConnectLink itself, not the shortened text shown on the link.
        termsAndConditionPopupGeneralHyperlink.setOnAction(event -> {
            try {
                Desktop.getDesktop().browse(new URI(easyConnectLink));
                // Clearing the visited flag keeps the link's unvisited look after each click.
                termsAndConditionPopupGeneralHyperlink.setVisited(false);
            } catch (IOException e) {
                logger.error("An unexpected error has occurred", e);
            } catch (URISyntaxException e) {
                logger.error("The URL cannot be reached", e);
            }
        });
    }


    private void initializePrivacyTab() {

        String markdownContent = getMessageFromDynamicKey(
                "legal.privacy.%s",
                StringUtils.upperCase(SystemUtils.getSystemCountryCode(), Locale.ENGLISH),
                screenLanguage,
                "legal.privacy.DEFAULT"
        );
        String htmlContent = MarkdownUtils.convertMarkdownToHtml(markdownContent);
        termsAndConditionsPopupPrivacyWebView.getEngine().getLoadWorker().stateProperty().addListener(new HyperlinkRedirectListener(termsAndConditionsPopupPrivacyWebView));
        termsAndConditionsPopupPrivacyWebView.getEngine().setUserDataDirectory(systemService.getCacheDirectory());
        termsAndConditionsPopupPrivacyWebView.getEngine().loadContent(htmlContent);
        termsAndConditionsPopupPrivacyWebView.getEngine().setUserStyleSheetLocation(getClass().getResource(GENERIC_WEBVIEW_CSS).toExternalForm());
        termsAndConditionsPopupPrivacyWebView.getStyleClass().add(CUSTOM_WEBVIEW);

    }


    private void initializeListeners(Stage primaryStage, BooleanProperty popupOpened) {

        // 'Close' button
        termsAndConditionsPopupCloseButton.setOnAction(event -> {
            logger.info("Closing Terms & Conditions popup");
            // Delegates to closePopup with the event so it can find and close the popup's own
            // window.
            closePopup(primaryStage, popupOpened, event);
        });

        // Share analytics data checkbox
        termsAndConditionsPopupSendLogsCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            logger.info("Share analytics data checkbox changed from {} to {}", oldValue, newValue);
            // Consent is persisted on every toggle, not when the popup closes.
            settingsService.setUserConsent(newValue);
        });

        // 'Save logs' button
        termsAndConditionPopupSaveLogButton.setOnAction((event) -> {
            logger.info("Click on LOG EXPORT button");
            Node source = (Node) event.getSource();
            // The dialog is owned by the popup window holding the button, found from the event
            // source.
            Stage stage = (Stage) source.getScene().getWindow();
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(getMessage("screen.settings.logs.export.select.directory", screenLanguage));

            File selectedDirectory = chooser.showDialog(stage);
            // showDialog returns null when the user cancels, so nothing is exported and processing
            // stays false.
            if (selectedDirectory != null) {
                logger.debug("Selected directory : {}", selectedDirectory.getAbsolutePath());

                // Set before the thread starts so the checkbox and button are disabled for the
                // whole export; only the two callbacks set it back to false.
                processing.set(true);
                Task<File> task = getLogExportTask(selectedDirectory);
                // Callbacks are attached before the task runs, so no state change is missed.
                setLogExportTaskCallback(task);

                new Thread(task).start();
            } else {
                logger.info("No directory selected. Cancel export ...");
            }
        });
    }


    /**
     * The popup window is taken from the event's source node; the order is to show the primary
     * stage, clear the popup stage from the shared Context, close the popup, then mark it closed.
     */
    private void closePopup(Stage primaryStage, BooleanProperty popupOpened, ActionEvent event) {

        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();

        logger.debug("Showing primary stage");
        primaryStage.show();

        logger.debug("Reset current popup stage from context");
        Context.getInstance().setCurrentPopupStage(null);

        logger.debug("Close popup stage");
        stage.close();

        logger.debug("Set modality property to false");
        popupOpened.set(false);

    }


    /**
     * call runs on the background thread from the save-logs handler; it exports logs from the
     * temporary "logs" directory under app.name into the chosen directory, with base name app.name
     * plus "-logs-export", the installation identifier, the current consent and the language. The
     * returned File is what the success callback reports and whose parent folder it opens.
     */
    private Task<File> getLogExportTask(File selectedDirectory) {

        return new Task<File>() {
            @Override
            protected File call() throws Exception {

                return exportLogsService.export(
                        systemService.getTmpDirectory(getConfig().getProperty("app.name"), new String[]{"logs"}),
                        selectedDirectory,
                        getConfig().getProperty("app.name") + "-logs-export",
                        Context.getInstance().getInstallationIdentifier(),
                        settingsService.getUserConsent(),
                        screenLanguage);
            }
        };
    }


    private void setLogExportTaskCallback(Task<File> task) {

        // Resets processing so the controls re-enable and shows a localized error; the task's
        // exception is not logged here.
        task.setOnFailed((WorkerStateEvent status) -> {
            processing.set(false);
            notificationAreaModel.showErrorMessage(getMessage("screen.settings.logs.export.failure", screenLanguage));
        });

        task.setOnSucceeded((WorkerStateEvent status) -> {
            logger.info("Logs archive successfully created under {}", task.getValue().getAbsolutePath());

            processing.set(false);
            // The localized message is used as a format string with the archive's absolute path as
            // its argument.
            notificationAreaModel.showSuccessMessage(String.format(getMessage("screen.settings.logs.export.success", screenLanguage), task.getValue().getAbsolutePath()));

            logger.info("Checking operating system before browsing to file");
            logger.info("OS name = {}", System.getProperty("os.name"));
            logger.info("OS version = {}", System.getProperty("os.version"));

            // Browsing is skipped on macOS when os.version contains "10.14" (so "10.14.6" matches
            // too), or when Desktop or its BROWSE action is unsupported; isDesktopSupported is
            // tested before getDesktop because getDesktop throws when no desktop is supported.
            if ((PlatformUtil.isMac() && System.getProperty("os.version").contains("10.14"))
                    || !Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                logger.warn("Browse desktop operation is not supported");
            } else {
                logger.info("Desktop operation is supported. Browsing to folder");
                try {
                    // Opens the folder that contains the archive, not the archive itself.
                    Desktop.getDesktop().browse(task.getValue().getParentFile().toURI());
                } catch (IOException e) {
                    logger.error("Unable to browse to {} : {}", task.getValue().getAbsolutePath(), e);
                }
            }
        });
    }


    /**
     * Limits the tab width when the tabs don't fit in the tab pane width.
     */
    private void initTabPaneDesign() {

        // Queued again on the FX thread so the measurement runs after the current event handling
        // has finished.
        Platform.runLater(() -> {

            //Define float to know the globals tabs size
            double tabsWidth = 0.0;
            // Collects every node carrying the terms-and-conditions-tab style class in the tab
            // pane; their summed widths are compared with the pane's preferred width.
            Set<Node> tabs = termsAndConditionsPopupTabPane.lookupAll(".terms-and-conditions-tab");

            for (Node tab : tabs) {
                // Width is taken from bounds transformed into scene coordinates.
                tabsWidth += tab.localToScene(tab.getBoundsInLocal()).getWidth();
            }

            logger.debug("Tab width = {}", tabsWidth);
            logger.debug("TabPane pref width : {}", termsAndConditionsPopupTabPane.getPrefWidth());

            // We truncate tab if there is not enough space to display every tab horizontally, evenly distributed
            if ((termsAndConditionsPopupTabPane.getTabMinWidth() != termsAndConditionsPopupTabPane.getTabMaxWidth())
                    && tabsWidth > termsAndConditionsPopupTabPane.getPrefWidth()) {
                logger.debug("Detected too large TabPane ({} px to display, {} px available. Truncating tabs ...", tabsWidth, termsAndConditionsPopupTabPane.getPrefWidth());
                int numberOfTabs = termsAndConditionsPopupTabPane.getTabs().size();

                // Splits the preferred width, minus padding between tabs, evenly: with a preferred
                // width of 700 and 4 tabs, (700 - 40 * 3) / 4 gives 145 pixels per tab.
                double tabMaxWidth = (termsAndConditionsPopupTabPane.getPrefWidth() - TAB_PADDING * (numberOfTabs - 1)) / numberOfTabs;

                logger.debug("Apply {} max width for each tab", tabMaxWidth);
                termsAndConditionsPopupTabPane.setTabMaxWidth(tabMaxWidth);

            }
        });
    }

}
