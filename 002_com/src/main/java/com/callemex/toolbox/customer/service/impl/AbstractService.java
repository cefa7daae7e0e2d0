/*
 * Base class for services that call a remote backend over HTTP with the Apache client. It loads
 * classpath property files, routes each request through the JVM's default proxy selection, adds
 * cache, content-type and Basic Authorization headers chosen by region, and forwards log payloads
 * to the log backend. callWebServiceBff runs the request path: headers first, then proxy settings
 * on both request and client builder, then authentication, then building the client and executing.
 * Subclasses must set settingsService and logBackendService before the proxy or log helpers run,
 * and getConfig rereads its file on every call.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.RegionEnum;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.ProxyConfiguration;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;
import com.callemex.toolbox.transverse.utils.Base64Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractService {

    /**
     * Uses the runtime class name, so each subclass logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

    protected ISettingsService settingsService;

    protected ILogBackendService logBackendService;

    protected Properties getConfig() {
        Properties config = new Properties();
        try {
            // An IOException is only logged, so callers get an empty or partly filled Properties
            // and read null for the missing keys.
            config.load(getClass().getClassLoader().getResourceAsStream("config/config.properties"));
        } catch (IOException e) { //NOSONAR
            logger.error("Unable to open configuration file ex : ", e);
        }
        return config;
    }

    protected Properties getLanguageCountries() {
        Properties config = new Properties();
        try {
            config.load(getClass().getClassLoader().getResourceAsStream("config/languageCountries.properties"));
        } catch (IOException io) {
            logger.error("Error loading configuration file (config/languageCountries.properties ). IOException ", io);
        }
        return config;
    }

    protected void setupRequestViaProxy(HttpRequestBase httpRequest, HttpClientBuilder httpClientBuilder) {
        logger.info("Setup proxy for HTTP call to {}", httpRequest.getURI());
        // Only the first proxy in the selector's list is used; the default selector returns a
        // DIRECT entry when no proxy applies.
        Proxy proxy = ProxySelector.getDefault().select(httpRequest.getURI()).get(0);
        CredentialsProvider creds = settingsService.getProxyCredentials();

        // A null or DIRECT proxy leaves the request config and the client builder unchanged.
        if (proxy != null && !Proxy.Type.DIRECT.equals(proxy.type())) {
            InetSocketAddress proxySocketAddress = ((InetSocketAddress) proxy.address());
            HttpHost proxyHost = new HttpHost(proxySocketAddress.getHostString(), proxySocketAddress.getPort());
            logger.info("Using {}:{} proxy",proxySocketAddress.getHostString(),proxySocketAddress.getPort());

            // Create request config with proxy
            RequestConfig.Builder requestBuilder;
			// Copying the existing config keeps settings made earlier; only the connect timeout
			// and proxy host are overwritten.
			if(httpRequest.getConfig()!=null) {
				requestBuilder = RequestConfig.copy(httpRequest.getConfig());
			}else {
				requestBuilder = RequestConfig.custom();
			}
            // The value is taken in milliseconds; a missing or non-numeric property makes
            // Integer.valueOf throw NumberFormatException.
            requestBuilder.setConnectTimeout(Integer.valueOf(getConfig().getProperty("http.timeout.connexion")));
            requestBuilder.setProxy(proxyHost);
            RequestConfig config = requestBuilder.build();
            httpRequest.setConfig(config);

            // Credentials go on the builder, so they apply only if the client is built after this
            // call, as callWebServiceBff does.
            if (creds != null) {
            	logger.info("Using proxy credentials ...");
                httpClientBuilder.setDefaultCredentialsProvider(creds);
            }
        } else {
            logger.info("Proxy is configured as DIRECT");
        }
    }

    protected ProxyConfiguration getProxyConfig() throws TechnicalException {
        try  {

            // The proxy is resolved for the emea base URL whatever request follows; a malformed or
            // missing URL ends in the catch below.
            Proxy proxy = ProxySelector.getDefault().select(new URI(getConfig().getProperty("base.url.bff.emea"))).get(0);

            ProxyConfiguration proxyC = null;
            if (proxy != null) {
                proxyC = new ProxyConfiguration();
                // For a DIRECT proxy the address is null, so the configuration carries a null
                // socket address.
                proxyC.setProxySocketAddress((InetSocketAddress) proxy.address());
                CredentialsProvider creds = settingsService.getProxyCredentials();

                // Username and password are filled only when the provider holds credentials
                // matching AuthScope.ANY.
                if (creds != null && creds.getCredentials(AuthScope.ANY) != null) {
                    proxyC.setPassword(creds.getCredentials(AuthScope.ANY).getPassword());
                    proxyC.setUsername(creds.getCredentials(AuthScope.ANY).getUserPrincipal().getName());
                }
            }
            return proxyC;
        } catch (Exception  e) {
            String logMsg ="Unable to retrieve proxy configuration "+e.getMessage();
            logger.error(logMsg);
            // Every failure, including runtime exceptions, is wrapped in a TechnicalException with
            // code 3 after logging.
            throw new TechnicalException(3, e);
        }

    }

    protected void sendLogbackEnd(LogTypeEnum logType, String logDescription, TbxLogEventTypeEnum eventType,
    		String eventSubType, TbxComTagEnum comtag, String service) {
    	  // The payload constructor takes comtag second, in a different order from this method's
    	  // parameters.
    	  PayloadLog payload = new PayloadLog(logType,  comtag,eventType,eventSubType,logDescription,service);
          logBackendService.sendLog(payload);
    }
    
    protected void sendLogbackEndWithLogMetricFields(LogTypeEnum logType, String logDescription, TbxLogEventTypeEnum eventType,
    		String eventSubType, TbxComTagEnum comtag, String service, String logMetricUnit, String logMetricValue) {
    	  // Same as sendLogbackEnd, with the metric unit and value added to the payload.
    	  PayloadLog payload = new PayloadLog(logType,  comtag,eventType,eventSubType,logDescription,service,logMetricUnit,logMetricValue);
          logBackendService.sendLog(payload);
    }

    protected void pausableStep() {
        //check if process is on pause
        while (Context.getInstance().processInPauseProperty().get()) {
            logger.debug("process is sleeping ...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            	// Restores the interrupt flag and ends the wait, as a later sleep would throw
            	// immediately again.
            	Thread.currentThread().interrupt();
                logger.error("Sleeping thread has been interrupted : ", e);
                return;
            }
        }
    }

    private void buildHeader(HttpRequestBase req, String contentType) {
        req.addHeader("Cache-Control", "no-cache");
        if (StringUtils.isNotBlank(contentType)) {
            // A blank content type, as on a bodiless request, adds no Content-Type header.
            req.addHeader("Content-Type", contentType);
        }
    }

    protected HttpResponse callWebServiceBff(HttpRequestBase httpPost, String contentType, RegionEnum region) throws IOException {

        buildHeader(httpPost, contentType);

        HttpClientBuilder clientBuilder = HttpClients.custom();
        // Must run before clientBuilder.build(), since it may set the proxy credentials provider
        // on the builder.
        setupRequestViaProxy(httpPost, clientBuilder);
        // Uses setHeader, so any Authorization header already on the request is replaced.
        setupBffAuthenticationCredentials(httpPost,region);
        HttpClient httpClient = clientBuilder.build();

        // The response is returned unconsumed, so the caller must read or release it.
        return httpClient.execute(httpPost);
    }

    private void setupBffAuthenticationCredentials(HttpRequestBase request, RegionEnum region) {
        // User and password are stored Base64-encoded under keys suffixed with the region's
        // lower-case value, and decoded here.
        String login = Base64Utils.decode(getConfig().getProperty("bff.authentication.user."+region.getLowerCaseValue()));
        String password = Base64Utils.decode(getConfig().getProperty("bff.authentication.password."+region.getLowerCaseValue()));
        String auth = login + ":" + password;
        // The decoded pair is joined as login:password and re-encoded with ISO-8859-1, as the
        // Basic scheme expects.
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
        String authHeader = "Basic " + new String(encodedAuth);
        request.setHeader("Authorization", authHeader);
    }

}
