/*
 * Runs the header row of an update list tree that offers expand-all or collapse-all. The icon and
 * label show the action opposite to the entity's current expandedAll value. Pressing the icon
 * flips that value, applies it to each direct child of the tree root and redraws the row.
 * setEntity() must be called before either init method.
 */
package com.callemex.toolbox.dealer.controllers;

import com.callemex.toolbox.dealer.entity.UpdateListEntity;
import com.callemex.toolbox.dealer.entity.UpdateListRootExpandAllEntity;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * Controller for the Update List Root Expand All.
 */
public class UpdateListExpandAllController extends AbstractController {

	
	private final Image collapseAllImage = new Image(getClass().getClassLoader()
            .getResourceAsStream("com/callemex/toolbox/dealer/images/collapse_all.png"));
	
	private final Image expandAllImage = new Image(getClass().getClassLoader()
            .getResourceAsStream("com/callemex/toolbox/dealer/images/expand_all.png"));
	
	@FXML
	private Label updateListRootCellExpandAll;

	@FXML
	private ImageView updateListRootChevronIconExpandAll;

	@FXML
	private Separator separatorRoot;

	private UpdateListRootExpandAllEntity entity;

	/**
	 * @return {@link UpdateListRootExpandAllEntity}.
	 */
	public UpdateListRootExpandAllEntity getEntity() {
		return entity;
	}

	/**
	 * @param value {@link UpdateListRootExpandAllEntity}
	 */
	public void setEntity(final UpdateListRootExpandAllEntity value) {
		entity = value;
	}

	/**
	 * Initialisation UpdateListRootCell component (Expand All).
	 * @param language screen language.
	 */
	public void initComponentsforExpandAll(final String language) {
		// Boolean.TRUE.equals treats a null value like false, so a null state shows the expand-all
		// icon and text.
		if (Boolean.TRUE.equals(entity.getExpandedAll().getValue())) {
			updateListRootChevronIconExpandAll.setImage(collapseAllImage);
			updateListRootCellExpandAll.setText(getMessage("screen.updateslist.root.collapse.all", language));
		} else {
			updateListRootChevronIconExpandAll.setImage(expandAllImage);
			updateListRootCellExpandAll.setText(getMessage("screen.updateslist.root.expand.all", language));
		}
	}

	/**
	 * Initialisation des listeners click ExpandALL.
	 * @param language screen language.
	 * @param treeView {@link TreeView}
	 */
	public void initExpandAllListener(final String language, final TreeView<UpdateListEntity> treeView) {

		// Keep the root always expanded
		treeView.getRoot().expandedProperty().addListener((InvalidationListener) value -> {
			// The cast above selects the one-argument addListener overload for the lambda. Any
			// collapse of the root is undone at once, so only its children can fold.
			if (!treeView.getRoot().isExpanded()) {
				treeView.getRoot().setExpanded(true);
			}
		});

		// Click on chevron : toggle expand / collapse all
		updateListRootChevronIconExpandAll.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			// Example: expandedAll goes from false to true, each direct child of the root is
			// expanded, and the row switches to the collapse-all icon and text; deeper descendants
			// keep their own state.
			entity.getExpandedAll().setValue(!entity.getExpandedAll().getValue());
			for (TreeItem<UpdateListEntity> childItem : treeView.getRoot().getChildren()) {
				childItem.expandedProperty().setValue(entity.getExpandedAll().getValue());
			}
			initComponentsforExpandAll(language);
			// Consuming the press inside an event filter stops it from reaching the handlers on
			// the icon and its parents.
			event.consume();
		});
	}

}
