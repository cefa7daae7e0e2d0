package com.callemex.toolbox.customer.entity.displaymap;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.model.FileSize;
import com.callemex.toolbox.customer.model.PackageType;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.utils.NumberUtils;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Represents an entity used to display a country.
 *
 */
public class CountryEntity extends DisplayMapEntity {

	/** The value displayed in the "Required update size" column. */
	private StringProperty countryUpdateSizeToShow = new SimpleStringProperty();

	/** The property which represents the size unit in the "Required update size" column */
	private StringProperty countrySizeUnit = new SimpleStringProperty();

	/** The size of the country which root the updatable regions. */
	private long countryPackageSize;

	/** The name of the updatable country. */
	private SimpleStringProperty countryName = new SimpleStringProperty();

	/** The version of the updatable country. */
	private SimpleStringProperty version = new SimpleStringProperty();

	/** The ID of the updatable country. */
	private String countryID;

	/** The list of the updatable regions ID. */
	private List<Integer> updateRegionIdList;

	/** The installation status of the country. */
	private boolean installedOnCar;

	/** Checkbox matching the selected state. */
	private BooleanProperty countrySelectedProperty = new SimpleBooleanProperty();

	/** The list of packages to download. */
	private List<PackageToDownloadEntity> countryListOfPackageToDownload;

	/** The current selected language. */
	private String countryScreenLanguage;

	/**
	 * The package to download size. If the country is neither selected nor installed on the car, this value is set
	 * to 0.
	 */
	private long packageSizeToDownload;

	/** The position of the country in the list. */
	private int position;

	/**
	 * Constructor.
	 *
	 * @param screenLanguage
	 *            the language to use through application
	 * @param countryPackageSize
	 *            the size of the country to display
	 * @param isInstalledOnCar
	 *            the installation status of the country
	 */
	public CountryEntity(String screenLanguage, long countryPackageSize, boolean isInstalledOnCar) {
		this.countryPackageSize = countryPackageSize;
		this.countryScreenLanguage = screenLanguage;
		// This runs while the selection is still false and installedOnCar is still false, so
		// packageSizeToDownload starts at 0; the set on the next line can change it again through
		// the listener, which is added only after that set.
		setSizeAccordingPartialSelection(this.countrySelectedProperty.get());
		this.installedOnCar = isInstalledOnCar;
		this.countrySelectedProperty.set(this.installedOnCar);
		addListenerOnSelectedProperty();
	}

	/**
	 * Creates an observable copy of a CountryEntity.
	 *
	 * @param copy
	 *            the entity to copy
	 */
	public CountryEntity(CountryEntity copy) {
		// The copy does not take the language, version, region IDs or package list, so a later
		// size recompute or initUpdateSizeToShow on it finds a null list.
		this.countrySelectedProperty = new SimpleBooleanProperty(copy.countrySelectedProperty.get());
		this.packageSizeToDownload = copy.packageSizeToDownload;
		this.countryPackageSize = copy.countryPackageSize;
		this.installedOnCar = copy.installedOnCar;
		this.countryID = copy.countryID;
		this.countryName = new SimpleStringProperty(copy.countryName.get());
		this.countryUpdateSizeToShow = new SimpleStringProperty(copy.countryUpdateSizeToShow.get());
		this.countrySizeUnit = new SimpleStringProperty(copy.countrySizeUnit.get());
		this.position = copy.position;
		addListenerOnSelectedProperty();
	}

	/**
	 * It initializes the size to display in human readable format like Mb or Gb
	 *
	 */
	public void initUpdateSizeToShow() {
		// getPackageSizeOnVehicle iterates the list without a null check, so the package list must
		// be set before this call.
		FileSize fileSize = FileSizeUtils.getHumanReadableValue(getPackageSizeOnVehicle(), FileSizeUnits.B);
		this.countryUpdateSizeToShow.set(NumberUtils.formatDecimalNumberToMaxDigit(fileSize.getValue(), 3));
		// A new property object replaces the old one, so bindings made on the previous
		// sizeUnitProperty stop getting updates.
		this.countrySizeUnit = new SimpleStringProperty(getMessage(fileSize.getUnit().getLabel(), countryScreenLanguage));
	}

	/**
	 * Adds a listener to adapt size to download when user manually update selection property
	 */
	private void addListenerOnSelectedProperty() {
		this.countrySelectedProperty.addListener((observable, oldValue, newValue) -> {
			setSizeAccordingPartialSelection(newValue);
		});
	}

	// Getters and Setters

	public StringProperty updateSizeProperty() {
		return countryUpdateSizeToShow;
	}

	public StringProperty countryNameProperty() {
		return countryName;
	}

	public StringProperty versionProperty() {
		return version;
	}

	public String getCountryID() {
		return countryID;
	}

	public void setCountryID(String countryID) {
		this.countryID = countryID;
	}

	public List<Integer> getUpdateRegionIdList() {
		return updateRegionIdList;
	}

	public void setUpdateRegionIdList(List<Integer> updateRegionIdList) {
		this.updateRegionIdList = updateRegionIdList;
	}

