/*
 * JAXB model of a CKSUM element: total size, a TYPE naming the digest, a segment length and a list
 * of VAL strings. TYPE has no getter; it is only exposed through getDigestAlgorithm, which turns
 * it into a ChecksumAlgorithm constant.
 */
package com.callemex.toolbox.dealer.model.xml.bosch;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "CKSUM")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoschCksumModelXml {

    @XmlElement(name = "SIZE")
    private Long size;

    @XmlElement(name = "TYPE")
    private String type;

    /**
     * Primitive int, so a document without SEGLEN leaves this at 0 rather than null.
     */
    @XmlElement(name = "SEGLEN")
    private int segmentLength;

    /**
     * Each VAL child element becomes one entry, in document order.
     */
    @XmlElement(name = "VAL")
    private List<String> checksumValue;

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public List<String> getChecksumValue() {
        return checksumValue;
    }

    public void setChecksumValue(List<String> checksumValue) {
        this.checksumValue = checksumValue;
    }

    /**
     * Matches case-insensitively: "SHA256" or "sha256" gives SHA256, "Md5" gives MD5, and any
     * other text or a null TYPE gives null, so callers must handle null.
     */
    public ChecksumAlgorithm getDigestAlgorithm() {
        if ("sha256".equalsIgnoreCase(type)) {
            return ChecksumAlgorithm.SHA256;
        } else if ("md5".equalsIgnoreCase(type)) {
            return ChecksumAlgorithm.MD5;
        }
        return null;
    }
}
