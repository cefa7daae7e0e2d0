/*
 * Holds a vin, a download URL and a message, set once in the constructor. With only getters, an
 * instance's values stay as built.
 */
package com.callemex.toolbox.dealer.model;

public class VehiclePackageModel {

	private String vin;
	private String downloadURL;
	private String message;

	public VehiclePackageModel(String vin, String downloadURL, String message) {
		this.vin = vin;
		this.downloadURL = downloadURL;
		this.message = message;
	}

	public String getVin() {
		return vin;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public String getMessage() {
		return message;
	}

}
