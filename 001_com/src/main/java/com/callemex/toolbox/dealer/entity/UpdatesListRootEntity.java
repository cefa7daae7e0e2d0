/*
 * Common state for a group header in the update list: an optional toggle group plus observable
 * flags for closed, expanded, last-in-list and line display. The VIN and OTS subclasses inherit
 * all of it.
 */
package com.callemex.toolbox.dealer.entity;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.ToggleGroup;

public class UpdatesListRootEntity implements UpdateListEntity {

	/**
	 * Null until setToggleGroup is called.
	 */
	private ToggleGroup toggleGroup;
	private SimpleBooleanProperty closed = new SimpleBooleanProperty(false);
	/**
	 * Headers start expanded, while closed, lastRootInList and showLine start false.
	 */
	private SimpleBooleanProperty expanded = new SimpleBooleanProperty(true);
	private SimpleBooleanProperty lastRootInList = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty showLine = new SimpleBooleanProperty(false);

	/**
	 * @return the toggleGroup
	 */
	public ToggleGroup getToggleGroup() {
		return toggleGroup;
	}

	public SimpleBooleanProperty closed() {
		return closed;
	}

	/**
	 * @return the expanded
	 */
	public SimpleBooleanProperty getExpanded() {
		return expanded;
	}

	/**
	 * @param toggleGroup the toggleGroup to set
	 */
	public void setToggleGroup(ToggleGroup toggleGroup) {
		this.toggleGroup = toggleGroup;
	}

	/**
	 * @return lastRootInList
	 */
	public SimpleBooleanProperty getLastRootInListProperty() {
		return lastRootInList;
	}

	/**
	 * @return the showLine
	 */
	public SimpleBooleanProperty getShowLineProperty() {
		return showLine;
	}
}
