/*
 * Attributes of an updates-list response: a vin, a numeric ccsType and a list of update campaigns.
 * With no Jackson annotations, JSON keys follow the accessor names. ccsType is a primitive int, so
 * a missing value reads as zero, while a missing campaign list stays null.
 */
package com.callemex.toolbox.dealer.model.vcps.response.updateslist;

import java.util.List;

public class UpdatesListResponseAttributes {
    private String vin;
    private int ccsType;
    private List<UpdatesListResponseCampaign> updateCampaigns;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public List<UpdatesListResponseCampaign> getUpdateCampaigns() {
        return updateCampaigns;
    }

    public void setUpdateCampaigns(List<UpdatesListResponseCampaign> updateCampaigns) {
        this.updateCampaigns = updateCampaigns;
    }

    public int getCcsType() {
        return ccsType;
    }

    public void setCcsType(int ccsType) {
        this.ccsType = ccsType;
    }
}
