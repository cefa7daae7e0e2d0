package com.callemex.toolbox.dealer.model.vcps.response.vehiclepackages;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "data" node of a vehicle packages response.
 */
public class VehiclePackagesResponseData {

    @JsonProperty("attributes")
    private VehiclePackagesResponseAttributes attributes;

    /**
     * Null when the response has no attributes key.
     */
    public VehiclePackagesResponseAttributes getAttributes() {
        return attributes;
    }
}
