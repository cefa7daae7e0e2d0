/*
 * JavaFX controller for the screen where a user looks up available updates by VIN, or in OTS mode
 * by OTS number, criteria and model, picks updates and a USB drive, and downloads the updates to
 * the drive. Searches and downloads run as javafx.concurrent Tasks on daemon threads, and their
 * results reach the UI through Platform.runLater or the Task callbacks. Screen state lives in
 * boolean properties wired by bindings into button states and into a set of message keys shown in
 * the information area. Vehicles, selected updates, the processing flag and modality are shared
 * through the Context singleton. initUpdatesListView must run after the scene is built, because it
 * calls the init methods in the order their bindings and listeners need.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.controllers.popup.warning.WarningPopupManager;
import com.callemex.toolbox.dealer.entity.UpdateListEntity;
import com.callemex.toolbox.dealer.entity.UpdateListRootExpandAllEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootVinEntity;
import com.callemex.toolbox.dealer.graphics.UpdatesListTreeCell;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.FileSize;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.dealer.service.IArchiveService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IOtsService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.updates.download.ICommonUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.IUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.list.IUpdatesListService;
import com.callemex.toolbox.dealer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.UsbDeviceUsage;
import com.callemex.toolbox.transverse.model.okta.OktaBrand;
import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.callemex.toolbox.transverse.service.IVinHistoryService;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Side;
import javafx.scene.CacheHint;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Callback;

import javax.inject.Inject;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.sf.sevenzipjbinding.ArchiveFormat;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class UpdatesListController extends AbstractController {

    /**
     * Checked only in validateVinEditor. The VIN must be exactly 17 uppercase letters or digits.
     * The input listener upper-cases and truncates the text first, so typed lowercase still
     * passes, while "VF1" or any text with a dash fails.
     */
    private static final String VIN_INPUT_REGEX = "^[A-Z0-9]{17}$";

    /**
     * Cut-off used by the VIN text listener. It matches the 17 characters the regex requires, so
     * the editor can never hold a string too long to validate.
     */
    private static final int MAX_VIN_LENGTH = 17;
    /**
     * The OTS editor is truncated to this length. Criteria codes are fetched only once the text is
     * exactly this long, and validateOtsInputSearch rejects any other length.
     */
    private static final int MAX_OTS_LENGTH = 4;

    /** Margin ratio to keep when estimating total size of updates. */
    private static final double SPACE_ESTIMATION_MARGIN = 0.03;

    /**
     * Upper bound on rows in the VIN suggestion popup. With 20 history entries, only the first 15
     * after the relevance sort are shown.
     */
    private static final int MAX_ENTRIES = 15;

    /**
     * Message key compared with the failed download task's exception message. On a match, the
     * translated text goes to the USB error label under the drive selector instead of the
     * notification area.
     */
    private static final String NO_PERMISSION_WRITE_USB_TOOLBOX_EXCEPTION = "screen.updateslist.download.usbchecks.nowritepermission";

    /**
     * Used both as the file name inside the cache "datas" folder and as the list name passed to
     * the VIN history service.
     */
    private static final String LISTOFVINS = "app-history";

    /**
     * Set to true by cancelRunningDownloads and cleared when a new download starts. The download
     * task's failure handler reads it and returns early, so a failure caused by a cancel shows no
     * error. It is volatile because it is shared between the FX thread and task callbacks.
     */
    private volatile boolean cancelling; 

    @FXML
    private GridPane updateListEmptyPlaceholderPane;

    @FXML
    private Button updateListAddButton;

    @FXML
    private TextField updateListVinEditor;

    @FXML
    private TreeView<UpdateListEntity> updateListTreeView;

    @FXML
    private Button updateListSettingsButton;

    @FXML
    private Button loginHelpButtonId;
    
    @FXML
    private GridPane updateListNotificationArea;

    @FXML
    private TextFlow updateListNotificationTextFlow;

    @FXML
    private Button updatesListDownloadButton;

    @FXML
    private TextArea updateListInformationArea;

    @FXML
    private HBox updatesListSegmentBarArea;

    @FXML
    private Pane updatesListFreeSpaceBar;

    @FXML
    private Pane updatesListUsedSpaceBar;

    @FXML
    private Pane updatesListNeededSpaceBar;
    
    @FXML
    private Pane updatesListNotEnoughSpaceBar;

    @FXML
    private Label updatesListUsbUsedSpaceLabel;

    @FXML
    private Label updatesListUsbErrorLabel;

    @FXML
    private Label updatesListUsbNeededSpaceLabel;

    @FXML
    private Label updatesListUsbNotEnoughSpaceLabel;

    @FXML
    private Button updatesListCancelButton;

    @FXML
    private ComboBox<USBStorageDevice> updatesListUsbDriveCombobox;

    @FXML
    private ProgressBar updatesListProgressBar;

    @FXML
    private Text updatesListProcessMessage;

    @FXML
    private Label updateListLabelStep5;

    @FXML
    private Label updateListLabelStep2;

    @FXML
    private Label updateListLabelStep1;

    @FXML
    private Label updateListLabelStep4;

    @FXML
    private Label updateListLabelStep3;

    @FXML
    private Label updateListLabelAppName;

    @FXML
    private HBox hboxHeadDisplayMap;

    @FXML
    private Button updatesListFormatButton;

    @FXML
    private ProgressIndicator updatesListUsbProgressIndicator;

    @FXML
    private ColumnConstraints updateListHeaderContraintsVin;

    @FXML
    private HBox hboxHeadDisplaySearchOTS;

    @FXML
    private ComboBox<String> updateListOtsCriteriaSelect;

    @FXML
    private ComboBox<String> updateListOtsModelSelect;

    @FXML
    private Button updateListOtsButton;

    @FXML
    private TextField updateListOtsEditor;

    @FXML
    private Pane logoBrand;

    private IUpdatesListService updatesListService;

    private IUsbDriveService usbDriveService;
    
    private IOtsService otsService;

    /**
     * Red error popup built by initValidators and filled by validateVinEditor. Auto-hide and
     * hide-on-escape are off, so it stays until the next keystroke or the next validation hides
     * it.
     */
    private ContextMenu updateListVinValidator;

    /**
     * Language code read from settings at the start of initUpdatesListView. Every getMessage
     * lookup in this class passes it, so it is null until that method runs.
     */
    private String screenLanguage;

    /**
     * True after usbSelected completes for a device. It is reset when the combo selection is
     * cleared or the drive disappears, and after every download. It gates the download button and
     * several information messages.
     */
    private BooleanProperty selectedUsbDrive = new SimpleBooleanProperty(false);

    /**
     * Written only by checkUsbEnoughSpace's success handler, as needed bytes strictly below free
     * bytes.
     */
    private BooleanProperty enoughSpaceOnUsbDrive = new SimpleBooleanProperty(false);

    /**
     * Combo created once by initUsbCombobox to replace the FXML combo. postDownloadProcess clears
     * its selection.
     */
    private ComboBox<USBStorageDevice> newUpdatesListUsbDriveCombobox;

    /**
     * True while at least one update is selected. The selection listeners and the reset paths
     * after search, close and download keep it in step with Context's selected list.
     */
    private BooleanProperty selectedUpdate = new SimpleBooleanProperty(false);

    /**
     * Computed once during field initialization by scanning Context for downloaded updates whose
     * confirmation is still false. It is raised again after each successful VIN-mode download and
     * cleared when initUpdatesListView is called with isDismiss.
     */
    private BooleanProperty expectingUpdateConfirmation = new SimpleBooleanProperty(existUpdateToConfirm());

    /**
     * Starts from whether Context already holds vehicles. It becomes true after each search and is
     * recomputed from the tree's children when a vehicle is closed.
     */
    private BooleanProperty existVin = new SimpleBooleanProperty(!Context.getInstance().currentListOfVehicles().isEmpty());

    /**
     * True from the moment addVin or addOts starts until the search result has been built. It
     * drives the "search in progress" message and suppresses the "no VIN" one.
     */
    private BooleanProperty searchInProgress = new SimpleBooleanProperty(false);

    /**
     * True while some selected update carries the last-but-one warning. When one such update is
     * unselected, the VIN selection listener rescans the remaining selection.
     */
    private BooleanProperty selectedLastButOneUpdate = new SimpleBooleanProperty(false);

    private IUpdatesDownloadService updatesDownloadService;

    private ICommonUpdatesDownloadService commonUpdatesDownloadService;

    /**
     * Each show* property is bound in initInformationAreaBindings. Its listener adds or removes
     * one message key in informationMessages.
     */
    private BooleanProperty showNoUsbMessage = new SimpleBooleanProperty(false);

    private BooleanProperty showNoVinSelected = new SimpleBooleanProperty(false);

    private BooleanProperty showSearchInProgress = new SimpleBooleanProperty(false);

    private BooleanProperty showUpdateToSelect = new SimpleBooleanProperty(false);

    private BooleanProperty showNotEnoughSpace = new SimpleBooleanProperty(false);

    private BooleanProperty showDownloadInProgress = new SimpleBooleanProperty(false);

    private BooleanProperty showDownloadEnded = new SimpleBooleanProperty(false);

    private BooleanProperty showNoUsbExpectedConfirmation = new SimpleBooleanProperty(false);

    private BooleanProperty showExistUsbExpectedConfirmation = new SimpleBooleanProperty(false);

    private BooleanProperty showLastButOneSelected = new SimpleBooleanProperty(false);
    
    private BooleanProperty showUnsupportedFormatMessage = new SimpleBooleanProperty(false);
    
    /**
     * Keys of the messages currently shown in the information area. Being a set, adding the same
     * key twice has no effect. The displayed order follows HashSet iteration, not insertion order.
     */
    private ObservableSet<String> informationMessages = FXCollections.observableSet(new HashSet<>());

    /**
     * Bound to a download monitor's message while a download runs. Its listener adds the new
     * non-blank text to informationMessages and removes the old text once the value goes blank.
     */
    private StringProperty messageOnInformationAreaDuringProcess = new SimpleStringProperty("");

    private ILocalCacheService localCacheService;

    /**
     * Suggestion popup shown under the VIN header box. populatePopup fills it, and focus changes,
     * blank input or an empty history hide it.
     */
    private ContextMenu entriesPopup = new ContextMenu();

    /**
     * Replaced in initUpdatesListView by the list the VIN history service loads from the cache, in
     * VIN mode only. Suggestions read it and successful searches append to it.
     */
    private ObservableList<VinHistoryModel> vinHistoryList = FXCollections.observableArrayList();

    /**
     * Updates flagged as downloading when the download button is pressed. postDownloadProcess
     * resets each of them and then empties the list, so a later run starts clean.
     */
    private List<UpdatesListDescriptionEntity> updatedEntitiesList = new ArrayList<>();

    private IVinHistoryService vinHistoryService;

    /**
     * Device currently chosen for the download. It is set by usbSelected and the combo focus
     * listener, and nulled when the drive is deselected or removed.
     */
    private ObservableUsbDevice selectedUsbDeviceProperty = new ObservableUsbDevice();

    /**
     * Starts at "FAT32" so the wrong-format binding is false before any drive has been inspected.
     * usbSelected and resetSelectedUsbDrive overwrite it with the detected partition type.
     */
    private StringProperty selectedUsbPartitionFormat = new SimpleStringProperty("FAT32");

    /**
     * True unless the partition type equals FAT32 or MSDOS, ignoring case. For example "NTFS"
     * gives true and "msdos" gives false. When true, the download button is hidden and the format
     * button and unsupported-format message appear.
     */
    private BooleanBinding wrongParititionFormatState = selectedUsbPartitionFormat.isNotEqualToIgnoreCase("FAT32").and(
            selectedUsbPartitionFormat.isNotEqualToIgnoreCase("MSDOS"));

    private Scene currentScene;

    private IArchiveService archiveService;

    /**
     * When a VIN search fails with this key, addVin shows the translated text as a success
     * notification rather than an error.
     */
    private static final String NO_NEW_UPDATE_MESSAGE_KEY = "message.error.cvc.303001014";
    private static final String CCSTYPE_NOT_SUPPORTED = "screen.error.message.ccstype.not.supported";

    /**
     * Style classes that pick the header logo. initLogoBrand removes the other classes before
     * adding one, so exactly one of the three brand logos is applied.
     */
    private static final String LOGO_BRAND_ALLIANCE = "logoBrandAlliance";
    private static final String LOGO_BRAND_RENAULT = "logoBrandRenault";
    private static final String LOGO_BRAND_NISSAN = "logoBrandNissan";
    private static final String LOGO_BRAND_MITSUBISHI = "logoBrandMitsubishi";

    /**
     * All collaborators come from the injector. settingsService and logBackendService are assigned
     * to fields inherited from AbstractController, which getMessage, sendLogbackEnd and the
     * language lookup rely on.
     */
    @Inject
    public UpdatesListController(ISettingsService settingsService, IUpdatesListService updatesListService, IUsbDriveService usbDriveService,
            IUpdatesDownloadService updatesDownloadService, ILogBackendService logBackendService, ILocalCacheService localCacheService,
            IVinHistoryService vinHistoryService, IArchiveService archiveService, IOtsService otsService,
            ICommonUpdatesDownloadService commonUpdatesDownloadService) {
        this.settingsService = settingsService;
        this.updatesListService = updatesListService;
        if (this.usbDriveService == null) {
            this.usbDriveService = usbDriveService;
        }
        this.updatesDownloadService = updatesDownloadService;
        this.logBackendService = logBackendService;
        this.localCacheService = localCacheService;
        this.vinHistoryService = vinHistoryService;
        this.archiveService = archiveService;
        this.otsService = otsService;
        this.commonUpdatesDownloadService = commonUpdatesDownloadService;
    }

    public void initialize() {
        if (updateListLabelAppName != null) {
            updateListLabelAppName.setText(getConfig().getProperty("app.name"));
        }
    }

    /**
     * Init UpdatesListView after scene initialization.
     *
     * @param updatesListManager the manager for this screen.
     * @param reloadSearch boolean to know if we research vin.
     * @param updateReportError to show error.
     * @param isDismiss for confirm update.
     */
    public void initUpdatesListView(UpdatesListManager updatesListManager, boolean reloadSearch, String updateReportError, boolean isDismiss) {
        // The scene is kept so background tasks and the download service can use it after this
        // method returns.
        currentScene = updatesListManager.getScene();
        screenLanguage = settingsService.getCodeLanguagePrefrence();

        // Binding modality screen
        genericModalRegion.visibleProperty().bind((ObservableValue) Context.getInstance().enableModalityProperty());

        if (Context.getInstance().getOktaTokenModelMap().isEmpty() && !Context.getInstance().isModeConnexionOTS()) {
            /* Authentication screen case : no cached token and not in OTS mode */
            AuthentificationOktaManager authentificationOktaManager = new AuthentificationOktaManager(updatesListManager.getScene());
            authentificationOktaManager.showAuthentificationOktaScreen(screenLanguage, null);
        } else {
            // The order matters. The layout mode is fixed first. Validators exist before the
            // listeners that hide them. The tree root is created before showVehicles appends to
            // it. The footer bindings, including initInformationArea, are set before vehicles can
            // change selection state.
            initScreenVinorOts();

            initNotificationArea();
            initValidators();
            initListeners(updatesListManager);
            initTreeView(updatesListManager);

            initFooter();
            showVehicles();
            initAppStep();

            initLogoBrand();

            // VIN history is only used for VIN suggestions, so it is not loaded in OTS mode. If
            // the XML cannot be read, the empty list created at field initialization stays in
            // place.
            if (!Context.getInstance().isModeConnexionOTS()) {
                try {
                    vinHistoryList = vinHistoryService.initializeObservableListVins(new File(
                            localCacheService.getFolderFromCache(CacheFolder.datas), LISTOFVINS), LISTOFVINS);
                } catch (JAXBException e) {
                    logger.debug("Impossible to find the XML file.", e);
                }
            }

            Map<String, UpdatesListRootEntity> currentListOfVehicles = Context.getInstance().currentListOfVehicles();
            // Reload path. Keys are taken in keySet order and placed in reverse. For keys [A, B,
            // C], C moves to position 0, B to 1 and A to 2, so the tree reads C, B, A from the
            // top.
            if (reloadSearch && currentListOfVehicles != null && !currentListOfVehicles.isEmpty()) {
                List<String> keyList = new ArrayList<>(currentListOfVehicles.keySet());
                // Show the vehicles in the reverse order of the map keys
                for (int i = keyList.size() - 1; i >= 0; i--) {
                    String key = keyList.get(i);
                    moveTreeViewItemPosition(key, keyList.size() - 1 - i);
                    UpdatesListRootEntity rootEntity = currentListOfVehicles.get(key);
                    try {
                        // Tree items made by showVehicles carry no listeners. Each reloaded entity
                        // gets its selection and close listeners again, and its expanded state is
                        // bound to the matching tree item. A ToolboxException for one vehicle is
                        // logged and notified, and the loop continues with the next.
                        resetSelectedUsbDrive();
                        initUpdatesListeners(rootEntity);
                        initCloseVinListener(rootEntity);
                        for (TreeItem<UpdateListEntity> treeItemCurrent : updateListTreeView.getRoot().getChildren()) {
                            if (treeItemCurrent.getValue().equals(rootEntity)) {
                                treeItemCurrent.expandedProperty().bindBidirectional(rootEntity.getExpanded());
                            }
                        }
                    } catch (ToolboxException e) {
                        logger.error("An exception has occured {}", e);
                        sendLogbackEnd(LogTypeEnum.ERROR, getMessage(e.getMessage(), screenLanguage), TbxLogEventTypeEnum.UPDATE_LIST,
                                "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UpdatesListController.initUpdatesListView");
                        showNotificationArea(Notification.ERROR, getMessage(e.getMessage(), screenLanguage));
                    }
                }
                // After reordering, the first child is the vehicle of the last key. Its VIN
                // pre-fills the editor. That setText fires the VIN text listener, which opens the
                // suggestion popup, so the popup is hidden right after.
                if (!Context.getInstance().isModeConnexionOTS()) {
                    UpdatesListRootVinEntity firstItem = (UpdatesListRootVinEntity) updateListTreeView.getRoot().getChildren().get(0)
                            .getValue();
                    String lastVinSearched = firstItem.getVehicleVinNumber();
                    updateListVinEditor.setText(lastVinSearched);
                    entriesPopup.hide();
                }
            }
            // The pending-confirmation flag was computed when the field was initialized. A dismiss
            // from the caller overrides it.
            if (isDismiss) {
                expectingUpdateConfirmation.setValue(false);
            }
            if (updateReportError != null) {
                showNotificationArea(Notification.ERROR, updateReportError);
            }
        }
        // Runs in both branches, including the authentication one. The boolean returned by the
        // inherited startup check decides whether the FXML drive combo starts disabled.
        setUsbDriveComboboxDisabled(verificationOnStartupToolBox(null));

        // Cache verification and purge run only on a fresh load, not when the screen is rebuilt to
        // reload a search. A failure is notified but does not stop the screen.
        if (!reloadSearch) {
            logger.info("Performing checks on local cache");
            try {
                localCacheService.verificationOnStartup();
                localCacheService.purgeLocalCache(1.0);
            } catch (ToolboxException e) {
                logger.error("An error has occurred during checks on local cache : {}", e);
                showNotificationArea(AbstractController.Notification.ERROR, getMessage(e.getMessage(), screenLanguage));
            }
        }
    }

    /**
     * The brand comes from Context. Any brand other than NISSAN or MITSUBISHI gets the Renault
     * logo. The alliance class is only ever removed here.
     */
    private void initLogoBrand() {
        if (Context.getInstance().getBrand().equals(OktaBrand.NISSAN)){
            logoBrand.getStyleClass().removeAll(LOGO_BRAND_ALLIANCE,LOGO_BRAND_RENAULT,LOGO_BRAND_MITSUBISHI);
            logoBrand.getStyleClass().add(LOGO_BRAND_NISSAN);
        } else if (Context.getInstance().getBrand().equals(OktaBrand.MITSUBISHI)){
            logoBrand.getStyleClass().removeAll(LOGO_BRAND_ALLIANCE,LOGO_BRAND_RENAULT,LOGO_BRAND_NISSAN);
            logoBrand.getStyleClass().add(LOGO_BRAND_MITSUBISHI);
        } else{
            logoBrand.getStyleClass().removeAll(LOGO_BRAND_ALLIANCE,LOGO_BRAND_MITSUBISHI,LOGO_BRAND_NISSAN);
            logoBrand.getStyleClass().add(LOGO_BRAND_RENAULT);
        }
    }

    /**
     * OTS mode hides the VIN header box and pins the header column to 44 px by setting its min,
     * pref and max widths. VIN mode hides the OTS search box instead.
     */
    private void initScreenVinorOts() {
        if (Context.getInstance().isModeConnexionOTS()) {
            hboxHeadDisplayMap.setVisible(false);
            updateListHeaderContraintsVin.setMaxWidth(44.0);
            updateListHeaderContraintsVin.setMinWidth(44.0);
            updateListHeaderContraintsVin.setPrefWidth(44.0);
        } else {
            hboxHeadDisplaySearchOTS.setVisible(false);
        }
    }
    
    /**
     * Moves the tree item of the given VIN or OTS to the given position.
     * 
     * @param vinOrOts vin or ots to be processed
     * @param position position a integer.
     */
    private void moveTreeViewItemPosition(String vinOrOts, int position) {

        TreeItem<UpdateListEntity> itemToMove = null;
        
        // Every root child is cast to the OTS or the VIN root type according to the current mode.
        // The first child whose number equals the argument is chosen.
        for (TreeItem<UpdateListEntity> treeItem : updateListTreeView.getRoot().getChildren()) {
            /*check the current mode => specific behavior*/
            if (Context.getInstance().isModeConnexionOTS()) {
                final UpdatesListRootOtsEntity rootEntity = (UpdatesListRootOtsEntity) treeItem.getValue();
                if (rootEntity.getVehicleOtsNumber().equals(vinOrOts)) {
                    itemToMove = treeItem;
                    break;
                }
            } else {
                final UpdatesListRootVinEntity rootEntity = (UpdatesListRootVinEntity) treeItem.getValue();
                if (rootEntity.getVehicleVinNumber().equals(vinOrOts)) {
                    itemToMove = treeItem;
                    break;
                }
            }
        }
        //c'est ici qu il faut gerer le deplacement a partir de la position du vin ou de la ref ots
        if (itemToMove != null) {
            updateListTreeView.getRoot().getChildren().remove(itemToMove);
            updateListTreeView.getRoot().getChildren().add(position, itemToMove);
            // The last-root marker and the connecting lines depend on order, so they are
            // recomputed after a move.
            showLineTreeView(updateListTreeView.isShowRoot());
        }       
    }    

    /**
     * Builds one progress monitor for one update. Non-empty progress messages are copied to the
     * update's message property on the FX thread. The update's progress property follows the
     * monitor. The footer's text and progress bar are unbound, reset and rebound to this update,
     * and the information-area message is bound to the monitor.
     */
    private TaskMonitoringBean getTaskMonitoringBean(StringProperty processMessageComponent, DoubleProperty progressBar,
            StringProperty messageOnInformationAreaDuringProcess) {
        TaskMonitoringBean monitor = new TaskMonitoringBean();
        monitor.processProgressionMessageProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            // Empty progress messages are skipped, so the last non-empty text stays visible.
            if (StringUtils.isNotEmpty(newValue)) {
                Platform.runLater(() -> processMessageComponent.setValue(newValue));
            }
        });
        progressBar.bind(monitor.processProgressionProperty());
        // A bound JavaFX property throws if set, so each footer property is unbound before it is
        // cleared and rebound.
        updatesListProcessMessage.textProperty().unbind();
        updatesListProcessMessage.textProperty().set("");
        updatesListProcessMessage.textProperty().bind(processMessageComponent);
        updatesListProgressBar.progressProperty().unbind();
        updatesListProgressBar.progressProperty().setValue(0);
        updatesListProgressBar.progressProperty().bind(progressBar);
        // bind replaces any earlier binding. When several monitors are built in a row, the
        // information area follows the last one.
        messageOnInformationAreaDuringProcess.bind(monitor.messageDuringProcessProperty());
        return monitor;
    }

    /**
     * The download button stays disabled until an update is selected, the drive has enough space
     * and a drive is selected, and it is disabled while processing. It is hidden, and takes no
     * layout space, when the partition format is unsupported or a download is running. The cancel
     * button is visible only during processing.
     */
    private void initFooter() {
        updatesListDownloadButton.disableProperty().bind(selectedUpdate.not()
                .or(enoughSpaceOnUsbDrive.not().or(selectedUsbDrive.not().or(Context.getInstance().processing()))));
        updatesListDownloadButton.visibleProperty().bind(wrongParititionFormatState.not().and(Context.getInstance().processing().not()));
        updatesListDownloadButton.managedProperty().bind(wrongParititionFormatState.not().and(Context.getInstance().processing().not()));
        updatesListCancelButton.visibleProperty().bind(Context.getInstance().processing());

        // The format button appears once a drive is selected and its format is unsupported or its
        // space is short, for example a FAT32 drive with too little space. The disable binding is
        // true only when both conditions are fine, so the button is enabled whenever it is shown.
        updatesListFormatButton.managedProperty().bind(selectedUsbDrive.and(wrongParititionFormatState.or(enoughSpaceOnUsbDrive.not())));
        updatesListFormatButton.visibleProperty().bind(selectedUsbDrive.and(wrongParititionFormatState.or(enoughSpaceOnUsbDrive.not())));
        updatesListFormatButton.disableProperty().bind(wrongParititionFormatState.not().and(enoughSpaceOnUsbDrive));
        
        updatesListProcessMessage.visibleProperty().bind(Context.getInstance().processing());
        updatesListProcessMessage.managedProperty().bind(Context.getInstance().processing());
        updatesListProcessMessage.setText("");
        updatesListProgressBar.visibleProperty().bind(Context.getInstance().processing());
        updatesListProgressBar.managedProperty().bind(Context.getInstance().processing());
        updatesListCancelButton.setText(getMessage("screen.updateslist.footer.button.cancel.label", screenLanguage).toUpperCase());
        updatesListDownloadButton
                .setText(getMessage("screen.updateslist.footer.button.download.label", screenLanguage).toUpperCase());
        // Needs screenLanguage already set, because the placeholder text of the new combo is
        // translated when it is created.
        initUsbCombobox();
        updatesListSegmentBarArea.setVisible(false);
        updatesListUsbNotEnoughSpaceLabel.setVisible(false);
        updatesListUsbNotEnoughSpaceLabel.setManaged(false);
        updatesListUsbNeededSpaceLabel.setVisible(false);
        updatesListUsbNeededSpaceLabel.setManaged(false);
        updatesListUsbUsedSpaceLabel.setVisible(false);
        updatesListUsbUsedSpaceLabel.setManaged(false);
        updatesListUsbErrorLabel.setVisible(false);
        updatesListUsbErrorLabel.setManaged(false);
        // Runs last, because its bindings reference the properties initialized above.
        initInformationArea();
    }

    /**
     * Blank or null text hides the information area instead of showing an empty box.
     */
    private void showInformation(String information) {
        if (StringUtils.isNotBlank(information)) {
            updateListInformationArea.setText(information);
            updateListInformationArea.setVisible(true);
        } else {
            updateListInformationArea.setVisible(false);
        }
    }

    /**
     * Null or blank hides the label. Only visibility is changed on that path, and the managed flag
     * keeps its last value.
     */
    private void showListUsbErrorLabel(String errorMessage) {
        if (StringUtils.isNotBlank(errorMessage)) {
            updatesListUsbErrorLabel.setText(errorMessage);
            updatesListUsbErrorLabel.setVisible(true);
            updatesListUsbErrorLabel.setManaged(true);
        } else {
            updatesListUsbErrorLabel.setVisible(false);
        }
    }

    /**
     * Only the popup is prepared here. validateVinEditor fills it each time validation fails.
     */
    private void initValidators() {
        // VIN Validator
        updateListVinValidator = new ContextMenu();
        updateListVinValidator.getStyleClass().add("context-menu-error");
        updateListVinValidator.setAutoHide(false);
        updateListVinValidator.setHideOnEscape(false);
    }

    /**
     * Registers every control handler. initValidators must run first, since the VIN listeners call
     * hide on the validator popup.
     */
    private void initListeners(UpdatesListManager updatesListManager) {
        initVinInputListener();
        initOtsInputListener();
        initOtsCriteriaSelectListener();
        initAddButtonListener();
        initupdateListOtsButtonListener();
        initSettingsButtonListener(updatesListManager);
        initHelpButtonListener(updatesListManager);
        initDownloadButtonListener(updatesListManager);
        initWarningProcessListener();
        initFormatButtonListener(updatesListManager);
        initCancelButtonListener(updatesListManager);
    }

    /**
     * Listeners are attached before bindings. Binding a property whose expression is already true
     * then fires its change listener, so messages that hold at startup appear at once.
     */
    private void initInformationArea() {
        updateListInformationArea.setVisible(false);
        initInformationAreaListeners();
        initInformationAreaBindings();
    }

    /**
     * showNoUsbMessage holds when no drive is selected and no confirmation is pending. With a
     * confirmation pending and no drive, showNoUsbExpectedConfirmation is used instead.
     */
    private void initInformationAreaBindings() {
        showNoUsbMessage.bind(selectedUsbDrive.not().and(expectingUpdateConfirmation.not()));
        showNoVinSelected.bind(existVin.not().and(searchInProgress.not()));
        showSearchInProgress.bind(searchInProgress);

        // The last-but-one warning is shown only when neither confirmation message is up and no
        // download is running.
        showLastButOneSelected.bind(showExistUsbExpectedConfirmation.not().and(showNoUsbExpectedConfirmation.not()
                        .and(selectedLastButOneUpdate.and(showDownloadInProgress.not()))));

        // "Select an update" is shown only when no earlier message applies. For example, with a
        // vehicle listed, a drive chosen, nothing ticked and no confirmation pending, it is the
        // message displayed.
        showUpdateToSelect.bind(
                showNoUsbMessage.not().and(
                showNoVinSelected.not().and(
                showSearchInProgress.not().and(
                selectedUpdate.not().and(
                expectingUpdateConfirmation.not())))));

        // Not-enough-space is reported only for a supported format, a selected drive and at least
        // one selected update. Otherwise the unsupported-format or select-update message covers
        // that state.
        showNotEnoughSpace.bind(wrongParititionFormatState.not().and(selectedUsbDrive.and(
                        showNoUsbMessage.not().and(enoughSpaceOnUsbDrive.not().and(selectedUpdate)))));

        showDownloadInProgress.bind(Context.getInstance().processing());
        showNoUsbExpectedConfirmation.bind(selectedUsbDrive.not().and(expectingUpdateConfirmation));
        showUnsupportedFormatMessage.bind(selectedUsbDrive.and(wrongParititionFormatState));
        showExistUsbExpectedConfirmation.bind(selectedUsbDrive.and(expectingUpdateConfirmation));
    }

    private void initInformationAreaListeners() {
        showNoUsbMessage.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.selectusb";
            setInformationMessage(newValue, message);
        });
        showNoVinSelected.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.novin";
            setInformationMessage(newValue, message);
        });
        showSearchInProgress.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.searchinprogress";
            setInformationMessage(newValue, message);
        });
        showUpdateToSelect.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.updatetoselect";
            setInformationMessage(newValue, message);
        });
        showNotEnoughSpace.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.notenoughspace";
            setInformationMessage(newValue, message);
        });
        showDownloadInProgress.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.updatetoselect.download.inprogress";
            setInformationMessage(newValue, message);
        });
        showDownloadEnded.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.updatetoselect.download.ended";
            setInformationMessage(newValue, message);
        });
        showNoUsbExpectedConfirmation.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.updatetoselect.usb.no.confirmation";
            setInformationMessage(newValue, message);
        });
        showExistUsbExpectedConfirmation.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.updatetoselect.usb.plugged.confirmation";
            setInformationMessage(newValue, message);
        });
        showLastButOneSelected.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.lastbutone";
            setInformationMessage(newValue, message);
        });
        showUnsupportedFormatMessage.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            String message = "screen.updateslist.footer.info.unsupported.format";
            setInformationMessage(newValue, message);
        });
        // When the value goes blank, the previous text is removed from the set. Otherwise the new
        // text is added if non-blank. These values pass through getMessage later like any other
        // key.
        messageOnInformationAreaDuringProcess.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (StringUtils.isBlank(newValue) && StringUtils.isNotBlank(oldValue)) {
                setInformationMessage(false, oldValue);
            } else {
                setInformationMessage(StringUtils.isNotBlank(newValue), newValue);
            }
        });
        // Main
        informationMessages.addListener((SetChangeListener<String>) c -> {
            StringBuilder fullMessage = new StringBuilder();
            if (!informationMessages.isEmpty()) {
                for (String message : informationMessages) {
                    if (!StringUtils.isBlank(fullMessage.toString())) {
                        fullMessage.append(System.getProperty("line.separator"));
                    }
                    fullMessage.append("> " + getMessage(message, screenLanguage));
                    sendLogbackEnd(LogTypeEnum.INFO, message, TbxLogEventTypeEnum.UPDATE_LIST, "msg.general.info", TbxComTagEnum.TBX_TBX,
                            "UpdatesListController.initInformationAreaListeners");
                }
            }
            showInformation(fullMessage.toString());
        });
    }
    
    /**
     * Only the key's presence matters. Adding a key already present, or removing one that is
     * absent, leaves the set unchanged.
     */
    private void setInformationMessage(boolean visible, String message) {
        if (visible) {
            informationMessages.add(message);
        } else {
            informationMessages.remove(message);
        }
    }    

    /**
     * The warning message can be written from download threads, so the handling is moved to the FX
     * thread. A non-blank value is shown as a translated error, and a blank one hides the
     * notification area.
     */
    private void initWarningProcessListener() {
        Context.getInstance().processWarningMessage().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                if (StringUtils.isNotBlank(newValue)) {
                    showNotificationArea(Notification.ERROR, getMessage(newValue, screenLanguage));
                } else {
                    setNotificationAreaVisible(false);
                }
            });
        });
    }

    /**
     * The download stops only if the user confirms in the warning popup. Otherwise the cancel is
     * just logged.
     */
    private void initCancelButtonListener(UpdatesListManager updatesListManager) {
        updatesListCancelButton.setOnAction(event -> {
            logger.info("Cancel requested !");
            WarningPopupManager manager = new WarningPopupManager(updatesListManager.getScene());
            boolean confirmCancel = manager.showWarningPopup(screenLanguage, updatesListManager.getScene(),
                    Context.getInstance().enableModalityProperty(), "screen.popup.warning.title", "screen.popup.warning.description");
            if (confirmCancel) {
                cancelRunningDownloads();
            } else {
                logger.info("Cancel aborted");
            }
        });
    }

    /**
     * The flag is raised before calling the service, so the task's failure handler, which may fire
     * because of the cancel, skips its error handling. Controls are re-enabled on the FX thread,
     * and postDownloadProcess(false) marks every in-flight update as not downloaded.
     */
    private void cancelRunningDownloads() {
        cancelling = true;
        try {
            updatesDownloadService.cancelRunningDownloads(currentScene);
        } catch (ToolboxException e) {
            logger.error("An error has occurred during cancel download : {}", e);
            showNotificationArea(Notification.ERROR, getMessage(e.getMessage(), screenLanguage));
        }
        Platform.runLater(() -> {
            setComponentsDisabled(false);
            updateListTreeView.refresh();
        });
        postDownloadProcess(false);
    }

    private void initDownloadButtonListener(UpdatesListManager updatesListManager) {
        // Each selected update is marked as downloading and copied into updatedEntitiesList, so
        // the post-download reset knows which entities to restore. The settings button and drive
        // combo are disabled before the daemon thread starts.
        updatesListDownloadButton.setOnAction(event -> {
            cancelling = false;
            // Init download mode in progress
            for (UpdatesListDescriptionEntity update : Context.getInstance().getListSelectedUpdates()) {
                update.setDownloading(true);
                update.itemProcessing().setValue(true);
                updatedEntitiesList.add(update);
            }
            setComponentsDisabled(true);
            updateListTreeView.refresh();
            Task<String> task = getDownloadTask();
            task.setOnSucceeded(workerEvent -> {
                sendLogbackEnd(LogTypeEnum.INFO, "Download completed", TbxLogEventTypeEnum.UPDATE_LIST, "msg.general.info",
                        TbxComTagEnum.TBX_TBX, "UpdatesListController.initDownloadButtonListener");
                postDownloadProcess(true);
            });
            // The reset runs before the cancel check, so a cancelled download still restores the
            // items. The error is then routed by exception key: no write permission goes to the
            // USB error label, a non-empty drive opens the format popup, any other
            // ToolboxException goes to the notification area, and anything else shows the generic
            // technical error.
            task.setOnFailed(errorEvent -> {
                postDownloadProcess(false);
                if (cancelling) {
                    return;
                }
                if (task.getException() instanceof ToolboxException) {
                    String exceptionMessage = task.getException().getMessage();
                    String message = getMessage(exceptionMessage, screenLanguage);
                    if (StringUtils.isNotBlank(exceptionMessage)
                            && NO_PERMISSION_WRITE_USB_TOOLBOX_EXCEPTION.equals(exceptionMessage)) {
                        showListUsbErrorLabel(message);
                    } else if (StringUtils.isNotBlank(exceptionMessage)
                            && "screen.updateslist.download.usbchecks.notempty".equals(exceptionMessage)) {
                        if(selectedUsbDeviceProperty.getValue() != null) {
                        	logger.info("{} must be formatted",selectedUsbDeviceProperty.getValue().getDeviceName());
                        	// The device is copied into a fresh holder for the popup. The format
                        	// button, by contrast, passes the shared selectedUsbDeviceProperty.
                        	ObservableUsbDevice usb = new ObservableUsbDevice();
                        	usb.setValue(selectedUsbDeviceProperty.getValue());
                        	FormatUsbManager formatUsbManager = new FormatUsbManager(updatesListManager.getScene());
                        	formatUsbManager.showFormatUsbPopup(screenLanguage, Context.getInstance().enableModalityProperty(), event, usb);
                        	if (formatUsbManager.isSuccessFormating()) {
                        		logger.info("{} successfully formated",usb.getValue().getDeviceName());
                        	}
                        } else {
                        	logger.error("No USB selected ! Unable to format");
                        }
                    } else {
                        showNotificationArea(Notification.ERROR, message);
                    }
                } else {
                    logger.error("An exception is occured : {}", task.getException());
                    showNotificationArea(Notification.ERROR, getMessage("toolbox.technical.error", screenLanguage));
                }
            });
            // A daemon thread does not keep the JVM running if the application exits during a
            // download.
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
        });

    }
    
    /**
     * Opens the format popup with the shared device holder. Without a selected device, only an
     * error is logged.
     */
    private void initFormatButtonListener(UpdatesListManager updatesListManager) {
        updatesListFormatButton.setOnAction(event -> {
            logger.info("Click on format USB button");
            if(selectedUsbDeviceProperty.getValue() != null) {        	
            	logger.info("{} will be formatted to FAT32",selectedUsbDeviceProperty.getValue().getDeviceName());
                FormatUsbManager formatUsbManager = new FormatUsbManager(updatesListManager.getScene());
                formatUsbManager.showFormatUsbPopup(screenLanguage, Context.getInstance().enableModalityProperty(), event, selectedUsbDeviceProperty);
            } else {
            	logger.error("No USB selected ! Unable to format");
            }
        });
    }    

    /**
     * Disables the settings button and the drive combo together while a download runs, and
     * re-enables both afterwards.
     */
    private void setComponentsDisabled(boolean processing) {
        updateListSettingsButton.setDisable(processing);
        setUsbDriveComboboxDisabled(processing);
    }

    private void setUsbDriveComboboxDisabled(boolean processing) {
        updatesListUsbDriveCombobox.setDisable(processing);
    }

    private Task<String> getDownloadTask() {
        return new Task<String>() {

            @Override
            protected String call() throws Exception {
                // Work on background
                USBStorageDevice usbToUse = selectedUsbDeviceProperty.getValue();
                // Only the first selected update is checked. The drive may be non-empty only in
                // VIN mode and when that update's ccsType differs from 2. In OTS mode, or with
                // ccsType 2, the drive must be empty, otherwise the not-empty key is thrown and
                // the failure handler offers formatting.
                UpdatesListDescriptionEntity update = Context.getInstance().getListSelectedUpdates().get(0);
                if ((update.getCcsType() != 2 && !Context.getInstance().isModeConnexionOTS())
                        || commonUpdatesDownloadService.isUsbEmpty(usbToUse)) {
                    // One selected update goes through downloadUpdate with a single monitor.
                    // Several go through downloadSeveralUpdates with one monitor per update.
                    if (Context.getInstance().getListSelectedUpdates().size() == 1) {
                        UpdatesListDescriptionEntity singleUpdateSelected = Context.getInstance().getListSelectedUpdates().get(0);
                        TaskMonitoringBean monitor = getTaskMonitoringBean(singleUpdateSelected.processMessageProperty(),
                                singleUpdateSelected.itemProcessProgression(), messageOnInformationAreaDuringProcess);
                        updatesDownloadService.downloadUpdate(singleUpdateSelected, usbToUse, getMessagesProperties(screenLanguage), monitor,
                                currentScene);
                    } else if (Context.getInstance().getListSelectedUpdates().size() > 1) {
                        // The total starts as Bindings.add(0, first progress) and each later
                        // monitor is added on top. Dividing by the map size gives the average, so
                        // progress of 1.0, 0.5 and 0 over three updates shows 0.5 on the footer
                        // bar.
                        HashMap<UpdatesListDescriptionEntity, TaskMonitoringBean> monitorMap = new HashMap<>();
                        NumberBinding total = null;

                        for (UpdatesListDescriptionEntity updateSelected : Context.getInstance().getListSelectedUpdates()) {
                            TaskMonitoringBean monitor = getTaskMonitoringBean(updateSelected.processMessageProperty(),
                                    updateSelected.itemProcessProgression(), messageOnInformationAreaDuringProcess);
                            monitorMap.put(updateSelected, monitor);
                            if (total == null) {
                                total = Bindings.add(0, monitor.processProgressionProperty());
                            } else {
                                total = Bindings.add(total, monitor.processProgressionProperty());
                            }
                        }
                        List<UpdatesListDescriptionEntity> list = Context.getInstance().getListSelectedUpdates();

                        NumberBinding globalProcessBinding = Bindings.divide(total, monitorMap.size());
                        // Each getTaskMonitoringBean call bound the footer to one update. On the
                        // FX thread this replaces that with the global average and a fixed
                        // "downloading" text.
                        Platform.runLater(() -> {
                            // Process bar
                            updatesListProgressBar.progressProperty().unbind();
                            updatesListProgressBar.progressProperty().bind(globalProcessBinding);
                            // Yellow key
                            updatesListProcessMessage.textProperty().unbind();
                            updatesListProcessMessage
                                    .setText(UpdatesListController.this.getMessage("screen.updateslist.yellow.key.downloading", screenLanguage));
                        });

                        updatesDownloadService.downloadSeveralUpdates(list, usbToUse, getMessagesProperties(screenLanguage), monitorMap,
                                currentScene);

                    }
                } else {
                    logger.error("USB is not empty, it must be formatted");
                    throw new ToolboxException("screen.updateslist.download.usbchecks.notempty");
                }
                // The task's value is never read; only its success or failure matters.
                return null;
            }
        };
    }

    private void postDownloadProcess(boolean success) {
        // Runs on the FX thread because it touches UI-bound properties and can be called from task
        // callbacks or cancel. Each in-flight update is unbound, has its message cleared and
        // progress zeroed, gets downloaded and processing set to the outcome, and is unselected.
        Platform.runLater(() -> {

            for (UpdatesListDescriptionEntity updateSelected : updatedEntitiesList) {
                updateSelected.processMessageProperty().unbind();
                updateSelected.itemProcessProgression().unbind();
                updateSelected.getSelected().unbind();
                // Redraw item as not downloading
                updateSelected.processMessageProperty().set("");
                updateSelected.itemProcessProgression().setValue(0);
                updateSelected.downloaded().setValue(success);
                updateSelected.itemProcessing().setValue(success);
                updateSelected.getSelected().set(false);
                updateSelected.setDownloading(false);
                // On success the item's progress is set to full. In VIN mode the update is
                // recorded in Context's in-download map with the confirmation label, and the
                // pending-confirmation flag is raised. In OTS mode, or after a failure, it is
                // dropped from that map.
                if (success) {
                    // Redraw item as downloaded
                    updateSelected.itemProcessProgression().setValue(1);
                    if (!Context.getInstance().isModeConnexionOTS()) {
                        // Reported confirmation
                        Context.getInstance().getUpdatesInDownload().put(updateSelected, getMessagesProperties(screenLanguage)
                                .getProperty("screen.updateslist.request.confirmation.label"));
                        expectingUpdateConfirmation.setValue(true);
                    } else {
                        removeUpdatefromDownloaded(updateSelected);
                    }
                } else {
                    removeUpdatefromDownloaded(updateSelected);
                }

            }
            selectedUpdate.setValue(false);
            // Processing is switched off before the combo selection is cleared. Clearing fires the
            // combo's selection listener with null, which therefore does not treat the empty
            // selection as a drive removed mid-download and does not cancel again.
            Context.getInstance().processing().setValue(false);
            setComponentsDisabled(false);
            updateListTreeView.refresh();
            selectedLastButOneUpdate.setValue(false);
            // Unselect usb drive
            newUpdatesListUsbDriveCombobox.getSelectionModel().clearSelection();
            selectedUsbDrive.setValue(false);
            updatedEntitiesList.clear();
        });

    }

    /**
     * Removes the update from Context's in-download map and clears its processing flag, so the
     * item no longer shows as in progress.
     */
    private void removeUpdatefromDownloaded(UpdatesListDescriptionEntity updateSelected) {
        Context.getInstance().getUpdatesInDownload().remove(updateSelected);
        updateSelected.itemProcessing().set(false);
    }

    /**
     * Opening settings resets the screen. With vehicles listed, the user must confirm first, and
     * confirming unbinds and unticks every selected update before the settings view opens with
     * this screen's FXML path.
     */
    private void initSettingsButtonListener(UpdatesListManager updatesListManager) {
        updateListSettingsButton.setOnAction((ActionEvent event) -> {
            logger.info("Request to show settings popup");
            if (!Context.getInstance().currentListOfVehicles().isEmpty()) {
                logger.info("List of VIN is not empty => showing warning popup");
                WarningPopupManager warningPopupManager = new WarningPopupManager(updatesListManager.getScene());
                // show popup
                boolean confirmation = warningPopupManager.showWarningPopup(screenLanguage, updatesListManager.getScene(),
                        Context.getInstance().enableModalityProperty(), "screen.popup.warning.settings.title",
                        "screen.popup.warning.settings.description");
                if (confirmation) {
                    logger.info("User has confirmed : reset screen and show settings popup");
                    // Unbind updates selected
                    new ArrayList<>(Context.getInstance().getListSelectedUpdates()).stream().forEach(updateSelected -> {
                        updateSelected.getSelected().unbind();
                        updateSelected.getSelected().setValue(false);
                    });
                    // Clear list of updates selected
                    Context.getInstance().getListSelectedUpdates().clear();
                    SettingsManager settingsManager = new SettingsManager(updatesListManager.getScene());
                    settingsManager.showSettingsView(screenLanguage, event, "com/callemex/toolbox/dealer/fxml/UpdatesList.fxml",
                            Context.getInstance().enableModalityProperty());
                } else {
                    logger.info("Settings popup opening aborted");
                }
            } else {
                logger.info("List of VIN is  empty => showing settings popup");
                SettingsManager settingsManager = new SettingsManager(updatesListManager.getScene());
                settingsManager.showSettingsView(screenLanguage, event, "com/callemex/toolbox/dealer/fxml/UpdatesList.fxml",
                        Context.getInstance().enableModalityProperty());
            }
        });
    }
    
    /**
     * Opens the help screen under the shared modality flag.
     */
    private void initHelpButtonListener(UpdatesListManager updatesListManager) {
        loginHelpButtonId.setOnAction(event -> {
            HelpManager helpManager = new HelpManager(updatesListManager.getScene());
            helpManager.showHelpScreen(screenLanguage, event, Context.getInstance().enableModalityProperty());
        });
    }   

    /**
     * The add button and the Enter key share the same path: validate the editor text, then start
     * the search.
     */
    private void initAddButtonListener() {
        updateListAddButton.setOnAction(event -> {
            String value = updateListVinEditor.getText();
            if (this.validateVinEditor(value)) {
                addVin(value);
            }
        });
    }

    private void initVinInputListener() {
        // The validator popup is hidden on every change. Non-blank text is upper-cased and cut to
        // 17 characters, and setText re-enters this listener with the normalized value. For
        // example "abc" becomes "ABC" and the second pass changes nothing. Suggestions use the raw
        // value, but the sort upper-cases it anyway.
        updateListVinEditor.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            updateListVinValidator.hide();
            if (StringUtils.isNotBlank(newValue)) {
                String valueUpperCase = newValue.toUpperCase();
                if (valueUpperCase.length() > MAX_VIN_LENGTH) {
                    valueUpperCase = valueUpperCase.substring(0, MAX_VIN_LENGTH);
                }
                updateListVinEditor.setText(valueUpperCase);
                showContextMenuSuggestion(newValue);
            } else {
                entriesPopup.hide();
            }
        });
        // Autocompletion
        updateListVinEditor.focusedProperty()
                .addListener((ChangeListener<Boolean>) (observableValue, oldValue, newValue) -> entriesPopup.hide());

        // Listener when enter key is pushed
        updateListVinEditor.setOnKeyPressed(keyEvent -> {
            // The Enter event is consumed so it is not handled again by parent nodes.
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                String value = updateListVinEditor.getText();
                keyEvent.consume();
                if (this.validateVinEditor(value)) {
                    addVin(value);
                }
            }
        });
    }

    private void initOtsInputListener() {
        // Non-blank text is upper-cased and cut to 4 characters, and both combos are emptied so
        // stale criteria and models disappear. Once exactly 4 characters are present, the criteria
        // codes are loaded, and an empty result shows the not-found error.
        updateListOtsEditor.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (StringUtils.isNotBlank(newValue)) {
                String valueUpperCase = newValue.toUpperCase();
                if (valueUpperCase.length() > MAX_OTS_LENGTH) {
                    valueUpperCase = valueUpperCase.substring(0, MAX_OTS_LENGTH);
                }
                updateListOtsEditor.setText(valueUpperCase);
                updateListOtsCriteriaSelect.getItems().clear();
                updateListOtsModelSelect.getItems().clear();
                if (valueUpperCase.length() == MAX_OTS_LENGTH) {
                    try {
                        Set<String> criteriaCodes = otsService.getListCriteriaCode(valueUpperCase);
                        for (String cri : criteriaCodes) {
                            updateListOtsCriteriaSelect.getItems().add(cri);
                        }
                        if (criteriaCodes.isEmpty()) {
                            showNotificationArea(Notification.ERROR, getMessage("screen.updatelist.ots.search.not.found", screenLanguage));
                        } else {
                            setNotificationAreaVisible(false);
                        }
                    } catch (ToolboxException e) {
                        logger.error("An exception is occured while retrieving OTS ({}) criteria code : {}", valueUpperCase, e);
                        showNotificationArea(Notification.ERROR, getMessage(e.getMessage(), screenLanguage));
                    }

                }
            }
        });
    }
    
    private void initOtsCriteriaSelectListener() {
        // Clearing the criteria items resets the selection to null, which is blank and ignored
        // here. A real selection reloads the model list for the current OTS text and that
        // criterion.
        updateListOtsCriteriaSelect.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) observable -> {
            String selectedItem = updateListOtsCriteriaSelect.getSelectionModel().getSelectedItem();
            if (StringUtils.isNotBlank(selectedItem)) {
                updateListOtsModelSelect.getItems().clear();
                try {
                    Set<String> vehicleModels = otsService.getListVehicleModel(updateListOtsEditor.getText(), selectedItem);
                    for (String mo : vehicleModels) {
                        updateListOtsModelSelect.getItems().add(mo);
                    }
                } catch (ToolboxException e) {
                    logger.error("An exception is occured while retrieving OTS ( criteria {}) vehicule model : {}", selectedItem, e);
                    showNotificationArea(Notification.ERROR, getMessage(e.getMessage(), screenLanguage));
                }

            }
        });

    }  

    private void showContextMenuSuggestion(String enteredText) {

        // Despite the variable name, nothing is filtered out: every history VIN is kept and only
        // reordered. Non-matching entries end up at the bottom, and populatePopup then truncates
        // the list.
        List<String> listOfVinInEntries = new ArrayList<>();
        for (VinHistoryModel vinHistory : vinHistoryList) {
            listOfVinInEntries.add(vinHistory.getVin());
        }

        List<String> filteredEntries = listOfVinInEntries.stream().collect(Collectors.toList());
        // List.sort is stable, so entries of equal relevance keep their history order.
        filteredEntries.sort((o1, o2) -> {
            String o1UpperCase = o1.toUpperCase();
            String enteredTextUpperCase = enteredText.toUpperCase();
            String o2UpperCase = o2.toUpperCase();
            return compareByRelevanceToInput(o1UpperCase, o2UpperCase, enteredTextUpperCase);
        });
        if (!filteredEntries.isEmpty()) {
            populatePopup(filteredEntries, enteredText);
            if (!entriesPopup.isShowing()) {
                // In right-to-left layouts the popup is offset by the header width so it lines up
                // with the mirrored header.
                if (NodeOrientation.RIGHT_TO_LEFT.equals(parentAnchorPane.getNodeOrientation())) {
                    entriesPopup.show(hboxHeadDisplayMap, Side.BOTTOM, hboxHeadDisplayMap.getWidth(), 0);
                } else {
                    entriesPopup.show(hboxHeadDisplayMap, Side.BOTTOM, 0, 0);
                }
                
            }
        } else {
            entriesPopup.hide();
        }
    }
    
    private int compareByRelevanceToInput(String o1UpperCase, String o2UpperCase, String enteredTextUpperCase) {
        // Ranks a prefix match first, then a substring match, then the rest. With input "AB",
        // "ABX" sorts before "XAB" because only the first starts with it, and "XAB" sorts before
        // "QQQ" because only the first contains it. Two entries that both contain or both lack the
        // input compare as equal.
        if ((o1UpperCase.startsWith(enteredTextUpperCase) && !o2UpperCase.startsWith(enteredTextUpperCase))
                || (o1UpperCase.contains(enteredTextUpperCase) && !o2UpperCase.contains(enteredTextUpperCase))) {
            return -1;
        } else if ((!o1UpperCase.startsWith(enteredTextUpperCase) && o2UpperCase.startsWith(enteredTextUpperCase))
                || (!o1UpperCase.contains(enteredTextUpperCase) && o2UpperCase.contains(enteredTextUpperCase))) {
            return 1;
        } else {
            // Same relevance: keep the current order
            return 0;
        }
    }    

    private void populatePopup(List<String> searchResult, String searchRequest) {

        List<CustomMenuItem> menuItems = new LinkedList<>();

        // Shows at most 15 rows, fewer when the history is shorter.
        int count = Math.min(searchResult.size(), MAX_ENTRIES);

        for (int i = 0; i < count; i++) {
            final String result = searchResult.get(i);
            // Label + Cancel button
            final HBox hbox = new HBox();
            final Label entryLabel = new Label();
            final Text textResult = new Text(result.toUpperCase());
            entryLabel.setGraphic(new TextFlow(textResult));
            final Button button = new Button();
            button.setCursor(Cursor.HAND);
            // Set when the row's remove button is clicked, so a later action event on the same row
            // does not fill the editor with the removed VIN.
            SimpleBooleanProperty removeSuggestion = new SimpleBooleanProperty(false);

            hbox.getChildren().add(entryLabel);
            hbox.getChildren().add(button);
            // false is hideOnClick, so clicking inside the row, including the remove button, does
            // not close the popup by itself.
            CustomMenuItem item = new CustomMenuItem(hbox, false);
            menuItems.add(item);
            entryLabel.getStyleClass().add("labelVinHistory");
            button.getStyleClass().add("buttonVinHistory");
            entriesPopup.getStyleClass().add("contextMenuVinHistory");
            item.getStyleClass().add("menuItemVinHistory");
            final VinHistoryModel vinHistoryModel = new VinHistoryModel(result);
            // Removes the history entry equal to a model built from this VIN, then rebuilds the
            // popup for the same text so the list reflects the removal.
            button.setOnAction(event -> {
                logger.info("Remove vin suggestion for : {}", result);
                vinHistoryModel.setVin(result);
                vinHistoryList.remove(vinHistoryModel);
                entriesPopup.hide();
                showContextMenuSuggestion(searchRequest);
                removeSuggestion.set(true);
            });

            // Label with vin pressed
            item.setOnAction(event -> {
                if (!removeSuggestion.get()) {
                    removeSuggestion.set(false);
                    String value;
                    updateListVinEditor.setText(result);
                    updateListVinEditor.positionCaret(result.length());
                    entriesPopup.hide();
                    value = updateListVinEditor.getText();
                    if (this.validateVinEditor(value)) {
                        addVin(value);
                    }
                }
            });
        }
        // The popup's items are replaced in one step, so rows from the previous text never linger.
        entriesPopup.getItems().clear();
        entriesPopup.getItems().addAll(menuItems);
    }

    private void initTreeView(UpdatesListManager updatesListManager) {

        // Add expandAll root as root
        TreeItem<UpdateListEntity> rootItem = new TreeItem<>();
        // The hidden root holds an expand-all entity. Description items bind their expanded state
        // to this root, and the root is shown only once more than one vehicle is listed.
        rootItem.expandedProperty().set(true);
        UpdateListRootExpandAllEntity newRoot = new UpdateListRootExpandAllEntity();
        newRoot.getExpandedAll().setValue(true);
        rootItem.setValue(newRoot);
        updateListTreeView.setRoot(rootItem);
        // Apply only if more thant one vin is present
        updateListTreeView.setShowRoot(Context.getInstance().currentListOfVehicles().size() > 1);
        // Selection is cleared on the next pulse after every change, so rows never stay
        // highlighted. Picking updates goes through the entities' selected properties instead.
        updateListTreeView.getSelectionModel().selectedIndexProperty()
                .addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
                    updateListTreeView.getSelectionModel().clearSelection();
                }));
        updateListTreeView.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
                    updateListTreeView.getSelectionModel().clearSelection();
                }));
        // Any focus move inside the tree sends keyboard focus back to the add button.
        updateListTreeView.getFocusModel().focusedItemProperty().addListener((observable, oldValue, newValue) -> {
            updateListAddButton.requestFocus();
        });

        updateListTreeView.setCellFactory(UpdatesListTreeCell.forTreeView(updatesListManager,
                Context.getInstance().enableModalityProperty(), screenLanguage, updateListTreeView));
        // Unbind updates selected after initialization
        new ArrayList<>(Context.getInstance().getListSelectedUpdates()).stream().forEach(updateSelected -> {
            // Leftover selections from a previous screen instance are unbound and unticked, then
            // replaced by a new empty list in Context.
            updateSelected.getSelected().unbind();
            updateSelected.getSelected().setValue(false);
        });
        List<UpdatesListDescriptionEntity> emptyList = new ArrayList<>();
        Context.getInstance().setListSelectedUpdates(emptyList);
        
        // The empty placeholder is swapped in whenever the tree loses its last vehicle, and
        // swapped out when one is added.
        updateListTreeView.getRoot().getChildren().addListener((ListChangeListener) c -> {
            Platform.runLater(() -> {
                setTreeViewVisible(!c.getList().isEmpty());
            });
        });
        
        // Keeps the root line and connector flags in step with the vehicle count held in Context.
        Context.getInstance().currentListOfVehicles().addListener(new MapChangeListener<String, UpdatesListRootEntity>() {

            @Override
            public void onChanged(MapChangeListener.Change<? extends String, ? extends UpdatesListRootEntity> change) {
                updateListTreeView.setShowRoot(change.getMap().size() > 1);
                showLineTreeView(change.getMap().size() > 1);
            }
        });
    }
    
    /**
     * With lines on, every vehicle root gets a line. Only the last root is flagged as last, and
     * only its updates get no line. With three roots, the updates of the first two show the line
     * and those of the third do not. With lines off, every flag is cleared.
     */
    private void showLineTreeView(boolean showline) {
        int index = 0;
        boolean showLineCurrent;
        for (TreeItem<UpdateListEntity> treeItemCurrent : updateListTreeView.getRoot().getChildren()) {

            UpdatesListRootEntity rootEntityCurrent = (UpdatesListRootEntity) treeItemCurrent.getValue();
            if (showline) {
                // set showline for treeitem vin found
                rootEntityCurrent.getShowLineProperty().setValue(true);
                index++;
                if (index == updateListTreeView.getRoot().getChildren().size()) {
                    rootEntityCurrent.getLastRootInListProperty().setValue(true);
                    showLineCurrent = false;
                } else {
                    rootEntityCurrent.getLastRootInListProperty().setValue(false);
                    showLineCurrent = true;
                }
            } else {
                // set showline for treeitem vin found
                rootEntityCurrent.getShowLineProperty().setValue(false);
                showLineCurrent = false;
            }

            for (TreeItem<UpdateListEntity> treeItemDescrptionCurrent : treeItemCurrent.getChildren()) {
                UpdatesListDescriptionEntity updatesListDescriptionEntity = (UpdatesListDescriptionEntity) treeItemDescrptionCurrent.getValue();
                // set showline for the update items of treeitem vin found
                updatesListDescriptionEntity.getshowLineProperty().setValue(showLineCurrent);
            }
            updateListTreeView.refresh();
            updateListTreeViewSetPaddingOts();
        }
    }
    
    /**
     * In OTS mode the tree gets 60 px of top padding, which clears the OTS search header.
     */
    private void updateListTreeViewSetPaddingOts() {
        if (Context.getInstance().isModeConnexionOTS()) {
            updateListTreeView.setPadding(new Insets(60, 1, 1, 1));
        }
    }    

    private boolean validateVinEditor(final String newValue) {
        // On a mismatch, the popup's items are replaced by a single wrapped, translated error
        // label shown under the editor, and false is returned. For example "VF1" fails because it
        // is shorter than 17 characters.
        updateListVinValidator.hide();
        if (!newValue.matches(VIN_INPUT_REGEX)) {
            updateListVinValidator.getItems().clear();
            final Label lbl = new Label(getMessage("message.error.updateslist.vin.incorrect", screenLanguage));
            lbl.setStyle("-fx-text-fill: white");
            lbl.setPrefWidth(250);
            lbl.setWrapText(true);
            final MenuItem menuItem = new MenuItem();
            menuItem.setGraphic(lbl);
            updateListVinValidator.getItems().add(menuItem);
            updateListVinValidator.show(updateListVinEditor, Side.BOTTOM, 10, 0);
            return false;
        } else {
            updateListVinValidator.hide();
            return true;
        }
    }

    private boolean validateOtsInputSearch(String ots, String criteria, String model) {
        boolean retour = false;
        // All three inputs are required. When several are missing, only the first problem is
        // reported, in this order: OTS number, then criteria, then model.
        if (StringUtils.isNotBlank(ots) && ots.length() == MAX_OTS_LENGTH && StringUtils.isNotBlank(criteria) && StringUtils.isNotBlank(model)) {
            retour = true;
        } else {

            if (StringUtils.isBlank(ots) || ots.length() != MAX_OTS_LENGTH) {
                showNotificationArea(Notification.ERROR, getMessage("screen.updatelist.ots.error.num.ots", screenLanguage));           
            } else if (StringUtils.isBlank(criteria)) {
                showNotificationArea(Notification.ERROR, getMessage("screen.updatelist.ots.error.code.criteria", screenLanguage));
            } else {
                showNotificationArea(Notification.ERROR, getMessage("screen.updatelist.ots.error.model.vehicule", screenLanguage));
            }   
        }
        return retour;
    }    

    private void initupdateListOtsButtonListener() {
        updateListOtsButton.setOnAction(event -> {
            String ots = updateListOtsEditor.getText();
            String criteria = updateListOtsCriteriaSelect.getSelectionModel().getSelectedItem();
            String model = updateListOtsModelSelect.getSelectionModel().getSelectedItem();           
            // An earlier error is cleared before validating, so only the current problem is shown.
            setNotificationAreaVisible(false);
            if (this.validateOtsInputSearch(ots, criteria, model)) {
                addOts(ots, criteria, model);
            }
        } );
    }
 
    /**
     * The placeholder and the tree are shown in turn. Their managed flags follow visibility, so
     * the hidden one leaves no gap in the layout.
     */
    private void setTreeViewVisible(boolean visible) {
        updateListEmptyPlaceholderPane.setVisible(!visible);
        updateListEmptyPlaceholderPane.setManaged(!visible);
        updateListTreeView.setVisible(visible);
        updateListTreeView.setManaged(visible);
    }

    private TreeItem<UpdateListEntity> buildTreeItems(UpdatesListRootVinEntity rootEntity) {
        // Builds one vehicle's items and inserts them at the top of the shared root. Update items
        // follow the root's expand-all state, and the entity's expanded flag is bound both ways to
        // its tree item. The shared root is returned, not the new item.
        TreeItem<UpdateListEntity> rootExpand = updateListTreeView.getRoot();
        // Add vin root
        TreeItem<UpdateListEntity> vinRoot = new TreeItem<>();
        vinRoot.setValue(rootEntity);
        for (UpdatesListDescriptionEntity descriptionEntity : rootEntity.getUpdatesList()) {
            // Add description
            TreeItem<UpdateListEntity> item = new TreeItem<>();
            item.setValue(descriptionEntity);
            vinRoot.getChildren().add(item);
            item.expandedProperty().bind(rootExpand.expandedProperty());
        }
        vinRoot.setExpanded(true);
        rootEntity.getExpanded().bindBidirectional(vinRoot.expandedProperty());
        rootExpand.getChildren().add(0, vinRoot);
        return rootExpand;
    }

    private TreeItem<UpdateListEntity> buildTreeItemsOts(UpdatesListRootOtsEntity rootEntity) {
        // Same construction for an OTS result: the new item goes to the top and the shared root is
        // returned.
        TreeItem<UpdateListEntity> rootExpand = updateListTreeView.getRoot();
        // Add ots root
        TreeItem<UpdateListEntity> vinRoot = new TreeItem<>();
        vinRoot.setValue(rootEntity);
        for (UpdatesListDescriptionEntity descriptionEntity : rootEntity.getUpdatesList()) {
            // Add description
            TreeItem<UpdateListEntity> item = new TreeItem<>();
            item.setValue(descriptionEntity);
            vinRoot.getChildren().add(item);
            item.expandedProperty().bind(rootExpand.expandedProperty());
        }
        vinRoot.setExpanded(true);
        rootEntity.getExpanded().bindBidirectional(vinRoot.expandedProperty());
        rootExpand.getChildren().add(0, vinRoot);
        return rootExpand;
    }
    
    private void showVehicles() {
        // Rebuilds tree items from Context's vehicles, appended in the map's value order. Each
        // root is cast by mode, and no listeners or expansion bindings are attached here.
        if (!Context.getInstance().currentListOfVehicles().isEmpty()) {
            for (UpdatesListRootEntity entity : Context.getInstance().currentListOfVehicles().values()) {
                TreeItem<UpdateListEntity> treeCell = new TreeItem<>();
                treeCell.setValue(entity);
                if (Context.getInstance().isModeConnexionOTS()) { 
                    for (final UpdatesListDescriptionOtsEntity childEntity : ((UpdatesListRootOtsEntity)entity).getUpdatesList()) {
                        TreeItem<UpdateListEntity> childTreeCell = new TreeItem<>();
                        childTreeCell.setValue(childEntity);
                        treeCell.getChildren().add(childTreeCell);
                    }                     
                } else {
                    for (final UpdatesListDescriptionVinEntity childEntity : ((UpdatesListRootVinEntity)entity).getUpdatesList()) {
                        TreeItem<UpdateListEntity> childTreeCell = new TreeItem<>();
                        childTreeCell.setValue(childEntity);
                        treeCell.getChildren().add(childTreeCell);
                    }                     
                }
                treeCell.setExpanded(true);
                updateListTreeView.getRoot().getChildren().add(treeCell);
            }
            setTreeViewVisible(true);
        }
    }

    /**
     * Adds a VIN to the screen :
     * - Query the service to get available updates for this VIN
     * - Add entry in vin history list (used in the suggestion popup)
     *
     * @param value the VIN to add
     */
    private void addVin(final String value) {
        // The loading notification and searchInProgress stay set until the task's callbacks, or
        // postSearchVinProcess, clear them.
        showNotificationArea(Notification.LOADING, "message.common.loading");
        searchInProgress.setValue(true);
        Task<String> task = getAddVinTask(value);

        // The "no new update" key is presented as a success notification rather than an error.
        // Other ToolboxException keys are translated and shown as errors.
        task.setOnFailed(event -> {
            sendLogbackEnd(LogTypeEnum.ERROR, task.getException().getMessage(), TbxLogEventTypeEnum.UPDATE_LIST,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_KMR, "UpdatesListController.addVin");
            if (task.getException() instanceof ToolboxException) {
                String message = getMessage(task.getException().getMessage(), screenLanguage);
                if (NO_NEW_UPDATE_MESSAGE_KEY.equalsIgnoreCase(task.getException().getMessage())) {
                    logger.info("No new update available for the requested vehicle");
                    showNotificationArea(Notification.SUCCESS, message);
                } else {
                    if(CCSTYPE_NOT_SUPPORTED.equalsIgnoreCase(task.getException().getMessage())) {
                        message = String.format(message);
                    }
                    showNotificationArea(Notification.ERROR, message);
                }
                searchInProgress.setValue(false);
            } else {
                showNotificationArea(Notification.ERROR, getMessage("toolbox.technical.error", screenLanguage));
            }
        });
        // The VIN is added to the suggestion history only if it is not already there, so repeated
        // searches do not create duplicate entries.
        task.setOnSucceeded(event -> {
            if (!vinHistoryList.stream().map(VinHistoryModel::getVin).collect(Collectors.toList()).contains(value)) {
                vinHistoryList.add(new VinHistoryModel(value));
            }
            sendLogbackEnd(LogTypeEnum.INFO, "The VIN successfully found", TbxLogEventTypeEnum.UPDATE_LIST, "msg.general.info",
                    TbxComTagEnum.TBX_KMR, "UpdatesListController.addVin");
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private Task<String> getAddVinTask(final String value) {
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                // The tree must be read and reordered on the FX thread. The check is posted there,
                // and get() blocks this background thread until it has run. A VIN already listed
                // is only moved to the top, so the service is not called again.
                FutureTask<Boolean> presentCheck = new FutureTask<>(() -> checkIsPresentVinInList(value));
                Platform.runLater(presentCheck);
                if (presentCheck.get()) {
                    Platform.runLater(() -> {
                        setNotificationAreaVisible(false);
                        updateListTreeView.scrollTo(0);
                        setTreeViewVisible(true);
                        searchInProgress.setValue(false);
                        showLineTreeView(updateListTreeView.isShowRoot());
                    });
                } else {
                    // process the search
                    UpdatesListRootVinEntity rootEntity = updatesListService.searchUpdatesForVin(value, screenLanguage, currentScene);
                    postSearchVinProcess(value, rootEntity);
                }
                return value;
            }
        };
    }

    /**
     * After updates available are found : init listeners, build treeview
     *
     * @param value : VIN
     * @param rootEntity : UpadtesListRootEntity
     * @throws ToolboxException
     */
    private void postSearchVinProcess(final String value, UpdatesListRootVinEntity rootEntity) throws ToolboxException {
        // Init closed listener
        initCloseVinListener(rootEntity);
        // Unbind updates selected
        Context.getInstance().getListSelectedUpdates().stream().forEach(updateSelected -> {
            // The search result replaces the current selection. Every selected update is unticked
            // and the list is swapped for an empty one before the new vehicle's listeners are
            // attached.
            updateSelected.getSelected().unbind();
            updateSelected.getSelected().setValue(false);
        });
        // Clear list of updates selected
        List<UpdatesListDescriptionEntity> emptyList = new ArrayList<>();
        Context.getInstance().setListSelectedUpdates(emptyList);

        selectedUpdate.setValue(false);
        selectedLastButOneUpdate.setValue(false);
        // Partition and space are re-read for the selected drive, and the bar is redrawn with
        // nothing needed, because the selection that was sized is gone.
        resetSelectedUsbDrive();
        initUpdatesListeners(rootEntity);
        TreeItem<UpdateListEntity> root = buildTreeItems(rootEntity);

        // The Context update and the tree refresh are posted to the FX thread, while the flags
        // below are set on this background thread.
        addVinOrdOtsRefreshTree(value, rootEntity, root);
        existVin.setValue(true);
        searchInProgress.setValue(false);

    }

    private void initCloseVinListener(UpdatesListRootEntity rootEntity) {
        // Only a change to true counts as a close. The matching tree item is looked up by entity
        // equality, and the VIN or OTS key is removed from Context's map according to the mode.
        rootEntity.closed().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                return;
            }
            // Check for entity to remove
            TreeItem<UpdateListEntity> itemToRemove = null;
            for (TreeItem<UpdateListEntity> treeItem : updateListTreeView.getRoot().getChildren()) {
                // Vin close listener is only set to vin item (not description item)
                if (treeItem.getValue() instanceof UpdatesListRootEntity ) {
                    UpdatesListRootEntity entity = (UpdatesListRootEntity) treeItem.getValue();
                    String vinOrOtsToRemove = this.isOts() ? ((UpdatesListRootOtsEntity)entity).getVehicleOtsNumber() : ((UpdatesListRootVinEntity)entity).getVehicleVinNumber();
                    if (entity.equals(rootEntity)) {
                        itemToRemove = treeItem;
                        // Removing the key fires the map listener, which updates showRoot. By the
                        // time showLineTreeView reads isShowRoot below, it reflects the new
                        // vehicle count.
                        Context.getInstance().currentListOfVehicles().remove(vinOrOtsToRemove);
                    }
                }
            }
            // Closing a vehicle drops every selection, including updates of other vehicles, and
            // the drive's figures are refreshed. A refresh error is only logged.
            if (itemToRemove != null) {
                updateListTreeView.getRoot().getChildren().remove(itemToRemove);
                // Remove selections on vin close
                List<UpdatesListDescriptionEntity> emptyList = new ArrayList<>();
                Context.getInstance().setListSelectedUpdates(emptyList);
                selectedUpdate.setValue(false);
                selectedLastButOneUpdate.setValue(false);
                try {
                    logger.info("Reset USB selected drive after VIN closing");
                    resetSelectedUsbDrive();
                } catch (ToolboxException e) {
                    logger.error("Error when refreshing usb drive list : {}", e);
                }
            }
            if (updateListTreeView.getRoot().getChildren().isEmpty()) {
                // Hide treeview if no vin found
                updateListTreeView.setVisible(false);
            }
            existVin.setValue(!updateListTreeView.getRoot().getChildren().isEmpty());
            showLineTreeView(updateListTreeView.isShowRoot());
        });
    }

    private void addVinOrdOtsRefreshTree(String value, UpdatesListRootEntity rootEntity, TreeItem<UpdateListEntity> root) {
        // Runs on the FX thread. Storing the entity in Context under its VIN or OTS number fires
        // the map listener, then the loading notice is hidden and the view scrolls to the top.
        Platform.runLater(() -> {
            if (updateListTreeView.getRoot().getChildren().isEmpty()) {
                updateListTreeView.getRoot().getChildren().add(root);
            }
            // Add VIN to current list
            Context.getInstance().currentListOfVehicles().put(value, rootEntity);
            // Remove display "loading"
            setNotificationAreaVisible(false);
            updateListTreeView.scrollTo(0);
            setTreeViewVisible(true);
        });
    }    

    /**
     * Check whether VIN already exists in current list. If this is the case, move the concerned entry at the top of the list.
     *
     * @param vin the VIN to check
     * @return true if the VIN was already in the list
     */
    private boolean checkIsPresentVinInList(final String vin) {
        // idx tracks the position for removal by index. Every root is cast to the VIN type, which
        // holds because only the VIN search calls this. The method returns right after moving the
        // item, so iteration does not continue over the modified list.
        int idx = 0;
        List<TreeItem<UpdateListEntity>> list = updateListTreeView.getRoot().getChildren();
        for (TreeItem<UpdateListEntity> child : list) {
            // Only root items hold a VIN (not description items)
            if (child.getValue() instanceof UpdatesListRootEntity) {
                UpdatesListRootVinEntity rootEntity = (UpdatesListRootVinEntity) child.getValue();
                if (vin.equals(rootEntity.getVehicleVinNumber())) {
                    list.remove(idx);
                    list.add(0, child);
                    return true;
                }
            }
            idx++;
        }
        return false;
    }

    private void resetSelectedUsbDrive() throws ToolboxException {
        // Does nothing without a selected drive. Otherwise the partition type is re-read, feeding
        // the format binding, and the bar is redrawn with no space needed.
        if (selectedUsbDeviceProperty.getValue() != null) {
            // Checking current usb partition type (again, maybe empty usb now)
            logger.info("checking USB device partition type");
            String partitionType = usbDriveService.getPartitionType(selectedUsbDeviceProperty.getValue());
            logger.info("partition type is {}", partitionType);
            selectedUsbPartitionFormat.set(partitionType);
            UsbDeviceUsage usbUsage = usbDriveService.getSpaceOnStorage(selectedUsbDeviceProperty.getValue());
            // Raw byte values are passed, as in usbSelected, since the labels treat them as bytes.
            updateUsbUsageBar(usbUsage.getUsedSpace(), 0,
                    usbUsage.getFreeSpace());
        }
    }

    /**
     * Update USB used / free space bar.
     *
     * @param usedSpace used usabe space.
     * @param neededSpace needed usabe space.
     * @param freeSpace free usabe space.
     */
    private void updateUsbUsageBar(long usedSpace, long neededSpace, long freeSpace) {

        // Widths are shares of the bar's preferred width. With 6 GB used, 10 GB free, 4 GB needed
        // and a width of 400, the used part is 150, the needed part 100 and the free part 150.
        // When needed exceeds free, the red segment takes needed plus free width, which equals the
        // whole free share, and the other two segments collapse to 0.
        updatesListSegmentBarArea.setVisible(true);
        double total = (double) usedSpace + freeSpace;
        double totalWidth = updatesListSegmentBarArea.getPrefWidth();
        double usedRatio = (usedSpace / total);
        double neededRatio = (neededSpace / total);
        double freeRatio = ((freeSpace - neededSpace) / total);
        double usedWidth = (totalWidth * usedRatio);
        double neededWidth = (totalWidth * neededRatio);
        double freeWidth = (totalWidth * freeRatio);
        updatesListUsedSpaceBar.setPrefWidth(usedWidth);
        if ((usedSpace + neededSpace) > total) {
            updatesListNotEnoughSpaceBar.setPrefWidth(neededWidth + freeWidth);
            updatesListNeededSpaceBar.setPrefWidth(0);
            updatesListFreeSpaceBar.setPrefWidth(0);
        } else {
            updatesListNotEnoughSpaceBar.setPrefWidth(0);
            updatesListNeededSpaceBar.setPrefWidth(neededWidth);
            updatesListFreeSpaceBar.setPrefWidth(freeWidth);
        }
        updateUsbUsabeLabels(usedSpace, neededSpace, freeSpace);
    }

    private void updateUsbUsabeLabels(double usedSpace, double neededSpace, double freeSpace) {
        // Runs on the FX thread. All labels are hidden first, then the used label is shown. The
        // not-enough label appears when needed exceeds free; otherwise the needed label appears
        // only when needed is above zero, so a bar drawn with nothing needed shows only the used
        // text.
        Platform.runLater(() -> {
            setUsbUsageLabelsVisible(false);
            FileSize usedSpaceFilesize = FileSizeUtils.getHumanReadableValue((long) usedSpace, FileSizeUnits.B);
            updatesListUsbUsedSpaceLabel.setText(usedSpaceFilesize.getValue() + " " + getMessage(usedSpaceFilesize.getUnit().getLabel(), screenLanguage)
                    + " " + getMessage("screen.updateslist.footer.usb.storage.used", screenLanguage));
            updatesListUsbUsedSpaceLabel.setVisible(true);
            updatesListUsbUsedSpaceLabel.setManaged(true);
            FileSize neededSpaceFilesize = FileSizeUtils.getHumanReadableValue((long) neededSpace, FileSizeUnits.B);
            String neededSpaceString = neededSpaceFilesize.getValue() + " "
                    + getMessage(neededSpaceFilesize.getUnit().getLabel(), screenLanguage) + " "
                    + getMessage("screen.updateslist.footer.usb.storage.needed", screenLanguage);
            if ((usedSpace + neededSpace) > (usedSpace + freeSpace)) {
                updatesListUsbNotEnoughSpaceLabel.setText(neededSpaceString);
                updatesListUsbNotEnoughSpaceLabel.setVisible(true);
                updatesListUsbNotEnoughSpaceLabel.setManaged(true);
            } else if (neededSpace > 0) {
                updatesListUsbNeededSpaceLabel.setText(neededSpaceString);
                updatesListUsbNeededSpaceLabel.setVisible(true);
                updatesListUsbNeededSpaceLabel.setManaged(true);
            }
        });
    }

    /**
     * Replace inital usb combo box by a dynamic one.
     */
    private void initUsbCombobox() {
        // Returns early when the combo already exists, so re-running initFooter does not add a
        // second combo to the grid.
        if (newUpdatesListUsbDriveCombobox != null) {
            return;
        }
        ComboBox<USBStorageDevice> newCombobox = new ComboBox<>();

        Callback<ListView<USBStorageDevice>, ListCell<USBStorageDevice>> factory = (ListView<USBStorageDevice> lv) -> new ListCell<USBStorageDevice>() {

            @Override
            protected void updateItem(USBStorageDevice item, boolean empty) {
                // updateItem does its work on a later pulse, and each call strips null entries
                // from the combo's items.
                Platform.runLater(() -> {
                    super.updateItem(item, empty);
                    if (item != null) {
                        setText(empty ? "" : (item.getRootDirectory() + " " + item.getDeviceName()));
                    }
                });
                newUpdatesListUsbDriveCombobox.getItems().removeIf(Objects::isNull);
            }

        };
        Label placeholder = new Label(getMessage("screen.updateslist.footer.combobox.nousb", screenLanguage));
        newCombobox.setCache(true);
        newCombobox.setCacheShape(true);
        newCombobox.setCacheHint(CacheHint.DEFAULT);
        newCombobox.setPrefWidth(updatesListUsbDriveCombobox.getPrefWidth());
        newCombobox.setCellFactory(factory);
        // The button cell comes from the same factory, so the closed combo shows the same
        // root-directory-plus-name text as the list.
        newCombobox.setButtonCell(factory.call(null));
        // The combo shows the service's observable list directly, so plugged and unplugged drives
        // appear without further code here.
        newCombobox.setItems(usbDriveService.usbDevicesList());
        newCombobox.setPlaceholder(placeholder);
        initUsbDevicesListListener(newCombobox);
        // The new combo takes column 1, row 0 of the FXML combo's grid, with a margin. The
        // original stays in place, hidden, and takes the new one's preferred width.
        GridPane parent = (GridPane) updatesListUsbDriveCombobox.getParent();
        parent.add(newCombobox, 1, 0);
        // Set margin
        GridPane.setMargin(newCombobox, new Insets(30d, 0d, 0d, 80d));
        newUpdatesListUsbDriveCombobox = newCombobox;
        updatesListUsbDriveCombobox.setVisible(false);
        newUpdatesListUsbDriveCombobox.disableProperty().bind(Context.getInstance().processing());
    }

    /**
     * Init listeners on user combo box selection :
     * - Update free space bar
     * - Init warning if not enough space
     * - Block combo box while checking free space
     * - Get USB partition type (format)
     *
     * @param combobox the usb drive combo box
     */
    private void initUsbDevicesListListener(final ComboBox<USBStorageDevice> combobox) {

        combobox.getSelectionModel().selectedItemProperty().addListener((ChangeListener<USBStorageDevice>) (observable, oldValue, newValue) -> {
            // A new device is handled only if there was no previous one or the previous root
            // directory still exists. For example, if drive E: is unplugged and the list moves to
            // F:, the reset branch runs instead of sizing F:.
            if (newValue != null && (oldValue == null || oldValue.getRootDirectory().exists())) {
                usbSelected(newValue);
            } else {
                // On the FX thread: if a download is running, the removal is reported and the
                // downloads are cancelled. Then all drive state, the labels, the bar and the combo
                // value are cleared.
                Platform.runLater(() -> {
                    if (Context.getInstance().processing().get()) {
                        showNotificationArea(Notification.ERROR,
                                getMessage("screen.updatelist.error.removed.usb", screenLanguage));
                        cancelRunningDownloads();
                    }
                    selectedUsbDrive.setValue(false);
                    setUsbUsageLabelsVisible(false);
                    selectedUsbDeviceProperty.setValue(null);
                    updatesListSegmentBarArea.setVisible(false);
                    combobox.setValue(null);
                });

            }
        });

        // Gaining focus re-runs the selection logic for the current device, refreshing space and
        // format after the user may have changed the drive.
        combobox.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                USBStorageDevice selectedUsbDevice = combobox.getSelectionModel().getSelectedItem();
                if(selectedUsbDevice != null) {
                	selectedUsbDeviceProperty.setValue(selectedUsbDevice);
                	usbSelected(selectedUsbDevice);
                }
            }
        });
    }

    private void usbSelected(final USBStorageDevice newValue) {
        try {
            // The USB error label is cleared first. With no update selected, the bar is drawn
            // straight away with nothing needed. checkUsbEnoughSpace then sizes the selection
            // asynchronously. If any step throws ToolboxException, the remaining steps, including
            // marking the drive as selected, are skipped.
            showListUsbErrorLabel(null);
            // Usb seleceted but no update selected => no free space calcul
            if (Context.getInstance().getListSelectedUpdates().isEmpty()) {
                UsbDeviceUsage usbUsage = usbDriveService.getSpaceOnStorage(newValue);
                updateUsbUsageBar(usbUsage.getUsedSpace(), 0, usbUsage.getFreeSpace());
            }
            checkUsbEnoughSpace(newValue);
            selectedUsbDeviceProperty.setValue(newValue);
            selectedUsbDrive.setValue(true);
            // Checking current usb partition type (again, maybe empty usb now)
            logger.info("checking USB device partition type");
            String partitionType = usbDriveService.getPartitionType(selectedUsbDeviceProperty.getValue());
            logger.info("partition type is {}", partitionType);
            selectedUsbPartitionFormat.set(partitionType);
        } catch (ToolboxException e) {
            logger.error("An error has occured", e);
            sendLogbackEnd(LogTypeEnum.ERROR, e.getMessage(), TbxLogEventTypeEnum.UPDATE_LIST, "toolbox.technical.exception",
                    TbxComTagEnum.TBX_USB, "UpdatesListController.usbSelected");
            showNotificationArea(Notification.ERROR, getMessage(e.getMessage(), screenLanguage));
        }
    }

    /**
     * Shows or hides all three space labels, along with their managed flags so hidden labels leave
     * no gap.
     */
    private void setUsbUsageLabelsVisible(boolean visible) {
        updatesListUsbNotEnoughSpaceLabel.setVisible(visible);
        updatesListUsbNotEnoughSpaceLabel.setManaged(visible);
        updatesListUsbNeededSpaceLabel.setVisible(visible);
        updatesListUsbNeededSpaceLabel.setManaged(visible);
        updatesListUsbUsedSpaceLabel.setVisible(visible);
        updatesListUsbUsedSpaceLabel.setManaged(visible);        
    }

    private void initUpdatesListeners(UpdatesListRootEntity rootEntity) {
        // Dispatches by mode. The entity must be an OTS root in OTS mode and a VIN root otherwise,
        // or the cast fails.
        if (this.isOts()) {
            this.initUpdatesListenersOts((UpdatesListRootOtsEntity)rootEntity);
        } else {
            this.initUpdatesListenersVin((UpdatesListRootVinEntity)rootEntity);
        }
    }
    
    private void initUpdatesListenersVin(UpdatesListRootVinEntity rootEntity) {
        // Expanding or collapsing a vehicle unticks its selected updates and removes them from
        // Context's list. selectedUpdate falls to false once nothing is left selected.
        rootEntity.getExpanded().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                updateListTreeView.refresh();
                // If context not empty, clear selections listener
                if (!Context.getInstance().getListSelectedUpdates().isEmpty()) {
                    for (UpdatesListDescriptionEntity child : rootEntity.getUpdatesList()) {
                        if (child.getSelected().get()) {
                            child.getSelected().setValue(false);
                            Context.getInstance().removeSelectedUpdateInList(child);
                        }
                    }
                }
                if (Context.getInstance().getListSelectedUpdates().isEmpty()) {
                    selectedUpdate.setValue(false);
                }
            });
        });
        if (rootEntity.getUpdatesList() != null && !rootEntity.getUpdatesList().isEmpty()) {
            for (UpdatesListDescriptionVinEntity child : rootEntity.getUpdatesList()) {
                // Ticking an update adds it to Context's list and unticks updates of other
                // vehicles, so selection stays within one vehicle. An update with ccsType 2 also
                // unticks its siblings. Unticking removes the update and rescans the rest for the
                // last-but-one warning. Either way, space is re-checked when a drive is selected.
                child.getSelected().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                    if (Boolean.TRUE.equals(newValue)) {
                        Context.getInstance().addSelectedUpdateInList(child);
                        selectedUpdate.setValue(child != null);
                        logger.info("New update selected {}", child.getUpdateName());
                        unselectOtherItem(rootEntity);
                        if (child.getCcsType() == 2) {
                            this.unselectOtherItemInCurrentTree(rootEntity.getUpdatesList(), child);
                        }
                        if (child.isLastButOneWarning()) {
                            selectedLastButOneUpdate.setValue(true);
                        }
                    } else {
                        // The removal is synchronized on the shared list object itself.
                        synchronized (Context.getInstance().getListSelectedUpdates()) {
                            Context.getInstance().getListSelectedUpdates().remove(child);
                        }
                        if (Context.getInstance().getListSelectedUpdates().isEmpty()) {
                            selectedUpdate.setValue(false);
                        }
                        if (child.isLastButOneWarning()) {
                            selectedLastButOneUpdate.setValue(false);
                            // Another lastButOne selected ?
                            for (UpdatesListDescriptionEntity updateSelected : Context.getInstance().getListSelectedUpdates()) {
                                if (!updateSelected.equals(child) && ((UpdatesListDescriptionVinEntity) updateSelected).isLastButOneWarning()) {
                                    selectedLastButOneUpdate.setValue(true);
                                }
                            }
                        }
                    }
                    USBStorageDevice selectedUsbDevice = selectedUsbDeviceProperty.getValue();
                    if (selectedUsbDevice != null) {
                        this.checkUsbEnoughSpace(selectedUsbDevice);
                    } else {
                        logger.info("No USB drive selected => nothing to do ; {}", child.getUpdateName());
                    }
                });
            }
        }        
    }
    
    private void initUpdatesListenersOts(UpdatesListRootOtsEntity rootEntity) {
        // Same expand and select handling as the VIN variant, without the ccsType exclusivity or
        // the last-but-one warning.
        rootEntity.getExpanded().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                updateListTreeView.refresh();
                // If context not empty, clear selections listener
                if (!Context.getInstance().getListSelectedUpdates().isEmpty()) {
                    for (UpdatesListDescriptionEntity child : rootEntity.getUpdatesList()) {
                        if (child.getSelected().get()) {
                            child.getSelected().setValue(false);
                            Context.getInstance().removeSelectedUpdateInList(child);
                        }
                    }
                }
                if (Context.getInstance().getListSelectedUpdates().isEmpty()) {
                    selectedUpdate.setValue(false);
                }
            });
        });
        if (rootEntity.getUpdatesList() != null && !rootEntity.getUpdatesList().isEmpty()) {
            for (UpdatesListDescriptionOtsEntity child : rootEntity.getUpdatesList()) {
                child.getSelected().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                    if (Boolean.TRUE.equals(newValue)) {
                        Context.getInstance().addSelectedUpdateInList(child);
                        selectedUpdate.setValue(child != null);
                        logger.info("New update selected {}", child.getUpdateName());
                        unselectOtherItem(rootEntity);
                    } else {
                        synchronized (Context.getInstance().getListSelectedUpdates()) {
                            Context.getInstance().getListSelectedUpdates().remove(child);
                        }
                        if (Context.getInstance().getListSelectedUpdates().isEmpty()) {
                            selectedUpdate.setValue(false);
                        }
                    }
                    USBStorageDevice selectedUsbDevice = selectedUsbDeviceProperty.getValue();
                    if (selectedUsbDevice != null) {
                        this.checkUsbEnoughSpace(selectedUsbDevice);
                    } else {
                        logger.info("No USB drive selected => nothing to do ; {}", child.getUpdateName());
                    }
                });
            }
        }        
    }    

    /**
     * Unselects the selected updates of every root entity but the current one.
     *
     * @param currentRoot current root is case needed to unselect all updates but the current one.
     */
    private void unselectOtherItem(UpdatesListRootEntity currentRoot) {
        // Dispatches by mode to the OTS or VIN variant, which unticks selected updates under every
        // other vehicle root.
        if (this.isOts()) {
            this.unselectOtherItemOts((UpdatesListRootOtsEntity)currentRoot);
        } else {
            this.unselectOtherItemVin((UpdatesListRootVinEntity)currentRoot);
        }
    }
    
    private void unselectOtherItemOts(UpdatesListRootOtsEntity currentRoot) {
        // Each selected update is unbound immediately, and the untick is posted to a later pulse,
        // so it does not run inside the selection change that triggered it.
        for (TreeItem<UpdateListEntity> treeItemCurrent : updateListTreeView.getRoot().getChildren()) {
            if (treeItemCurrent.getValue() instanceof UpdatesListRootOtsEntity) {
                UpdatesListRootOtsEntity childRootEntity = (UpdatesListRootOtsEntity) treeItemCurrent.getValue();
                if (!childRootEntity.equals(currentRoot)) {
                    for (UpdatesListDescriptionEntity childUpdate : childRootEntity.getUpdatesList()) {
                        if (childUpdate.getSelected().get()) {
                            childUpdate.getSelected().unbind();
                            Platform.runLater(() -> {
                                childUpdate.getSelected().setValue(false);
                            });
                        }
                    }
                }
            }
        }
    }  
    
    private void unselectOtherItemInCurrentTree(List<UpdatesListDescriptionVinEntity> updatesList, UpdatesListDescriptionVinEntity selected) {
        // Unticks every other update of the same vehicle, so an update that must be alone stays
        // the only one selected there.
        for (UpdatesListDescriptionEntity update : updatesList) {
            if (!update.equals(selected)) {
                update.getSelected().unbind();
                Platform.runLater(() -> {
                    update.getSelected().setValue(false);
                });
            }
        }
    }    

    private void unselectOtherItemVin(UpdatesListRootVinEntity currentRoot) {
        // VIN counterpart of the OTS variant: it skips the current vehicle and unticks, on a later
        // pulse, any selected update elsewhere.
        for (TreeItem<UpdateListEntity> treeItemCurrent : updateListTreeView.getRoot().getChildren()) {
            if (treeItemCurrent.getValue() instanceof UpdatesListRootVinEntity) {
                UpdatesListRootVinEntity childRootEntity = (UpdatesListRootVinEntity) treeItemCurrent.getValue();
                if (!childRootEntity.equals(currentRoot)) {
                    for (UpdatesListDescriptionVinEntity childUpdate : childRootEntity.getUpdatesList()) {
                        if (childUpdate.getSelected().get()) {
                            childUpdate.getSelected().unbind();
                            Platform.runLater(() -> {
                                childUpdate.getSelected().setValue(false);
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Check available space on selected usb drive<br> If available space is not enough, initalize a warning message
     *
     * @param usbDevice the new usb drive selected
     */
    private void checkUsbEnoughSpace(USBStorageDevice usbDevice) {

        // Each selected update counts as its size plus 3%, truncated to whole bytes, so 1,000 and
        // 2,000 bytes give 1,030 plus 2,060, or 3,090 bytes. For each update already in local
        // storage, the archive's file list is collected so the service can leave those files out
        // of the used space.
        logger.info("Checking {} usb space after selection", usbDevice.getDeviceName());
        // Getting needed space for ALL selected updates
        long neededSpaceBytes = 0;
        List<String> listOfExistingFiles = new ArrayList<>();
        if (!Context.getInstance().getListSelectedUpdates().isEmpty()) {
            for (UpdatesListDescriptionEntity updateSelected : Context.getInstance().getListSelectedUpdates()) {
                neededSpaceBytes += (long) (updateSelected.getFileSizeBytes() + updateSelected.getFileSizeBytes() * SPACE_ESTIMATION_MARGIN);
                File fileOnStorage = new File(localCacheService.getFolderFromCache(CacheFolder.storage),
                        FilenameUtils.getName(updateSelected.getDownloadURL()));
                if (fileOnStorage.exists()) {
                    logger.info("{} exists ! Associated files on {} will be ignored from used space", fileOnStorage.getAbsolutePath(),
                            usbDevice.getDeviceName());
                    listOfExistingFiles.addAll(getListOfFilesFromExistingArchive(updateSelected, fileOnStorage));
                }
            }
        }
        final List<String> finalList = new ArrayList<>(listOfExistingFiles);
        // The combo is locked and the spinner shown while the drive is measured on a background
        // thread.
        setUsbDriveComboboxDisabled(true);
        updatesListUsbProgressIndicator.setVisible(true);

        Task<UsbDeviceUsage> task = new Task<UsbDeviceUsage>() {
            @Override
            protected UsbDeviceUsage call() throws Exception {
                if (!finalList.isEmpty()) {
                    return usbDriveService.getSpaceOnStorageAccordingToPreparedListOfFiles(usbDevice, finalList);
                } else {
                    return usbDriveService.getSpaceOnStorage(usbDevice);
                }
            }
        };
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        long neededSpaceFinal = neededSpaceBytes;
        // Space is enough only when needed is strictly below free. Equal values count as not
        // enough and keep the download button disabled.
        task.setOnSucceeded(event -> {
            Platform.runLater(() -> {
                setUsbDriveComboboxDisabled(false);
                updateUsbUsageBar(task.getValue().getUsedSpace(), neededSpaceFinal, task.getValue().getFreeSpace());
                long freeSpaceBytes = task.getValue().getFreeSpace();
                // Update binding
                enoughSpaceOnUsbDrive.setValue(neededSpaceFinal < freeSpaceBytes);
                updatesListUsbProgressIndicator.setVisible(false);
            });
        });
        // The combo is always unlocked on failure. Only ToolboxException errors are logged,
        // notified and hide the spinner.
        task.setOnFailed(event -> {
            Platform.runLater(() -> {
                // Allow user to change selected usb combo box
                setUsbDriveComboboxDisabled(false);
            });
            if (task.getException() instanceof ToolboxException) {
                ToolboxException e = (ToolboxException) task.getException();
                logger.error("Technical error", e);
                sendLogbackEnd(LogTypeEnum.ERROR, getMessage(e.getMessage(), screenLanguage), TbxLogEventTypeEnum.UPDATE_LIST,
                        "toolbox.technical.exception", TbxComTagEnum.TBX_USB, "UpdatesListController.checkUsbEnoughSpace");
                showNotificationArea(Notification.ERROR, getMessage(e.getMessage(), screenLanguage));
                updatesListUsbProgressIndicator.setVisible(false);
            }
        });

        thread.start();

    }

    /**
     * OTS archives are read as ZIP. VIN campaigns read as TAR for "FULL MAP UPDATE" and as ISO
     * otherwise. For OTS and full-map archives, each entry is prefixed with the fixed map folder
     * and the base name of the download URL, so URL ".../m1.tar" and entry "a/b" give ".../m1/a/b"
     * under that folder. On ToolboxException the entries gathered so far are returned.
     */
    private List<String> getListOfFilesFromExistingArchive(UpdatesListDescriptionEntity updateSelected, File fileOnStorage) {
        List<String> listOfExistingFiles = new ArrayList<>();
        try {
            ArchiveFormat archiveFormat;
            if (this.isOts()) {
                archiveFormat = ArchiveFormat.ZIP;
            } else {
                switch (((UpdatesListDescriptionVinEntity)updateSelected).getCampaignId()) {
                case "FULL MAP UPDATE":
                    archiveFormat = ArchiveFormat.TAR;
                    break;
                case "IVI FULL SW UPDATE":
                    archiveFormat = ArchiveFormat.ISO;
                    break;
                default:
                    archiveFormat = ArchiveFormat.ISO;
                    break;
                }                
            }

            List<String> archiveListOfFiles = archiveService.getArchiveListOfFiles(fileOnStorage.getAbsolutePath(), archiveFormat);
            if (this.isOts() || "FULL MAP UPDATE".equals(((UpdatesListDescriptionVinEntity)updateSelected).getCampaignId())) { // maps need an extra phase
                for (String str : archiveListOfFiles) {
                    final String refactoredStr = "TomTomNDSFull" + "/" + FilenameUtils.getBaseName(updateSelected.getDownloadURL())
                            + "/" + str;
                    logger.debug("Replace {} path to {}", str, refactoredStr);
                    listOfExistingFiles.add(refactoredStr);
                }
            } else {
                listOfExistingFiles.addAll(archiveListOfFiles);
            }
        } catch (ToolboxException e) {
            logger.error("Unable to get list of files from existing archive : {}", e);
        }

        return listOfExistingFiles;
    }

    /**
     * Check whether an update has been downloaded from the USB but not confirmd by the user.<br> If this is the case, the text next to the USB
     * drop down list must be changed to inform the user that he needs to take action
     *
     * @return boolean if there is an pending confirmation ?
     */
    private boolean existUpdateToConfirm() {

        // Runs during field initialization, so it reads Context before the screen is built. It
        // returns true at the first update that is downloaded but whose confirmation is still
        // false. Boolean.TRUE.equals and Boolean.FALSE.equals treat null values as not matching.
        if (Context.getInstance().currentListOfVehicles().isEmpty()) {
            return false;
        }

        for (String value : Context.getInstance().currentListOfVehicles().keySet()) {
            if (Context.getInstance().isModeConnexionOTS()) {
                UpdatesListRootOtsEntity rootEntity = (UpdatesListRootOtsEntity) Context.getInstance().currentListOfVehicles().get(value);
                for (UpdatesListDescriptionEntity childUpdate : rootEntity.getUpdatesList()) {
                    if (Boolean.TRUE.equals(childUpdate.downloaded().getValue()) && Boolean.FALSE.equals(childUpdate.getReportedConfirm().getValue())) {
                        return true;
                    }
                }
            } else {
                UpdatesListRootVinEntity rootEntity = (UpdatesListRootVinEntity) Context.getInstance().currentListOfVehicles().get(value);
                for (UpdatesListDescriptionEntity childUpdate : rootEntity.getUpdatesList()) {
                    if (Boolean.TRUE.equals(childUpdate.downloaded().getValue()) && Boolean.FALSE.equals(childUpdate.getReportedConfirm().getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Set transalted label for app steps.
     */
    private void initAppStep() {
        // Init language
        updateListLabelStep1.setText(getMessage("screen.updatelist.step1.label", screenLanguage).toUpperCase());
        updateListLabelStep2.setText(getMessage("screen.updatelist.step2.label", screenLanguage).toUpperCase());
        updateListLabelStep3.setText(getMessage("screen.updatelist.step3.label", screenLanguage).toUpperCase());
        updateListLabelStep4.setText(getMessage("screen.updatelist.step4.label", screenLanguage).toUpperCase());
        updateListLabelStep5.setText(getMessage("screen.updatelist.step5.label", screenLanguage).toUpperCase());
    }

    private void addOts(String ots, String criteria, String model) {
        // Same flow as addVin, without history handling or the "no new update" special case: any
        // ToolboxException key is shown as an error.
        showNotificationArea(Notification.LOADING, "message.common.loading");
        searchInProgress.setValue(true);
        Task<String> task = getAddOtsTask(ots, criteria, model);
        task.setOnFailed(event -> {
            sendLogbackEnd(LogTypeEnum.ERROR, task.getException().getMessage(), TbxLogEventTypeEnum.UPDATE_LIST,
                    "toolbox.technical.exception", TbxComTagEnum.TBX_RBOX, "UpdatesListController.addOts");
            if (task.getException() instanceof ToolboxException) {
                String message = getMessage(task.getException().getMessage(), screenLanguage);
                showNotificationArea(Notification.ERROR, message);
                searchInProgress.setValue(false);
            } else {
                showNotificationArea(Notification.ERROR, getMessage("toolbox.technical.error", screenLanguage));
            }
        });
        task.setOnSucceeded(event -> {
            sendLogbackEnd(LogTypeEnum.INFO, "The OTS successfully found", TbxLogEventTypeEnum.UPDATE_LIST, "msg.general.info",
                    TbxComTagEnum.TBX_RBOX, "UpdatesListController.addOts");
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }   
    
    /**
     * @param ots the OTS num
     * @return Task<String>
     */
    private Task<String> getAddOtsTask(final String ots, String criteria, String model) {        
        // Runs on the background thread. A matching OTS already listed clears the tree first, then
        // the service search runs and the result is added through postSearchOtsProcess.
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                clearPresentOtsInList(ots);
                UpdatesListRootOtsEntity rootEntity = updatesListService.searchUpdatesForOts(ots, criteria, model);
                postSearchOtsProcess(ots, rootEntity);
                updateListTreeViewSetPaddingOts();
                return ots;
            }
        };
    }

    /**
     * Mirrors postSearchVinProcess. The selection is reset and the drive re-read, then the OTS
     * item is built at the top and the Context update is posted to the FX thread.
     */
    private void postSearchOtsProcess(String otsNum, UpdatesListRootOtsEntity rootEntity) throws ToolboxException {
        // Init closed listener
        initCloseVinListener(rootEntity);
        // Unbind updates selected
        Context.getInstance().getListSelectedUpdates().stream().forEach(updateSelected -> {
            updateSelected.getSelected().unbind();
            updateSelected.getSelected().setValue(false);
        });
        // Clear list of updates selected
        List<UpdatesListDescriptionEntity> emptyList = new ArrayList<>();
        Context.getInstance().setListSelectedUpdates(emptyList);

        selectedUpdate.setValue(false);
        selectedLastButOneUpdate.setValue(false);
        resetSelectedUsbDrive();
        initUpdatesListeners(rootEntity);
        TreeItem<UpdateListEntity> root = buildTreeItemsOts(rootEntity);

        addVinOrdOtsRefreshTree(otsNum, rootEntity, root);
        existVin.setValue(true);
        searchInProgress.setValue(false);

    }

    /**
     * If any OTS root carries the same number, all root children are removed, not only the match,
     * and the loop stops at once. The new result then becomes the only entry.
     */
    private void clearPresentOtsInList(String ots) {
        List<TreeItem<UpdateListEntity>> list = updateListTreeView.getRoot().getChildren();
        for (TreeItem<UpdateListEntity> child : list) {
            // Only OTS root items hold an OTS number
            if (!(child.getValue() instanceof UpdatesListRootOtsEntity)) {
                continue;
            }
            UpdatesListRootOtsEntity re = (UpdatesListRootOtsEntity) child.getValue();
            if (ots.equals(re.getVehicleOtsNumber())) {
                updateListTreeView.getRoot().getChildren().clear();
                break;
            }
        }
    }    
    
    /**
     * Shorthand for Context's OTS-mode flag, read each time rather than cached.
     */
    private boolean isOts() {
        return Context.getInstance().isModeConnexionOTS();
    }
    
}
