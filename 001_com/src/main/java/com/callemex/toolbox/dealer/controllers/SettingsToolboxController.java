/*
 * Drives the settings cell where the user edits the local cache folder and the R-Box address, and
 * checks whether R-Box, the Okta identity provider and VCPS can be reached. Services come from the
 * global Guice injector in initialize(), which must run before initComponentsToolboxCell(). That
 * method needs setEntity() first, because it binds both text fields two-way to the entity's
 * properties and shares the entity's changed flag. A folder pick or any text edit sets that flag.
 * The test button resets the notification area, posts a success or error notification with a
 * matching backend log entry, then refreshes the three status icons.
 */
package com.callemex.toolbox.dealer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.entity.settings.SettingsToolboxCellEntity;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.dealer.service.IAuthenticationOktaService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.rbox.IRboxService;
import com.callemex.toolbox.dealer.service.vcps.IAccessVcpsService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;

/**
 * controller for Settings screen.
 *
 */
public class SettingsToolboxController extends AbstractController {

    @FXML
    private Button settingsSelectFolderButtonId;
    @FXML
    private Label settingsCachePathDescriptionLabel;
    @FXML
    private Label settingsRboxUrlLabel;
    @FXML
    private TextField settingsRboxUrlId;
    @FXML
    private Label settingsCachePathLabel;
    @FXML
    private Label settingsRboxUrlDescriptionLabel;
    @FXML
    private TextField settingsLocalCachePathId;
    @FXML
    private Button settingsTestConnectionRBoxButtonId;
    @FXML
    private Label rboxConnectivityLabel;
    @FXML
    private ImageView rboxConnectivityImageView;
    @FXML
    private Label vcpsConnectivityLabel;
    @FXML
    private ImageView vcpsConnectivityImageView;
    @FXML
    private Label idpRnetConnectivityLabel;
    @FXML
    private ImageView idpOktaConnectivityImageView;
    /**
     * Set in initialize() and used only to ask whether the identity provider answers.
     */
    private IAuthenticationOktaService authenticationOktaService;

   

	private IAccessVcpsService accessVcpsService;
    /**
     * Must be set before initComponentsToolboxCell(), which reads its changed flag and binds the
     * text fields to its path and URL properties.
     */
    private SettingsToolboxCellEntity entity;
    private IRboxService rboxService;
    /**
     * Holds the same property object the entity returns, so setting it to true here marks the
     * entity itself as modified.
     */
    private BooleanProperty changed;
    /**
     * Read from the settings language preference in initComponentsToolboxCell() and used for the
     * settings texts and notifications; the three connectivity labels set in initialize() use
     * getCodeUserLanguage() instead.
     */
    private String screenLanguage;
    /**
     * The R-Box counts as reachable when this file is reported available at the configured
     * address.
     */
    private static final String PRODUCT_CATALOG_XML = "productcatalog.xml";
    /**
     * Source tag sent with every backend log entry produced by the R-Box connection test.
     */
    private static final String TEST_CONNECTION_RBOX_CONFIGURATION = "SettingsToolboxController.testConnectionRBoxConfiguration";
    /**
     * Both status icons are loaded once per controller through the thread's context class loader
     * and reused by setConnectionIconStatus().
     */
    private final Image successConnectionImage = new Image(Thread.currentThread().getContextClassLoader()
        .getResourceAsStream("com/callemex/toolbox/dealer/images/success-icon.png"));
    private final Image failureConnectionImage = new Image(Thread.currentThread().getContextClassLoader()
        .getResourceAsStream("com/callemex/toolbox/dealer/images/failure-icon.png"));

    public SettingsToolboxCellEntity getEntity() {
        return entity;
    }

    public void setEntity(SettingsToolboxCellEntity entity) {
        this.entity = entity;
    }

    /**
     * initialize.
     */
    public void initialize() {
        // As an FXML controller's initialize(), this runs after the @FXML fields are injected, so
        // the labels below already exist. The services fetched here, including the inherited
        // settingsService and logBackendService, are the ones the methods below rely on.
        final Injector injector = GuiceInjector.getGlobalInjector();
        settingsService = injector.getInstance(ISettingsService.class);
        logBackendService = injector.getInstance(ILogBackendService.class);
        rboxService = injector.getInstance(IRboxService.class);
        authenticationOktaService = injector.getInstance(IAuthenticationOktaService.class);
        accessVcpsService= injector.getInstance(IAccessVcpsService.class);
        idpRnetConnectivityLabel.setText(getMessage("screen.authentificationrnet.connectivity.rnet", getCodeUserLanguage()));
        vcpsConnectivityLabel.setText(getMessage("screen.authentificationrnet.connectivity.vcps", getCodeUserLanguage()));
        rboxConnectivityLabel.setText(getMessage("screen.authentificationrnet.connectivity.plugnconnect", getCodeUserLanguage())); 
    }

