/*
 * JAXB model of a FLASH_ITEMS element, which groups the FLASH_ITEM entries found under a
 * SUBMODULE.
 */
package com.callemex.toolbox.dealer.model.xml.bosch;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "FLASH_ITEMS")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoschFlashItemsModelXml {

    /**
     * Each FLASH_ITEM child element is unmarshalled into one BoschFlashItemModelXml, in document
     * order.
     */
    @XmlElement(name = "FLASH_ITEM")
    private List<BoschFlashItemModelXml> listOfFlashItem;

    public List<BoschFlashItemModelXml> getListOfFlashItem() {
        return listOfFlashItem;
    }

    public void setListOfFlashItem(List<BoschFlashItemModelXml> listOfFlashItem) {
        this.listOfFlashItem = listOfFlashItem;
    }
}
