package com.callemex.toolbox.customer.model.avnext;

import java.util.List;

/**
 * Body of the request for the files of map packages (packages/map).
 */
public class MapPackagesRequestBody {

	/**
	 * Every field stays null until set; there are no defaults.
	 */
	private String callerType, vin;

	/**
	 * The ids of the updates asked for.
	 */
	private List<String> updates;

	/**
	 * @return the callerType
	 */
	public String getCallerType() {
		return callerType;
	}

	/**
	 * @param callerType the callerType to set
	 */
	public void setCallerType(String callerType) {
		this.callerType = callerType;
	}

	/**
	 * @return the updates
	 */
	public List<String> getUpdates() {
		return updates;
	}

	/**
	 * @param updates the updates to set
	 */
	public void setUpdates(List<String> updates) {
		// The list is stored as given, not copied, so later changes by the caller show in the
		// body.
		this.updates = updates;
	}

	/**
	 * @return the vin
	 */
	public String getVin() {
		return vin;
	}

	/**
	 * @param vin the vin to set
	 */
	public void setVin(String vin) {
		this.vin = vin;
	}

}