    /**
     * Initialisation SettingsToolboxCell component.
     */
    public void initComponentsToolboxCell() {
        // Initialization
        screenLanguage = settingsService.getCodeLanguagePrefrence();
        changed = entity.getChanged();
        // Binding
        Bindings.bindBidirectional(settingsLocalCachePathId.textProperty(), entity.getSettingsLocalCachePathId());
        Bindings.bindBidirectional(settingsRboxUrlId.textProperty(), entity.getSettingsRboxUrlId());
        // Listeners are added only after binding, so the initial copy of the entity values into
        // the fields does not set the changed flag.
        initListeners();
        initMessage();
    }

    /**
     * Initialization of the listeners.
     */
    private void initListeners() {
        settingsSelectFolderButtonId.setOnAction(event -> {
            logger.info("Click on pick folder button .......");
            final DirectoryChooser directoryChooser = new DirectoryChooser();
            final File selectedDirectory = directoryChooser.showDialog(settingsSelectFolderButtonId.getScene().getWindow());
            // Cancelling the dialog returns null and leaves the path untouched. A chosen folder's
            // absolute path is written into the field, which also triggers the text listener
            // below.
            if (selectedDirectory != null) {
                settingsLocalCachePathId.setText(selectedDirectory.getAbsolutePath());
            }
            changed.setValue(true);
        });

        settingsTestConnectionRBoxButtonId.setOnAction(event -> {
            logger.info("Click on  button test connection RBox screen settings ......");
            // The notification area is reset first, then the configuration test posts its
            // notification and log entry, then the icons are refreshed. As a result, the R-Box
            // file check runs twice on each click.
            initNotificationArea();
            testConnectionRBoxConfiguration();
            testConnectivity();
        });

        // Any later change to the text marks the settings as changed, whether it is typed, set by
        // the folder dialog or pushed from the entity through the binding.
        settingsLocalCachePathId.textProperty().addListener((observable, oldValue, newValue) -> {
            changed.setValue(true);
        });
        settingsRboxUrlId.textProperty().addListener((observable, oldValue, newValue) -> {
            changed.setValue(true);
        });
    }

    /**
     * Checks R-Box, Idp/Okta and VCPS availability and updates the status icons.
     */
    public void testConnectivity() {
    	// Only the R-Box check is wrapped. An exception there is logged and leaves its icon
    	// unchanged, and the Okta and VCPS checks below still run.
    	try {
            String rboxURL = settingsRboxUrlId.getText();
            boolean rboxServiceAvailable = rboxService.isFileAvailable(rboxURL, PRODUCT_CATALOG_XML, true);
            logger.info("Rbox is avalaible : {}", rboxServiceAvailable);
            setConnectionIconStatus(rboxConnectivityImageView, rboxServiceAvailable);
        } catch (Exception e) {
            logger.error("Error getting availability of Rbox", e);
        }

        boolean oktaServiceAvailable = authenticationOktaService.isServiceAvailable();
        logger.info("Idp/Okta is avalaible : {}", oktaServiceAvailable);
        setConnectionIconStatus(idpOktaConnectivityImageView, oktaServiceAvailable);

       // VCPS is probed with the Okta token that the shared Context holds for the preferred
       // region.
       OktaTokenModel oktaTokenModel = Context.getInstance().getOktaTokenModelMap().get(Context.getInstance().getPreferredRegion());
        boolean vcpsSericeAvailable = accessVcpsService.isServiceAvailable(oktaTokenModel);
        logger.info("Vcps is avalaible : {}", vcpsSericeAvailable);
        setConnectionIconStatus(vcpsConnectivityImageView, vcpsSericeAvailable);

    }
    /**
     * Fix the right picture indication to the user : success or fail.
     *
     * @param imageView {@link ImageView}
     * @param isSuccess true on success
     */
    private void setConnectionIconStatus(final ImageView imageView, boolean isSuccess) {
        // On success the icon is the success image at width 40, on failure the failure image at
        // width 33. For example, an availability of false gives failure-icon.png at width 33.
        imageView.setImage(isSuccess ? successConnectionImage : failureConnectionImage);
        imageView.setFitWidth(isSuccess ? 40 : 33);
    }

