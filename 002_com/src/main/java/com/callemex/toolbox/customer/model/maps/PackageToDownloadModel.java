package com.callemex.toolbox.customer.model.maps;

import com.callemex.toolbox.customer.model.PackageType;

/**
 * Class related to an item package to download
 *
 */
public class PackageToDownloadModel {
	/**
	 * Holds the id as a String. Two packages match on this text, not on a number.
	 */
	private String updateID;

	private PackageType packageType;

	/**
	 * size is a double while sizeOnVehicle is a long. Convert carefully when comparing the two.
	 */
	private double size;

	/**
	 * Boxed, so it may be null if never set.
	 */
	private Integer updateTime;

	/**
	 * A primitive long, so it reads 0 until set.
	 */
	private long sizeOnVehicle;

	/**
	 * @return the updateID
	 */
	public String getUpdateID() {
		return updateID;
	}

	/**
	 * @param updateID the updateID to set
	 */
	public void setUpdateID(String updateID) {
		this.updateID = updateID;
	}

	/**
	 * @return the packageType
	 */
	public PackageType getPackageType() {
		return packageType;
	}

	/**
	 * @param packageType the packageType to set
	 */
	public void setPackageType(PackageType packageType) {
		this.packageType = packageType;
	}

	/**
	 * @return the size
	 */
	public double getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(double size) {
		this.size = size;
	}

	/**
	 * @return the updateTime
	 */
	public Integer getUpdateTime() {
		return updateTime;
	}

	/**
	 * @param updateTime the updateTime to set
	 */
	public void setUpdateTime(Integer updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * @return the sizeOnVehicle
	 */
	public long getSizeOnVehicle() {
		return sizeOnVehicle;
	}

	/**
	 * @param sizeOnVehicle the sizeOnVehicle to set
	 */
	public void setSizeOnVehicle(long sizeOnVehicle) {
		this.sizeOnVehicle = sizeOnVehicle;
	}
}
