/*
 * JAXB model of a SUBMODULE element, whose single FLASH_ITEMS child links a module to its flash
 * items.
 */
package com.callemex.toolbox.dealer.model.xml.bosch;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SUBMODULE")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoschSubmoduleModelXml {

    @XmlElement(name = "FLASH_ITEMS")
    private BoschFlashItemsModelXml flashItems;

    public BoschFlashItemsModelXml getFlashItems() {
        return flashItems;
    }

    public void setFlashItems(BoschFlashItemsModelXml flashItems) {
        this.flashItems = flashItems;
    }
}