    /**
     * Method to test the connection RBOX configuration.
     */
    private void testConnectionRBoxConfiguration() {
        // A true result gives a success notification and an INFO log entry, and false gives an
        // error notification logged with code 0024. A ToolboxException is reported as an undefined
        // R-Box address with code 0036. Other exceptions are not caught here and reach the button
        // handler.
        try {
            final String rboxURL = settingsRboxUrlId.getText();
            final boolean statusOK = rboxService.isFileAvailable(rboxURL, PRODUCT_CATALOG_XML, true);
            if (statusOK) {
                showNotificationArea(AbstractController.Notification.SUCCESS, 
                		getMessage("screen.settings.test.connection.rbox.succes", screenLanguage));
                final String message = "The connection to the R-Box was successful";
                sendLogbackEnd(LogTypeEnum.INFO, message, TbxLogEventTypeEnum.SETTINGS, "msg.general.info", TbxComTagEnum.TBX_RBOX, TEST_CONNECTION_RBOX_CONFIGURATION);
            } else {
                showNotificationArea(AbstractController.Notification.ERROR, 
                		getMessage("screen.settings.error.test.connection.rbox.failed", screenLanguage));
                final String message = "Sorry, there is no connection to the R-Box. Please retry later. (0024)";
                sendLogbackEnd(LogTypeEnum.ERROR, message, TbxLogEventTypeEnum.SETTINGS, "error.no.connection.0024", TbxComTagEnum.TBX_RBOX, TEST_CONNECTION_RBOX_CONFIGURATION);
            }
        } catch (final ToolboxException e) {
            logger.debug("R-Box url invalid :  {}", e);
            final String message = "There is no connection to the R-Box as the address has not been defined. Please go to Settings and define the R-Box address. (0036)";
            sendLogbackEnd(LogTypeEnum.ERROR, message, TbxLogEventTypeEnum.SETTINGS, "error.rbox.url.0036", TbxComTagEnum.TBX_RBOX, TEST_CONNECTION_RBOX_CONFIGURATION);
            showNotificationArea(AbstractController.Notification.ERROR, 
            		getMessage("login.error.verification.startup.rbox.connexion", screenLanguage));
        }
    }

    /**
     * initialisation of the message.
     */
    private void initMessage() {
        settingsCachePathLabel.setText(getMessage("screen.settings.cache.path.label", screenLanguage));
        settingsCachePathDescriptionLabel.setText(getMessage("screen.settings.cache.path.description", screenLanguage));
        // This INFO entry goes to the backend log every time the cell's components are
        // initialised.
        final String message = "A cache folder will be set up (at least 20GB of space required)";
        sendLogbackEnd(LogTypeEnum.INFO, message, TbxLogEventTypeEnum.SETTINGS, "msg.general.info", TbxComTagEnum.TBX_TBX, "SettingsToolboxController.initMessage");
        settingsRboxUrlLabel.setText(getMessage("screen.settings.rbox.url.label", screenLanguage));
        settingsRboxUrlDescriptionLabel.setText(getMessage("screen.settings.rbox.url.description", screenLanguage));
        settingsTestConnectionRBoxButtonId.setText(getMessage("screen.settings.rbox.button.test.connection", screenLanguage));
        settingsSelectFolderButtonId.setText(getMessage("screen.common.button.select.folder", screenLanguage));
    }

    /**
     * Set the components for the footer notification area.
     *
     * @param genericNotificationArea                         the general GridPane
     * @param textFlowGenericNotificationIdProgressIndicator  the general ProgressIndicator
     * @param textFlowGenericNotificationIdText               the general TextFlow
     * @param textFlowGenericNotificationIdCloseButton        the general close Button
     */
    public void setNotificationAreaComponents(final GridPane genericNotificationArea,
                                              final ProgressIndicator textFlowGenericNotificationIdProgressIndicator,
                                              final TextFlow textFlowGenericNotificationIdText,
                                              final Button textFlowGenericNotificationIdCloseButton) {
        // Stores the caller's footer controls in fields inherited from AbstractController,
        // replacing whatever those fields held.
        gridPaneGenericNotificationId = genericNotificationArea;
        this.textFlowGenericNotificationIdCloseButton = textFlowGenericNotificationIdCloseButton;
        this.textFlowGenericNotificationIdText = textFlowGenericNotificationIdText;
        this.textFlowGenericNotificationIdProgressIndicator = textFlowGenericNotificationIdProgressIndicator;
    }
}
