/*
 * Settings entity for the tree's root cell, holding observable title and tip text plus an expanded
 * flag.
 */
package com.callemex.toolbox.customer.entity.settings;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * SettingsRootEntity Class.
 * Represent the Entity for Root of the TreeView
 *
 */
public class SettingsRootEntity extends SettingsEntity {
    private SimpleStringProperty settingsTitleRoot = new SimpleStringProperty();
    private SimpleStringProperty settingsTipRoot = new SimpleStringProperty();
    /**
     * Starts false; the title and tip properties instead start null.
     */
    private SimpleBooleanProperty expanded = new SimpleBooleanProperty(false);

    public SimpleStringProperty getSettingsTitleRoot() {
        return settingsTitleRoot;
    }

    public SimpleStringProperty getSettingsTipRoot() {
        return settingsTipRoot;
    }

    /**
     * Returns the live property, so a binding to it follows later changes.
     */
    public SimpleBooleanProperty getExpanded() {
        return expanded;
    }

}
