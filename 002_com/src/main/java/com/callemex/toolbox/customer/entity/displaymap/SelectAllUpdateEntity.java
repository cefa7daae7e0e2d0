/*
 * Models the "select all" row shown under an update root, labelled from the localized select-all
 * message. When its selection changes through a normal set, it pushes the new value onto every
 * child of the root passed to the constructor. Children call setSelectedWithoutTriggerListener to
 * mirror their combined state onto this row without that push fanning out again.
 */
package com.callemex.toolbox.customer.entity.displaymap;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class SelectAllUpdateEntity extends DisplayMapEntity {

    private BooleanProperty undeterminateProperty;

    public SelectAllUpdateEntity(String screenLanguage, UpdateRootEntity parent) {
        this.undeterminateProperty = new SimpleBooleanProperty(false);
        this.screenLanguage = screenLanguage;
        this.updateNameProperty.set(getMessage("screen.display.map.select.all", screenLanguage));
        // The root's children list is captured here, so a list installed later through the root's
        // setChildren is not reached by this listener.
        addListenerOnSelectedAllProperty(parent.getChildren());
    }

    private void addListenerOnSelectedAllProperty(List<UpdateEntity> associatedEntities) {
        selectedProperty().addListener((observable, oldValue, newValue) -> {
            logger.debug("Selected property of SELECT ALL button has changed from {} to {}", oldValue, newValue);
            // Skipped while the inherited flag is cleared, and for a root without children.
            if (triggerSelectionListener && !associatedEntities.isEmpty()) {
                associatedEntities.forEach(child -> {
                    logger.debug("Select {} from select all button", child.updateNameProperty().get());
                    child.selectedProperty.set(newValue);
                });
            }
        });
    }

    public BooleanProperty undeterminateProperty() {
        return this.undeterminateProperty;
    }

    /**
     * Clears the inherited flag around the set so the listener above does not run; the flag is
     * then set to true, not restored to its prior value.
     */
    void setSelectedWithoutTriggerListener(boolean selected) {
        triggerSelectionListener = false;
        selectedProperty.set(selected);
        triggerSelectionListener = true;
    }
}
