/*
 * Tree cell that renders a settings entity by loading the FXML view matching its runtime type and
 * handing the entity to that view's controller. forTreeView stores four notification area controls
 * in static fields and returns a factory; each cell later passes those controls to the general and
 * network controllers, so a later forTreeView call replaces them for all cells that configure
 * afterwards. On each non-empty update, updateItem clears the cell, drops any cached view and
 * calls the matching configure method, which loads the FXML, wires its controller and sets the
 * result as the cell's graphic.
 */
package com.callemex.toolbox.customer.graphics;

import com.callemex.toolbox.customer.controllers.SettingsGeneralController;
import com.callemex.toolbox.customer.controllers.SettingsNetworkController;
import com.callemex.toolbox.customer.controllers.SettingsRootController;
import com.callemex.toolbox.customer.entity.settings.SettingsEntity;
import com.callemex.toolbox.customer.entity.settings.SettingsGeneralCellEntity;
import com.callemex.toolbox.customer.entity.settings.SettingsNetworkCellEntity;
import com.callemex.toolbox.customer.entity.settings.SettingsRootEntity;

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
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SettingsTreeCell class.
 * Renders each settings Cell with the FXML renderer matching its nature
 *
 */
public class SettingsTreeCell extends TreeCell<SettingsEntity> {

    /**
     * Logger named after the runtime class, so a subclass would log under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Static: shared by every SettingsTreeCell and set only by forTreeView, which must run before
     * cells configure.
     */
    private static GridPane paneArea;
    private static ProgressIndicator progressIndicatorStatic;
    private static TextFlow textFlow;
    private static Button buttonStatic;
    /**
     * View loaded for the current item; null means the next configure call loads a new one.
     */
    private Node settingsRenderer = null;
    /**
     * Screen language given by the factory, passed to the general and network controllers during
     * init.
     */
    private String langue;

    /**
     * Constructor.
     *
     * @param langue
     */
    public SettingsTreeCell(String langue) {
        this.langue = langue;
    }

    /**
     * Factory creator.
     *
     * @param screenLanguage
     * @param paneArea
     * @param progressIndicatorStatic
     * @param textFlow
     * @param buttonStatic
     * @return the cell factory
     */
    public static Callback<TreeView<SettingsEntity>, TreeCell<SettingsEntity>> forTreeView(String screenLanguage, GridPane paneArea, ProgressIndicator progressIndicatorStatic, TextFlow textFlow, Button buttonStatic) {
        SettingsTreeCell.paneArea = paneArea;
        SettingsTreeCell.progressIndicatorStatic = progressIndicatorStatic;
        SettingsTreeCell.textFlow = textFlow;
        SettingsTreeCell.buttonStatic = buttonStatic;
        // Each cell created by the returned factory gets the same language string.
        return treeView -> new SettingsTreeCell(screenLanguage);
    }

    /**
     * Update item of the Cell.
     *
     * @param value
     * @param empty
     */
    @Override
    protected void updateItem(SettingsEntity value, boolean empty) {
        super.updateItem(value, empty);

        // Reset first so an empty or reused cell shows nothing from its previous item; removing
        // the disclosure node also hides the expand arrow.
        setText(null);
        setGraphic(null);
        setDisclosureNode(null);

        // Items of any other entity type leave the cell blank. Clearing the renderer before each
        // configure call makes its null check pass, so the FXML is reloaded on every update.
        if (value != null && !empty) {
            if (value instanceof SettingsGeneralCellEntity) {
                clearUpdateRenderer();
                configureForGeneralCell((SettingsGeneralCellEntity) value);
            } else if (value instanceof SettingsNetworkCellEntity) {
                clearUpdateRenderer();
                configureForNetworkCell((SettingsNetworkCellEntity) value);
            } else if (value instanceof SettingsRootEntity) {
                clearUpdateRenderer();
                configureForRoot((SettingsRootEntity) value);
            }
        }
    }

    /**
     * Configure renderer for Cell
     *
     * @param value
     */
    private void configureForGeneralCell(SettingsGeneralCellEntity value) {
        try {
            // Always true when reached from updateItem, since clearUpdateRenderer ran just before.
            if (settingsRenderer == null) {
                String path = "/com/callemex/toolbox/customer/fxml/Settings/SettingsGeneralCell.fxml";
                URL fxmlURL = getClass().getResource(path);
                FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
                fxmlLoader.setLocation(fxmlURL);
                settingsRenderer = fxmlLoader.<Node>load();
                SettingsGeneralController generalController = fxmlLoader.<SettingsGeneralController>getController();
                // The controller receives notification controls, then the entity, then the init
                // call with the language, in that order.
                generalController.setNotificationAreaComponents(paneArea, progressIndicatorStatic, textFlow, buttonStatic);
                generalController.setEntity(value);
                generalController.initComponentsGeneralCell(langue);
                // The graphic is set only after a successful load; on IOException the cell stays
                // blank and only the log records it.
                this.setGraphic(settingsRenderer);
            }
        } catch (IOException ex) {
            logger.error("configure for general settings IOException : ", ex);
        }
    }

    /**
     * Configure renderer for Cell
     *
     * @param value
     */
    private void configureForNetworkCell(SettingsNetworkCellEntity value) {
        try {
            if (settingsRenderer == null) {
                String path = "/com/callemex/toolbox/customer/fxml/Settings/SettingsNetworkCell.fxml";
                URL fxmlURL = getClass().getResource(path);
                FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
                fxmlLoader.setLocation(fxmlURL);
                settingsRenderer = fxmlLoader.<Node>load();
                SettingsNetworkController networkController = fxmlLoader.<SettingsNetworkController>getController();
                networkController.setNotificationAreaComponents(paneArea, progressIndicatorStatic, textFlow, buttonStatic);
                networkController.setEntity(value);
                networkController.initComponentsNetworkCell(langue);
                this.setGraphic(settingsRenderer);
            }
        } catch (IOException ex) {
            logger.error("configure for network settings IOException : ", ex);
        }
    }

    /**
     * Configure renderer for Cell
     *
     * @param value
     */
    private void configureForRoot(SettingsRootEntity value) {
        try {
            if (settingsRenderer == null) {
                String path = "/com/callemex/toolbox/customer/fxml/Settings/SettingsRootCell.fxml";
                URL fxmlURL = getClass().getResource(path);
                FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
                fxmlLoader.setLocation(fxmlURL);
                settingsRenderer = fxmlLoader.<Node>load();
                SettingsRootController rootController = fxmlLoader.<SettingsRootController>getController();
                // Unlike the other two kinds, the root controller gets no notification controls
                // and no language.
                rootController.setEntity(value);
                rootController.initComponentsRootCell();
                this.setGraphic(settingsRenderer);
            }
        } catch (IOException ex) {
            logger.error("configure for root settings IOException : ", ex);
        }
    }

    /**
     * Clear the Update Renderer.
     */
    private void clearUpdateRenderer() {
        // Dropping the cached view forces the following configure call to load the FXML again.
        if (settingsRenderer != null) {
            settingsRenderer = null;
        }
    }
}
