package com.callemex.toolbox.transverse.model.avnext;

import java.util.List;

/**
 * A campaign of updates offered for a vehicle ("FULL MAP UPDATE", "PARTIAL MAP UPDATE", ...).
 * The dealer fills it from the VCPS answer, the customer reads it from the BFF answer.
 */
public class Campaign {

    /**
     * Null until set; no setter here checks or trims its value.
     */
    private String id;

    private String name;

    /**
     * Set by the dealer only (2 for CCS2); 0 when the JSON does not carry it.
     */
    private int ccsType;

    /**
     * Null until set; the setter keeps the caller's list itself, so later changes to that list
     * show here.
     */
    private List<Update> updates;

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the ccsType
     */
    public int getCcsType() {
        return ccsType;
    }

    /**
     * @param ccsType the ccsType to set
     */
    public void setCcsType(int ccsType) {
        this.ccsType = ccsType;
    }

    /**
     * @return the updates
     */
    public List<Update> getUpdates() {
        return updates;
    }

    /**
     * @param updates the updates to set
     */
    public void setUpdates(List<Update> updates) {
        this.updates = updates;
    }

}