	@Override
	public long getPackageSize() {
		// This getter has side effects: it recomputes countryPackageSize and packageSizeToDownload
		// from the current selection.
		setSizeAccordingPartialSelection(this.countrySelectedProperty.get());
		return countryPackageSize;
	}

	/**
	 * Recompute the true size of the CountryEntity considering its installation status on car and selected state.
	 *
	 * @param selected
	 *            the selected state of the country
	 */
	public void setSizeAccordingPartialSelection(boolean selected) {
		// Selected and not installed takes the install size; unselected and installed takes the
		// uninstall size; other cases keep the previous countryPackageSize.
		if (!selected && !installedOnCar) {
			packageSizeToDownload = 0L;
		}
		if (selected && !installedOnCar && countryListOfPackageToDownload != null) {
			countryPackageSize = getInstallPackageSize();
		} else if (!selected && installedOnCar && countryListOfPackageToDownload != null) {
			countryPackageSize = getUninstallPackageSize();
		}
		// For example, an installed country that is selected still counts countryPackageSize as
		// the amount to download.
		if (!selected && !installedOnCar) {
			packageSizeToDownload = 0L;
		} else {
			packageSizeToDownload = countryPackageSize;
		}
	}

	/**
	 * Returns the size of the uninstall package.
	 *
	 * @return size of the uninstall package
	 */
	private long getUninstallPackageSize() {
		if (countryListOfPackageToDownload != null) {
			for (PackageToDownloadEntity packageToDownloadEntity : countryListOfPackageToDownload) {
				if (PackageType.UNINSTALL.equals(packageToDownloadEntity.getPackageType())) {
					// Only the first UNINSTALL package counts; a fractional size is truncated by
					// the cast.
					return (long) packageToDownloadEntity.getSize();
				}
			}
		}
		return 0L;
	}

	/**
	 * Returns the size of the install package.
	 *
	 * @return size of the install package
	 */
	private long getInstallPackageSize() {
		if (countryListOfPackageToDownload != null) {
			for (PackageToDownloadEntity packageToDownloadEntity : countryListOfPackageToDownload) {
				if (PackageType.INSTALL.equals(packageToDownloadEntity.getPackageType())) {
					return (long) packageToDownloadEntity.getSize();
				}
			}
		}
		return 0L;
	}

	/**
	 * Return the total of all package size on vehicle for every packages in the CountryEntity list. Return the sum of
	 * packages size on vehicle for install package if one of the region in not installed on vehicle (this case need to
	 * configure the install package). Otherwise return the sum of every packages size on vehicle for uninstall package.
	 *
	 * @return the total size of every packages on vehicle
	 */
	private long getPackageSizeOnVehicle() {
		long size = 0L;
		boolean installPackageAvailable = isInstallPackageAvailable();
		// If any INSTALL package exists, only INSTALL sizes are summed, otherwise only UNINSTALL
		// ones; for example INSTALL 10 and 20 plus UNINSTALL 5 gives 30.
		for (PackageToDownloadEntity packageToDownloadEntity : countryListOfPackageToDownload) {
			if ((installPackageAvailable && PackageType.INSTALL.equals(packageToDownloadEntity.getPackageType())) ||
					(!installPackageAvailable && PackageType.UNINSTALL.equals(packageToDownloadEntity.getPackageType()))) {
				size += packageToDownloadEntity.getSizeOnVehicle();
			}
		}
		return size;
	}

	/**
	 * Returns the status of the install package, it indicates if the install package of the country should be install on the
	 * vehicle.
	 *
	 * @return true if the install package is available, else false
	 */
	private boolean isInstallPackageAvailable() {
		if (countryListOfPackageToDownload != null && !countryListOfPackageToDownload.isEmpty()) {
			// A package with a null type makes this throw.
			return countryListOfPackageToDownload.stream().anyMatch(packageToDownloadEntity -> packageToDownloadEntity.getPackageType().equals(PackageType.INSTALL));
		}
		return false;
	}

	@Override
	public BooleanProperty selectedProperty() {
		return countrySelectedProperty;
	}

	public boolean isInstalledOnCar() {
		return installedOnCar;
	}

	public void setInstalledOnCar(boolean newValue) {
		this.installedOnCar = newValue;
	}

	@Override
	public List<PackageToDownloadEntity> getListOfPackageToDownload() {
		return countryListOfPackageToDownload;
	}

	@Override
	public void setListOfPackageToDownload(List<PackageToDownloadEntity> countryListOfPackageToDownload) {
		this.countryListOfPackageToDownload = countryListOfPackageToDownload;
	}

	@Override
	public StringProperty sizeUnitProperty() {
		return countrySizeUnit;
	}

	public long getPackageSizeToDownload() {
		return packageSizeToDownload;
	}

	/**
	 * Equality based on country ID.
	 *
	 * @param o
	 *            object to compare
	 * @return true only if country ID is the same in each objects
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		CountryEntity that = (CountryEntity) o;
		// Two entities with null IDs compare equal.
		return Objects.equals(countryID, that.countryID);
	}

	@Override
	public int hashCode() {

		return Objects.hash(countryID);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
