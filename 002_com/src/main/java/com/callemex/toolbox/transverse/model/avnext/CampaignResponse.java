/*
 * Plain data holder for a campaign lookup result, with getters and setters and no validation. It
 * holds a vin string, an ok flag, a list of campaigns and an available map size.
 */
package com.callemex.toolbox.transverse.model.avnext;

import java.util.List;

public class CampaignResponse {
    
    /**
     * A boxed Long, so it stays null until a size is set.
     */
    private Long availableMapSize;
    
    private List<Campaign> campaigns;
    
    private boolean isOk;
    
    private String vin;

    public Long getAvailableMapSize() {
        return availableMapSize;
    }

    public void setAvailableMapSize(Long availableMapSize) {
        this.availableMapSize = availableMapSize;
    }

    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    public void setCampaigns(List<Campaign> associatedRRcampaigns) {
        this.campaigns = associatedRRcampaigns;
    }

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean isOk) {
        this.isOk = isOk;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

}
