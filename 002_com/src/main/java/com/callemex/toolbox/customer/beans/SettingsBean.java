/*
 * Holds user settings as JavaFX observable values: a Language plus seven string properties for the
 * chosen proxy mode, host, port and two sets of proxy credentials. Each accessor returns the
 * bean's own field instance, so callers that bind to or listen on a property see later changes
 * made through any other caller.
 */
package com.callemex.toolbox.customer.beans;

import com.callemex.toolbox.customer.model.Language;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SettingsBean {

    /**
     * Built with both constructor arguments null and never reassigned here, so language() returns
     * the same object for the bean's whole lifetime.
     */
    private Language language = new Language(null, null);
    private StringProperty proxyConfiguration = new SimpleStringProperty();
    private StringProperty httpProxyHost = new SimpleStringProperty();
    private StringProperty httpProxyPort = new SimpleStringProperty();
    private StringProperty manualProxyPassword = new SimpleStringProperty();
    private StringProperty manualProxyUser = new SimpleStringProperty();
    private StringProperty systemProxyPassword = new SimpleStringProperty();
    private StringProperty systemProxyUser = new SimpleStringProperty();

    public Language language() {
        return language;
    }

    public StringProperty proxyConfiguration() {
        return proxyConfiguration;
    }

    public StringProperty httpProxyHost() {
        return httpProxyHost;
    }

    public StringProperty httpProxyPort() {
        return httpProxyPort;
    }

    public StringProperty manualProxyPassword() {
        return manualProxyPassword;
    }

    public StringProperty manualProxyUser() {
        return manualProxyUser;
    }

    public StringProperty systemProxyPassword() {
        return systemProxyPassword;
    }

    public StringProperty systemProxyUser() {
        return systemProxyUser;
    }
}
