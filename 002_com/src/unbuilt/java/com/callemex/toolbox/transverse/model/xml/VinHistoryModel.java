package com.callemex.toolbox.transverse.model.xml;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This model class hold the information to store in the xml file about VIN with the flashing date<br>
 *
 */
@XmlRootElement(name = "VIN")
@XmlType(name = "", propOrder = { "vinName", "creationDate" })
@XmlAccessorType(XmlAccessType.FIELD)
public class VinHistoryModel {

    // Elements

    /** The vin. */
    @XmlElement(required = true)
    private String vinName;

    /** The creation date. */
    @XmlElement(required = true)
    private Date creationDate = new Date(System.currentTimeMillis());

    // Attributes

    @XmlAttribute(required = true)
    private String countryCode;

    // Constructors (Getters/Setters)

    /**
     * Instantiates a new vin history model.
     */
    public VinHistoryModel() {
    }

    /**
     * Instantiates a new vin history model.
     *
     * @param vinName
     *            tag VIN
     */
    public VinHistoryModel(String vinName) {
        // creationDate keeps its field initializer, so it is the moment of construction, not of
        // flashing.
        super();
        this.vinName = vinName;
    }

    /**
     * Instantiates a new vin history model.
     *
     * @param vinName
     *            tag VIN
     * @param countryCode
     *            country variant of the target
     */
    public VinHistoryModel(String vinName, String countryCode) {
        super();
        this.vinName = vinName;
        this.countryCode = countryCode;
    }

    /**
     * Gets the vin.
     *
     * @return the vin
     */
    public String getVin() {
        return vinName;
    }

    /**
     * Sets the vin.
     *
     * @param vinName
     *            the new vin
     */
    public void setVin(String vinName) {
        this.vinName = vinName;
    }

    /**
     * Gets the date of creation.
     *
     * @return the date of creation
     */
    public Date getDateOfCreation() {
        return creationDate;
    }

    /**
     * Gets the country code.
     *
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Sets the country code.
     *
     * @param countryCode
     *            the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    // Business methods

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only vinName takes part, matching equals; two entries with the same VIN but other dates
        // or country codes count as equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((vinName == null) ? 0 : vinName.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance is never equal to a VinHistoryModel even
        // with the same VIN.
        if (getClass() != obj.getClass()) {
            return false;
        }
        VinHistoryModel other = (VinHistoryModel) obj;
        // A null vinName equals only another null vinName, consistent with hashCode mapping null
        // to 0.
        if (vinName == null) {
            if (other.vinName != null) {
                return false;
            }
        } else if (!vinName.equals(other.vinName)) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // countryCode is left out of the text form.
        return "VIN : " + vinName + " ; creationDate : " + creationDate;
    }

}
