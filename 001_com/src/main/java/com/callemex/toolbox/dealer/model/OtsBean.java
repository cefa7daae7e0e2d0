/*
 * Plain data holder for one OTS catalog entry: its number, criteria code, vehicle model, validity
 * date and file name, with no logic beyond accessors.
 */
package com.callemex.toolbox.dealer.model;

import java.util.Date;

/**
 * represent an OTS
 *
 */
public class OtsBean {

	/**
	 * numOTS
	 */
	private String numOTS;

	/**
	 * criteriaCode
	 */
	private String criteriaCode;

	/**
	 * vehicle Model
	 */
	private String vehicleModel;

	/**
	 * validityDate
	 */
	private Date validityDate;
	
	private String filename;

	public String getNumOTS() {
		return numOTS;
	}

	public void setNumOTS(String numOTS) {
		this.numOTS = numOTS;
	}

	public String getCriteriaCode() {
		return criteriaCode;
	}

	public void setCriteriaCode(String criteriaCode) {
		this.criteriaCode = criteriaCode;
	}

	public String getVehicleModel() {
		return vehicleModel;
	}

	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	/**
	 * Returns the stored Date itself, and the setter keeps the caller's object, so changing either
	 * Date changes this bean's validity date.
	 */
	public Date getValidityDate() {
		return validityDate;
	}

	public void setValidityDate(Date validityDate) {
		this.validityDate = validityDate;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
