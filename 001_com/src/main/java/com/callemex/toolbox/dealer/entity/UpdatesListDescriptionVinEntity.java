package com.callemex.toolbox.dealer.entity;

import org.apache.commons.lang3.StringUtils;

/**
 * A VIN-type update row that keeps a back link to its root group.
 */
public class UpdatesListDescriptionVinEntity extends UpdatesListDescriptionEntity {

	private String updateDescription;
	private String versionNumber;
	private String installTime;
	private String vinNumber;
	private String campaignId;
	private boolean lastButOneWarning;
	/**
	 * Should point to the root whose updatesList holds this row; neither side updates the other.
	 */
	private UpdatesListRootVinEntity parent;

	/**
	 * @return the updateDescription
	 */
	public String getUpdateDescription() {
		// Blank descriptions are returned as an empty string, so labels never show null.
		if (StringUtils.isBlank(updateDescription)) {
			return "";
		}
		return updateDescription;
	}

	/**
	 * @param updateDescription the updateDescription to set
	 */
	public void setUpdateDescription(String updateDescription) {
		this.updateDescription = updateDescription;
	}

	/**
	 * @return the versionNumber
	 */
	public String getVersionNumber() {
		// Along with installTime, vinNumber and campaignId, this may return null.
		return versionNumber;
	}

	/**
	 * @param versionNumber the versionNumber to set
	 */
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	/**
	 * @return the installTime
	 */
	public String getInstallTime() {
		return installTime;
	}

	/**
	 * @param installTime the installTime to set
	 */
	public void setInstallTime(String installTime) {
		this.installTime = installTime;
	}

	/**
	 * @return the vinNumber
	 */
	public String getVinNumber() {
		return vinNumber;
	}

	/**
	 * @param vinNumber the vinNumber to set
	 */
	public void setVinNumber(String vinNumber) {
		this.vinNumber = vinNumber;
	}

	/**
	 * @return the campaignId
	 */
	public String getCampaignId() {
		return campaignId;
	}

	/**
	 * @param campaignId the campaignId to set
	 */
	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	/**
	 * @return the lastButOneWarning
	 */
	public boolean isLastButOneWarning() {
		return lastButOneWarning;
	}

	/**
	 * @param lastButOneWarning the lastButOneWarning to set
	 */
	public void setLastButOneWarning(boolean lastButOneWarning) {
		this.lastButOneWarning = lastButOneWarning;
	}

	/**
	 * @return the parent
	 */
	public UpdatesListRootVinEntity getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(UpdatesListRootVinEntity parent) {
		this.parent = parent;
	}

}
