/*
 * JAXB model of a DEVICE element holding its MODULE children. There is only a getter, because JAXB
 * fills the field directly under FIELD access.
 */
package com.callemex.toolbox.dealer.model.xml.bosch;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "DEVICE")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoschDeviceModelXml {

    @XmlElement(name = "MODULE")
    private List<BoschModuleModelXml> listOfModule;

    public List<BoschModuleModelXml> getListOfModule() {
        return listOfModule;
    }
}
