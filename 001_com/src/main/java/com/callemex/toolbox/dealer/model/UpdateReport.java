/*
 * Mutable bean describing an update report, with a plain getter and setter for every field so
 * Jackson can fill it or write it out. Jackson ignores private fields without annotations and
 * takes names from the accessors, so getID and getBLOBFromUSB, not the field spellings, decide the
 * JSON names of iD and bLOBFromUSB.
 */
package com.callemex.toolbox.dealer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdateReport {

	private String vin;
	private String statusCode;
	private String reportSource;
	private String reportDetail;
	/**
	 * Kept as raw text; no date parsing or format check happens here.
	 */
	private String reportDateTime;
	private String iD;
	/**
	 * This annotation fixes the JSON name as update_id for both reading and writing, overriding
	 * the camel-case name that getUpdateId would otherwise give.
	 */
	@JsonProperty("update_id")
	private String updateId;
	private String bLOBFromUSB;

	/*
	 * ------------------
	 * Methods
	 * ------------------
	 */

	public String getVin() {
		return vin;
	}

	/**
	 * Like every setter here, it stores the value unchecked, and null is accepted.
	 */
	public void setVin(final String vin) {
		this.vin = vin;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(final String statusCode) {
		this.statusCode = statusCode;
	}

	public String getReportSource() {
		return reportSource;
	}

	public void setReportSource(final String reportSource) {
		this.reportSource = reportSource;
	}

	public String getReportDetail() {
		return reportDetail;
	}

	public void setReportDetail(final String reportDetail) {
		this.reportDetail = reportDetail;
	}

	public String getReportDateTime() {
		return reportDateTime;
	}

	public void setReportDateTime(final String reportDateTime) {
		this.reportDateTime = reportDateTime;
	}

	public String getID() {
		return iD;
	}

	public void setID(final String iD) {
		this.iD = iD;
	}

	public String getUpdateId() {
		return updateId;
	}

	public void setUpdateId(final String updateId) {
		this.updateId = updateId;
	}

	public String getBLOBFromUSB() {
		return bLOBFromUSB;
	}

	public void setBLOBFromUSB(final String bLOBFromUSB) {
		this.bLOBFromUSB = bLOBFromUSB;
	}

}
