/*
 * JAXB model of a MODULE element inside a DEVICE: a NAME and its SUBMODULE children. Each
 * submodule in turn leads to the FLASH_ITEMS of that module.
 */
package com.callemex.toolbox.dealer.model.xml.bosch;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "MODULE")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoschModuleModelXml {

    @XmlElement(name = "NAME")
    private String name;

    /**
     * Repeated SUBMODULE elements are gathered here in document order.
     */
    @XmlElement(name = "SUBMODULE")
    private List<BoschSubmoduleModelXml> listOfSubModules;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<BoschSubmoduleModelXml> getListOfSubModules() {
        return listOfSubModules;
    }

    public void setListOfSubModules(List<BoschSubmoduleModelXml> listOfSubModules) {
        this.listOfSubModules = listOfSubModules;
    }
}
