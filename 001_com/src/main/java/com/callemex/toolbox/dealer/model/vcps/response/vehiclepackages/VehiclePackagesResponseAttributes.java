package com.callemex.toolbox.dealer.model.vcps.response.vehiclepackages;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Attributes of a vehicle packages response: the download URL is blank while the package is not
 * ready yet.
 */
public class VehiclePackagesResponseAttributes {

    @JsonProperty("vin")
    private String vin;
    @JsonProperty("downloadUrl")
    private String downloadUrl;
    @JsonProperty("message")
    private String message;

    public String getVin() {
        return vin;
    }

    /**
     * Blank while the package is not ready, so test for blank, not only null, before using it.
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMessage() {
        return message;
    }
}
