/*
 * Request body for update generation, implementing IVcpsData so GenericRequestPayload can wrap it.
 * The constructor fixes type to UpdateGeneration and stores the given attributes, so the JSON
 * becomes a type string beside an attributes object that holds callerType and campaignId. There
 * are no setters, so the type cannot be changed afterwards.
 */
package com.callemex.toolbox.dealer.model.vcps.request.updategeneration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.callemex.toolbox.dealer.model.vcps.request.IVcpsData;

public class UpdateGenerationRequestData implements IVcpsData {

    private static final String UPDATE_GENERATION = "UpdateGeneration";

    @JsonProperty("type")
    private String type;
    @JsonProperty("attributes")
    private UpdateGenerationRequestAttributes attributes;

    public UpdateGenerationRequestData(UpdateGenerationRequestAttributes attributes) {
        this.type = UPDATE_GENERATION;
        this.attributes = attributes;
    }

    public String getType() {
        return type;
    }

    public UpdateGenerationRequestAttributes getAttributes() {
        return attributes;
    }
}
