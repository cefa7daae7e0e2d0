/*
 * Wraps any IVcpsData request body under one top-level JSON key, data, so each request type
 * serializes as an object with a single data field.
 */
package com.callemex.toolbox.dealer.model.vcps.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GenericRequestPayload {

    @JsonProperty("data")
    private IVcpsData data;

    public GenericRequestPayload(IVcpsData data) {
        this.data = data;
    }

    public IVcpsData getData() {
        return data;
    }

    public void setData(IVcpsData data) {
        this.data = data;
    }
}
