/*
 * JAXB model of a RELEASE element, the level of the Bosch tree that holds the DEVICE entries.
 */
package com.callemex.toolbox.dealer.model.xml.bosch;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "RELEASE")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoschReleaseModelXml {

    /**
     * Each DEVICE child becomes one entry; a device then carries its modules.
     */
    @XmlElement(name = "DEVICE")
    private List<BoschDeviceModelXml> listOfDevices;

    public List<BoschDeviceModelXml> getListOfDevices() {
        return listOfDevices;
    }

    public void setListOfDevices(List<BoschDeviceModelXml> listOfDevices) {
        this.listOfDevices = listOfDevices;
    }
}
