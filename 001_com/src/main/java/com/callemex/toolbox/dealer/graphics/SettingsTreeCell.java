/*
 * Renders each item of the settings tree by loading the FXML layout that matches the item's entity
 * type and handing the entity to that layout's controller. forTreeView must be called first: it
 * stores the notification area, its progress indicator, text and close button, and the primary
 * stage in static fields that every cell reads when it builds a layout. On each update a cell
 * drops its old layout and picks general, network, toolbox or root by type. It then loads the FXML
 * and sets the loaded node as its graphic; a load failure is logged and leaves the cell blank.
 */
package com.callemex.toolbox.dealer.graphics;

import com.callemex.toolbox.dealer.controllers.SettingsGeneralController;
import com.callemex.toolbox.dealer.controllers.SettingsNetworkController;
import com.callemex.toolbox.dealer.controllers.SettingsRootController;
import com.callemex.toolbox.dealer.controllers.SettingsToolboxController;
import com.callemex.toolbox.dealer.entity.settings.SettingsEntity;
import com.callemex.toolbox.dealer.entity.settings.SettingsGeneralCellEntity;
import com.callemex.toolbox.dealer.entity.settings.SettingsNetworkCellEntity;
import com.callemex.toolbox.dealer.entity.settings.SettingsRootEntity;
import com.callemex.toolbox.dealer.entity.settings.SettingsToolboxCellEntity;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings custom tree cell 
 */
public class SettingsTreeCell extends TreeCell<SettingsEntity> {

	/** logger */
	private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	
	/**
	 * Static and so shared by every cell; a later forTreeView call replaces these for any layout
	 * loaded afterwards.
	 */
	private static GridPane genericNotificationAreaStatic;
	private static ProgressIndicator textFlowGenericNotificationIdProgressIndicatorStatic;
	private static TextFlow textFlowGenericNotificationIdTextStatic;
	private static Button textFlowGenericNotificationIdCloseButtonStatic;
	private static Stage primaryStageStatic;
	
	/**
	 * Layout node loaded for the current item; null until a configure method loads one, and reset
	 * by clearUpdateRenderer.
	 */
	private Node settingsRenderer = null;

	/**
	 * Saves the given components in the static fields, then returns a factory that builds a bare
	 * cell on each call. Cells read the fields only when they load a layout, not when they are
	 * created.
	 */
	public static Callback<TreeView<SettingsEntity>, TreeCell<SettingsEntity>> forTreeView(GridPane genericNotificationArea,
			ProgressIndicator textFlowGenericNotificationIdProgressIndicator,
			TextFlow textFlowGenericNotificationIdText,
			Button textFlowGenericNotificationIdCloseButton,
			Stage primaryStage) {
		genericNotificationAreaStatic = genericNotificationArea;
		textFlowGenericNotificationIdProgressIndicatorStatic = textFlowGenericNotificationIdProgressIndicator;
		textFlowGenericNotificationIdTextStatic = textFlowGenericNotificationIdText;
		textFlowGenericNotificationIdCloseButtonStatic = textFlowGenericNotificationIdCloseButton;
		primaryStageStatic = primaryStage;
		return treeView -> new SettingsTreeCell();
	}

	@Override
	protected void updateItem(SettingsEntity value, boolean empty) {
		super.updateItem(value, empty);
		// Resets text, graphic and disclosure node first, so a reused cell keeps nothing from its
		// previous item and an empty or null item ends up blank.
		setText(null);
		setGraphic(null);
		setDisclosureNode(null);
		// if empty value, then return
		if (value == null || empty) {
			return;
		}
		else if (value instanceof SettingsGeneralCellEntity) {
			clearUpdateRenderer();
			configureForGeneralCell((SettingsGeneralCellEntity) value);
		}
		else if (value instanceof SettingsNetworkCellEntity) {
			clearUpdateRenderer();
			configureForNetworkCell((SettingsNetworkCellEntity) value);
		}
		else if (value instanceof SettingsToolboxCellEntity) {
			clearUpdateRenderer();
			configureForToolboxCell((SettingsToolboxCellEntity) value);
		}
		else if (value instanceof SettingsRootEntity) {
			clearUpdateRenderer();
			configureForRoot((SettingsRootEntity) value);
		}
	}

