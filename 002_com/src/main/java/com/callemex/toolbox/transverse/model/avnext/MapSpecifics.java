package com.callemex.toolbox.transverse.model.avnext;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MapSpecifics {
    
    private String action;
    
    private String countryId;
    
    /**
     * Keeps the JSON name "isFavouriteRegion"; by the getter alone Jackson would also expect that
     * same name, but the annotation pins it.
     */
    @JsonProperty("isFavouriteRegion")
    private boolean  isFavouriteRegion;
    
    private String regionName;
    
    private String regionSetId;
    
    private String regionSetName;
    
    /**
     * A Long, so it may be null when the size is absent.
     */
    private Long updateRegionSize;

    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * @param action the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return the countryId
     */
    public String getCountryId() {
        return countryId;
    }

    /**
     * @param countryId the countryId to set
     */
    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    /**
     * @return the isFavouriteRegion
     */
    public boolean getIsFavouriteRegion() {
        return isFavouriteRegion;
    }

    /**
     * @param isFavouriteRegion the isFavouriteRegion to set
     */
    public void setIsFavouriteRegion(boolean isFavouriteRegion) {
        this.isFavouriteRegion = isFavouriteRegion;
    }

    /**
     * @return the regionName
     */
    public String getRegionName() {
        return regionName;
    }

    /**
     * @param regionName the regionName to set
     */
    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    /**
     * @return the regionSetId
     */
    public String getRegionSetId() {
        return regionSetId;
    }

    /**
     * @param regionSetId the regionSetId to set
     */
    public void setRegionSetId(String regionSetId) {
        this.regionSetId = regionSetId;
    }

    /**
     * @return the regionSetName
     */
    public String getRegionSetName() {
        return regionSetName;
    }

    /**
     * @param regionSetName the regionSetName to set
     */
    public void setRegionSetName(String regionSetName) {
        this.regionSetName = regionSetName;
    }

    /**
     * @return the updateRegionSize
     */
    public Long getUpdateRegionSize() {
        return updateRegionSize;
    }

    /**
     * @param updateRegionSize the updateRegionSize to set
     */
    public void setUpdateRegionSize(Long updateRegionSize) {
        this.updateRegionSize = updateRegionSize;
    }

}
