/*
 * Wraps the productItem child element. As a single field, not an array or list, it holds at most
 * one item.
 */
package com.callemex.toolbox.dealer.model.rbox;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ProductList {

	@XmlElement
	private ProductItem productItem;

	public ProductItem getProductItem() {
		return productItem;
	}

	public void setProductItem(ProductItem productItem) {
		this.productItem = productItem;
	}

}
