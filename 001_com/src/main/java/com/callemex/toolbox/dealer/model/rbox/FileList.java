/*
 * Maps the repeated file elements to an array of FileCatag.
 */
package com.callemex.toolbox.dealer.model.rbox;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.Arrays;

@XmlAccessorType(XmlAccessType.FIELD)
public class FileList {

	@XmlElement
	private FileCatag[] file;

	public FileCatag[] getFile() {
		return file;
	}

	public void setFile(FileCatag[] file) {
		// Replaces null with an empty array and copies any other array, so later edits to the
		// caller's array do not reach this object. JAXB uses field access and writes the field
		// directly, skipping this.
		if (file == null) {
			this.file = new FileCatag[0];
		} else {
			this.file = Arrays.copyOf(file, file.length);
		}
	}

}
