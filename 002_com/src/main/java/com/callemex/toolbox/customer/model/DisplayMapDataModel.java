/*
 * Bundles the inputs for one display step: update root entities, country entities, VIN,
 * fingerprint, USB device and available vehicle space. All six are supplied together in the
 * constructor. Only the update-root list has a setter; the other values keep their constructed
 * value. The lists are stored as given, so changes the caller makes to them show through the
 * getters.
 */
package com.callemex.toolbox.customer.model;

import com.callemex.toolbox.customer.controllers.displaymap.ObservableUsbDevice;
import com.callemex.toolbox.customer.entity.displaymap.CountryEntity;
import com.callemex.toolbox.customer.entity.displaymap.UpdateRootEntity;

import java.util.List;

public class DisplayMapDataModel {
    private List<UpdateRootEntity> listOfUpdateRootEntity;
    private List<CountryEntity> countryEntityList;
    private String vin;
    private String fingerprint;
    private ObservableUsbDevice observableUsbDevice;
    private long availableSpaceOnVehicle;

    public DisplayMapDataModel(List<UpdateRootEntity> listOfUpdateRootEntity,
                               List<CountryEntity> countryEntityList,
                               String vin,
                               String fingerprint,
                               ObservableUsbDevice observableUsbDevice,
                               long availableSpaceOnVehicle) {
        this.listOfUpdateRootEntity = listOfUpdateRootEntity;
        this.countryEntityList = countryEntityList;
        this.vin = vin;
        this.fingerprint = fingerprint;
        this.observableUsbDevice = observableUsbDevice;
        this.availableSpaceOnVehicle = availableSpaceOnVehicle;
    }


    public List<UpdateRootEntity> getListOfUpdateRootEntity() {
        return listOfUpdateRootEntity;
    }

    /**
     * Replaces the whole list reference; the country list and other values are left as they are.
     */
    public void setListOfUpdateRootEntity(List<UpdateRootEntity> listOfUpdateRootEntity) {
        this.listOfUpdateRootEntity = listOfUpdateRootEntity;
    }

    public List<CountryEntity> getCountryEntityList() {
        return countryEntityList;
    }

    public String getVin() {
        return vin;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * The getter name differs from the field, but it returns the ObservableUsbDevice passed to the
     * constructor.
     */
    public ObservableUsbDevice getUsbStorageDevice() {
        return observableUsbDevice;
    }

    public long getAvailableSpaceOnVehicle() {
        return availableSpaceOnVehicle;
    }
}
