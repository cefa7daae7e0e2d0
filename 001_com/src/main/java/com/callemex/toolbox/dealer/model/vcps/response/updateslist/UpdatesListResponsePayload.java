/*
 * Top-level updates-list response wrapper that reads the JSON key data into an
 * UpdatesListResponseData.
 */
package com.callemex.toolbox.dealer.model.vcps.response.updateslist;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdatesListResponsePayload {

    @JsonProperty("data")
    private UpdatesListResponseData data;

    public UpdatesListResponseData getData() {
        return data;
    }

    public void setData(UpdatesListResponseData data) {
        this.data = data;
    }
}
