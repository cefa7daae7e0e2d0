package com.callemex.toolbox.dealer.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A VIN group root that holds its VIN update rows.
 */
public class UpdatesListRootVinEntity extends UpdatesListRootEntity {

	private String vehicleVinNumber;

	/**
	 * Starts empty rather than null; getUpdatesList returns this live list.
	 */
	private List<UpdatesListDescriptionVinEntity> updatesList = new ArrayList<>();

	/**
	 * @return the vehicleVinNumber
	 */
	public String getVehicleVinNumber() {
		return vehicleVinNumber;
	}

	/**
	 * @param vehicleVinNumber the vehicleVinNumber to set
	 */
	public void setVehicleVinNumber(String vehicleVinNumber) {
		this.vehicleVinNumber = vehicleVinNumber;
	}

	/**
	 * @return the updatesList
	 */
	public List<UpdatesListDescriptionVinEntity> getUpdatesList() {
		return updatesList;
	}

	/**
	 * @param updatesList the updatesList to set
	 */
	public void setUpdatesList(List<UpdatesListDescriptionVinEntity> updatesList) {
		// Replaces the list without setting each row's parent.
		this.updatesList = updatesList;
	}

}
