package com.callemex.toolbox.dealer.model.vcps.request.updateslist;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.callemex.toolbox.dealer.model.vcps.request.IVcpsData;

/**
 * Request data whose type is always "UpdatesList". Fields are set once, in the constructor.
 */
public class UpdatesListRequestData implements IVcpsData {

    private static final String UPDATES_LIST = "UpdatesList";

    /**
     * The JSON names come from the annotations; renaming the fields does not change them.
     */
    @JsonProperty("type")
    private String type;
    @JsonProperty("attributes")
    private UpdatesListRequestAttributes attributes;

    /**
     * The attributes object is held by reference and may be null.
     */
    public UpdatesListRequestData(UpdatesListRequestAttributes attributes) {
        // Set here and never changed, so every serialised request carries type UpdatesList.
        this.type = UPDATES_LIST;
        this.attributes = attributes;
    }

    public String getType() {
        return type;
    }

    public UpdatesListRequestAttributes getAttributes() {
        return attributes;
    }
}
