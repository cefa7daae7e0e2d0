/*
 * Keeps the network proxy settings for one settings tree item as JavaFX properties: three mode
 * flags, credentials for the automatic mode, an address, a port and credentials for the manual
 * mode, and a group string. Getters return the property objects themselves, so a controller can
 * bind or listen to them and changes land directly in this entity.
 */
package com.callemex.toolbox.dealer.entity.settings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public class SettingsNetworkCellEntity extends SettingsEntity{

	/**
	 * The three mode flags start false and are separate properties; nothing in this class keeps
	 * only one of them true.
	 */
	private BooleanProperty settingsNoProxyRadioButtonProperty = new SimpleBooleanProperty();
	private BooleanProperty settingsAutoDetectRadioButtonProperty = new SimpleBooleanProperty();
	private BooleanProperty settingsManuelRadioButtonProperty = new SimpleBooleanProperty();
	
	private SimpleStringProperty settingsLoginProxyAutoProperty = new SimpleStringProperty();
	private SimpleStringProperty settingsPasswordProxyAutoProperty = new SimpleStringProperty();

	private SimpleStringProperty settingsProxyAddressProperty = new SimpleStringProperty();
	/**
	 * The port is kept as a string property, so it is not checked as a number here.
	 */
	private SimpleStringProperty settingsProxyPortProperty = new SimpleStringProperty();
	private SimpleStringProperty settingsLoginProxyManualProperty = new SimpleStringProperty();
	private SimpleStringProperty settingsPasswordProxyManualProperty = new SimpleStringProperty();
	
	/**
	 * Starts null, like the other string properties.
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
