package com.callemex.toolbox.customer.model.avnext;

/**
 * Class mapping the available region item to returned Json
 *
 */
public class AvailableRegion {
    /**
     * The ids are boxed Integers, so they stay null when a response leaves them out. Check for
     * null before unboxing or comparing with ==.
     */
    private Integer updateRegionId, updateRegionSetId;

    /**
     * Both labels are plain strings with no default. They are null until a setter or the JSON
     * mapping fills them.
     */
    private String updateRegionLabel, updateRegionSetLabel;

    /**
     * @return the updateRegionId
     */
    public Integer getUpdateRegionId() {
        // Returns the boxed value as stored, which may be null.
        return updateRegionId;
    }

    /**
     * @param updateRegionId the updateRegionId to set
     */
    public void setUpdateRegionId(Integer updateRegionId) {
        this.updateRegionId = updateRegionId;
    }

    /**
     * @return the updateRegionSetId
     */
    public Integer getUpdateRegionSetId() {
        return updateRegionSetId;
    }

    /**
     * @param updateRegionSetId the updateRegionSetId to set
     */
    public void setUpdateRegionSetId(Integer updateRegionSetId) {
        this.updateRegionSetId = updateRegionSetId;
    }

    /**
     * @return the updateRegionLabel
     */
    public String getUpdateRegionLabel() {
        return updateRegionLabel;
    }

    /**
     * @param updateRegionLabel the updateRegionLabel to set
     */
    public void setUpdateRegionLabel(String updateRegionLabel) {
        this.updateRegionLabel = updateRegionLabel;
    }

    /**
     * @return the updateRegionSetLabel
     */
    public String getUpdateRegionSetLabel() {
        return updateRegionSetLabel;
    }

    /**
     * @param updateRegionSetLabel the updateRegionSetLabel to set
     */
    public void setUpdateRegionSetLabel(String updateRegionSetLabel) {
        this.updateRegionSetLabel = updateRegionSetLabel;
    }

}
