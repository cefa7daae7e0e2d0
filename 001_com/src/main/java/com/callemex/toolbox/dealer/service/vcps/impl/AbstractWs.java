/*
 * Sends HTTP requests for web service calls and builds proxy settings used when shipping logs.
 * callWebService takes a prepared request and a header map, applies the configured timeout, the
 * headers and the proxy setup, then runs the request on a new client that is closed when the call
 * ends. getProxyConfigForLogs works on its own: it asks the default ProxySelector which proxy to
 * use for the event hub URL and adds any proxy credentials held by settingsService.
 */
package com.callemex.toolbox.dealer.service.vcps.impl;

import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.ProxyConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class AbstractWs extends AbstractService {

    protected HttpResponse callWebService(HttpRequestBase method, Map<String, String> headers) throws TechnicalException {
        HttpClientBuilder clientBuilder = HttpClients.custom();

        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        // A non-numeric value makes parseInt throw NumberFormatException, which is not wrapped in
        // TechnicalException.
        int timeout = Integer.parseInt(getConfig().getProperty("http.timeout.connexion"));
        // The same value, in milliseconds, bounds both connecting and waiting for data; for
        // example, 30000 allows 30 s for each.
        requestBuilder.setSocketTimeout(timeout).setConnectTimeout(timeout);

        // addHeader appends, so a name already on the request ends up sent twice rather than
        // replaced.
        for(Map.Entry<String, String> entry : headers.entrySet())
            method.addHeader(entry.getKey(), entry.getValue());
        method.setConfig(requestBuilder.build());

        // Proxy config
        setupRequestViaProxy(method, clientBuilder);
        logger.info("Send request to : {} ",method.getURI());

        try (CloseableHttpClient client = clientBuilder.build()) {
            // The entity is buffered before the client is closed, so the caller can still read it.
            HttpResponse response = client.execute(method);
            // A response without a body is returned as it is.
            if (response.getEntity() != null)
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        } catch (IOException e) {
            logger.error("IOException when  call vcps : {}", e);
            throw new TechnicalException(4, e);
        }
    }
    protected ProxyConfiguration getProxyConfigForLogs() throws TechnicalException {

        try {
            // Only the first proxy in the selector's list is used; for a direct connection,
            // Proxy.NO_PROXY has a null address, so the socket address is left null.
            final Proxy proxy = ProxySelector.getDefault().select(new URI(getConfig().getProperty("tbx.event.hub.url"))).get(0);
            ProxyConfiguration proxyC = null;
            if(proxy != null) {
                proxyC = new ProxyConfiguration();
                proxyC.setProxySocketAddress((InetSocketAddress) proxy.address());

                CredentialsProvider creds = settingsService.getProxyCredentials();
                // Only credentials stored for AuthScope.ANY are used; without them, username and
                // password stay unset.
                if(creds != null && creds.getCredentials(AuthScope.ANY) != null) {
                    proxyC.setPassword(creds.getCredentials(AuthScope.ANY).getPassword());
                    proxyC.setUsername(creds.getCredentials(AuthScope.ANY).getUserPrincipal().getName());
                }
            }

            // Null when no proxy was selected.
            return proxyC;
        } catch (URISyntaxException e) {
            throw new TechnicalException(3, e);
        }
    }
}
