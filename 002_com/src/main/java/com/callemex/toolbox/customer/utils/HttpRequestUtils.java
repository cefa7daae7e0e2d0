package com.callemex.toolbox.customer.utils;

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
	 * Define if the given uri is accessible whithin the given timeout
	 * @param uri
	 * @param timeout
	 * @return
	 */
	public static boolean isServiceAvailable(final String uri, int timeout) {

		RequestConfig.Builder requestBuilder = RequestConfig.custom();

		// Connect, pool-wait and socket read times are all bounded by the given timeout.
		requestBuilder = requestBuilder.setConnectTimeout(timeout);
		requestBuilder = requestBuilder.setConnectionRequestTimeout(timeout);
		requestBuilder = requestBuilder.setSocketTimeout(timeout);

		HttpClientBuilder builder = HttpClientBuilder.create();

		builder.setDefaultRequestConfig(requestBuilder.build());

		HttpHead httpHead = new HttpHead(uri);

		HttpClient httpClient = builder.build();

		logger.info("Requesting {} ...", uri);

		try {

			HttpResponse response = httpClient.execute(httpHead);
			int statusCode = response.getStatusLine().getStatusCode();

			logger.info("Status code : {}", statusCode);

			// 401 counts as reachable: the server answered, only authentication was refused.
			return statusCode < 400 || statusCode == 401;

		} catch (Exception e) {
			// Any failure, including timeout or a malformed uri, is reported as unavailable.
			logger.error("Error when during the request ", e);
			return false;

		}
	}

}
