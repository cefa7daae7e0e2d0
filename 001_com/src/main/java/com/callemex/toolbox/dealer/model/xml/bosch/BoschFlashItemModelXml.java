package com.callemex.toolbox.dealer.model.xml.bosch;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * FLASH_ITEM element: the file name, relative to the root of the update, and its CKSUM block.
 */
@XmlRootElement(name = "FLASH_ITEM")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoschFlashItemModelXml {

    @XmlElement(name = "FILENAME")
    private String filename;

    /**
     * Null when FLASH_ITEM has no CKSUM child; the field name differs from the XML name.
     */
    @XmlElement(name = "CKSUM")
    private BoschCksumModelXml checksumData;

    public String getFilename() {
        return filename;
    }

    public BoschCksumModelXml getChecksumData() {
        return checksumData;
    }
}
