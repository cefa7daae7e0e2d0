/*
 * Settings entity for the network cell: a set of observable properties, one per proxy control,
 * that a cell controller can read, write or bind to through getters returning the live property
 * objects. Three boolean properties stand for the proxy mode choices, and string properties hold
 * credentials for the auto and manual modes plus the manual address and port.
 */
package com.callemex.toolbox.customer.entity.settings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * SettingsNetworkCellEntity Class.
 * Represent the Entity for SettingsNetworkCell of the TreeView
 *
 */
public class SettingsNetworkCellEntity extends SettingsEntity {
    /**
     * Mode flags all start false; nothing here keeps them mutually exclusive.
     */
    private BooleanProperty settingsNoProxyRadioButtonProperty = new SimpleBooleanProperty();
    private BooleanProperty settingsAutoDetectRadioButtonProperty = new SimpleBooleanProperty();
    private BooleanProperty settingsManuelRadioButtonProperty = new SimpleBooleanProperty();

    /**
     * Login and password used with the auto-detect mode, kept apart from the manual-mode pair
     * below.
     */
    private SimpleStringProperty settingsLoginProxyAutoProperty = new SimpleStringProperty();
    private SimpleStringProperty settingsPasswordProxyAutoProperty = new SimpleStringProperty();

    private SimpleStringProperty settingsProxyAddressProperty = new SimpleStringProperty();
    /**
     * Port is held as text, so any parsing to a number happens in the code that reads it.
     */
    private SimpleStringProperty settingsProxyPortProperty = new SimpleStringProperty();
    private SimpleStringProperty settingsLoginProxyManualProperty = new SimpleStringProperty();
    private SimpleStringProperty settingsPasswordProxyManualProperty = new SimpleStringProperty();

    /**
     * Starts null like the other string properties, since no initial value is given.
     */
    private SimpleStringProperty settingsProxyGroup = new SimpleStringProperty();

    public BooleanProperty getSettingsNoProxyRadioButtonProperty() {
        return settingsNoProxyRadioButtonProperty;
    }

    public BooleanProperty getSettingsAutoDetectRadioButtonProperty() {
        return settingsAutoDetectRadioButtonProperty;
    }

    public BooleanProperty getSettingsManuelRadioButtonProperty() {
        return settingsManuelRadioButtonProperty;
    }

    public SimpleStringProperty getSettingsLoginProxyAutoProperty() {
        return settingsLoginProxyAutoProperty;
    }

    public SimpleStringProperty getSettingsPasswordProxyAutoProperty() {
        return settingsPasswordProxyAutoProperty;
    }

    public SimpleStringProperty getSettingsProxyAddressProperty() {
        return settingsProxyAddressProperty;
    }

    public SimpleStringProperty getSettingsProxyPortProperty() {
        return settingsProxyPortProperty;
    }

    public SimpleStringProperty getSettingsLoginProxyManualProperty() {
        return settingsLoginProxyManualProperty;
    }

    public SimpleStringProperty getSettingsPasswordProxyManualProperty() {
        return settingsPasswordProxyManualProperty;
    }

    public SimpleStringProperty getSettingsProxyGroup() {
        return settingsProxyGroup;
    }

}
