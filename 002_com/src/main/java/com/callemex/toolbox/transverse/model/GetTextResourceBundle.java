/*
 * Wraps another ResourceBundle and forwards every lookup and key listing to it. A key the delegate
 * lacks is logged, and if no parent bundle is set, the key itself is returned.
 */
package com.callemex.toolbox.transverse.model;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTextResourceBundle extends ResourceBundle {
	private final ResourceBundle delegate;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Constructor with a delegate bundle
	 * @param delegate
	 */
	public GetTextResourceBundle(ResourceBundle delegate){
		if(delegate == null){
			throw new NullPointerException("Delegate bundle can't be null");
		}
		this.delegate = delegate;
	}

	@Override
	protected Object handleGetObject(String key) {
		try{
			return delegate.getObject(key);
		} catch (MissingResourceException e) {
			logger.error("Missing resource exception : {}",e);
			// Returning null lets ResourceBundle fall back to the parent chain. With no parent,
			// the raw key becomes the displayed text.
			return parent == null ? key : null;
		}
	}

	@Override
	public Enumeration<String> getKeys() {
		return delegate.getKeys();
	}

}
