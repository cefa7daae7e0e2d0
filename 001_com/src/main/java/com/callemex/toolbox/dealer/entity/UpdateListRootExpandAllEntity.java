/*
 * Update-list entry that holds a single observable expand-all flag.
 */
package com.callemex.toolbox.dealer.entity;

import javafx.beans.property.SimpleBooleanProperty;

public class UpdateListRootExpandAllEntity implements UpdateListEntity {

	/**
	 * Starts true, like each root entry's expanded flag.
	 */
	private SimpleBooleanProperty expandedAll = new SimpleBooleanProperty(true);

	public SimpleBooleanProperty getExpandedAll() {
		return expandedAll;
	}

}
