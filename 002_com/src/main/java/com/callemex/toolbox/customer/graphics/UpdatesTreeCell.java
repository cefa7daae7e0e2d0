/*
 * Tree cell for the display map trees that picks an FXML view by the runtime type of each
 * DisplayMapEntity and passes the entity to that view's controller. Both public factories build
 * identical cells holding the screen language; the constructor is private so cells come only from
 * them. updateItem blanks the cell, drops its cached view and dispatches to one configure method
 * per entity type, each of which loads its FXML, calls one init method on the controller and sets
 * the loaded node as the graphic. Country leaves are additionally enabled or dimmed according to
 * whether the country is installed on the car.
 */
package com.callemex.toolbox.customer.graphics;

import com.callemex.toolbox.customer.controllers.displaymap.DownloadUpdatesTreeViewController;
import com.callemex.toolbox.customer.controllers.displaymap.ManageCountriesTreeViewController;
import com.callemex.toolbox.customer.entity.displaymap.CountryActionEntity;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.DisplayMapEntity;
import com.callemex.toolbox.customer.entity.displaymap.SelectAllUpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UpdatesTreeCell class.
 * Represent the change of CSS style based on nature of the Cell
 *
 */
public class UpdatesTreeCell extends TreeCell<DisplayMapEntity> {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * View built for the current item; null makes the next configure call load the FXML again.
     */
    private Node updateRenderer = null;
    /**
     * Only the update root controller receives this language.
     */
    private String screenLanguage;

    /**
     * Shared log message for the update leaf, select-all and country action load failures.
     */
    private static final String LOG_CONF_UPDATE = "configure for update leaf IOException : ";
    
    /**
     * Constructor.
     *
     * @param screenLanguage
     */
    private UpdatesTreeCell(String screenLanguage) {
        this.screenLanguage = screenLanguage;
    }

    /**
     * Factory creator.
     *
     * @param screenLanguage
     * @return the cell factory
     */
    public static Callback<TreeView<DisplayMapEntity>, TreeCell<DisplayMapEntity>> manageCountryTreeViewFactory(String screenLanguage) {
        // The TreeView argument is ignored; only the language reaches the new cell.
        return treeView -> new UpdatesTreeCell(screenLanguage);
    }

    /**
     * Factory creator.
     *
     * @param screenLanguage
     * @return the cell factory
     */
    public static Callback<TreeView<DisplayMapEntity>, TreeCell<DisplayMapEntity>> downloadUpdatesTreeViewFactory(String screenLanguage) {
        // Builds the same kind of cell as manageCountryTreeViewFactory; the two differ only in
        // name.
        return treeView -> new UpdatesTreeCell(screenLanguage);
    }    
    
    /**
     * Update item of the Cell.
     *
     * @param value
     * @param empty
     */
    @Override
    protected void updateItem(DisplayMapEntity value, boolean empty) {
        super.updateItem(value, empty);

        // Clearing text, graphic and disclosure node first keeps a reused or empty cell from
        // showing its previous item and hides the expand arrow.
        setText(null);
        setGraphic(null);
        setDisclosureNode(null);

        // The first matching instanceof wins, so if one entity type extended another listed later,
        // the earlier branch would handle it; unlisted types leave the cell blank.
        if (value != null && !empty) {
            if (value instanceof UpdateRootEntity) {
                // Clearing before configuring guarantees the null check in each configure method
                // passes, so every update loads a fresh view.
                clearUpdateRenderer();
                configureUpdateRootCell((UpdateRootEntity) value);
            } else if (value instanceof SelectAllUpdateEntity) {
                clearUpdateRenderer();
                configureSelectedAllCell((SelectAllUpdateEntity) value);
            } else if (value instanceof UpdateEntity) {
                clearUpdateRenderer();
                configureUpdateLeafCell((UpdateEntity) value);
            } else if (value instanceof CountryEntity) {
                clearUpdateRenderer();
                configureMapLeafCell((CountryEntity) value);
            } else if (value instanceof CountryActionEntity) {
                clearUpdateRenderer();
                configureCountryActionCell((CountryActionEntity) value);
            }
        }
    }

    /**
     * Configure renderer for Update Root Cell
     *
     * @param value
     */
    private void configureUpdateRootCell(UpdateRootEntity value) {
        try {
            if (updateRenderer == null) {
                // The root uses its own view and the only init call that also takes the language.
                URL fxmlURL = getClass().getResource("/com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMapListRoot.fxml");
                FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
                fxmlLoader.setLocation(fxmlURL);
                updateRenderer = fxmlLoader.<Node>load();
                DownloadUpdatesTreeViewController downloadUpdatesTreeViewController = fxmlLoader.<DownloadUpdatesTreeViewController>getController();
                downloadUpdatesTreeViewController.initComponentsUpdateRootCell(value, screenLanguage);
                // On IOException this line is skipped, so the cell stays blank and the error only
                // reaches the log.
                this.setGraphic(updateRenderer);
            }
        } catch (IOException ex) {
            logger.error("configure for update root IOException : ", ex);
        }
    }

