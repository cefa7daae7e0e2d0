package com.callemex.toolbox.dealer.model.vcps.response.updateslist;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One campaign of an updates list response, with its updates; the list is null when the key is
 * absent.
 */
public class UpdatesListResponseCampaign {

    @JsonProperty("campaignId")
    private String campaignId;
    @JsonProperty("campaignName")
    private String campaignName;
    @JsonProperty("updates")
    private List<UpdatesListResponseUpdate> updates;

    public String getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    /**
     * Returns the held list, not a copy; it is null when the key is absent, so check before
     * looping.
     */
    public List<UpdatesListResponseUpdate> getUpdates() {
        return updates;
    }
}
