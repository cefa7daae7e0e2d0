/*
 * Base class that gives services a logger named after the concrete subclass and a lazily loaded
 * classpath configuration. It also has two helpers that wrap log events into a PayloadLog and send
 * them to the preferred region. setupRequestViaProxy asks the settings service for the proxy and
 * credentials that match a request URI, then writes them into the request config and the client
 * builder. settingsService and logBackendService are not assigned in this class, so they must be
 * set before these methods run.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractService {

    /**
     * Uses getClass() at run time, so log lines carry the subclass name rather than
     * AbstractService.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    protected ISettingsService settingsService;

    protected IPermissionService permissionService;
    protected ILogBackendService logBackendService;

    /**
     * Loaded on the first getConfig() call and reused afterwards.
     */
    private Properties config;


    /**
     * Set proxy configuration for HTTP request
     *
     */
    public void setupRequestViaProxy(HttpRequestBase httpRequest, HttpClientBuilder httpClientBuilder) {

        logger.info("Setup proxy for HTTP call to {}", httpRequest.getURI());
        // The proxy is resolved per URI, so different endpoints can go through different proxies
        // or go direct.
        final Proxy proxy = settingsService.getProxyFromConfiguration(httpRequest.getURI());
        final CredentialsProvider creds = this.settingsService.getProxyCredentials();

        // A null proxy and a DIRECT proxy are treated the same: the request is left unchanged.
        if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
            // The cast assumes the proxy address is an InetSocketAddress, which java.net.Proxy
            // uses for HTTP and SOCKS proxies.
            InetSocketAddress proxySocketAddress = (InetSocketAddress) proxy.address();
            HttpHost proxyHost = new HttpHost(proxySocketAddress.getHostString(), proxySocketAddress.getPort());
            logger.info("Using {}:{} proxy", proxySocketAddress.getHostString(), proxySocketAddress.getPort());

            RequestConfig.Builder requestBuilder;
            // Copying the existing RequestConfig keeps settings already on the request, such as
            // timeouts, and only adds the proxy host.
            if (httpRequest.getConfig() != null) {
                requestBuilder = RequestConfig.copy(httpRequest.getConfig());
            } else {
                requestBuilder = RequestConfig.custom();
            }
            requestBuilder.setProxy(proxyHost);

            RequestConfig requestConfig = requestBuilder.build();
            httpRequest.setConfig(requestConfig);

            if (creds != null) {
                logger.info("Using saved proxy credentials");
                // Answers only proxy challenges and returns null for server ones. Each call reads
                // the user name and password from the credentials provider with AuthScope.ANY.
                final Authenticator authenticator = new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() == RequestorType.PROXY) {
                            logger.debug("Username : {}", creds.getCredentials(AuthScope.ANY).getUserPrincipal().getName());
                            return new PasswordAuthentication(creds.getCredentials(AuthScope.ANY).getUserPrincipal().getName(),
                                    creds.getCredentials(AuthScope.ANY).getPassword().toCharArray());
                        } else {
                            return null;
                        }
                    }
                };
                // Authenticator.setDefault is JVM-wide, so this affects every later java.net
                // connection, not just this request.
                Authenticator.setDefault(authenticator);
                // The Apache client itself authenticates with the provider registered here; the
                // Authenticator above covers java.net traffic.
                httpClientBuilder.setDefaultCredentialsProvider(creds);
            }
        } else {
            logger.info("Proxy is configured as DIRECT");
        }
    }

    protected Properties getConfig() {
        if (config == null) {
            config = new Properties();
            try {
                // The file is read from the classpath as config/config.properties.
                config.load(getClass().getClassLoader().getResourceAsStream("config/config.properties"));
            } catch (IOException e) {
                // On an IOException the error is logged and the Properties, possibly empty, are
                // still returned, so lookups yield null instead of failing.
                logger.error("Unable to open configuration file ex : {}", e);
            }
        }
        synchronized (config) {
            return config;
        }
    }

    /**
     * Wraps the event fields in a PayloadLog and sends it to the region taken from the Context
     * singleton at the time of the call.
     */
    protected void sendLogbackEnd(LogTypeEnum logType, String logDescription, TbxLogEventTypeEnum eventType, String eventSubType,
                              TbxComTagEnum comtag, String service) {
        PayloadLog payload = new PayloadLog(logType, comtag, eventType, eventSubType, logDescription,
                service);
        logBackendService.sendLog(payload, Context.getInstance().getPreferredRegion());
    }

    /**
     * Same as sendLogbackEnd, but the payload also carries a metric unit and value, both passed as
     * strings.
     */
    protected void sendLogbackEndWithLogMetricFields(LogTypeEnum logType, String logDescription, TbxLogEventTypeEnum eventType, String eventSubType,
                                                     TbxComTagEnum comtag, String service, String logMetricUnit, String logMetricValue) {
        PayloadLog payload = new PayloadLog(logType, comtag, eventType, eventSubType, logDescription,
                service, logMetricUnit, logMetricValue);
        logBackendService.sendLog(payload, Context.getInstance().getPreferredRegion());
    }
}
