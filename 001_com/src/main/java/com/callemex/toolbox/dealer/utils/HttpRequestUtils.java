package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.dealer.service.AbstractService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestUtils {

	private static Logger logger = LoggerFactory.getLogger(HttpRequestUtils.class);

	/**
	 * Check if a web service is available
	 * <p>
	 * This method perform an HEAD request on given URL and return <code>true</code> if status code is less than 400 or equal to 405. This method will use the proxy setup on app
	 * 
	 * @param service service providing the proxy setup
	 * @param uri URI to be tested
	 * @param timeout request timeout
	 * @return <code>true</code> is status code is less than 400 or equal to 405
	 */

	public static boolean isServiceAvailable(AbstractService service, String uri, int timeout) {
		// Perform head request on uri
        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        // The connect timeout, the pool lease timeout and the socket read timeout are set here.
        requestBuilder = requestBuilder.setConnectTimeout(timeout);
        requestBuilder = requestBuilder.setConnectionRequestTimeout(timeout);
        requestBuilder = requestBuilder.setSocketTimeout(timeout);
        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultRequestConfig(requestBuilder.build());
        HttpHead httpHead = new HttpHead(uri);
        // The proxy must be applied before build(), because the client takes its settings from the
        // builder at that point.
        service.setupRequestViaProxy(httpHead, builder);
        HttpClient httpClient = builder.build();

        logger.info("Requesting {} ...", uri);

        try {
            HttpResponse response = httpClient.execute(httpHead);
            int statusCode = response.getStatusLine().getStatusCode();

            logger.info("Status code : {}", statusCode);

            // A 405 still counts as available, since a server may reject HEAD while being up.
            // Redirects (3xx) also count.
            return statusCode < 400 || statusCode == 405;
        } catch (Exception e) {
            logger.error("Error when during the request {}", e);
            return false;
        }
	}

}
