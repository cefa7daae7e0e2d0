/*
 * Maps one product item element with a Ref child and a fileList child.
 */
package com.callemex.toolbox.dealer.model.rbox;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProductItem {

	/**
	 * The explicit name binds the capitalised Ref element. Without it, the lower-case field name
	 * would be used.
	 */
	@XmlElement(name = "Ref")
	private String ref;

	@XmlElement
	private FileList fileList;

	public String getRef() {
		return ref;
	}

	/**
	 * The parameter's capital R is only a local name; the value goes into the field ref.
	 */
	public void setRef(String Ref) {
		this.ref = Ref;
	}

	public FileList getFileList() {
		return fileList;
	}

	public void setFileList(FileList fileList) {
		this.fileList = fileList;
	}

}
