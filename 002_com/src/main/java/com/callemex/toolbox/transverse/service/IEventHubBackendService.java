package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.model.ProxyConfiguration;
import com.callemex.toolbox.transverse.model.backendhub.PayloadBackendLog;

/**
 * Interface for sending logs to backend via event hub.
 *
 */
@FunctionalInterface
public interface IEventHubBackendService {

    /**
     * Send log to backend.
     *
     * @param bodyLog
     *            log to send
     * @param proxyConfig
     *            the proxy config to use to communicate with backend {@link ProxyConfiguration} object. Can be null
     */
    void sendLog(PayloadBackendLog bodyLog, ProxyConfiguration proxyConfig);

}
