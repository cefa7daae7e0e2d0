/*
 * Lists the string keys for stored settings: language, proxy type, host, port, manual and system
 * proxy credentials, installation version, installation UUID, user consent and
 * terms-and-conditions consent.
 */
package com.callemex.toolbox.customer.constants;

public class SettingsConstants {

    public static final String LANGUAGE_CODE = "language.code";
    public static final String PROXY_TYPE = "proxy.type";
    public static final String PROXY_HOST = "proxy.host";
    public static final String PROXY_PORT = "proxy.port";
    public static final String MANUAL_PROXY_USER = "manual.proxy.user";
    public static final String MANUAL_PROXY_PASS = "manual.proxy.password";
    /**
     * The two credential pairs use different suffixes, system.proxy.pass here and
     * manual.proxy.password above, so each key must be used exactly as written.
     */
    public static final String SYSTEM_PROXY_USER = "system.proxy.user";
    public static final String SYSTEM_PROXY_PASS = "system.proxy.pass";
    public static final String COM_RETAIL_TOOLBOX_CUSTOMER_INSTALLATION_VERSION = "com.callemex.toolbox.customer.installation.version";
    public static final String COM_RETAIL_TOOLBOX_CUSTOMER_INSTALLATION_UUID = "com.callemex.toolbox.customer.installation.uuid";
    public static final String COM_RETAIL_TOOLBOX_CUSTOMER_USER_CONSENT = "com.callemex.toolbox.customer.user.consent";
    public static final String COM_RETAIL_TOOLBOX_CUSTOMER_TERMS_AND_CONDITIONS_CONSENT = "com.callemex.toolbox.customer.terms.and.conditions.consent";

    private SettingsConstants() {
    }
}