    /**
     * Configure renderer for Update Leaf Cell
     *
     * @param value
     */
    private void configureUpdateLeafCell(UpdateEntity value) {
        try {
            if (updateRenderer == null) {
                // Leaf, select-all and country action cells all share this view and controller
                // class, differing only in which init method is called.
                URL fxmlURL = getClass().getResource("/com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMapListLeaf.fxml");
                FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
                fxmlLoader.setLocation(fxmlURL);
                updateRenderer = fxmlLoader.<Node>load();
                DownloadUpdatesTreeViewController downloadUpdatesTreeViewController = fxmlLoader.<DownloadUpdatesTreeViewController>getController();
                downloadUpdatesTreeViewController.initComponentsUpdateLeafCell(value);
                this.setGraphic(updateRenderer);
            }
        } catch (IOException ex) {
            logger.error(LOG_CONF_UPDATE, ex);
        }
    }

    /**
     * Configure renderer for Select ALL Update Leaf Cell
     *
     * @param value
     */
    private void configureSelectedAllCell(SelectAllUpdateEntity value) {
        try {
            if (updateRenderer == null) {
                URL fxmlURL = getClass().getResource("/com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMapListLeaf.fxml");
                FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
                fxmlLoader.setLocation(fxmlURL);
                updateRenderer = fxmlLoader.<Node>load();
                DownloadUpdatesTreeViewController downloadUpdatesTreeViewController = fxmlLoader.<DownloadUpdatesTreeViewController>getController();
                // Same view as an update leaf, but the controller is set up through its select-all
                // init method instead.
                downloadUpdatesTreeViewController.initComponentsSelectAllCell(value);
                this.setGraphic(updateRenderer);
            }
        } catch (IOException e) {
            logger.error(LOG_CONF_UPDATE, e);
        }
    }

    /**
     * Configure renderer for country Leaf Cell
     *
     * @param value
     */
    private void configureMapLeafCell(CountryEntity value) {
        try {
            if (updateRenderer == null) {
                // Country leaves use a separate view backed by ManageCountriesTreeViewController.
                URL fxmlURL = getClass().getResource("/com/callemex/toolbox/customer/fxml/DisplayMap/ManageCountriesListLeaf.fxml");
                FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
                fxmlLoader.setLocation(fxmlURL);
                updateRenderer = fxmlLoader.<Node>load();
                ManageCountriesTreeViewController manageCountriesTreeViewController = fxmlLoader.<ManageCountriesTreeViewController>getController();
                manageCountriesTreeViewController.initComponentsMapLeafCell(value);
                // Must follow the load, since availability is applied to the freshly assigned
                // updateRenderer.
                defineMapLeafCellAvailability(value);
                this.setGraphic(updateRenderer);
            }
        } catch (IOException ex) {
            logger.error("configure for country leaf IOException : ", ex);
        }
    }

    /**
     * Define map Leaf Cell availability
     *
     * @param value
     */
    private void defineMapLeafCellAvailability(CountryEntity value) {
        // A country not installed on the car gets a disabled view at 0.7 opacity, and disabling
        // the node also blocks interaction with all its child controls.
        if (!value.isInstalledOnCar()) {
            updateRenderer.setDisable(true);
            updateRenderer.setStyle("-fx-opacity: 0.7;");
        } else {
            updateRenderer.setDisable(false);
            updateRenderer.setStyle("");
        }
    }

    /**
     * Configure renderer for Country Action Cell
     *
     * @param value
     */
    private void configureCountryActionCell(CountryActionEntity value) {
        try {
            if (updateRenderer == null) {
                URL fxmlURL = getClass().getResource("/com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMapListLeaf.fxml");
                FXMLLoader fxmlLoader = new FXMLLoader(fxmlURL);
                fxmlLoader.setLocation(fxmlURL);
                updateRenderer = fxmlLoader.<Node>load();
                DownloadUpdatesTreeViewController downloadUpdatesTreeViewController = fxmlLoader.<DownloadUpdatesTreeViewController>getController();
                // Country action rows also reuse the leaf view and its controller class.
                downloadUpdatesTreeViewController.initComponentsCountryActionCell(value);
                this.setGraphic(updateRenderer);
            }
        } catch (IOException ex) {
            logger.error(LOG_CONF_UPDATE, ex);
        }
    }

    /**
     * Clear the Update Renderer.
     */
    private void clearUpdateRenderer() {
        // Nulling the cached view is all this does; the node shown before was already detached by
        // setGraphic(null) in updateItem.
        if (updateRenderer != null) {
            updateRenderer = null;
        }
    }
}
