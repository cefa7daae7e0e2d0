package com.callemex.toolbox.dealer.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * An OTS group root that holds its OTS update rows.
 */
public class UpdatesListRootOtsEntity extends UpdatesListRootEntity {

	private String vehicleOtsNumber;

	/**
	 * Starts empty rather than null; getUpdatesList returns this live list.
	 */
	private List<UpdatesListDescriptionOtsEntity> updatesList = new ArrayList<>();

	/**
	 * @return the vehicleOtsNumber
	 */
	public String getVehicleOtsNumber() {
		return vehicleOtsNumber;
	}

	/**
	 * @param vehicleOtsNumber the vehicleOtsNumber to set
	 */
	public void setVehicleOtsNumber(String vehicleOtsNumber) {
		this.vehicleOtsNumber = vehicleOtsNumber;
	}

	/**
	 * @return the updatesList
	 */
	public List<UpdatesListDescriptionOtsEntity> getUpdatesList() {
		return updatesList;
	}

	/**
	 * @param updatesList the updatesList to set
	 */
	public void setUpdatesList(List<UpdatesListDescriptionOtsEntity> updatesList) {
		// Replaces the list without setting each row's parent.
		this.updatesList = updatesList;
	}

}
