/*
 * Represents one child update row under an update root and keeps that root and its select-all row
 * in step with it. A listener on the inherited selected property runs only while
 * triggerSelectionListener is set. It recomputes the size the root displays and the checked or
 * indeterminate state of the select-all row. Both steps read the root's live counts and sums, so
 * the parent must be set before selection can change; the select-all item may be null. Writes to
 * the root's labels are posted to the JavaFX application thread.
 */
package com.callemex.toolbox.customer.entity.displaymap;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.model.FileSize;
import com.callemex.toolbox.customer.model.updates.UpdateModel;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.utils.NumberUtils;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class UpdateEntity extends DisplayMapEntity {

    /**
     * Root row that owns this entity; both listener helpers dereference it, so it must be non-null
     * once selection can change.
     */
    protected UpdateRootEntity parent;
    private BooleanProperty undeterminateStateProperty = new SimpleBooleanProperty(false);
    private StringProperty versionProperty = new SimpleStringProperty();
    /**
     * Optional select-all row for the same root; when null the select-all refresh is skipped.
     */
    private SelectAllUpdateEntity selectAllItem;
    /**
     * Read by the root when summing selected sizes: a hidden child adds nothing to that sum even
     * if it is selected.
     */
    private boolean isHiddenByCountryAction;
    private String countryID;

    public UpdateEntity(String screenLanguage, UpdateModel updateModel, UpdateRootEntity parent, String countryID) {
        // With a null model the size label is built from the inherited packageSize as it already
        // stands.
        if (updateModel != null) this.packageSize = (long) updateModel.getUpdateSize();
        this.screenLanguage = screenLanguage;
        FileSize fileSize = FileSizeUtils.getHumanReadableValue(packageSize, FileSizeUnits.B);
        // The byte count is converted to a human-readable value and unit, then formatted with a
        // limit of 3 passed to the number helper.
        updateSizeToshow.set(NumberUtils.formatDecimalNumberToMaxDigit(fileSize.getValue(), 3));
        this.sizeUnit = new SimpleStringProperty(getMessage(fileSize.getUnit().getLabel(), screenLanguage));
        this.parent = parent;
        this.countryID = countryID;
        addListenerOnSelectedProperty();
    }

    private void addListenerOnSelectedProperty() {
        selectedProperty.addListener((observable, oldValue, newValue) -> {
            if (triggerSelectionListener) {
                checkParentSizeToShow();
                checkSelectAllItemSelection();
            }
        });
    }

    // Recomputes the size shown on the parent row from the current child selection
    private void checkParentSizeToShow() {
        // Nothing selected shows the root's own package size; a partial selection shows the sum of
        // selected children; a full selection shows the root's package size for a full map update
        // and the children's sum otherwise. For example, with 2 of 3 children selected the sum of
        // those 2 sizes is shown.
        FileSize parentFileSize;
        if (getParent().getNumberOfSelectedChildren() == 0) {
            parentFileSize = FileSizeUtils.getHumanReadableValue(getParent().getPackageSize(), FileSizeUnits.B);
        } else if (getParent().getNumberOfSelectedChildren() != getParent().getChildren().size()) {
            parentFileSize = FileSizeUtils.getHumanReadableValue(getParent().getSizeOfSelectedChildren(), FileSizeUnits.B);
        } else {
            if (getParent().isFullMapUpdate()) {
                parentFileSize = FileSizeUtils.getHumanReadableValue(getParent().getPackageSize(), FileSizeUnits.B);
            } else {
                parentFileSize = FileSizeUtils.getHumanReadableValue(getParent().getSizeOfSelectedChildren(), FileSizeUnits.B);
            }
        }
        // The computed value is captured in a local so the deferred writes run on the JavaFX
        // application thread with the size seen at this moment.
        Platform.runLater(() -> {
            getParent().updateSizeToshowProperty().set(NumberUtils.formatDecimalNumberToMaxDigit(parentFileSize.getValue(), 3));
            getParent().sizeUnitProperty().set(getMessage(parentFileSize.getUnit().getLabel(), screenLanguage));
        });
    }

    /**
     * Sets the select-all row unchecked when nothing is selected, indeterminate for a partial
     * selection, and checked when the count equals children plus country actions. It bypasses that
     * row's own listener so this refresh does not reselect every child.
     */
    private void checkSelectAllItemSelection() {
        if (this.selectAllItem != null) {
            if (getParent().getNumberOfSelectedChildren() == 0) {
                selectAllItem.setSelectedWithoutTriggerListener(false);
                this.selectAllItem.undeterminateProperty().set(false);
            } else {
                int totalSize = getParent().getChildren().size() + getParent().getCountryActionChildren().size();
                if (getParent().getNumberOfSelectedChildren() != totalSize) {
                    this.selectAllItem.setSelectedWithoutTriggerListener(false);
                    this.selectAllItem.undeterminateProperty().set(true);
                } else {
                    this.selectAllItem.undeterminateProperty().set(false);
                    this.selectAllItem.setSelectedWithoutTriggerListener(true);
                }
            }
        }
    }

    public BooleanProperty indeterminateProperty() {
        return this.undeterminateStateProperty;
    }

    /**
     * Changes selection without refreshing the root's size or the select-all row; the flag ends as
     * true regardless of its earlier value.
     */
    public void setSelectedWithoutTriggerListener(boolean selected) {
        triggerSelectionListener = false;
        selectedProperty.set(selected);
        triggerSelectionListener = true;
    }

    public UpdateRootEntity getParent() {
        return parent;
    }

    public void setParent(UpdateRootEntity parent) {
        this.parent = parent;
    }

    public StringProperty versionProperty() {
        return versionProperty;
    }

    public void setSelectAllItem(SelectAllUpdateEntity selectAllItem) {
        this.selectAllItem = selectAllItem;
    }

    public SelectAllUpdateEntity getSelectAllItem() {
        return this.selectAllItem;
    }

    public boolean isHiddenByCountryAction() {
        return isHiddenByCountryAction;
    }

    public void setHiddenByCountryAction(boolean hiddenByCountryAction) {
        isHiddenByCountryAction = hiddenByCountryAction;
    }

    public String getCountryID() {
        return countryID;
    }
}
