/*
 * Settings entity for the general cell, holding the selected Language in an observable property
 * that starts null and inheriting the changed flag from SettingsEntity.
 */
package com.callemex.toolbox.customer.entity.settings;

import com.callemex.toolbox.customer.model.Language;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

/**
 * SettingsGeneralCellEntity Class.
 * Represent the Entity for SettingsGeneralCell for TreeView
 *
 */
public class SettingsGeneralCellEntity extends SettingsEntity {
    private ObjectProperty<Language> settingsLanguageCombobox = new SimpleObjectProperty<>();

    public Property<Language> getSettingsLanguageCombobox() {
        return settingsLanguageCombobox;
    }

}
