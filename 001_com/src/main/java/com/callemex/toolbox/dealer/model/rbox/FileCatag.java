package com.callemex.toolbox.dealer.model.rbox;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * One file element of the product catalog: the file name and its SHA-256 checksum in hex.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileCatag {

	@XmlElement
	private String filename;

	@XmlElement
	private String checksum;

	public String getFilename() {
		return filename;
	}

	/**
	 * Returned as read from the XML; its letter case is not normalised.
	 */
	public String getChecksum() {
		return checksum;
	}

}
