/*
 * JAXB root for an ALLIANCE_XML document, holding a version name and one nested FILE element
 * mapped to AllianceFileModelXml.
 */
package com.callemex.toolbox.dealer.model.xml.alliance;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access, JAXB reads and writes the private fields directly, so the getters and setters
 * play no part in the XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ALLIANCE_XML")
public class AllianceModelXml {

    @XmlElement(name = "ALLIANCE_VERSION_NAME")
    private String allianceVersionName;

    @XmlElement(name = "FILE")
    private AllianceFileModelXml file;

    public String getAllianceVersionName() {
        return allianceVersionName;
    }

    public void setAllianceVersionName(String allianceVersionName) {
        this.allianceVersionName = allianceVersionName;
    }

    public AllianceFileModelXml getFile() {
        return file;
    }

    public void setFile(AllianceFileModelXml file) {
        this.file = file;
    }
}
