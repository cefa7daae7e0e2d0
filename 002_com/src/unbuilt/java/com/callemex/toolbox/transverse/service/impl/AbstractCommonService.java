package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.model.CommonContext;
import com.callemex.toolbox.transverse.model.ProxyConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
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
 * Common methods of the application.
 *
 */
public class AbstractCommonService {

    /** The logger. */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Call web service.
     *
     * @param httpPost
     *            the http post
     * @param mapHeader
     *            the map header
     * @param proxy
     *            the proxy configuration
     * @return the http response
     * @throws IOException
     *             the IOException
     */
    protected HttpResponse callWebService(HttpRequestBase httpPost, Map<String, String> mapHeader,
            ProxyConfiguration proxy) throws IOException {
        // Headers go on before the proxy setup; the proxy step only replaces the request config
        // and never touches headers.
        this.buildHeader(httpPost, mapHeader);
        HttpClientBuilder clientBuilder = HttpClients.custom();
        // Setting proxy, if defined
        this.setupRequestViaProxy(httpPost, clientBuilder, proxy);
        try (CloseableHttpClient httpClient = clientBuilder.build()) {
            // The entity is buffered before the client is closed, so the caller can still read it.
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getEntity() != null)
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        }
    }

    /**
     * Construction du header de la requete post.
     *
     * @param req
     *            the request
     * @param mapHeader
     *            map key/value
     */
    private void buildHeader(HttpRequestBase req, Map<String, String> mapHeader) {
        // Always sent first, so a caller entry with the same name adds a second header rather than
        // replacing it.
        req.addHeader("Cache-Control", "no-cache");
        // ajout nouveau parametre
        if (mapHeader != null && !mapHeader.isEmpty()) {
            for (Map.Entry<String, String> entry : mapHeader.entrySet()) {
                // Entries with a blank name are skipped; a null value is still passed through.
                if (StringUtils.isNotBlank(entry.getKey())) {
                    req.addHeader(entry.getKey(), entry.getValue());
                }
            }

        }
    }

    /**
     * Setup proxy to be used, if relevant.
     * 
     * @param httpRequest
     *            the http request object to sent
     * @param httpClientBuilder
     *            the client builder
     * @param proxyConfig
     *            the proxy configuration
     */
    protected void setupRequestViaProxy(HttpRequestBase httpRequest, HttpClientBuilder httpClientBuilder,
            ProxyConfiguration proxyConfig) {
        // With no proxy, or a proxy without a socket address, the request keeps its config and the
        // client uses defaults, including no connect timeout from the configuration.
        if (proxyConfig != null && proxyConfig.getProxySocketAddress() != null) {
            InetSocketAddress proxySocketAddress = proxyConfig.getProxySocketAddress();
            // HttpHost object that points to the proxy host
            HttpHost proxyHost = new HttpHost(proxySocketAddress.getHostString(), proxySocketAddress.getPort());
            // RequestBuilder based on the existing request config, if any

            RequestConfig.Builder requestBuilder;
            // Copying keeps any timeouts or options already set on the request; only connect
            // timeout and proxy are overridden.
            if (httpRequest.getConfig() != null) {
                requestBuilder = RequestConfig.copy(httpRequest.getConfig());
            } else {
                requestBuilder = RequestConfig.custom();
            }

            // Connection timeout taken from the configuration
            requestBuilder.setConnectTimeout(Integer.valueOf(getConfig().getProperty("http.timeout.connexion")));
            // Setting the proxy
            requestBuilder.setProxy(proxyHost);
            // Integer.valueOf above throws NumberFormatException if "http.timeout.connexion" is
            // missing or not numeric.
            RequestConfig config = requestBuilder.build();
            httpRequest.setConfig(config);
            // Add credentials if present
            if (StringUtils.isNotBlank(proxyConfig.getUsername())
                    && StringUtils.isNotBlank(proxyConfig.getPassword())) {
                // Credentials are added only when both username and password are non-blank, and
                // apply to any host and realm.
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(AuthScope.ANY),
                        new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword()));
                httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }

    }

    /**
     * Return configuration properties.
     *
     * @return the config
     */
    protected Properties getConfig() {
        Properties config = new Properties();
        try {
            // The file is read from the classpath on every call. If the resource is missing, load
            // receives null and throws NullPointerException, which this catch does not handle.
            config.load(this.getClass().getClassLoader().getResourceAsStream("config/config.properties"));
        } catch (IOException e) {
            logger.error("Error loading configuration file (config/config.properties). IOException {}", e);
        }
        return config;
    }

    /**
     * get the languages and countries availables for the application.
     *
     * @return properties.
     */
    protected Properties getLanguageCountries() {
        Properties config = new Properties();
        try {
            // Same loading rule as getConfig: reread on each call and not cached.
            config.load(this.getClass().getClassLoader().getResourceAsStream("config/languageCountries.properties"));
        } catch (IOException e) {
            logger.error("Error loading configuration file (config/languageCountries.properties ). IOException {}", e);
        }
        return config;
    }

    /**
     * Compute a Shared Access Signature token valid for one week.
     * 
     * @param resourceUri
     *            the resource URI
     * @param keyName
     *            the key name generated in event hub instance chosen
     * @param key
     *            the value of the key
     * @return the string representing the computed SAS Token
     */
    protected String getSASToken(String resourceUri, String keyName, String key) {
        // Expiry is in seconds since the epoch, one week ahead: 60*60*24*7 = 604800 seconds.
        long sinceEpoch = System.currentTimeMillis() / 1000;
        final int week = 60 * 60 * 24 * 7;
        sinceEpoch = sinceEpoch + week;
        String sasToken = null;
        String expiry = Long.toString(sinceEpoch);
        try {
            // The string signed is the URL-encoded URI, a newline, then the expiry; the sr value
            // below must use the same encoding for the signature to match.
            String stringToSign = URLEncoder.encode(resourceUri, "UTF-8") + "\n" + expiry;
            String signature = getHMAC256(key, stringToSign);
            sasToken = "SharedAccessSignature " + "sr=" + URLEncoder.encode(resourceUri, "UTF-8") + "&sig="
                    + URLEncoder.encode(signature, "UTF-8") + "&se=" + expiry + "&skn=" + keyName;
        } catch (UnsupportedEncodingException e) {
            logger.error("Erro generate SAS token. UnsupportedEncodingException {}", e);
        }

        // Null when UTF-8 encoding fails, so callers must be ready for a null token.
        return sasToken;
    }

    /**
     * Get the Base64 encoded HMAC-SHA256 signature.
     *
     * @param key
     *            the key
     * @param input
     *            the input
     * @return the HMAC256
     */
    private String getHMAC256(String key, String input) {
        Mac sha256HMAC = null;
        String hash = null;
        try {
            sha256HMAC = Mac.getInstance("HmacSHA256");
            // The key bytes use the platform default charset, while the input uses UTF-8.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256HMAC.init(secretKey);
            Base64.Encoder encoder = Base64.getEncoder();
            hash = new String(encoder.encode(sha256HMAC.doFinal(input.getBytes("UTF-8"))));
        } catch (Exception e) {
            logger.error("Erro generate SAS token. UnsupportedEncodingException {}", e);
        }
        // Null if any step fails, because every exception is caught and only logged.
        return hash;
    }

    /**
     * Pausable step.
     *
     * @param context
     *            the context of the specific model to control
     */
    protected void pausableStep(CommonContext context) {
        // Blocks the calling thread, checking once a second, until the pause flag clears.
        while (context.processInPauseProperty().get()) {
            logger.trace("process is sleeping ...");
            try {
                // The thread sleeps during 1 seconds
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restore the interrupted flag
                Thread.currentThread().interrupt();
                // With the interrupt flag restored, further sleeps would throw at once, so the
                // wait ends here and the interruption is left to the caller.
                logger.error("Sleeping thread has been interrupted : {}", e);
                break;
            }
        }
    }

    /**
     * returns the path to root programm installation, or the temporary directory when not installing.
     * 
     * @param install
     *            - true of false
     * @return the path
     */
    protected String getInstallationPath(boolean install) {
        // Windows gives "<user.dir>/app" and macOS gives "<parent of user.dir>/Java". Any other OS
        // gives "", which makes new File("", name) resolve against the filesystem root.
        if (install) {
            String programPath = System.getProperty("user.dir");
            File file = new File(programPath);
            if (SystemUtils.IS_OS_WINDOWS) {
                return file.getAbsolutePath() + File.separator + "app";
            } else if (SystemUtils.IS_OS_MAC) {
                return file.getParent() + File.separator + "Java";
            } else {
                return "";
            }

        } else {
            return System.getProperty("java.io.tmpdir");
        }
    }

}
