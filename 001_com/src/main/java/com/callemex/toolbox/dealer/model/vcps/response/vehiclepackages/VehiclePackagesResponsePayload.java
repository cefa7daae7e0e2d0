/*
 * Jackson wrapper that binds the JSON "data" key to a VehiclePackagesResponseData; callers should
 * check getData() for null before reading it.
 */
package com.callemex.toolbox.dealer.model.vcps.response.vehiclepackages;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VehiclePackagesResponsePayload {

    @JsonProperty("data")
    private VehiclePackagesResponseData data;

    public VehiclePackagesResponseData getData() {
        return data;
    }

    public void setData(VehiclePackagesResponseData data) {
        this.data = data;
    }
}
