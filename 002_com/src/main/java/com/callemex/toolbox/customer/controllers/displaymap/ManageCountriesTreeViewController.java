/*
 * Binds one country row's controls to a CountryEntity and stripes alternate rows. The toggle and
 * title are bound both ways, so flipping the switch writes the entity's selected flag that
 * ManageCountriesController later compares and turns into actions. The size label follows the size
 * and unit one way, and rows with an even position get a grey style.
 */
package com.callemex.toolbox.customer.controllers.displaymap;

import com.callemex.toolbox.customer.controllers.AbstractController;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import org.controlsfx.control.ToggleSwitch;

public class ManageCountriesTreeViewController extends AbstractController {

	@FXML
	private Label sizeDisplayMapLeaf;

	@FXML
	private Label titleDisplayMapLeaf;

	@FXML
	private ToggleSwitch mapListLeafToggleSwitch;

	@FXML
	private CheckBox checkboxDisplayMapRoot;

	public void initComponentsMapLeafCell(final CountryEntity entity) {

		Bindings.bindBidirectional(mapListLeafToggleSwitch.selectedProperty(), entity.selectedProperty());
		Bindings.bindBidirectional(titleDisplayMapLeaf.textProperty(), entity.countryNameProperty());
		sizeDisplayMapLeaf.textProperty()
				.bind(Bindings.format("%s %s", entity.updateSizeProperty(), entity.sizeUnitProperty()));
		// Positions 0, 2 and 4 turn grey, so the stripes start at the first row.
		if (entity.getPosition() % 2 == 0) {
			parentAnchorPane.getStyleClass().add("displayMapTreeViewCellGrey");
		}
	}
}
