/*
 * Entry type of the Bosch XML tree, which runs RELEASE, DEVICE, MODULE, SUBMODULE, FLASH_ITEMS,
 * FLASH_ITEM. Unlike the other Bosch classes it has no @XmlRootElement.
 */
package com.callemex.toolbox.dealer.model.xml.bosch;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class BoschModelXml {
    @XmlElement(name = "RELEASE")
    private BoschReleaseModelXml release;

    public BoschReleaseModelXml getRelease() {
        return release;
    }

    public void setRelease(BoschReleaseModelXml release) {
        this.release = release;
    }
}
