package com.callemex.toolbox.customer.helpers;

import com.callemex.toolbox.customer.constants.UpdateType;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.PackageToDownloadEntity;
import com.callemex.toolbox.customer.model.PackageType;
import com.callemex.toolbox.customer.model.maps.CountryPackageModel;
import com.callemex.toolbox.customer.model.maps.MapPackageModel;
import com.callemex.toolbox.customer.model.maps.PackageToDownloadModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper dedicated to the manipulation of map models
 *
 */
public class MapListHelpers {

    /**
     * Method to convert a model package to an entity used by JFX
     *
     * @param mapPackageModel
     * @param screenLanguage
     * @return
     */
    public static List<CountryEntity> mapPackageModelToMapEntity(MapPackageModel mapPackageModel, String screenLanguage) {

        // The output keeps the order of mapPackageModel.getChildren(), and that order is what the
        // positions below are based on.
        LinkedList<CountryEntity> children = new LinkedList<>();
        for (CountryPackageModel countryPackageModel : mapPackageModel.getChildren()) {
            CountryEntity countryEntity = modelCountryToCountryEntity(countryPackageModel, screenLanguage);
            children.add(countryEntity);
        }

        //add position
        int idx = 0;
        // Positions are assigned after every country is built, so they are 0-based and follow the
        // list order. For example, three countries get positions 0, 1 and 2.
        for (CountryEntity child : children) {
            child.setPosition(idx);
            idx++;
        }

        return children;
    }

    /**
     * Method to convert a model country to an entity used by JFX
     *
     * @param countryPackageModel
     * @param screenLanguage
     * @return
     */
    public static CountryEntity modelCountryToCountryEntity(CountryPackageModel countryPackageModel, String screenLanguage) {
        // The size is cast to long before it is passed to the entity. The installed-on-car flag is
        // passed to the constructor and set again below, so both places must change together.
        CountryEntity countryEntity = new CountryEntity(screenLanguage, (long) countryPackageModel.getSize(), countryPackageModel.isInstalledOnCar());
        countryEntity.countryNameProperty().set(countryPackageModel.getCountryName());
        countryEntity.setCountryID(countryPackageModel.getCountryID());
        countryEntity.setUpdateRegionIdList(countryPackageModel.getUpdateRegionIds());
        countryEntity.setInstalledOnCar(countryPackageModel.isInstalledOnCar());

        List<PackageToDownloadEntity> listOfPackageToDownloadEntities = new ArrayList<>();
        // Every package of a country is converted as PARTIAL_MAP, whatever type the model carries.
        // An empty package list gives a country with an empty package list.
        for (PackageToDownloadModel packageToDownloadModel : countryPackageModel.getListOfPackageToDownloadModel()) {
            PackageToDownloadEntity packageToDownloadEntity = packageModelToPackageEntity(packageToDownloadModel, UpdateType.PARTIAL_MAP);
            listOfPackageToDownloadEntities.add(packageToDownloadEntity);
        }

        countryEntity.setListOfPackageToDownload(listOfPackageToDownloadEntities);
        // Must run after setListOfPackageToDownload, because it is the last step once the entity's
        // package list is filled in.
        countryEntity.initUpdateSizeToShow();
        return countryEntity;
    }

    /**
     * Method to return the size of all the packages by type
     *
     * @param countryEntity
     * @param packageType
     * @return
     */
    public static long getPackageSizeByPackageType(CountryEntity countryEntity, PackageType packageType) {
        // Returns 0 when the country is null, its package list is null, or no package matches. The
        // packageType argument itself must not be null, since equals is called on it.
        long result = 0;
        if (countryEntity != null && countryEntity.getListOfPackageToDownload() != null) {
            for (PackageToDownloadEntity packageToDownloadEntity : countryEntity.getListOfPackageToDownload()) {
                if (packageType.equals(packageToDownloadEntity.getPackageType())) {
                    result += packageToDownloadEntity.getSize();
                }
            }
        }
        return result;
    }

    /**
     * Method to return the size on vehicle of all the packages by type
     *
     * @param countryEntity
     * @param packageType
     * @return
     */
    public static long getPackageSizeOnVehicleByPackageType(CountryEntity countryEntity, PackageType packageType) {
        // Same filtering as getPackageSizeByPackageType, but adds up the on-vehicle size. For
        // example, packages of 100 and 250 on the vehicle give 350.
        long result = 0;
        if (countryEntity != null && countryEntity.getListOfPackageToDownload() != null) {
            for (PackageToDownloadEntity packageToDownloadEntity : countryEntity.getListOfPackageToDownload()) {
                if (packageType.equals(packageToDownloadEntity.getPackageType())) {
                    result += packageToDownloadEntity.getSizeOnVehicle();
                }
            }
        }
        return result;
    }

    /**
     * Method to return the list of packages by type
     *
     * @param countryEntity
     * @param packageType
     * @return
     */
    public static List<PackageToDownloadEntity> getListOfPackageToDownloadByPackageType(CountryEntity countryEntity, PackageType packageType) {
        // Always returns a new list, never null. It is empty when the country or its package list
        // is null.
        List<PackageToDownloadEntity> result = new ArrayList<>();
        if (countryEntity != null && countryEntity.getListOfPackageToDownload() != null) {
            for (PackageToDownloadEntity packageToDownloadEntity : countryEntity.getListOfPackageToDownload()) {
                if (packageType.equals(packageToDownloadEntity.getPackageType())) {
                    result.add(packageToDownloadEntity);
                }
            }
        }
        return result;
    }

    /**
     * Method to convert a package model to an entity used by JFX
     *
     * @param packageModel
     * @param updateType
     * @return
     */
    private static PackageToDownloadEntity packageModelToPackageEntity(PackageToDownloadModel packageModel, UpdateType updateType) {
        // Unlike the copy in UpdateListHelpers, this one also copies the update time and the
        // on-vehicle size.
        PackageToDownloadEntity result = new PackageToDownloadEntity();
        result.setUpdateID(packageModel.getUpdateID());
        result.setSize(packageModel.getSize());
        result.setPackageType(packageModel.getPackageType());
        result.setUpdateType(updateType);
        result.setUpdateTime(packageModel.getUpdateTime());
        result.setSizeOnVehicle(packageModel.getSizeOnVehicle());
        return result;
    }

    /**
     * Private constructor
     */
    private MapListHelpers() {
    }
}
