package com.callemex.toolbox.customer.model.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class mapping a country package item to a model
 *
 */
public class CountryPackageModel {

	/**
	 * Name and id are set only through the constructor. They have no setters.
	 */
	private String countryName, countryID;

	private double size;

	private Integer updateTime;

	/**
	 * Back-reference to the owning package. The constructor does not add this country to the
	 * parent.
	 */
	private MapPackageModel parent;

	/**
	 * Stored and returned as the same list, so a caller's later edits show through.
	 */
	private List<Integer> updateRegionIds;

	private List<PackageToDownloadModel> listOfPackageToDownloadModel;

	/**
	 * A primitive boolean, false until it is set.
	 */
	private boolean installedOnCar;

	public CountryPackageModel(MapPackageModel parent, String countryID, String countryName, double size, Integer updateTime) {
		this.parent = parent;
		this.countryID = countryID;
		this.countryName = countryName;
		this.size = size;
		this.updateTime = updateTime;
	}

	/**
	 * @return the countryName
	 */
	public String getCountryName() {
		return countryName;
	}

	/**
	 * @return the size
	 */
	public double getSize() {
		return size;
	}

	/**
	 * @return the parent
	 */
	public MapPackageModel getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(MapPackageModel parent) {
		this.parent = parent;
	}

	/**
	 * @return the countryID
	 */
	public String getCountryID() {
		return countryID;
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
	 * @return the listOfPackageToDownloadModel
	 */
	public List<PackageToDownloadModel> getListOfPackageToDownloadModel() {
		// Returns a read-only view over the stored list. Callers cannot add to it through this
		// view, but edits made by whoever owns the list still show through.
		if (listOfPackageToDownloadModel == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(listOfPackageToDownloadModel);
	}

	/**
	 * @param listOfPackageToDownloadModel the listOfPackageToDownloadModel to set
	 */
	public void setListOfPackageToDownloadModel(List<PackageToDownloadModel> listOfPackageToDownloadModel) {
		if (this.listOfPackageToDownloadModel == null) {
			this.listOfPackageToDownloadModel = new ArrayList<>();
		}
		// The list passed in replaces the field as given, with no copy.
		this.listOfPackageToDownloadModel = listOfPackageToDownloadModel;
	}


	/**
	 * @return the installedOnCar
	 */
	public boolean isInstalledOnCar() {
		return installedOnCar;
	}

	/**
	 * @param installedOnCar the installedOnCar to set
	 */
	public void setInstalledOnCar(boolean installedOnCar) {
		this.installedOnCar = installedOnCar;
	}

	/**
	 * @return the updateRegionIds
	 */
	public List<Integer> getUpdateRegionIds() {
		return updateRegionIds;
	}

	/**
	 * @param updateRegionIds the updateRegionIds to set
	 */
	public void setUpdateRegionIds(List<Integer> updateRegionIds) {
		this.updateRegionIds = updateRegionIds;
	}

}
