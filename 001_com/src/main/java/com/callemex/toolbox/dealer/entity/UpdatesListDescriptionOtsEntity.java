package com.callemex.toolbox.dealer.entity;

/**
 * An OTS-type update row that keeps a back link to its root.
 */
public class UpdatesListDescriptionOtsEntity extends UpdatesListDescriptionEntity {

	private String otsNumber;
	private String validityDate;
	/**
	 * Should point to the root whose updatesList holds this row; setParent does not add the row to
	 * that list.
	 */
	private UpdatesListRootOtsEntity parent;

	/**
	 * @return the otsNumber
	 */
	public String getOtsNumber() {
		return otsNumber;
	}

	/**
	 * @param otsNumber the otsNumber to set
	 */
	public void setOtsNumber(String otsNumber) {
		this.otsNumber = otsNumber;
	}

	/**
	 * @return the validityDate
	 */
	public String getValidityDate() {
		return validityDate;
	}

	/**
	 * @param validityDate the validityDate to set
	 */
	public void setValidityDate(String validityDate) {
		this.validityDate = validityDate;
	}

	/**
	 * @return the parent
	 */
	public UpdatesListRootOtsEntity getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(UpdatesListRootOtsEntity parent) {
		this.parent = parent;
	}

}
