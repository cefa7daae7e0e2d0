/*
 * Represents a top-level update row that owns a list of child updates and a list of country
 * actions, and aggregates their selection and size. Selecting or deselecting the row through a
 * normal set expands or collapses it, copies the value to every child and its select-all row, and
 * recomputes the displayed size. Children call back into the count and size methods here to
 * refresh this row's label, so those methods read the live lists. Display changes are posted to
 * the JavaFX application thread.
 */
package com.callemex.toolbox.customer.entity.displaymap;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.model.FileSize;
import com.callemex.toolbox.customer.model.updates.UpdateModel;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class UpdateRootEntity extends DisplayMapEntity {

    private List<UpdateEntity> children = new ArrayList<>();
    private List<CountryActionEntity> countryActionChildren = new ArrayList<>();
    private boolean isFullMapUpdate;
    /**
     * Starts expanded; the selection listener then sets it to match the selection.
     */
    private BooleanProperty expanded = new SimpleBooleanProperty(true);
    private StringProperty versionProperty = new SimpleStringProperty();
    /**
     * Stored for callers; nothing in this class reads it.
     */
    private int position;

    public UpdateRootEntity(String screenLanguage, UpdateModel updateModel) {
        this.screenLanguage = screenLanguage;
        // Without a model, packageSize, the full-update flag and the version keep their earlier
        // values.
        if (updateModel != null) {
            this.packageSize = (long) updateModel.getUpdateSize();
            this.isFullMapUpdate = updateModel.getIsMapFullUpdate();
            versionProperty.set(updateModel.getVersion());
        }

        FileSize fileSize = FileSizeUtils.getHumanReadableValue(packageSize, FileSizeUnits.B);
        updateSizeToshow.set(NumberUtils.formatDecimalNumberToMaxDigit(fileSize.getValue(), 3));
        this.sizeUnit = new SimpleStringProperty(getMessage(fileSize.getUnit().getLabel(), screenLanguage));
        addListenerOnSelectedProperty();
    }

    private void addListenerOnSelectedProperty() {
        selectedProperty.addListener((observable, oldValue, newValue) -> {
            if (triggerSelectionListener) {
                logger.info("Selection of {} has changed from {} to {}", updateNameProperty.get(), oldValue, newValue);
                // A root with no children neither expands nor changes its size label when its
                // selection changes.
                if (!children.isEmpty()) {
                    expandedProperty().set(newValue);
                    checkChildrenSelection(newValue);
                }
            }
        });
    }

    private void checkChildrenSelection(boolean newValue) {
        for (UpdateEntity child : children) {
            // Each child set runs that child's own listener, refreshing sizes and its select-all
            // row; the next call then forces the select-all row to the same value. Every child
            // must have a select-all item set before this runs.
            child.selectedProperty().set(newValue);
            child.getSelectAllItem().setSelectedWithoutTriggerListener(newValue);
        }
        // Recomputed once after the loop so the final label reflects every child's new state.
        refreshUpdateSizeToShow();
    }

    public void refreshUpdateSizeToShow() {
        FileSize parentFileSize;
        // The root's own package size is used only when nothing is selected on a full map update.
        // Otherwise the selected sum is shown, which for a non-full update with nothing selected
        // is just the country action sizes.
        if(getNumberOfSelectedChildren() == 0 && isFullMapUpdate){
            parentFileSize = FileSizeUtils.getHumanReadableValue(packageSize, FileSizeUnits.B);
        } else {
            parentFileSize = FileSizeUtils.getHumanReadableValue(getSizeOfSelectedChildren(), FileSizeUnits.B);
        }
        Platform.runLater(() -> {
            updateSizeToshow.set(NumberUtils.formatDecimalNumberToMaxDigit(parentFileSize.getValue(), 3));
            sizeUnitProperty().set(getMessage(parentFileSize.getUnit().getLabel(), screenLanguage));
        });
    }

    public int getNumberOfSelectedChildren() {
        int nb = 0;
        // Country actions count toward the total, so 2 of 3 children plus 1 of 1 action selected
        // returns 3.
        for (UpdateEntity child : children) nb += (child.selectedProperty.get() ? 1 : 0);
        for (CountryActionEntity actionEntity : countryActionChildren)
            nb += (actionEntity.selectedProperty.get() ? 1 : 0);
        return nb;
    }

    public List<UpdateEntity> getChildren() {
        return children;
    }

    public void setChildren(List<UpdateEntity> children) {
        // Replaces the list reference; select-all rows built earlier keep listening on the
        // previous list.
        this.children = children;
    }

    // Country action sizes are always counted; hidden children are skipped
    public long getSizeOfSelectedChildren() {
        long result = 0;
        for (UpdateEntity child : children) {
            if (!child.isHiddenByCountryAction()) {
                // Example: children of 100 and 200 bytes with only the 200 selected, plus one
                // action of 50, give 250.
                result += (child.selectedProperty.get() ? child.packageSize : 0);
            }
        }
        for (CountryActionEntity childAction : countryActionChildren) {
            result += childAction.packageSize;
        }
        return result;
    }

    public void setIsMapFullUpdate(boolean isMapFullUpdate) {
        this.isFullMapUpdate = isMapFullUpdate;
    }

    public boolean isFullMapUpdate() {
        return isFullMapUpdate;
    }

    /**
     * Only a full map update has its name reset from the message key; other roots keep their
     * current name, while later size labels use the new language.
     */
    public void reloadLanguage(String languageCode) {
        this.screenLanguage = languageCode;
        if (isFullMapUpdate)
            this.updateNameProperty.set(getMessage("labels.updates.types.map.full", screenLanguage));
    }

    public BooleanProperty expandedProperty() {
        return this.expanded;
    }

    public List<CountryActionEntity> getCountryActionChildren() {
        return countryActionChildren;
    }

    public StringProperty versionProperty() {
        return versionProperty;
    }

    public void setCountryActionChildren(List<CountryActionEntity> countryActionChildren) {
        this.countryActionChildren = countryActionChildren;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
