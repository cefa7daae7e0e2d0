/*
 * Response model read from the JSON keys CommandId and WaitingTime, plus the inherited status and
 * error block.
 */
package com.callemex.toolbox.dealer.model.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;

public class Command extends AbstractVcpsCVCError {
    @JsonProperty("CommandId")
    private String commandId;
    @JsonProperty("WaitingTime")
    private Timestamp waitingTime;

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public Timestamp getWaitingTime() {
        // Each call returns a fresh copy built from the millisecond value, so changing the
        // returned Timestamp never changes this field, and sub-millisecond nanos are dropped; null
        // comes back as null.
        if (waitingTime != null) {
            return new Timestamp(waitingTime.getTime());
        } else {
            return null;
        }
    }

    public void setWaitingTime(Timestamp waitingTime) {
        // The value is copied on the way in too, so later changes to the caller's Timestamp do not
        // reach this object.
        if (waitingTime != null) {
            this.waitingTime = new Timestamp(waitingTime.getTime());
        } else {
            this.waitingTime = null;
        }
    }
}
