/*
 * Renders each item of the updates list tree by loading the FXML layout for its entity type
 * (description, expand-all root or root) and passing the entity to the loaded controller.
 * forTreeView must run first: it keeps the updates list manager, a modality flag, the screen
 * language and the tree view in static fields shared by all cells, which the configure methods
 * read when they build a layout. Each non-empty update drops the previous layout and loads a new
 * one as the cell graphic. An IOException is logged and leaves the cell empty.
 */
package com.callemex.toolbox.dealer.graphics;

import com.callemex.toolbox.dealer.controllers.UpdateListExpandAllController;
import com.callemex.toolbox.dealer.controllers.UpdatesListDescriptionController;
import com.callemex.toolbox.dealer.controllers.UpdatesListManager;
import com.callemex.toolbox.dealer.controllers.UpdatesListRootController;
import com.callemex.toolbox.dealer.entity.UpdateListEntity;
import com.callemex.toolbox.dealer.entity.UpdateListRootExpandAllEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootEntity;

import java.io.IOException;
import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates list custom tree cell 
 */
public class UpdatesListTreeCell extends TreeCell<UpdateListEntity> {

	/** logger */
	private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	/**
	 * Static, so all cells share them, and a new forTreeView call changes them for layouts loaded
	 * after it.
	 */
	private static UpdatesListManager updatesListManager;
	private static BooleanProperty enableModalityProperty;
	private static String language;
	private static TreeView<UpdateListEntity> treeView;

	private Node updateRenderer = null;

	/**
	 * Stores the arguments, then returns a factory that creates a plain cell per call; the
	 * updateListTreeView argument is kept for the expand-all controller.
	 */
	public static Callback<TreeView<UpdateListEntity>, TreeCell<UpdateListEntity>> forTreeView(UpdatesListManager manager, BooleanProperty modalityProperty, 
			String screenLanguage, TreeView<UpdateListEntity> updateListTreeView) {
		updatesListManager = manager;
		enableModalityProperty = modalityProperty;
		language = screenLanguage;
		treeView = updateListTreeView;
		return listTreeView -> new UpdatesListTreeCell();
	}

	@Override
	protected void updateItem(UpdateListEntity value, boolean empty) {
		super.updateItem(value, empty);
		setText(null);
		setGraphic(null);
		setDisclosureNode(null);
		// if empty value, then return
		if (value == null || empty) {
			return;
		}
		else if (value instanceof UpdatesListDescriptionEntity) {
			clearUpdateRenderer();
			configureForDescription((UpdatesListDescriptionEntity) value, updatesListManager);
		}
		else if (value instanceof UpdateListRootExpandAllEntity) {
			clearUpdateRenderer();
			configureForRootExpandllAll((UpdateListRootExpandAllEntity) value);
		}
		else if (value instanceof UpdatesListRootEntity) {
			clearUpdateRenderer();
			configureForRoot((UpdatesListRootEntity) value);
		}
	}

	private void configureForDescription(UpdatesListDescriptionEntity value, UpdatesListManager updatesListManager) {
		try {
			if (updateRenderer == null) {
				// Blurred when no update is available or one is downloading: available and idle
				// gives false, available and downloading gives true, and unavailable gives true
				// either way.
				boolean isBlurred = false;
				if (!value.isUpdateAvailable() || value.isDownloading()) {
					isBlurred = true;
				}
				final URL fxmlURL = this.getClass().getResource("/com/callemex/toolbox/dealer/fxml/UpdatesListDescriptionCell.fxml");
				FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
				fxmlLoader.setLocation(fxmlURL);
				updateRenderer = (Node) fxmlLoader.load();				
				final UpdatesListDescriptionController controller = fxmlLoader.getController();
				controller.setEntity(value);
				// The description controller gets the manager, the blur flag and the shared
				// modality property after its entity is set.
				controller.initComponents(updatesListManager, isBlurred, enableModalityProperty);
				setGraphic(updateRenderer);
			}
		} catch (final IOException ex) {
			logger.error("configure for description IOException : {}", ex);
		}
	}
	private void configureForRoot(UpdatesListRootEntity value) {
		try {
			if (updateRenderer == null) {				
				final URL fxmlURL = this.getClass().getResource("/com/callemex/toolbox/dealer/fxml/UpdatesListRootCell.fxml");
				FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
				updateRenderer = (Node) fxmlLoader.load();
				final UpdatesListRootController controller = fxmlLoader.getController();
				controller.setEntity(value);
				controller.initComponents();				
				setGraphic(updateRenderer);
			}
		} catch (final IOException ex) {
			logger.error("configure for root IOException : {}", ex);
		}
	}
	
	private void configureForRootExpandllAll(UpdateListRootExpandAllEntity value) {
		try {
			if (updateRenderer == null) {
				final URL fxmlURL = this.getClass().getResource("/com/callemex/toolbox/dealer/fxml/UpdatesListRootCellExpandAll.fxml");
				FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
				updateRenderer = (Node) fxmlLoader.load();
				final UpdateListExpandAllController controller = fxmlLoader.getController();
				controller.setEntity(value);				
				// The expand-all controller gets the language and tree view through
				// initExpandAllListener before initComponentsforExpandAll runs.
				controller.initExpandAllListener(language, treeView);
				controller.initComponentsforExpandAll(language);
				setGraphic(updateRenderer);
			}
		} catch (final IOException ex) {
			logger.error("configure for root IOException : {}", ex);
		}
	}

	/**
	 * Nulls the cached layout so the following configure call loads a new node; the graphic was
	 * already cleared in updateItem.
	 */
	private void clearUpdateRenderer() {
		if (updateRenderer != null) {
			updateRenderer = null;
		}
	}
}
