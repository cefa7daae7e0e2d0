package com.callemex.toolbox.customer.model.updates;

import com.callemex.toolbox.customer.model.maps.PackageToDownloadModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class handling an update item model
 *
 */
public class UpdateModel {

    private String updateName, checksum, version, countryID;

    /**
     * Boxed Long, so it may be null until set, unlike updateSize, which defaults to 0.0.
     */
    private Long availableVehicleMapSize;

    private double updateSize;

    private Integer updateTime;

    /**
     * True if full map update selected
     */
    private boolean isMapFullUpdate;

    /**
     * null marks the root of the update tree.
     */
    private UpdateModel parent;

    /**
     * Stays null until the first addChild call.
     */
    private List<UpdateModel> children;

    /**
     * Stays null until the setter runs. The getter hides that null from callers.
     */
    private List<PackageToDownloadModel> listOfPackgeToDownload;

    /**
     * @param parent
     * @param updateName
     * @param updateSize
     * @param updateTime
     */
    public UpdateModel(UpdateModel parent, String updateName, double updateSize, Integer updateTime) {
        // Does not register this node in parent's children. Call addChild on the parent as well.
        this.parent = parent;
        this.updateName = updateName;
        this.updateSize = updateSize;
        this.updateTime = updateTime;
    }

    /**
     * @param updateName
     * @param updateSize
     * @param updateTime
     */
    public UpdateModel(String updateName, double updateSize, Integer updateTime) {
        this.updateName = updateName;
        this.updateSize = updateSize;
        this.updateTime = updateTime;
        // Explicit null makes this constructor build a root node.
        this.parent = null;
    }


    /**
     * @return the updateName
     */
    public String getUpdateName() {
        return updateName;
    }

    /**
     * @return the updateSize
     */
    public double getUpdateSize() {
        return updateSize;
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
     * @return the children
     */
    public List<UpdateModel> getChildren() {
        // Never returns null. With no children it returns an empty read-only list.
        if (children != null) {
            return Collections.unmodifiableList(children);

        }

        // Returns a fresh empty list on each call, so callers cannot rely on getting the same
        // instance back.
        return Collections.unmodifiableList(new ArrayList<>());
    }

    /**
     * @return the listOfPackgeToDownload
     */
    public List<PackageToDownloadModel> getListOfPackgeToDownload() {
        // Never returns null. When unset it yields an empty read-only list.
        if (listOfPackgeToDownload != null) {
            return Collections.unmodifiableList(listOfPackgeToDownload);
        }
        return Collections.unmodifiableList(new ArrayList<PackageToDownloadModel>());
    }

    /**
     * @param listOfPackgeToDownload the listOfPackgeToDownload to set
     */
    public void setListOfPackgeToDownload(List<PackageToDownloadModel> listOfPackgeToDownload) {
        // The list is stored without a copy, so later changes by the caller show through the
        // getter's view.
        this.listOfPackgeToDownload = listOfPackgeToDownload;
    }

    /**
     * @return the parent
     */
    public UpdateModel getParent() {
        return parent;
    }

    /**
     * @param child the child to add
     */
    public void addChild(UpdateModel child) {
        // Creates the list on first use, so nodes without children cost no list.
        if (children == null) {
            children = new ArrayList<>();
        }

        // Does not set the child's parent. The parent is fixed by the child's constructor.
        children.add(child);
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @param checksum the checksum to set
     */
    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * @return the availableVehicleMapSize
     */
    public Long getAvailableVehicleMapSize() {
        return availableVehicleMapSize;
    }

    /**
     * @param availableVehicleMapSize the availableVehicleMapSize to set
     */
    public void setAvailableVehicleMapSize(Long availableVehicleMapSize) {
        this.availableVehicleMapSize = availableVehicleMapSize;
    }

    /**
     * @return the isMapFullUpdate
     */
    public boolean getIsMapFullUpdate() {
        return isMapFullUpdate;
    }

    /**
     * @param isMapFullUpdate the isMapFullUpdate to set
     */
    public void setIsMapFullUpdate(boolean isMapFullUpdate) {
        this.isMapFullUpdate = isMapFullUpdate;
    }


    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the countryID
     */
    public String getCountryID() {
        return countryID;
    }

    /**
     * @param countryID the countryID to set
     */
    public void setCountryID(String countryID) {
        this.countryID = countryID;
    }

}
