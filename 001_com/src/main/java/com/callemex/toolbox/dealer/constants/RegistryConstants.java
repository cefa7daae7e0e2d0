/*
 * Key names for stored toolbox settings (language, proxy, startup launch, cache path, repository
 * URL, installation id, preferred countries and roles), plus Windows registry paths. It holds
 * constants only, and the throwing constructor stops any instance from being created, even through
 * reflection.
 */
package com.callemex.toolbox.dealer.constants;

/**
 * The Class RegistryConstants.
 */
public class RegistryConstants {

	/**
	 * The Constructor.
	 */
	private RegistryConstants() {
		// An error here, not just a private constructor, also defeats creation through reflection.
		throw new IllegalAccessError("Utility class");
	}

	/**
	 * Every settings key shares one dotted prefix, so each must be spelled exactly as stored.
	 */
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_LANG = "com.callemex.toolbox.settings.lang";

	/**
	 * Proxy settings are split into an on/off state, a host and port, and separate user and
	 * password pairs for manual and system proxy modes.
	 */
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_PROXY_STATE = "com.callemex.toolbox.settings.proxy.state";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_HTTP_PROXY_HOST = "com.callemex.toolbox.settings.http.proxy.host";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_HTTP_PROXY_PORT = "com.callemex.toolbox.settings.http.proxy.port";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_MANUAL_PROXY_USER = "com.callemex.toolbox.settings.manual.proxy.user";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_MANUAL_PROXY_PASS = "com.callemex.toolbox.settings.manual.proxy.pass";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_SYSTEM_PROXY_USER = "com.callemex.toolbox.settings.system.proxy.user";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_SYSTEM_PROXY_PASS = "com.callemex.toolbox.settings.system.proxy.pass";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_LAUNCH_ON_STARTUP = "com.callemex.toolbox.settings.launch.on.startup";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_LOCAL_CACHE_PATH = "com.callemex.toolbox.settings.local.cache.path";
	public static final String COM_RETAIL_TOOLBOX_SETTINGS_R_BOX_URL = "com.callemex.toolbox.settings.r.box.url";

	/**
	 * This key does not share the dotted settings prefix.
	 */
	public static final String DEALER_TOOLBOX_AUTORUN = "dealer.toolbox.autorun";

	/**
	 * Relative Windows registry path whose values Windows launches at user logon.
	 */
	public static final String SOFTWARE_MICROSOFT_WINDOWS_CURRENTVERSION_RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

	/**
	 * One key holds an installation identifier.
	 */
	public static final String COM_RETAIL_TOOLBOX_INSTALLATION_UUID = "com.callemex.toolbox.installation.uuid";

	/**
	 * First and second country choices are stored under two separate keys.
	 */
	public static final String COM_RETAIL_TOOLBOX_FIRST_FAVOURITE_COUNTRY = "com.callemex.toolbox.settings.first.prefered.country";
	public static final String COM_RETAIL_TOOLBOX_SECOND_FAVOURITE_COUNTRY = "com.callemex.toolbox.settings.second.prefered.country";

	public static final String COM_RETAIL_TOOLBOX_LIST_OF_ROLES = "com.callemex.toolbox.settings.list.of.roles";

	/**
	 * Relative Windows registry path that holds the user's home-location settings; NAME is a
	 * separate value-name constant.
	 */
	public static final String CONTROLPANEL_INTERNATIONAL_GEO = "Control Panel\\International\\Geo";

	public static final String NAME = "Name";
}
