/*
 * Proxy modes, each carrying a string value identical to its constant name.
 */
package com.callemex.toolbox.customer.model;

public enum ProxyConfigs {

    AUTO("AUTO"),
    MANUAL("MANUAL"),
    NO_PROXY("NO_PROXY");
	
	private String value;
	private ProxyConfigs(String value) {
		this.value=value;
	}

    public String getValue() {
        return value;
    }
}
