package com.callemex.toolbox.transverse.model;

import java.net.InetSocketAddress;

/**
 * Proxy used to send the logs to the backend: its address and, when the proxy asks for them, its
 * credentials. Every field stays null until set.
 */
public class ProxyConfiguration {

    /**
     * The address is stored as given, with no check; a null address means none has been set.
     */
    private InetSocketAddress proxySocketAddress;

    /**
     * The username and password stay null unless set, and they are stored as given, without any
     * check that both are present.
     */
    private String username;

    private String password;

    /**
     * @return the proxySocketAddress
     */
    public InetSocketAddress getProxySocketAddress() {
        return proxySocketAddress;
    }

    /**
     * @param proxySocketAddress the proxySocketAddress to set
     */
    public void setProxySocketAddress(InetSocketAddress proxySocketAddress) {
        this.proxySocketAddress = proxySocketAddress;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

}
