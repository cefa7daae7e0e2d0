package com.callemex.toolbox.customer.entity;

import com.callemex.toolbox.customer.model.ProxyConfigs;

/**
 * Represents the entity related to the settings.
 *
 */
public class SettingsEntity {
	/** The language value **/
	private String languageValue;
	/** The language code **/
	private String languageCode;
	/** The http proxy host **/
	private String httpProxyHost;
	/** The port associated to the proxy host **/
	private String httpProxyPort;
	/** The user associated to manual Proxy **/
	private String manualProxyUser;
	/** The password associated to manual Proxy **/
	private String manualProxyPassword;
	/** The user associated to system Proxy **/
	private String systemProxyUser;
	/** The password associated to system Proxy **/
	private String systemProxyPassword;
	/** The selected proxy type **/
	private ProxyConfigs proxyType;

	public String getLanguageValue() {
		return languageValue;
	}

	public void setLanguageValue(String languageValue) {
		this.languageValue = languageValue;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	/**
	 * The port is held as a String, so any numeric check or parsing is left to the code that uses
	 * it.
	 */
	public String getHttpProxyPort() {
		return httpProxyPort;
	}

	public void setHttpProxyPort(String httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	/**
	 * Manual and system proxy credentials are stored apart, so changing one pair never touches the
	 * other.
	 */
	public String getManualProxyUser() {
		return manualProxyUser;
	}

	public void setManualProxyUser(String manualProxyUser) {
		this.manualProxyUser = manualProxyUser;
	}

	public String getManualProxyPassword() {
		return manualProxyPassword;
	}

	public void setManualProxyPassword(String manualProxyPassword) {
		this.manualProxyPassword = manualProxyPassword;
	}

	public String getSystemProxyUser() {
		return systemProxyUser;
	}

	public void setSystemProxyUser(String systemProxyUser) {
		this.systemProxyUser = systemProxyUser;
	}

	public String getSystemProxyPassword() {
		return systemProxyPassword;
	}

	public void setSystemProxyPassword(String systemProxyPassword) {
		this.systemProxyPassword = systemProxyPassword;
	}

	/**
	 * proxyType records which configuration is selected; every field is null until it is set.
	 */
	public ProxyConfigs getProxyType() {
		return proxyType;
	}

	public void setProxyType(ProxyConfigs proxyType) {
		this.proxyType = proxyType;
	}
}
