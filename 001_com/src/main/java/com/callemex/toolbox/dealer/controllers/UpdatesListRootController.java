/*
 * Drives one root cell of the updates list, which stands for an item identified by an OTS number
 * or a VIN, depending on Context's connection mode. setEntity must come before initComponents,
 * which reads the entity to set the chevron, labels and identifier text, then wires listeners and
 * bindings and shows any matching download. The close pane marks the entity closed only when no
 * downloaded child update is unconfirmed. The chevron toggles expansion and drops child selections
 * on collapse. Every change of Context's processing flag reruns refreshDownloadMessage against
 * Context's map of updates in download.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootVinEntity;
import com.callemex.toolbox.dealer.model.Context;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

public class UpdatesListRootController extends AbstractController{

	/**
	 * Style classes for the downloading label: the first while a matching update is still
	 * downloading, the second once it is downloaded and awaits confirmation.
	 */
	private static final String UPDATE_LIST_ROOT_CELL_IS_DOWNLOADING = "updateListRootCellIsDownloading";
	private static final String UPDATE_LIST_ROOT_CELL_REQUEST_CONFIRMATION = "updateListRootCellRequestConfirmation";

	//TreeView's Chevron icon
	private final Image chevronExpandImage = new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/treeview_update_chevron_expand.png"));
	/**
	 * Each controller instance loads its own copies of these classpath images when it is built;
	 * the chevron pair marks the expanded and collapsed states.
	 */
	private final Image chevronImage = new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/treeview_update_chevron.png"));

	//TreeView line
	private final Image lineTreeviewMiddleImage = new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/line_middle.png"));
	/**
	 * initBindings shows the end image for the last root in the list and the middle image for
	 * every other root.
	 */
	private final Image lineTreeviewEndImage = new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/line_end.png"));

	//Download icon
	private final Image updateListRootCellWarningDownloadYellowImage = new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/warning_download_yellow.png"));
	/**
	 * refreshDownloadMessage shows yellow while a matching update downloads and red once it is
	 * downloaded.
	 */
	private final Image updateListRootCellWarningDownloadRedImage = new Image(this.getClass().getClassLoader().getResourceAsStream("com/callemex/toolbox/dealer/images/warning_download_red.png"));

	@FXML
	private Label updateListRootCellVehicleVin;
	@FXML
	private Label updateListRootCellIsDownloading;
	@FXML
	private Label updateListRootCellStatusLabel;
	@FXML
	private Label updateListRootCellVersionLabel;
	@FXML
	private Label updateListRootCellUpdateLabel;
	@FXML
	private Pane updatesListRootCellCloseUpdate;
	@FXML
	private ImageView updateListRootChevronIcon;
	@FXML
	private GridPane columnGridPaneRoot;

	//line
	@FXML
	private ImageView lineTreeviewMiddle;
	@FXML
	private ImageView lineTreeviewEnd;

	//Download icon
	@FXML
	private ImageView updateListRootCellWarningDownload;

	/**
	 * Its concrete type must be the OTS root entity in OTS mode and the VIN root entity otherwise,
	 * or the casts below throw ClassCastException.
	 */
	private UpdatesListRootEntity entity;

	public UpdatesListRootEntity getEntity() {
		return entity;
	}

	public void setEntity(UpdatesListRootEntity entity) {
		this.entity = entity;
	}

	/**
	 * Requires a non-null entity, since its expanded flag is read first.
	 */
	public void initComponents() {
		// Set the default images for the TreeView
		if(Boolean.TRUE.equals(entity.getExpanded().getValue())) {
			updateListRootChevronIcon.setImage(chevronExpandImage);
			columnGridPaneRoot.setVisible(true);
			columnGridPaneRoot.setManaged(true);
		} else {
			updateListRootChevronIcon.setImage(chevronImage);
			columnGridPaneRoot.setVisible(false);
			columnGridPaneRoot.setManaged(false);
		}
		lineTreeviewEnd.setImage(lineTreeviewEndImage);
		lineTreeviewMiddle.setImage(lineTreeviewMiddleImage);
		// Re-enabled on each init; refreshDownloadMessage disables it again if an update for this
		// item is downloading.
		updatesListRootCellCloseUpdate.disableProperty().setValue(false);
		updateListRootCellStatusLabel.setText(getMessage("screen.updateslist.columns.update.status", getCodeUserLanguage()));
		
		// The mode picks the column label key and which identifier is shown with its prefix; a
		// blank identifier leaves the label's existing text.
		if(Context.getInstance().isModeConnexionOTS() ) {
			updateListRootCellVersionLabel.setText(getMessage("screen.updateslist.columns.validity.version", getCodeUserLanguage()));
			if(entity != null && StringUtils.isNotBlank(((UpdatesListRootOtsEntity)entity).getVehicleOtsNumber())) {
				updateListRootCellVehicleVin.setText("OTS: "+((UpdatesListRootOtsEntity)entity).getVehicleOtsNumber());
			}
		} else {
			updateListRootCellVersionLabel.setText(getMessage("screen.updateslist.columns.update.version", getCodeUserLanguage()));
			if(entity != null && StringUtils.isNotBlank(((UpdatesListRootVinEntity)entity).getVehicleVinNumber())) {
				updateListRootCellVehicleVin.setText("VIN: "+((UpdatesListRootVinEntity)entity).getVehicleVinNumber());
			}
		}
		updateListRootCellUpdateLabel.setText(getMessage("screen.updateslist.columns.update.label", getCodeUserLanguage()));

		// Listeners and bindings go in before the first refresh, so later processing changes are
		// picked up.
		initListener();
		initBindings();

		this.refreshDownloadMessage();
	}

	private void initListener() {

		// Scans every child: any update that is downloaded but not confirmed blocks closing. The
		// press is consumed whether or not the cell closes.
		updatesListRootCellCloseUpdate.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			
			boolean existNotValidatedUpdate = false;
			
			if (Context.getInstance().isModeConnexionOTS()) {
				for (final UpdatesListDescriptionEntity childEntity : ((UpdatesListRootOtsEntity)entity).getUpdatesList()) {
					if (Boolean.TRUE.equals(childEntity.downloaded().getValue()) && !childEntity.getReportedConfirm().getValue()) {
						existNotValidatedUpdate = true;
					}
				}
			} else {
				for (final UpdatesListDescriptionEntity childEntity : ((UpdatesListRootVinEntity)entity).getUpdatesList()) {
					if (Boolean.TRUE.equals(childEntity.downloaded().getValue()) && !childEntity.getReportedConfirm().getValue()) {
						existNotValidatedUpdate = true;
					}
				}
			}
			if (!existNotValidatedUpdate) {
				entity.closed().setValue(true);
			}

			event.consume();
		});

		// Flips the expanded flag, then passes the new value on, so collapsing clears every child
		// selection while expanding leaves them as they are.
		updateListRootChevronIcon.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			Platform.runLater(()-> {
				entity.getExpanded().setValue(!entity.getExpanded().getValue());
				if (Context.getInstance().isModeConnexionOTS()) {
					this.unselectedUpdatesOts(((UpdatesListRootOtsEntity)entity).getUpdatesList(), entity.getExpanded().getValue());
				} else {
					this.unselectedUpdatesVin(((UpdatesListRootVinEntity)entity).getUpdatesList(), entity.getExpanded().getValue());
				}
				event.consume();
			});
		});

		// Fires on any change of the shared processing flag, and the refresh is posted to the FX
		// thread with runLater.
		Context.getInstance().processing().addListener((ChangeListener)( observable,  oldValue,  newValue)-> {
			Platform.runLater(this::refreshDownloadMessage);
		});
	}

	/**
	 * Both depend on the show-line flag, and the last-root flag picks exactly one of them, so the
	 * two images are never visible together.
	 */
	private void initBindings() {
		lineTreeviewEnd.visibleProperty().bind(Bindings.and(entity.getShowLineProperty(), entity.getLastRootInListProperty()));
		lineTreeviewMiddle.visibleProperty().bind(Bindings.and(entity.getShowLineProperty(), entity.getLastRootInListProperty().not()));
	}

	/**
	 * Unbinds first because setting a bound property throws. The new value is selected AND
	 * parentExpanded: with true and false it becomes false, and with parentExpanded true it stays
	 * unchanged.
	 */
	private void unselectedUpdatesVin(List<UpdatesListDescriptionVinEntity> list, boolean parentExpanded) {
		for(final UpdatesListDescriptionEntity childEntity : list) {
			childEntity.getSelected().unbind();
			childEntity.getSelected().setValue(childEntity.getSelected().getValue() && parentExpanded);
		}
	}
	
	/**
	 * Same as unselectedUpdatesVin for OTS children.
	 */
	private void unselectedUpdatesOts(List<UpdatesListDescriptionOtsEntity> list, boolean parentExpanded) {
		for(final UpdatesListDescriptionEntity childEntity : list) {
			childEntity.getSelected().unbind();
			childEntity.getSelected().setValue(childEntity.getSelected().getValue() && parentExpanded);
		}
	}

	/**
	 * Matches each in-download entry to this root by comparing its OTS or VIN number
	 * case-insensitively. A match disables closing and shows the entry's message with a red or
	 * yellow icon. With several matches, the last one iterated wins; with none, the cell is left
	 * unchanged.
	 */
	private void refreshDownloadMessage() {
		for(final Map.Entry<UpdatesListDescriptionEntity, String> updateInDownload : Context.getInstance().getUpdatesInDownload().entrySet()) {
			boolean update;
			if (Context.getInstance().isModeConnexionOTS()) {
				update = ((UpdatesListDescriptionOtsEntity)updateInDownload.getKey()).getOtsNumber().equalsIgnoreCase(((UpdatesListRootOtsEntity)entity).getVehicleOtsNumber());
			} else {
				update = ((UpdatesListDescriptionVinEntity)updateInDownload.getKey()).getVinNumber().equalsIgnoreCase(((UpdatesListRootVinEntity)entity).getVehicleVinNumber());
			}
			if(update) {
				updatesListRootCellCloseUpdate.disableProperty().setValue(true);

				// Reset the style of the previous message
				updateListRootCellIsDownloading.getStyleClass().clear();
				updateListRootCellIsDownloading.setVisible(true);
				updateListRootCellIsDownloading.setText(updateInDownload.getValue());
				updateListRootCellWarningDownload.setVisible(true);

				if (updateInDownload.getKey().downloaded().get()) {
					updateListRootCellWarningDownload.setImage(this.updateListRootCellWarningDownloadRedImage);
					updateListRootCellIsDownloading.getStyleClass().add(UPDATE_LIST_ROOT_CELL_REQUEST_CONFIRMATION);
				} else {
					updateListRootCellWarningDownload.setImage(this.updateListRootCellWarningDownloadYellowImage);
					updateListRootCellIsDownloading.getStyleClass().add(UPDATE_LIST_ROOT_CELL_IS_DOWNLOADING);
				}
			}
		}
	}
}
