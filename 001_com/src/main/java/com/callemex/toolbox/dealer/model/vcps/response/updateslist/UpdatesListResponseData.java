package com.callemex.toolbox.dealer.model.vcps.response.updateslist;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "data" node of an updates list response.
 */
public class UpdatesListResponseData {

    @JsonProperty("attributes")
    private UpdatesListResponseAttributes attributes;

    /**
     * Null when the response has no attributes key.
     */
    public UpdatesListResponseAttributes getAttributes() {
        return attributes;
    }
}
