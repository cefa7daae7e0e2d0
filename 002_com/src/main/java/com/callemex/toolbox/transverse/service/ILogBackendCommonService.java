package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.model.CommonContext;
import com.callemex.toolbox.transverse.model.ProxyConfiguration;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;

/**
 * Interface for sending all relevant logs to backend.<br>
 *
 */
@FunctionalInterface
public interface ILogBackendCommonService {

    /**
     * Send all logs to backend.
     *
     * @param payloadLog
     *            object to send
     * @param trackingId
     *            the execution id <br>
     * @param proxyConfig
     *            the proxy config to use to communicate with backend ({@link ProxyConfiguration}). Can be null
     * @param context
     *            the technical context [logged action setting vars specific to running model ...]
     */
    void sendLog(PayloadLog payloadLog, String trackingId, ProxyConfiguration proxyConfig, CommonContext context);

}
