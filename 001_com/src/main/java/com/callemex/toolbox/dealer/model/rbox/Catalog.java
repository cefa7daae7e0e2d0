/*
 * JAXB root for a catalog element. Field access maps the productList and lastUpdateDate children
 * by field name, so unmarshalling builds a chain from Catalog to ProductList to ProductItem to
 * FileList.
 */
package com.callemex.toolbox.dealer.model.rbox;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "catalog")
@XmlAccessorType(XmlAccessType.FIELD)
public class Catalog {

	@XmlElement
	private ProductList productList;

	/**
	 * Kept as text; no date parsing happens on unmarshal.
	 */
	@XmlElement
	private String lastUpdateDate;

	public ProductList getProductList() {
		return productList;
	}

	public void setProductList(ProductList productList) {
		this.productList = productList;
	}

	public String getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(String lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

}