	private void configureForGeneralCell(SettingsGeneralCellEntity value) {
		try {
			if (settingsRenderer == null) {

				URL fxmlURL = this.getClass().getResource("/com/callemex/toolbox/dealer/fxml/Settings/SettingsGeneralCell.fxml");
				FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
				fxmlLoader.setLocation(fxmlURL);
				// The node is stored before the controller is set up; if load throws, the field
				// stays null and the graphic stays cleared.
				settingsRenderer = fxmlLoader.load();				
				SettingsGeneralController controller = fxmlLoader.getController();
				// The controller gets the shared notification components and the entity before its
				// init call, and the general cell also passes the primary stage.
				controller.setNotificationAreaComponents(genericNotificationAreaStatic, textFlowGenericNotificationIdProgressIndicatorStatic, textFlowGenericNotificationIdTextStatic, textFlowGenericNotificationIdCloseButtonStatic);
				controller.setEntity(value);
				controller.initComponentsGeneralCell(primaryStageStatic);
				setGraphic(settingsRenderer);
			}
		} catch (final IOException ex) {
			// Only IOException is caught; it is logged and the cell shows no graphic.
			logger.error("configure for general settings IOException : {}", ex);
		}
	}
	
	private void configureForNetworkCell(SettingsNetworkCellEntity value) {
		try {
			if (settingsRenderer == null) {
				URL fxmlURL = this.getClass().getResource("/com/callemex/toolbox/dealer/fxml/Settings/SettingsNetworkCell.fxml");
				FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
				fxmlLoader.setLocation(fxmlURL);
				settingsRenderer = fxmlLoader.load();				
				SettingsNetworkController controller = fxmlLoader.getController();
				controller.setNotificationAreaComponents(genericNotificationAreaStatic, textFlowGenericNotificationIdProgressIndicatorStatic, textFlowGenericNotificationIdTextStatic, textFlowGenericNotificationIdCloseButtonStatic);
				controller.setEntity(value);
				controller.initComponentsNetworkCell();				
				setGraphic(settingsRenderer);
			}
		} catch (final IOException ex) {
			logger.error("configure for network settings IOException : {}", ex);
		}
	}
	
	private void configureForToolboxCell(SettingsToolboxCellEntity value) {
		try {
			if (settingsRenderer == null) {
				URL fxmlURL = this.getClass().getResource("/com/callemex/toolbox/dealer/fxml/Settings/SettingsToolboxCell.fxml");
				FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
				fxmlLoader.setLocation(fxmlURL);
				settingsRenderer = fxmlLoader.load();				
				SettingsToolboxController controller = fxmlLoader.getController();
				controller.setNotificationAreaComponents(genericNotificationAreaStatic, textFlowGenericNotificationIdProgressIndicatorStatic, textFlowGenericNotificationIdTextStatic, textFlowGenericNotificationIdCloseButtonStatic);
				controller.setEntity(value);
				controller.initComponentsToolboxCell();
				setGraphic(settingsRenderer);
			}
		} catch (final IOException ex) {
			logger.error("configure for toolbox settings IOException : {}", ex);
		}
	}
	
	private void configureForRoot(SettingsRootEntity value) {
		try {
			if (settingsRenderer == null) {
				URL fxmlURL = this.getClass().getResource("/com/callemex/toolbox/dealer/fxml/Settings/SettingsRootCell.fxml");
				FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
				fxmlLoader.setLocation(fxmlURL);
				settingsRenderer = fxmlLoader.load();				
				// Unlike the other three cell types, the root controller gets no notification
				// components, only its entity.
				SettingsRootController controller = fxmlLoader.getController();
				controller.setEntity(value);
				controller.initComponentsRootCell();
				setGraphic(settingsRenderer);
			}
		} catch (final IOException ex) {
			logger.error("configure for root settings IOException : {}", ex);
		}
	}
	
	/**
	 * Nulls the cached layout so the following configure call loads a new one; updateItem has
	 * already removed the old node from the graphic.
	 */
	private void clearUpdateRenderer() {
		if (settingsRenderer != null) {
			settingsRenderer = null;
		}
	}
}
