/*
 * Static helpers for the map display screen. One group turns the country list into download work:
 * it collects update IDs of INSTALL packages for selected countries and of UNINSTALL packages for
 * unselected countries already installed on the car, and sets whether anything needs downloading.
 * Another group draws the USB usage bar, splitting a fixed width between used, needed, free and
 * not-enough segments, and builds the matching text from message properties.
 * mergeUpdateEntitiesWithCountryActionEntities hides and deselects updates whose country has an
 * action, and getUsbStorageDevice picks the drive with most free space.
 */
package com.callemex.toolbox.customer.controllers.displaymap;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.controllers.PopupDiscardChangesManager;
import com.callemex.toolbox.customer.entity.displaymap.CountryActionEntity;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.PackageToDownloadEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.FileSize;
import com.callemex.toolbox.customer.model.PackageType;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.customer.utils.UsbDeviceUtils;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class
 */
class DisplayMapHelpers {

	private static final Logger logger = LoggerFactory.getLogger(DisplayMapHelpers.class.getName());

	/**
	 * Screen name compared with Context's current screen; package IDs are collected only on that
	 * screen.
	 */
	private static final String MANAGE_COUNTRIES = "MANAGE_COUNTRIES";
	/**
	 * Separator between the free and needed parts of the USB label.
	 */
	private static final String COMMA = ", ";

	private DisplayMapHelpers() {
	}

	/**
	 * Get the list of packages to download for a country list - install and/or
	 * uninstall packages, only when the current screen is the country management
	 * screen
	 * 
	 * @param countryEntityList
	 * @return the list of packages to download
	 */
	static List<String> getPackagesToDownloadForCountryList(List<CountryEntity> countryEntityList) {
		List<String> listOfUpdateIds = new ArrayList<>();
		// Install IDs for all selected countries are added first, then uninstall IDs country by
		// country, with no de-duplication. On another screen or with an empty list the result is
		// empty.
		if (Context.getInstance().getCurrentScreen().equals(MANAGE_COUNTRIES) && !countryEntityList.isEmpty()) {
			getUpdateToDownloadForInstallPackage(countryEntityList, listOfUpdateIds);
			for (CountryEntity countryEntity : countryEntityList) {
				getUpdateToDownloadForUninstallPackage(listOfUpdateIds, countryEntity);
			}
		}
		return listOfUpdateIds;
	}

	/**
	 * Init the hasUpdateToDownload property with the correct value
	 * 
	 * @param lstCountryEntity
	 * @param hasUpdateToDownloadProperty
	 */
	static void initHasUpdateToDownloadBoolean(List<CountryEntity> lstCountryEntity,
			BooleanProperty hasUpdateToDownloadProperty) {
		// Stops at the first country that leaves the property true. An unselected country
		// overwrites it with isInstalledOnCar, which may set it false. A selected country with no
		// INSTALL package leaves it as it was, so an empty list keeps the incoming value. Example:
		// A unselected and not installed sets false, then B selected with an INSTALL package sets
		// true and the loop ends.
		for (CountryEntity child : lstCountryEntity) {
			checkInstallPackage(child, hasUpdateToDownloadProperty);
			if (hasUpdateToDownloadProperty.get()) {
				break;
			}
		}
	}

	/**
	 * Show popup warning selection button
	 * 
	 * @param language
	 * @param scene
	 * @param popupInstall
	 * @param popupUninstall
	 * @param enableModality
	 */
	static void showPopupWarningSelectionButton(String language, Scene scene,
			List<UpdateRootEntity> listOfUpdateEntity, CountryEntity countryEntity,
			DisplayMapControllerRefactored controller, boolean popupInstall, boolean popupUninstall,
			BooleanProperty enableModality) {
		// A new manager is created on each call, and every argument passes straight through to it.
		PopupDiscardChangesManager popupWarningSelectionManager = new PopupDiscardChangesManager(scene);
		popupWarningSelectionManager.showPopupDiscardChanges(language, scene, enableModality, listOfUpdateEntity,
				countryEntity, controller, popupInstall, popupUninstall);
	}

