/*
 * Plain mutable holder for user settings: display language, proxy mode with its host, port and two
 * credential pairs, the launch-at-startup flag, local cache path, rBoxURL and two favourite
 * countries. It has no logic or validation; every field starts null or false and changes only
 * through its setter.
 */
package com.callemex.toolbox.dealer.model;

public class GlobalConfiguration {

	private Language language;

	/**
	 * Manual and system proxy credentials are kept in separate fields, so setting one pair leaves
	 * the other untouched, whatever proxyConfiguration holds.
	 */
	private ProxyConfigs proxyConfiguration;

	private String httpProxyHost;
	/**
	 * The port is kept as text and never parsed here, so any string, including an empty or
	 * non-numeric one, is stored as given.
	 */
	private String httpProxyPort;
	private String manualProxyPassword;
	private String manualProxyUser;
	private String systemProxyPassword;
	private String systemProxyUser;

	/**
	 * False until set.
	 */
	private boolean launchOnStartup;

	private String localCachePath;

	private String rBoxURL;

	private FavouriteCountryModel firstFavouriteCountry;
	private FavouriteCountryModel secondFavouriteCountry;

	public ProxyConfigs getProxyConfiguration() {
		return proxyConfiguration;
	}

	public void setProxyConfiguration(ProxyConfigs proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
	}

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getManualProxyPassword() {
		return manualProxyPassword;
	}

	public void setManualProxyPassword(String proxyPassword) {
		this.manualProxyPassword = proxyPassword;
	}

	public String getManualProxyUser() {
		return manualProxyUser;
	}

	public void setManualProxyUser(String proxyUser) {
		this.manualProxyUser = proxyUser;
	}

	public boolean isLaunchOnStartup() {
		return launchOnStartup;
	}

	public void setLaunchOnStartup(boolean launchOnStartup) {
		this.launchOnStartup = launchOnStartup;
	}

	public String getHttpProxyPort() {
		return httpProxyPort;
	}

	public void setHttpProxyPort(String httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	public String getSystemProxyPassword() {
		return systemProxyPassword;
	}

	public void setSystemProxyPassword(String systemProxyPassword) {
		this.systemProxyPassword = systemProxyPassword;
	}

	public String getSystemProxyUser() {
		return systemProxyUser;
	}

	public void setSystemProxyUser(String systemProxyUser) {
		this.systemProxyUser = systemProxyUser;
	}

	public String getLocalCachePath() {
		return localCachePath;
	}

	public void setLocalCachePath(String localCachePath) {
		this.localCachePath = localCachePath;
	}

	/**
	 * Accessor names follow the field with its lowercase r, so getrBoxURL and setrBoxURL are the
	 * exact names callers use.
	 */
	public String getrBoxURL() {
		return rBoxURL;
	}

	public void setrBoxURL(String rBoxURL) {
		this.rBoxURL = rBoxURL;
	}

	public FavouriteCountryModel getFirstFavouriteCountry() {
		return firstFavouriteCountry;
	}

	public void setFirstFavouriteCountry(FavouriteCountryModel firstFavouriteCountry) {
		this.firstFavouriteCountry = firstFavouriteCountry;
	}

	public FavouriteCountryModel getSecondFavouriteCountry() {
		return secondFavouriteCountry;
	}

	public void setSecondFavouriteCountry(FavouriteCountryModel secondFavouriteCountry) {
		this.secondFavouriteCountry = secondFavouriteCountry;
	}
}
