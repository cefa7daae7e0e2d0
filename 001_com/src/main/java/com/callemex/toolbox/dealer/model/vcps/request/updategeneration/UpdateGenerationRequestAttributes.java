/*
 * Attributes of an update-generation request, written as callerType and campaignId. The single
 * constructor fixes callerType to Dealer and takes only the campaign id, and there are no setters,
 * so neither value can be changed through this class after construction.
 */
package com.callemex.toolbox.dealer.model.vcps.request.updategeneration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdateGenerationRequestAttributes {

    private static final String DEALER = "Dealer";

    @JsonProperty("callerType")
    private String callerType;
    @JsonProperty("campaignId")
    private String campaignId;

    public UpdateGenerationRequestAttributes(String campaignId) {
        this.callerType = DEALER;
        this.campaignId = campaignId;
    }

    public String getCallerType() {
        return callerType;
    }

    public String getCampaignId() {
        return campaignId;
    }
}
