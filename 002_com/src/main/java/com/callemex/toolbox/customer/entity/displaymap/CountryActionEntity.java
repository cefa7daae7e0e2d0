package com.callemex.toolbox.customer.entity.displaymap;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.model.CountryActionType;
import com.callemex.toolbox.customer.model.FileSize;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.utils.NumberUtils;

import java.util.List;

/**
 * Represents the entity used to display an action to perform on an existing country on the vehicle.
 *
 */
public class CountryActionEntity extends DisplayMapEntity {

	/** The ID of the updatable country. */
	private String countryID;

	/** The country action type. */
	private CountryActionType countryActionType;

	/**
	 * Constructor.
	 *
	 * @param countryActionType
	 *            country action type of the country
	 * @param installSize
	 *            install package size of the country
	 * @param uninstallSize
	 *            uninstall package size of the country
	 * @param listOfPackageToDownload
	 *            the list of package to download
	 * @param countryID
	 *            the country ID of the action (INSTALL or UNINSTALL)
	 * @param countryName
	 *            the country name of the action (INSTALL or UNINSTALL)
	 * @param screenLanguage
	 *            the screen language currently used
	 * @param packageSize
	 *            the size of the packages on vehicle
	 */
	public CountryActionEntity(CountryActionType countryActionType, long installSize, long uninstallSize, List<PackageToDownloadEntity> listOfPackageToDownload, String countryID,
			String countryName, String screenLanguage, long packageSize) {
		// Action rows start selected.
		this.selectedProperty.set(true);
		// The display text is derived from packageSize, while this.packageSize takes installSize
		// or uninstallSize, so the shown value and the stored size can differ.
		FileSize fileSize = FileSizeUtils.getHumanReadableValue(packageSize, FileSizeUnits.B);
		if (countryActionType == CountryActionType.INSTALL) {
			this.updateSizeToshow.set("+ " + NumberUtils.formatDecimalNumberToMaxDigit(fileSize.getValue(), 3));
			this.packageSize = installSize;
		} else if (countryActionType == CountryActionType.UNINSTALL) {
			this.packageSize = uninstallSize;
			this.updateSizeToshow.set("- " + NumberUtils.formatDecimalNumberToMaxDigit(fileSize.getValue(), 3));
		}
		this.listOfPackageToDownload = listOfPackageToDownload;
		this.countryID = countryID;
		this.updateNameProperty.set(countryName);
		this.countryActionType = countryActionType;
		// Unknown unit keys fall back to the key itself through getMessage.
		this.sizeUnit.set(getMessage(fileSize.getUnit().getLabel(), screenLanguage));
	}

	public String getCountryID() {
		return countryID;
	}

	public CountryActionType getCountryActionType() {
		return countryActionType;
	}

	public void setCountryActionType(CountryActionType countryActionType) {
		this.countryActionType = countryActionType;
	}
}
