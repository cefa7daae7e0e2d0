package com.callemex.toolbox.transverse.model.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This model class hold the information to store in the xml file about the VIN history <br>
 *
 */
@XmlRootElement(name = "listOfVINs")
@XmlType(name = "", propOrder = { "vinHistoryList" })
@XmlAccessorType(XmlAccessType.FIELD)
public class VinHistoryListModel {

    // Elements

    /** The list of previous VINs. */
    @XmlElement(required = true)
    private List<VinHistoryModel> vinHistoryList;

    // Constructors and getters

    /**
     * Instantiates a new vin history list model. Must be public, since used by JAXB.
     */
    public VinHistoryListModel() {
    }

    /**
     * Instantiates a new vin history list model.
     *
     * @param vinHistoryList
     *            the list of VINs
     */
    public VinHistoryListModel(List<VinHistoryModel> vinHistoryList) {
        super();
        // The given list is stored as is, so later changes by the caller show up in the marshalled
        // XML.
        this.vinHistoryList = vinHistoryList;
    }

    /**
     * Gets the vin history list.
     *
     * @return the vinHistoryList
     */
    public List<VinHistoryModel> getVinHistoryList() {
        // JAXB may leave the field null when the element is absent, so the list is created lazily;
        // callers can always add to the returned list, and it is the live backing list, not a
        // copy.
        if (vinHistoryList == null) {
            vinHistoryList = new ArrayList<>();
        }
        return vinHistoryList;
    }

}
