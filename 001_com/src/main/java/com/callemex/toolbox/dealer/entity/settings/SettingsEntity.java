/*
 * Base for settings tree items; each holds a changed flag, false at start, exposed by its getter.
 */
package com.callemex.toolbox.dealer.entity.settings;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public abstract class SettingsEntity {
	
	private BooleanProperty changed = new SimpleBooleanProperty(false);

	public BooleanProperty getChanged() {
		return changed;
	}

}
