package com.callemex.toolbox.customer.model.avnext;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AvailableRegionListResponse {
	/**
	 * A primitive boolean, so it reads false both when the response says false and when the flag
	 * is missing.
	 */
	private boolean isOk;

	/**
	 * The JSON key is favouriteUpdateRegions, not the field name. Keep this annotation if the
	 * field is renamed.
	 */
	@JsonProperty("favouriteUpdateRegions")
	private List<AvailableRegion> availableRegionList;

	/**
	 * @return the isOk
	 */
	public boolean isOk() {
		return isOk;
	}

	/**
	 * @param isOk the isOk to set
	 */
	public void setOk(boolean isOk) {
		this.isOk = isOk;
	}

	/**
	 * @return the availableRegionList
	 */
	public List<AvailableRegion> getAvailableRegionList() {
		// May be null if the key was absent. The stored list is returned as is, not copied.
		return availableRegionList;
	}

	/**
	 * @param availableRegionList the availableRegionList to set
	 */
	public void setAvailableRegionList(List<AvailableRegion> availableRegionList) {
		this.availableRegionList = availableRegionList;
	}
}
