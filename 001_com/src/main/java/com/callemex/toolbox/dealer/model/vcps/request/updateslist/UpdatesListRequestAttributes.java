/*
 * Attributes of an updates-list request, written as callerType, updateType and language. Unlike
 * the update-generation attributes, callerType is not fixed: the caller passes it in, and setters
 * allow any of the three values to be changed later.
 */
package com.callemex.toolbox.dealer.model.vcps.request.updateslist;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdatesListRequestAttributes {
    @JsonProperty("callerType")
    private String callerType;
    @JsonProperty("updateType")
    private String updateType;
    @JsonProperty("language")
    private String language;

    /**
     * All three arguments are strings taken by position, so swapping callerType and updateType at
     * a call site still compiles; none of them is checked for null.
     */
    public UpdatesListRequestAttributes(String callerType, String updateType, String language) {
        this.callerType = callerType;
        this.updateType = updateType;
        this.language = language;
    }

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
