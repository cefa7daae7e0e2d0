/*
 * Describes the top node of the settings tree: a title, a tip text and an expanded flag that
 * starts false, all held as JavaFX properties returned by their getters.
 */
package com.callemex.toolbox.dealer.entity.settings;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public class SettingsRootEntity extends SettingsEntity{

	private SimpleStringProperty settingsTitleRoot = new SimpleStringProperty();
	private SimpleStringProperty settingsTipRoot = new SimpleStringProperty();
	private SimpleBooleanProperty expanded = new SimpleBooleanProperty(false);
	
	public SimpleStringProperty getSettingsTitleRoot() {
		return settingsTitleRoot;
	}
	public SimpleStringProperty getSettingsTipRoot() {
		return settingsTipRoot;
	}
	
	public SimpleBooleanProperty getExpanded() {
		return expanded;
	}
}
