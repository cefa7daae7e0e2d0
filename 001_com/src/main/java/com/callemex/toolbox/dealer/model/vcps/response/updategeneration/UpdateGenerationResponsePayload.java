/*
 * Top-level update-generation response wrapper that reads the JSON key data into an
 * UpdateGenerationResponseData, matching the data envelope used for requests.
 */
package com.callemex.toolbox.dealer.model.vcps.response.updategeneration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdateGenerationResponsePayload {

    @JsonProperty("data")
    private UpdateGenerationResponseData data;

    public UpdateGenerationResponseData getData() {
        return data;
    }

    public void setData(UpdateGenerationResponseData data) {
        this.data = data;
    }
}
