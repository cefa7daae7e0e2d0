package com.callemex.toolbox.dealer.model.xml.alliance;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * FILE element of ALLIANCE_XML: name of the file it describes, its digest and the digest type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AllianceFileModelXml {

    /**
     * The XML element names are upper case, unlike the field names.
     */
    @XmlElement(name = "NAME")
    private String name;

    @XmlElement(name = "DIGEST")
    private String digest;

    /**
     * Read as free text; getDigestAlgorithm maps it to an algorithm.
     */
    @XmlElement(name = "DIGEST_TYPE")
    private String digestType;

    public String getName() {
        return name;
    }

    public String getDigest() {
        // The digest is returned as written in the XML, with no trimming or change of case.
        return digest;
    }

    public String getDigestType() {
        return digestType;
    }

    /**
     * Maps DIGEST_TYPE case-insensitively, so "SHA256" and "sha256" both give SHA256; any other
     * value, or a missing DIGEST_TYPE, returns null and callers must handle that.
     */
    public ChecksumAlgorithm getDigestAlgorithm() {
        if ("sha256".equalsIgnoreCase(digestType)) {
            return ChecksumAlgorithm.SHA256;
        } else if ("md5".equalsIgnoreCase(digestType)) {
            return ChecksumAlgorithm.MD5;
        }
        return null;
    }
}
