/*
 * Wraps a list of VinHistoryModel entries as the JAXB root element listOfVINs, so that a VIN
 * history list can be marshalled to and unmarshalled from XML through its single list field.
 */
package com.callemex.toolbox.transverse.model.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Field access means JAXB reads and writes vinHistoryList directly rather than through the getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "vinHistoryList" })
@XmlRootElement(name = "listOfVINs")
public class VinHistoryListModel {

    @XmlElement(required = true)
    private List<VinHistoryModel> vinHistoryList;

    /**
     * Default constructor.
     */
    public VinHistoryListModel() {
    }

    /**
     * Constructor.
     *
     * @param pVinHistoryList list of vin history.
     */
    public VinHistoryListModel(List<VinHistoryModel> pVinHistoryList) {
        this.vinHistoryList = pVinHistoryList;
    }

    /**
     * Gets the vin history list.
     *
     * @return the vinHistoryList
     */
    public List<VinHistoryModel> getVinHistoryList() {
        // Creates an empty list on first access when none was set, so callers can add to the
        // result without a null check.
        if (vinHistoryList == null) {
            vinHistoryList = new ArrayList<>();
        }
        return vinHistoryList;
    }

}
