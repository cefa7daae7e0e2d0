/*
 * Abstract base for the settings tree entities, giving each instance its own observable changed
 * flag that starts false.
 */
package com.callemex.toolbox.customer.entity.settings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * SettingsEntity Abstract class
 *
 */
public abstract class SettingsEntity {
    private BooleanProperty changed = new SimpleBooleanProperty(false);
    
    public BooleanProperty getChanged() {
        return changed;
    }
}
