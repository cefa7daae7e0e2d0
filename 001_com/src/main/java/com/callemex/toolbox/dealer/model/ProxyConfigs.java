/*
 * Enumerates three proxy modes, each carrying a string equal to its constant's name.
 */
package com.callemex.toolbox.dealer.model;

public enum ProxyConfigs {

	AUTO("AUTO"), MANUAL("MANUAL"), NO_PROXY("NO_PROXY");

	private String value;

	private ProxyConfigs(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
