package com.callemex.toolbox.transverse.model.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"vinName", "creationDate"})
@XmlRootElement(name = "VIN")
public class VinHistoryModel {

    /** VIN */
    @XmlElement(required = true)
    private String vinName;

    /** Country code. */
    @XmlAttribute(required = true)
    private String countryCode;

    /** Creation date. */
    @XmlElement(required = true)
    private Date creationDate = new Date(System.currentTimeMillis());

    /**
     * Default Constructor.
     */
    public VinHistoryModel() {
    }

    /**
     * Constructor.
     *
     * @param vinName given name.
     */
    public VinHistoryModel(String vinName) {
        this.vinName = vinName;
    }

    /**
     * Constructor.
     *
     * @param vinName given name.
     * @param countryCode given bu parameter.
     */
    public VinHistoryModel(String vinName, String countryCode) {
        this.vinName = vinName;
        this.countryCode = countryCode;
    }

    /**
     * Gets the vIN.
     *
     * @return the vIN
     */
    public String getVin() {
        return vinName;
    }

    /**
     * Sets the vIN.
     *
     * @param vinName the vIN to set
     */
    public void setVin(String vinName) {
        this.vinName = vinName;
    }

    /**
     * Gets the creationDate.
     *
     * @return the creationDate
     */
    public Date getDateOfCreation() {
        return creationDate;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only vinName, matching equals, so country code and date do not affect
        // identity.
        result = prime * result + ((vinName == null) ? 0 : vinName.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VinHistoryModel other = (VinHistoryModel) obj;
        // Two models are equal when their names match, both null included, whatever their country
        // or date.
        if (vinName == null) {
            if (other.vinName != null)
                return false;
        } else if (!vinName.equals(other.vinName))
            return false;
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The country code is left out of this text.
        return "VIN : " + vinName + " ; creationDate : " + creationDate;
    }

}
