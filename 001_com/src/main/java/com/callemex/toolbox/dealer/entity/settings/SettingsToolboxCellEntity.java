/*
 * Carries the toolbox settings of one tree item, a local cache path and a URL string, as string
 * properties that start null.
 */
package com.callemex.toolbox.dealer.entity.settings;

import javafx.beans.property.SimpleStringProperty;

public class SettingsToolboxCellEntity extends SettingsEntity{

	private SimpleStringProperty settingsLocalCachePathId = new SimpleStringProperty();
	
	private SimpleStringProperty settingsRboxUrlId = new SimpleStringProperty();

	public SimpleStringProperty getSettingsLocalCachePathId() {
		return settingsLocalCachePathId;
	}

	public SimpleStringProperty getSettingsRboxUrlId() {
		return settingsRboxUrlId;
	}
}
