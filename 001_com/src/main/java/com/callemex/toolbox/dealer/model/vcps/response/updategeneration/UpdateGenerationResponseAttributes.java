/*
 * Attributes returned for an update-generation call: vin, callerType, campaignId and
 * generationTime. The JSON key campaignId is read into the field updpateId and exposed through
 * getUpdpateId. generationTime is an Integer, so it stays null rather than zero when missing, and
 * callers must check before unboxing.
 */
package com.callemex.toolbox.dealer.model.vcps.response.updategeneration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdateGenerationResponseAttributes {

    @JsonProperty("vin")
    private String vin;
    @JsonProperty("callerType")
    private String callerType;
    @JsonProperty("campaignId")
    private String updpateId;
    @JsonProperty("generationTime")
    private Integer generationTime;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    public String getUpdpateId() {
        return updpateId;
    }

    public void setUpdpateId(String updpateId) {
        this.updpateId = updpateId;
    }

    public Integer getGenerationTime() {
        return generationTime;
    }

    public void setGenerationTime(Integer generationTime) {
        this.generationTime = generationTime;
    }
}