	/**
	 * Get the USBStorageDevice with the maximum free space
	 * 
	 * @param usbStorageDeviceList
	 * @return expected device
	 */
	static USBStorageDevice getUsbStorageDevice(List<? extends USBStorageDevice> usbStorageDeviceList) {
		try {
			// The stream copy turns the wildcard-typed list into a plain List for the utility. A
			// TechnicalException yields null, which AvailableUsbListChangeListener handles by
			// resetting the selection.
			return UsbDeviceUtils.getUsbDeviceWithMaxFreeSpace(usbStorageDeviceList.stream().collect(Collectors.toList()));
		} catch (TechnicalException e) {
			logger.error("Unable to find USB device with max free space : ", e);
			return null;
		}
	}

	/**
	 * Add update ID for all install update selected in the country item part
	 * 
	 * @param countryEntityList
	 * @param listOfUpdateIds
	 */
	private static void getUpdateToDownloadForInstallPackage(List<CountryEntity> countryEntityList,
			List<String> listOfUpdateIds) {
		for (CountryEntity child : countryEntityList) {
			if (child.selectedProperty().get()) {
				checkPackages(listOfUpdateIds, child.getListOfPackageToDownload(), PackageType.INSTALL);
			}
		}
	}

	/**
	 * Add the update ID of every package of the given type
	 * 
	 * @param listOfUpdateIds
	 * @param listOfPackages
	 * @param install
	 */
	private static void checkPackages(List<String> listOfUpdateIds, List<PackageToDownloadEntity> listOfPackages,
			PackageType install) {
		// IDs are added in list order and duplicates are kept; the type argument is compared with
		// equals against each package's type.
		for (PackageToDownloadEntity packageToDownload : listOfPackages) {
			if (install.equals(packageToDownload.getPackageType())) {
				logger.debug("Adding {} package ID", packageToDownload.getUpdateID());
				listOfUpdateIds.add(packageToDownload.getUpdateID());
			}
		}
	}

	/**
	 * Add update ID for the uninstall update
	 * 
	 * @param listOfUpdateIds
	 * @param countryEntity
	 */
	private static void getUpdateToDownloadForUninstallPackage(List<String> listOfUpdateIds,
			CountryEntity countryEntity) {
		// Uninstall applies only to a country already on the car that is now unselected.
		if (countryEntity.isInstalledOnCar() && !countryEntity.selectedProperty().get()) {
			checkPackages(listOfUpdateIds, countryEntity.getListOfPackageToDownload(), PackageType.UNINSTALL);
		}
	}

	/**
	 * Check install packages
	 * 
	 * @param countryEntity
	 * @param hasUpdateToDownload
	 */
	private static void checkInstallPackage(CountryEntity countryEntity, BooleanProperty hasUpdateToDownload) {
		if (countryEntity.selectedProperty().get()) {
			for (PackageToDownloadEntity packageToDownloadEntity : countryEntity.getListOfPackageToDownload()) {
				if (packageToDownloadEntity.getPackageType().equals(PackageType.INSTALL)) {
					hasUpdateToDownload.set(true);
				}
			}
		} else {
			// Selected is false in this branch, so this amounts to isInstalledOnCar.
			hasUpdateToDownload.set(countryEntity.isInstalledOnCar() && !countryEntity.selectedProperty().get());
		}
	}

	/** USB BAR **/

	/** Update the USB usage labels **/
	private static void updateUsbUsabeLabels(long neededSpace, long freeSpace, Properties messageProperties,
			StringProperty usbInfoLabelProperty) {
		logger.debug("Updating USB usage labels");
		logger.debug("Free space : {}", freeSpace);
		logger.debug("Needed space : {}", neededSpace);
		String usbSpaceInfo = getSpaceUsageLabels(neededSpace, freeSpace, messageProperties);
		logger.debug("Displaying {}", usbSpaceInfo);
		usbInfoLabelProperty.set(usbSpaceInfo);
	}

	/**
	 * Get the label corresponding to the USB space usage
	 * 
	 * @param neededSpace
	 * @param freeSpace
	 * @return the string containing labels
	 */
	static String getSpaceUsageLabels(long neededSpace, long freeSpace, Properties messageProperties) {
		// Both byte counts become a value and unit. The unit's label is used as a key into
		// messageProperties, and each value is formatted with formatDecimalNumberToMaxDigit and a
		// limit of 3, giving "free unit freeText, needed unit neededText".
		FileSize freeSpaceFilesize = FileSizeUtils.getHumanReadableValue(freeSpace, FileSizeUnits.B);
		FileSize neededSpaceFilesize = FileSizeUtils.getHumanReadableValue(neededSpace, FileSizeUnits.B);

		return NumberUtils.formatDecimalNumberToMaxDigit(freeSpaceFilesize.getValue(), 3) + " "
				+ messageProperties.getProperty(freeSpaceFilesize.getUnit().getLabel()) + " "
				+ messageProperties.getProperty("screen.display.map.footer.usb.storage.free")
				+ COMMA + NumberUtils.formatDecimalNumberToMaxDigit(neededSpaceFilesize.getValue(), 3) + " "
				+ messageProperties.getProperty(neededSpaceFilesize.getUnit().getLabel()) + " "
				+ messageProperties.getProperty("screen.updateslist.footer.usb.storage.needed");
	}

