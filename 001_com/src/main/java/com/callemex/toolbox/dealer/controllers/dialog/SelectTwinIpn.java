/*
 * Dialog that lets the user pick one role from those listed in Context's current identity token.
 * initialize keeps the confirm button disabled until a row is selected. initSelectTwinView marks
 * the popup open, wires both buttons and fills the single-column table with one-element arrays
 * holding each role's enum name. Confirm stores the chosen role on the token before closing, while
 * the close button just closes. Both buttons reset popupOpened and Context's current popup stage.
 */
package com.callemex.toolbox.dealer.controllers.dialog;

import com.callemex.toolbox.dealer.controllers.AbstractController;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class SelectTwinIpn extends AbstractController {
	
	@FXML
    public Text labelTitle;
	@FXML
	public Button selectTwinIpnCloseScreenButtonId;
	
	@FXML
	private Button authentificateOktaButton;
	
	@FXML
	public TableView<String[]> tabTwinIpn;
	
	@FXML
	public TableColumn<String[],String> tabTwinIpnColumnRole;

	/**
	 * FXMLLoader calls this public no-argument initialize after field injection. The listener
	 * enables the confirm button only while a row is selected.
	 */
	public void initialize() {
		authentificateOktaButton.setText(authentificateOktaButton.getText().toUpperCase());

		authentificateOktaButton.setDisable(true);

		tabTwinIpn.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		tabTwinIpn.getSelectionModel().selectedItemProperty().addListener((ChangeListener)( observable,  oldSelection,  newSelection) -> {
			authentificateOktaButton.setDisable( newSelection==null);
		});
	}

	/**
	 * Call after loading; it sets popupOpened to true, and either button sets it back to false.
	 */
	public void initSelectTwinView(BooleanProperty popupOpened) {
		popupOpened.setValue(true);
		  // Set actions on buttons
		authentificateOktaButton.setOnAction(event -> {
	            logger.info("Click on button close screen SelectTwin ......");
	            popupOpened.setValue(false);
	            Node source = (Node) event.getSource();
	            Stage stage = (Stage) source.getScene().getWindow();
	            
	            // Normally non-null because the button stays disabled without a selection; the
	            // guard leaves the token's role untouched otherwise.
	            OktaRole selectedRole = getSelectedRole();
	            if(selectedRole !=null ) {
	            	Context.getInstance().currentTokenIdp().setSelectedRole(selectedRole);
	            }
	            Context.getInstance().setCurrentPopupStage(null);
	            stage.close();
	        });
		selectTwinIpnCloseScreenButtonId.setOnAction(event -> {
            logger.info("Click on button close screen Twin IPN ......");
            popupOpened.setValue(false);
            Node source = (Node) event.getSource();
            Stage stage = (Stage) source.getScene().getWindow();
            Context.getInstance().setCurrentPopupStage(null);
            stage.close();
        });
		
		logger.info("Init Twin IPN View ...");
		labelTitle.setText("Please choose your role");
		
		
		List<OktaRole> oktaRoles = Context.getInstance().currentTokenIdp().getListOfRoles();
		
		ObservableList<String[]> data = FXCollections.observableArrayList();
		// Each row holds a one-element array with the enum constant's name, which getSelectedRole
		// turns back into the enum.
		for(OktaRole role : oktaRoles) {
			data.add(new String[] {role.name()});
		}
		tabTwinIpnColumnRole.setCellValueFactory(param -> {
		    String[] rowData = param.getValue();
		    return new SimpleStringProperty(rowData[0]);
		});
		tabTwinIpn.setItems(data);
			
		
	}
	
	/**
	 * Reads the row's last element, which is its only one, and returns null when nothing is
	 * selected. valueOf would throw IllegalArgumentException for a name that is not an OktaRole
	 * constant, but rows are built from role.name().
	 */
	public OktaRole getSelectedRole() {
		String[] selectedTwinIpn = tabTwinIpn.getSelectionModel().getSelectedItem();

		if(selectedTwinIpn == null) {
	    	return null;
	    }
		String role = selectedTwinIpn[selectedTwinIpn.length - 1];
		
		return OktaRole.valueOf(role);
	}

}
