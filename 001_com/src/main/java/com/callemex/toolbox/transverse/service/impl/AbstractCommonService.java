package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.model.CommonContext;
import com.callemex.toolbox.transverse.model.ProxyConfiguration;
import com.callemex.toolbox.transverse.model.UpdateFX;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Abstarct service.
 *
 */
public class AbstractCommonService {

    /** Slf4j logger. */

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 
     * @param httpPost
     *            request post
     * @param headers
     *            the headers as a Map.
     * @param proxy
     *            the proxy configuration
     * @return the result call webservice
     * @throws IOException
     */
    protected HttpResponse callWebService(HttpRequestBase httpPost, Map<String, String> headers, ProxyConfiguration proxy) throws IOException {

        buildHeader(httpPost, headers);

        HttpClientBuilder clientBuilder = HttpClients.custom();

        setupRequestViaProxy(httpPost, clientBuilder, proxy);

        try (CloseableHttpClient httpClient = clientBuilder.build()) {
            // The entity is buffered before the client is closed, so the caller can still read it.
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getEntity() != null)
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        }
    }

    /**
     * Builds the header.
     * 
     * @param req
     *            the request
     * @param headers
     *            the headers
     */
    private void buildHeader(HttpRequestBase req, Map<String, String> headers) {
        // Cache-Control is always added first, and caller headers with blank names are skipped.
        req.addHeader("Cache-Control", "no-cache");
        if (headers != null && !headers.isEmpty()) {

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (StringUtils.isNotBlank(entry.getKey())) {
                    req.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

    }

    /**
     * 
     * @param httpRequest
     *            HttpGet or HttpPost or the class that extend HttpRequestBase
     * @param httpClientBuilder
     *            the HttpCilent builder object that initialized either using createDefault() of custom()
     * 
     * @param proxyConfig
     */
    protected void setupRequestViaProxy(HttpRequestBase httpRequest, HttpClientBuilder httpClientBuilder, ProxyConfiguration proxyConfig) {
        if (proxyConfig != null && proxyConfig.getProxySocketAddress() != null) {
            InetSocketAddress proxySocketAddress = proxyConfig.getProxySocketAddress();
            HttpHost proxyHost = new HttpHost(proxySocketAddress.getHostString(), proxySocketAddress.getPort());

            // check if you have another defined config before
            RequestConfig.Builder requestBuilder;
            if (httpRequest.getConfig() != null) {
                // Copies any config already on the request so its settings survive when the proxy
                // is added.
                requestBuilder = RequestConfig.copy(httpRequest.getConfig());
            } else {
                requestBuilder = RequestConfig.custom();
            }
            // Throws if "http.timeout.connexion" is missing or not a number, and only proxied
            // requests get this timeout.
            requestBuilder.setConnectTimeout(Integer.valueOf(getConfig().getProperty("http.timeout.connexion")));
            requestBuilder.setProxy(proxyHost);
            RequestConfig config = requestBuilder.build();
            httpRequest.setConfig(config);

            // Credentials are set only when both username and password are non-blank, and they
            // apply to any host.
            if (StringUtils.isNotBlank(proxyConfig.getUsername()) && StringUtils.isNotBlank(proxyConfig.getPassword())) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(AuthScope.ANY), new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword()));
                httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }
    }

    /**
     * Read the config file.
     * 
     */
    protected Properties getConfig() {
        Properties config = new Properties();
        try {
            // A missing resource gives a null stream, and load then throws rather than returning
            // an empty Properties.
            config.load(getClass().getClassLoader().getResourceAsStream("config/config.properties"));
        } catch (IOException e) {
            logger.error("Error loading configuration file (config/config.properties). IOException {}", e);
        }
        return config;
    }

    protected Properties getLanguageCountries() {
        Properties config = new Properties();
        try {
            config.load(getClass().getClassLoader().getResourceAsStream("config/languageCountries.properties"));
        } catch (IOException e) {
            logger.error("Error loading configuration file (config/languageCountries.properties ). IOException {}", e);
        }
        return config;
    }

    /**
     * Generates the SAS token for AZURE.
     *
     * @param resourceUri
     *            reference to storage queue
     * @param keyName
     *            name of policy on the Azure Service Bus
     * @param key
     *            access key to the SAS Policy
     * @return the SAS Token
     */
    protected String getSASToken(String resourceUri, String keyName, String key) {
        long epoch = System.currentTimeMillis() / 1000L;
        // The token expires one week after now, in seconds: 604800 added to the current epoch
        // second.
        int week = 60 * 60 * 24 * 7;
        String expiry = Long.toString(epoch + week);

        String sasToken = null;
        try {
            // The signed text is the URL-encoded resource URI, a newline, then the expiry.
            String stringToSign = URLEncoder.encode(resourceUri, "UTF-8") + "\n" + expiry;
            String signature = getHMAC256(key, stringToSign);
            sasToken = "SharedAccessSignature sr=" + URLEncoder.encode(resourceUri, "UTF-8") + "&sig=" + URLEncoder.encode(signature, "UTF-8") + "&se=" + expiry + "&skn=" + keyName;
        } catch (UnsupportedEncodingException e) {
            logger.error("Erro generate SAS token. UnsupportedEncodingException {}", e);
        }
        // Returns null if encoding fails, so callers can receive a null token.
        return sasToken;
    }

    /**
     * Generate a Hash Message Authentication Code (HMAC256).
     */
    private String getHMAC256(String key, String input) {
        Mac sha256HMAC = null;
        String hash = null;
        try {
            sha256HMAC = Mac.getInstance("HmacSHA256");
            // The key bytes use the platform default charset, unlike the input, which is encoded
            // as UTF-8.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256HMAC.init(secretKey);
            Base64.Encoder encoder = Base64.getEncoder();

            hash = new String(encoder.encode(sha256HMAC.doFinal(input.getBytes("UTF-8"))));

        } catch (Exception e) {
            logger.error("Erro generate SAS token. UnsupportedEncodingException {}", e);
        }

        return hash;
    }

    protected void pausableStep(CommonContext context) {
        // Blocks the calling thread, polling once a second until the pause flag clears. After an
        // interrupt, the interrupt flag is restored and the method returns.
        while (context.processInPauseProperty().get()) {
            logger.trace("process is sleeping ...");

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("Sleeping thread has been interrupted : {}", e);
                return;
            }
        }
    }

    protected String getInstallationPath(boolean install) {
        if (install) {
            Path programPath = UpdateFX.appInstallDir;

            if (SystemUtils.IS_OS_WINDOWS) {
                return programPath.resolve("app").toString();
            } else if (SystemUtils.IS_OS_MAC) {
                return programPath.resolve("Contents").resolve("Java").toString();
            }
            // Any OS other than Windows or macOS resolves files against the working directory.
            return System.getProperty("user.dir");
        } else {
            // When not installing, files go to the JVM temp directory.
            return System.getProperty("java.io.tmpdir");
        }

    }

}