	/**
	 * Update the GUI according to the USB usage
	 * 
	 * @param neededSpace
	 * @param freeSpace
	 */
	static void updateUsbUsageBar(long usedSpace, long neededSpaceInBytes, long freeSpace,
			HBox displayMapSegmentBar, Pane displayMapUsedSpaceBar, Pane displayMapNotEnoughSpaceBar,
			Pane displayMapNeededSpaceBar, Pane displayMapFreeSpaceBar, Properties messageProperties,
			StringProperty usbInfoLabelProperty) {
		// The bar stands for used plus free space, and needed space is carved out of the free
		// part. Example with a 300 px bar, 6 GB used, 10 GB free and 4 GB needed: the total is 16,
		// used is 112.5 px, needed 75 px and free 112.5 px, summing to 300.
		double total = (double) usedSpace + (double) freeSpace;
		double totalWidth = displayMapSegmentBar.getPrefWidth();

		double usedRatio = (double) usedSpace / total;
		double neededRatio = (double) neededSpaceInBytes / total;
		// Negative when more is needed than is free; the branch below handles that case.
		double freeRatio = (double) (freeSpace - neededSpaceInBytes) / total;

		double usedWidth = totalWidth * usedRatio;
		double neededWidth = totalWidth * neededRatio;
		double freeWidth = totalWidth * freeRatio;

		displayMapUsedSpaceBar.setPrefWidth(usedWidth);
		// Total is used plus free, so this holds exactly when needed exceeds free. The not-enough
		// segment then gets neededWidth plus freeWidth, which equals the whole free share: with 12
		// GB needed in the example above it is 300 * 10 / 16 = 187.5 px, and the needed and free
		// segments drop to zero.
		if (usedSpace + neededSpaceInBytes > total) {
			displayMapNotEnoughSpaceBar.setPrefWidth(neededWidth + freeWidth);
			displayMapNeededSpaceBar.setPrefWidth(0);
			displayMapFreeSpaceBar.setPrefWidth(0);
		} else {
			displayMapNotEnoughSpaceBar.setPrefWidth(0);
			displayMapNeededSpaceBar.setPrefWidth(neededWidth);
			displayMapFreeSpaceBar.setPrefWidth(freeWidth);
		}

		// The text is updated later on the JavaFX application thread, after the widths above are
		// set.
		Platform.runLater(() -> updateUsbUsabeLabels(neededSpaceInBytes, freeSpace, messageProperties,
				usbInfoLabelProperty));
	}

	/**
	 * Merge the update entities with the action entities
	 * 
	 * @param listOfUpdate
	 * @param listOfCountryAction
	 */
	public static void mergeUpdateEntitiesWithCountryActionEntities(List<UpdateEntity> listOfUpdate,
			List<CountryActionEntity> listOfCountryAction) {
		// A null update list is left untouched; a null action list only clears every hidden flag.
		if (listOfUpdate != null) {
			logger.info("Checking install/uninstall action impacting list of updates");
			listOfUpdate.forEach(updateEntity -> {
				// Clearing first makes the flag recomputed on each call: an update whose country
				// no longer has an action becomes visible again, but its selection is not
				// restored.
				updateEntity.setHiddenByCountryAction(false);
				if (listOfCountryAction != null) {
					listOfCountryAction.forEach(countryActionEntity -> {
						if (updateEntity.getCountryID().equals(countryActionEntity.getCountryID())) {
							logger.info("Found {} action for {}",
									countryActionEntity.getCountryActionType(),
									countryActionEntity.updateNameProperty().get());
							// A match hides and deselects the update; further matches for the same
							// update only log again.
							updateEntity.setHiddenByCountryAction(true);
							updateEntity.selectedProperty().set(false);
						}
					});
				}
			});
		}
	}

}
