package com.callemex.toolbox.customer.model.avnext;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdateFile {

    /**
     * The wire name is update_Id with this exact casing. Renaming the Java field leaves the JSON
     * key unchanged.
     */
    @JsonProperty("update_Id")
    private String updateId;

    /**
     * This field has no annotation, so its key is the default name derived from the accessors.
     */
    private String downloadUrl;

    /**
     * @return the updateId
     */
    public String getUpdateId() {
        return updateId;
    }

    /**
     * @param updateId the updateId to set
     */
    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @param downloadUrl the downloadUrl to set
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

}
