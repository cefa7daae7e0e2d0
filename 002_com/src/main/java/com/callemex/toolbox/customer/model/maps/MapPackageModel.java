package com.callemex.toolbox.customer.model.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * Class mapping the map package of a vehicle (full map update) and its countries to a model
 *
 */
public class MapPackageModel {

	/**
	 * The name of the full map update, empty when there is none. Set only through the constructor.
	 */
	private String name;

	private double size;

	private Integer updateTime;

	/**
	 * The map space available on the vehicle, in bytes.
	 */
	private long availableVehicleSize;

	private String fingerPrint;

	/**
	 * Never null: starts empty and only grows through addChild.
	 */
	private List<CountryPackageModel> children = new ArrayList<>();

	/**
	 * The name can only be given here; it is empty when there is no full map update.
	 */
	public MapPackageModel(String name) {
		this.name = name;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(double size) {
		this.size = size;
	}

	/**
	 * @param updateTime the updateTime to set
	 */
	public void setUpdateTime(Integer updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * @return the available vehicle size
	 */
	public long getAvailableVehicleSize() {
		return availableVehicleSize;
	}

	/**
	 * @param availableVehiculeSize the available vehicle size to set; must not be null
	 */
	public void setAvailableVehiculeSize(Long availableVehiculeSize) {
		// The Long is unboxed, so a null argument throws NullPointerException.
		this.availableVehicleSize = availableVehiculeSize;
	}

	/**
	 * @return the fingerPrint
	 */
	public String getFingerPrint() {
		return fingerPrint;
	}

	/**
	 * @param fingerPrint the fingerPrint to set
	 */
	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	/**
	 * @param child the country package to add
	 */
	public void addChild(CountryPackageModel child) {
		children.add(child);
	}

	/**
	 * @return the country packages, in the order they were added
	 */
	public List<CountryPackageModel> getChildren() {
		// The live list is returned: changes made through it change this model.
		return children;
	}
}
