/*
 * Builds the JavaFX display tree for available updates from an UpdateModel. modelToEntity returns
 * at most two root entities: a full map root carrying its packages when the model flags a full
 * update, then a partial map root whose children are the model's child updates, each holding its
 * own packages. Every package is tagged FULL_MAP or PARTIAL_MAP according to the root it falls
 * under, and every node starts out selected. getPartialMapTreeItemsAccordingToCountryAction later
 * flattens a partial root into tree items: a shared select-all item, the country actions, then the
 * children that no country action hides.
 */
package com.callemex.toolbox.customer.helpers;

import com.callemex.toolbox.customer.constants.UpdateType;
import com.callemex.toolbox.customer.entity.displaymap.CountryActionEntity;
import com.callemex.toolbox.customer.entity.displaymap.DisplayMapEntity;
import com.callemex.toolbox.customer.entity.displaymap.PackageToDownloadEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.model.maps.PackageToDownloadModel;
import com.callemex.toolbox.customer.model.updates.UpdateModel;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper dedicated to the manipulation of the update model
 *
 */
public class UpdateListHelpers {

    private static final Logger logger = LoggerFactory.getLogger(UpdateListHelpers.class.getName());

    /**
     * Method to convert a model to an entity used by JFX
     *
     * @param updateModel
     * @param screenLanguage
     *
     * @return
     */
    public static List<UpdateRootEntity> modelToEntity(UpdateModel updateModel, String screenLanguage) {
        // The list can end up empty when there is no full update and no children, with one entry
        // when only one kind is present, and with full map first then partial when both are
        // present.
        List<UpdateRootEntity> result = new ArrayList<>();

        //Adding full map update if present
        if (updateModel.getIsMapFullUpdate()) {

            logger.info("Adding FULL MAP update node");
            result.add(fullMapModelToUpdateEntity(updateModel, screenLanguage));
        }

        //Adding partial map updates if present
        if (!updateModel.getChildren().isEmpty()) {

            logger.info("Adding PARTIAL MAP updates node");
            result.add(partialMapsModelToUpdateEntity(updateModel.getChildren(), screenLanguage));
        }

        return result;
    }

    /**
     * Method for converting a full map to an entity
     *
     * @param fullMapModel
     * @param screenLanguage
     *
     * @return
     */
    private static UpdateRootEntity fullMapModelToUpdateEntity(UpdateModel fullMapModel, String screenLanguage) {
        // The full map root keeps a reference to its source model, unlike the partial root, which
        // is given null.
        UpdateRootEntity fullMapEntity = new UpdateRootEntity(screenLanguage, fullMapModel);
        // An empty list is always set first, so callers get a list and not null even when the
        // model has no packages.
        fullMapEntity.setListOfPackageToDownload(new ArrayList<>());

        if (fullMapModel.getListOfPackgeToDownload() != null && !fullMapModel.getListOfPackgeToDownload().isEmpty()) {
            for (PackageToDownloadModel packageModel : fullMapModel.getListOfPackgeToDownload()) {
                fullMapEntity.getListOfPackageToDownload().add(packageModelToPackageEntity(packageModel, UpdateType.FULL_MAP));
            }
        }

        fullMapEntity.updateNameProperty().setValue(fullMapModel.getUpdateName());
        // The full map update is preselected, so it is included unless the user clears it.
        fullMapEntity.selectedProperty().set(true);
        fullMapEntity.setIsMapFullUpdate(fullMapModel.getIsMapFullUpdate());
        return fullMapEntity;
    }

    /**
     * Method to convert partial maps to an entity
     *
     * @param listOfPartialMapModel
     * @param screenLanguage
     *
     * @return
     */
    private static UpdateRootEntity partialMapsModelToUpdateEntity(List<UpdateModel> listOfPartialMapModel, String screenLanguage) {
        // This parent has no model of its own and exists only to group the partial updates under
        // one node.
        UpdateRootEntity parent = new UpdateRootEntity(screenLanguage, null);

        for (UpdateModel child : listOfPartialMapModel) {
            // Each child receives its parent and country ID at construction, and setParent below
            // sets the same parent again.
            UpdateEntity childEntity = new UpdateEntity(screenLanguage, child, parent, child.getCountryID());
            childEntity.setListOfPackageToDownload(new ArrayList<>());

            if (child.getListOfPackgeToDownload() != null && !child.getListOfPackgeToDownload().isEmpty()) {
                for (PackageToDownloadModel packageModel : child.getListOfPackgeToDownload()) {
                    childEntity.getListOfPackageToDownload().add(packageModelToPackageEntity(packageModel, UpdateType.PARTIAL_MAP));
                }
            }

            childEntity.updateNameProperty().setValue(child.getUpdateName());
            childEntity.versionProperty().setValue(child.getVersion());
            // Every partial update starts out selected, matching the full map root.
            childEntity.selectedProperty().set(true);
            childEntity.setParent(parent);
            parent.getChildren().add(childEntity);
        }
        return parent;
    }

    /**
     * Method for converting a model package to an entity
     *
     * @param packageModel
     * @param updateType
     *
     * @return
     */
    private static PackageToDownloadEntity packageModelToPackageEntity(PackageToDownloadModel packageModel, UpdateType updateType) {
        // Only the ID, size, package type and update type are copied here, so update time and size
        // on vehicle stay at whatever the entity's constructor sets.
        PackageToDownloadEntity result = new PackageToDownloadEntity();
        result.setUpdateID(packageModel.getUpdateID());
        result.setSize(packageModel.getSize());
        result.setPackageType(packageModel.getPackageType());
        result.setUpdateType(updateType);
        return result;
    }

    /**
     * Method that creates the 'Select All' tree item, followed by one tree item per country action
     * and one per child not hidden by a country action
     * @param partialMapEntity
     * @return
     */
    public static List<TreeItem<DisplayMapEntity>> getPartialMapTreeItemsAccordingToCountryAction(UpdateRootEntity partialMapEntity) {
        List<TreeItem<DisplayMapEntity>> result = new ArrayList<>();

        // The select-all item is always first in the result and starts with no value; one is set
        // only if a child stays visible.
        TreeItem<DisplayMapEntity> selectAllItem = new TreeItem<>();
        result.add(selectAllItem);

        for (CountryActionEntity countryActionEntity : partialMapEntity.getCountryActionChildren()) {
            TreeItem<DisplayMapEntity> countryActionItem = new TreeItem<>();
            countryActionItem.setValue(countryActionEntity);
            result.add(countryActionItem);
        }

        for (UpdateEntity updateEntity : partialMapEntity.getChildren()) {
            // Children hidden by a country action get no tree item of their own; their country
            // action item above stands in for them.
            if (!updateEntity.isHiddenByCountryAction()) {
                TreeItem<DisplayMapEntity> updateItem = new TreeItem<>();
                updateItem.setValue(updateEntity);
                result.add(updateItem);
                // The select-all value is overwritten by each visible child, so the last one wins.
                // With children A hidden, B and C visible, the result is select-all, the country
                // actions, B, C, and select-all holds C's select-all item. If every child is
                // hidden, select-all keeps a null value.
                selectAllItem.setValue(updateEntity.getSelectAllItem());
            }
        }
        return result;
    }

    /**
     * Private constructor
     */
    private UpdateListHelpers() {
    }
}
