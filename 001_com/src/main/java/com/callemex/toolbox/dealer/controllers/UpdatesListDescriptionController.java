package com.callemex.toolbox.dealer.controllers;

import com.google.inject.Injector;
import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.FileSize;
import com.callemex.toolbox.dealer.service.impl.SettingsService;
import com.callemex.toolbox.dealer.utils.FileSizeUtils;
import com.callemex.toolbox.dealer.utils.NumberUtils;
import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class UpdatesListDescriptionController extends AbstractController {

    /**
     * Maximal number of characters after which
     * update description is truncated in the text box
     */
    private static final int MAX_DESCRIPTION_LENGTH = 80;

    /**
     * Maximal width of update name
     */
    private static final double MAX_UPDATE_NAME_LENGTH = 340;

    /**
     * Separator for labels
     */
    private static final String SEPARATOR = " : ";

    /**
     * Space
     */
    private static final String SPACE = " ";

    /**
     * Approximative value symbol
     */
    private static final String ABOUT = "~";

    private static final String SCREEN_UPDATESLIST_DESCRIPTION_FILESIZE = "screen.updateslist.description.filesize";

    /* GRAPHICAL COMPONENT */

    /**
     * Update's name in the update list
     */
    @FXML
    private Text updateListDescriptionCellUpdateName;

    /**
     * Update's label
     */
    @FXML
    private Label updatesListDescriptionCellDescrLabel;

    /**
     * Update's version in the update list
     */
    @FXML
    private Label updateListDescriptionCellUpdateVersion;
    /**
     * Update's size in the update list on description line
     */
    @FXML
    private Label updateListDescriptionCellUpdateSize;
    /**
     * Update's installation time in the update list on description line
     */
    @FXML
    private Label updateListDescriptionCellUpdateInstallTime;

    /**
     * update selected
     */
    @FXML
    private CheckBox updateListDescriptionCellUpdateCheckbox;

    /**
     * bullet orange with text
     */
    @FXML
    private Text updateListDescriptionCellWarningStatus;

    /**
     * Update Progression Bar
     */
    @FXML
    private ProgressBar updatesListItemProgressBar;

    /**
     * Flag which indicated that the download has reached the 100%
     */
    @FXML
    private Text updatesListDescriptionDoneFlag;

    /**
     * Update's filename in the update list
     */
    @FXML
    private Text updateListDescriptionCellUpdateFileName;

    /**
     * Update's process message in the update list
     */
    @FXML
    private Text updatesListItemProcessMessage;

    /**
     * Confirm button located below the update's download duration
     */
    @FXML
    private Button updatesListDescriptionCellConfirmButton;

    /**
     * Dismiss button located below the update's download duration
     */
    @FXML
    private Button updatesListDescriptionCellDismissButton;

    /**
     * text for "what client reported" below the update's download duration
     */
    @FXML
    private Label updatesListDescriptionCellReportedLabel;

    /**
     * Box containing below the update's download duration
     */
    @FXML
    private HBox updatesListDescriptionCellReportedBox;

    /**
     * confirm button icon
     */
    @FXML
    private Pane updatesListDescriptionCellReportedConfirmIcon;

    /**
     * dismiss button icon
     */
    @FXML
    private Pane updatesListDescriptionCellReportedDismissIcon;

    @FXML
    private Pane linePane;

    /**
     * update display more link
     */
    @FXML
    private Hyperlink updatesListDescriptionCellMoreButton;

    /**
     * update display less link after more link
     */
    @FXML
    private Hyperlink updatesListDescriptionCellLessButton;

    /* ATTRIBUTS */
    /**
     * Update description shown in this cell
     */
    private UpdatesListDescriptionEntity entity;

    private boolean selectedUpdate;

    private String screenLanguage;

    private ResourceBundle messagesBundle;

    private BooleanProperty existWarningMessage = new SimpleBooleanProperty(false);

    /**
     * Getter for entity
     *
     * @return entity
     */
    public UpdatesListDescriptionEntity getEntity() {
        return entity;
    }

    /**
     * Setter for entity
     *
     * @param entity the entity to set
     */
    public void setEntity(final UpdatesListDescriptionEntity entity) {
        this.entity = entity;
    }

    /** Retrieves the settings service from the global injector */
    public void initialize() {
        final Injector injector = GuiceInjector.getGlobalInjector();
        settingsService = injector.getInstance(SettingsService.class);
    }


    public void initComponents(
            final UpdatesListManager updatesListManager,
            final boolean isBlurred,
            final BooleanProperty modalityProperty) {
        // screenLanguage must be set before any getMessage call below, because the bundle is
        // created from it on first use.
        screenLanguage = settingsService.getCodeLanguagePrefrence();
        // If no entity has been set, the cell is left unbound and unstyled.
        if (entity != null) {

            // Set elements visibility and editability according to necessary visuals conditions
            // Disable checkboxes when updates are downloading
            updateListDescriptionCellUpdateCheckbox.disableProperty().bind(Bindings.or(Context.getInstance().processing(), updatesListDescriptionDoneFlag.visibleProperty()));

            // Update's progression bar is visible when updates are downloading and downloaded
            updatesListItemProgressBar.visibleProperty().bind(Bindings.or(entity.itemProcessing(), entity.downloaded()));
            updatesListItemProgressBar.progressProperty().bind(entity.itemProcessProgression());

            updatesListItemProcessMessage.textProperty().bind(entity.processMessageProperty());
            updatesListItemProcessMessage.visibleProperty().bind(Bindings.and(entity.itemProcessing(), Context.getInstance().processing()));
            // when downloaded pass to true so label would be hidden
            updateListDescriptionCellWarningStatus.visibleProperty().bind(
                    Bindings.and(entity.downloaded().not(), Bindings.and(existWarningMessage, entity.itemProcessing().not())));

            // The OTS mode is captured once here as a constant property, so later changes to the
            // connection mode do not update the button bindings.
            SimpleBooleanProperty ots = new SimpleBooleanProperty(Context.getInstance().isModeConnexionOTS());
            updatesListDescriptionCellConfirmButton.visibleProperty().bind(Bindings.and(Bindings.and(entity.downloaded(), entity.getReportedConfirm().not()), ots.not()));
            updatesListDescriptionCellDismissButton.visibleProperty().bind(Bindings.and(Bindings.and(entity.downloaded(), entity.getReportedConfirm().not()), ots.not()));

            // The reported box is computed once rather than bound. It shows a confirmed report for
            // downloaded updates and a dismissed report for updates that are not downloaded, and
            // it does not follow later changes.
            final boolean visiblePropertyCell = entity.downloaded().get() && entity.getReportedConfirm().get()
                    || !entity.downloaded().get() && entity.getReportedDismiss().get();
            updatesListDescriptionCellReportedBox.setVisible(visiblePropertyCell);

            // In OTS mode the entity is cast to UpdatesListDescriptionOtsEntity, otherwise to
            // UpdatesListDescriptionVinEntity. The entity's type must match the current connection
            // mode, or a ClassCastException is thrown.
            configureUpdateDescriptionCell();

            setFileSize(entity);

            if (entity.getWarningMessage() != null && !entity.getWarningMessage().isEmpty()) {
                updateListDescriptionCellWarningStatus.setText(getMessage(entity.getWarningMessage()));
                existWarningMessage.setValue(true);
            }

            // The done flag becomes visible here, which through the binding above also disables
            // the checkbox for downloaded updates.
            if (Boolean.TRUE.equals(entity.downloaded().getValue())) {
                String downloadDone = getMessage("screen.updateslist.download.done").toUpperCase();
                updatesListDescriptionDoneFlag.setText(downloadDone);
                updatesListDescriptionDoneFlag.setVisible(true);
            }

            // The checkbox's disabled state comes from the binding set above.
            if (!updateListDescriptionCellUpdateCheckbox.isDisabled()) {
                updateListDescriptionCellUpdateCheckbox.setSelected(entity.getSelected().getValue());
            }

            // Bind checkbox status to the updatesList; the checkbox takes the entity's state, even
            // when it is disabled.
            updateListDescriptionCellUpdateCheckbox.selectedProperty().bindBidirectional(entity.getSelected());

            // set Update FileName
            updateListDescriptionCellUpdateFileName.setText(entity.getFileName());

            //set buttons text
            updatesListDescriptionCellConfirmButton.setText(getMessage("screen.updateslist.download.button.confirm").toUpperCase());
            updatesListDescriptionCellDismissButton.setText(getMessage("screen.updateslist.download.button.dismiss").toUpperCase());

            //set Icons and label visibility
            updatesListDescriptionCellReportedConfirmIcon.setVisible(entity.getReportedConfirm().get());
            updatesListDescriptionCellReportedDismissIcon.setVisible(!entity.getReportedConfirm().get());
            if (entity.getReportedConfirm().get()) {
                updatesListDescriptionCellReportedLabel.setText(getMessage("screen.updatelist.download.label.reported").toUpperCase());
            } else {
                updatesListDescriptionCellReportedLabel.setText(getMessage("screen.updatelist.download.label.reported.dismissed").toUpperCase());
            }
            linePane.visibleProperty().bind(entity.getshowLineProperty());
            initListeners(updatesListManager, modalityProperty);
            initStyle(isBlurred);
        }
    }

    /**
     * make visual update description specified for connexion mode
     */
    private void configureUpdateDescriptionCell() {
        // In OTS mode the version label shows the validity date, and the description, its links
        // and the install time are hidden. Setting the label's max height to 0 collapses its
        // space.
        if (Context.getInstance().isModeConnexionOTS()) {
            updateListDescriptionCellUpdateName.setText(entity.getUpdateName());
            updateListDescriptionCellUpdateVersion.setText(((UpdatesListDescriptionOtsEntity) entity).getValidityDate());
            updateListDescriptionCellUpdateInstallTime.setVisible(false);
            updatesListDescriptionCellDescrLabel.setVisible(false);
            updatesListDescriptionCellDescrLabel.setMaxHeight(0);
            updatesListDescriptionCellLessButton.setVisible(false);
            updatesListDescriptionCellMoreButton.setVisible(false);
            updateListDescriptionCellUpdateVersion.setPadding(new Insets(20, 0, 0, 0));
            GridPane.setMargin(updateListDescriptionCellUpdateName, new Insets(30, 0, 0, 0));
        } else {
            updateListDescriptionCellUpdateName.setText(getMessage(entity.getUpdateName()));
            showUpdateDescription();
            updateListDescriptionCellUpdateVersion.setText(((UpdatesListDescriptionVinEntity) entity).getVersionNumber());
            setInstallTime(((UpdatesListDescriptionVinEntity) entity));
        }
    }

    /**
     * Set the estimated install time (in minutes) of the update
     */
    private void setInstallTime(final UpdatesListDescriptionVinEntity entity) {
        try {
            // The install time is parsed as seconds and shown in whole minutes, truncated toward
            // zero. Example: "150" shows as ~2 and "59" shows as ~0.
            final long installTimeInMinutes = Long.parseLong(entity.getInstallTime()) / 60;
            updateListDescriptionCellUpdateInstallTime.setText(getMessage("screen.updateslist.description.installtime").concat(SEPARATOR)
                    .concat(ABOUT).concat(String.valueOf(installTimeInMinutes)
                            .concat(SPACE).concat(getMessage("labels.common.install.time.mn"))));
        } catch (final NumberFormatException e) {
            updateListDescriptionCellUpdateInstallTime.setText(getMessage("screen.updateslist.description.installtime").concat(SEPARATOR).concat(String.valueOf(entity.getInstallTime())));
        }
    }


    /**
     * This method adds all graphical components listeners
     */
    private void initListeners(
            final UpdatesListManager updatesListManager,
            final BooleanProperty modalityProperty) {
        // The language is read once here, so the popups open in the language that was current when
        // the cell was initialised.
        final String langue = settingsService.getCodeLanguagePrefrence();
        // Confirm button listener
        updatesListDescriptionCellConfirmButton.setOnAction(
                event -> {
                    logger.info("Click on confirm button ...");
                    final PopupUpdateReportManager popupUpdateReportManager = new PopupUpdateReportManager(updatesListManager.getScene());
                    popupUpdateReportManager.showPopupUpdateReportView(langue, event, true, entity, modalityProperty);
                }
        );
        // Dismiss button listener
        updatesListDescriptionCellDismissButton.setOnAction(
                event -> {
                    logger.info("Click on dismiss button ...");
                    final PopupUpdateReportManager popupUpdateReportManager = new PopupUpdateReportManager(updatesListManager.getScene());
                    popupUpdateReportManager.showPopupUpdateReportView(langue, event, false, entity, modalityProperty);
                }
        );
    }

    /**
     * Set the value of the update description with MORE/LESS links if needed.
     * Show "More" link if truncated description
     * Show "Less" link if full description
     */
    private void showUpdateDescription() {
        final String fullDescription = ((UpdatesListDescriptionVinEntity) entity).getUpdateDescription();

        final boolean isOverSized = fullDescription != null && fullDescription.length() > MAX_DESCRIPTION_LENGTH;
        final String descriptionToShow = getDescriptionToShow(fullDescription);
        updatesListDescriptionCellDescrLabel.setText(descriptionToShow);

        // More Link config
        updatesListDescriptionCellMoreButton.setText(getMessage("screen.updatelist.description.more"));
        // setManaged(false) is paired with setVisible(false) so a hidden link leaves no gap in the
        // layout.
        updatesListDescriptionCellMoreButton.setVisible(false);
        updatesListDescriptionCellMoreButton.setManaged(false);

        // Less Link config
        updatesListDescriptionCellLessButton.setText(getMessage("screen.updatelist.description.less"));
        updatesListDescriptionCellLessButton.setVisible(false);
        updatesListDescriptionCellLessButton.setManaged(false);

        // The More/Less links and the height listener are wired only for oversized descriptions of
        // available updates that are not downloading. Otherwise both links stay hidden and
        // unmanaged, so they take no layout space.
        if (isOverSized && !entity.isDownloading() && entity.isUpdateAvailable()) {
            // More Link config
            updatesListDescriptionCellMoreButton.setVisible(true);
            updatesListDescriptionCellMoreButton.setManaged(true);
            updatesListDescriptionCellMoreButton.setOnAction(
                    (event) -> {
                        logger.info("Click on MORE link ...");
                        updatesListDescriptionCellDescrLabel.setText(fullDescription);
                        updatesListDescriptionCellMoreButton.setVisible(false);
                        updatesListDescriptionCellMoreButton.setManaged(false);
                        updatesListDescriptionCellLessButton.setVisible(true);
                        updatesListDescriptionCellLessButton.setManaged(true);
                    }
            );

            // Less Link config
            updatesListDescriptionCellLessButton.setOnAction(
                    (event) -> {
                        logger.info("Click on LESS link ...");
                        // This restores the truncated text computed once in showUpdateDescription,
                        // not a fresh truncation of whatever the label holds at that moment.
                        updatesListDescriptionCellDescrLabel.setText(descriptionToShow);
                        updatesListDescriptionCellLessButton.setVisible(false);
                        updatesListDescriptionCellLessButton.setManaged(false);
                        updatesListDescriptionCellMoreButton.setVisible(true);
                        updatesListDescriptionCellMoreButton.setManaged(true);
                    }
            );

            // Toggling between the short and full text changes the label height. The cell's
            // preferred height is animated by the same difference, so the row grows or shrinks
            // with the text over 0.2 seconds. Example: a label going from 20 to 60 in a 100-high
            // pane animates the pane to 140.
            updatesListDescriptionCellDescrLabel.heightProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        logger.debug("Height property of description text has changed from {} to {}", oldValue, newValue);
                        final Double oldHeight = parentAnchorPane.getHeight();
                        final double value = oldHeight + (newValue.doubleValue() - oldValue.doubleValue());

                        logger.debug("Setting new height to {}", value);
                        final Timeline timeline = new Timeline();
                        timeline.getKeyFrames().addAll(
                                new KeyFrame(Duration.ZERO, new KeyValue(parentAnchorPane.prefHeightProperty(), oldHeight)),
                                new KeyFrame(Duration.seconds(0.2), new KeyValue(parentAnchorPane.prefHeightProperty(), value)));
                        timeline.play();
                        parentAnchorPane.requestFocus();
                    });
        }
    }

    /**
     * Getter for selectedUpdate
     *
     * @return selectedUpdate
     */
    public boolean isSelectedUpdate() {
        return selectedUpdate;
    }

    /**
     * Setter for selectedUpdate
     *
     * @param selectedUpdate the selectedUpdate to set
     */
    public void setSelectedUpdate(final boolean selectedUpdate) {
        this.selectedUpdate = selectedUpdate;
    }

    /**
     * This method apply a format to description
     *
     * @param fullDescription update description
     * @return the formatted description of update
     */
    private String getDescriptionToShow(final String fullDescription) {
        // A null description is returned unchanged, and a text of exactly 80 characters is not
        // truncated.
        final boolean isOverSized = fullDescription != null && fullDescription.length() > MAX_DESCRIPTION_LENGTH;
        String descriptionToShow = fullDescription;
        if (isOverSized) {
            // The search looks only within the first 80 characters, so the cut always lands at a
            // word boundary inside the limit. Example: a 100-character text whose last space
            // before index 80 is at 74 shows 74 characters followed by "...".
            int lastWordIndex = fullDescription.substring(0, MAX_DESCRIPTION_LENGTH).lastIndexOf(' ');
            // When there is no space in the first 80 characters, lastIndexOf returns -1 and the
            // text is cut hard at 80.
            if (lastWordIndex < 0) {
                // No word boundary: cut at the maximal length
                lastWordIndex = MAX_DESCRIPTION_LENGTH;
            }
            descriptionToShow = fullDescription.substring(0, lastWordIndex) + "...";

        }
        return descriptionToShow;
    }

    /**
     * This method call getString messagesBundle
     *
     * @param key the key associated with the message wanted
     * @return the message associated with the key
     */
    private String getMessage(final String key) {
        // The bundle is loaded lazily with the language read in initComponents. Calling getMessage
        // before screenLanguage is set would pass a null language to the Locale constructor. Once
        // loaded, the bundle stays in place, so later language changes have no effect on this
        // cell.
        if (messagesBundle == null) {
            messagesBundle = ResourceBundle.getBundle("messages",
                    new Locale(screenLanguage), new Utf8ResourceBundleControl());
        }
        // getString throws MissingResourceException for an unknown key. Warning messages and
        // update names are looked up as keys too.
        return messagesBundle.getString(key);
    }


    /**
     * This method set the file size of the update in the update list
     *
     * @param entity the details of the update
     */
    private void setFileSize(final UpdatesListDescriptionEntity entity) {
        try {
            final FileSize humanReadableFileSize = FileSizeUtils.getHumanReadableValue(entity.getFileSizeBytes(), FileSizeUnits.B);
            // A size of zero or NaN is shown as N/A instead of a number.
            if (humanReadableFileSize.getValue() == 0.0 || Double.isNaN(humanReadableFileSize.getValue())) {
                updateListDescriptionCellUpdateSize.setText(getMessage(SCREEN_UPDATESLIST_DESCRIPTION_FILESIZE).concat(SEPARATOR).concat("N/A"));
            } else {
                final String unitToDisplay = humanReadableFileSize.getUnit().getLabel();
                final String sizeToDisplayString =
                        NumberUtils.formatDecimalNumberToMaxDigit(humanReadableFileSize.getValue(), 3);
                updateListDescriptionCellUpdateSize.setText(getMessage(SCREEN_UPDATESLIST_DESCRIPTION_FILESIZE).concat(SEPARATOR).
                        concat(sizeToDisplayString).concat(SPACE).concat(getMessage(unitToDisplay)));
            }
        } catch (final NumberFormatException e) {
            updateListDescriptionCellUpdateSize.setText(getMessage(SCREEN_UPDATESLIST_DESCRIPTION_FILESIZE).concat(SEPARATOR).concat(String.valueOf(entity.getFileSize())));
        }
    }


    /**
     * This method initialize the style to the description of update in the updates list
     * according to update line position
     *
     * @param isBlurred whether the cell is shown disabled
     */

    private void initStyle(final boolean isBlurred) {
        if (isBlurred) {
            parentAnchorPane.setDisable(true);
            // Exactly one of the two name style classes is kept, removing the other before adding,
            // so a reused cell does not carry both.
            updateListDescriptionCellUpdateName.getStyleClass().remove("updateListDescriptionCellUpdateName");
            updateListDescriptionCellUpdateName.getStyleClass().add("updateListDescriptionCellUpdateNameDisabled");
        } else {
            updateListDescriptionCellUpdateName.getStyleClass().remove("updateListDescriptionCellUpdateNameDisabled");
            updateListDescriptionCellUpdateName.getStyleClass().add("updateListDescriptionCellUpdateName");

        }

        // The width is measured after the name text and style class are set. Only names of at
        // least 340 wide are wrapped, and the surrounding margins are enlarged to fit the extra
        // lines.
        if (updateListDescriptionCellUpdateName.getLayoutBounds().getWidth() >= MAX_UPDATE_NAME_LENGTH) {
            updateListDescriptionCellUpdateName.setWrappingWidth(MAX_UPDATE_NAME_LENGTH);
            GridPane.setMargin(updateListDescriptionCellUpdateName, new Insets(10, 0, 0, 0));
            GridPane.setMargin(updateListDescriptionCellUpdateFileName, new Insets(70, 0, 5, 10));
            GridPane.setMargin(updatesListDescriptionCellDescrLabel.getParent(), new Insets(30, 0, 5, 0));
        }

        // Only even positions get the extra pane style, which gives alternating row styling.
        if (entity.getPosition() % 2 == 0) {
            parentAnchorPane.getStyleClass().add("updateListDescriptionCellDescriptionPane");
        }
    }

}
