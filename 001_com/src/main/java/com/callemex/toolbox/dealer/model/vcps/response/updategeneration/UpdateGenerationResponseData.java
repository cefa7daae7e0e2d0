package com.callemex.toolbox.dealer.model.vcps.response.updategeneration;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "data" node of an update generation response: the generation id and its attributes.
 */
public class UpdateGenerationResponseData {

    /**
     * Id of the generated package, used to ask for it at vehicle-packages
     */
    @JsonProperty("id")
    private String id;
    /**
     * Stays null when the response has no attributes key; the id is still read on its own.
     */
    @JsonProperty("attributes")
    private UpdateGenerationResponseAttributes attributes;

    public String getId() {
        return id;
    }

    public UpdateGenerationResponseAttributes getAttributes() {
        return attributes;
    }
}
