/*
 * Probes remote resources with HTTP HEAD requests and gives other services the response or its
 * declared size. checkResource builds a fresh client per call and lets the inherited
 * setupRequestViaProxy configure both the request and the builder. It returns the response unless
 * the proxy demands authentication. getResourceContentLength reuses checkResource and then reads
 * the Content-Length header. Each failure is logged locally, reported to the log backend under the
 * SETTINGS event type, and rethrown as ToolboxException carrying a message key.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.service.IHttpResourcesService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.HttpClientBuilder;

@Singleton
public class HttpResourcesService extends AbstractService implements IHttpResourcesService {

	private static final String HTTP_CHECK_RESSOURCE = "HttpResourcesService.checkResource";

	@Inject
	public HttpResourcesService(ISettingsService settingsService, ILogBackendService logBackendService) {
		super();
		this.settingsService = settingsService;
		this.logBackendService = logBackendService;
	}

	@Override
	public HttpResponse checkResource(URL url) throws ToolboxException {
		logger.info("Executing head request on resource {}", url);

		// A new builder, and so a new client, is made on every call; nothing is kept between
		// requests.
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		try {
			HttpHead httpHead = new HttpHead(url.toURI());
			// This must run before build(), because the client takes the builder's settings at the
			// moment it is built.
			setupRequestViaProxy(httpHead, clientBuilder);
			HttpClient httpClient = clientBuilder.build();
			HttpResponse response = httpClient.execute(httpHead);

			logger.info("Status code : {}",  response.getStatusLine().getStatusCode());

			// Only 407 is treated as an error here; any other status, including 404 or 500, is
			// returned for the caller to inspect.
			if (response.getStatusLine().getStatusCode() == 407) {
				logger.error("Unable to check resource : proxy authentication required.");
				String logDescription ="Sorry, authentication to the proxy server was denied. Please enter a valid user name and password";
				this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription,
						TbxLogEventTypeEnum.SETTINGS, "error.connexion.proxy",
						TbxComTagEnum.TBX_BFF,
						HTTP_CHECK_RESSOURCE);
				throw new ToolboxException("msg.error.proxy.authentication");
			} else {
				return response;
			}

		} catch (IOException e) {
			logger.error("Error when executing HEAD request : " , e);
			String logDescription ="Error when executing HEAD request : " + e.getMessage();
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription,
					TbxLogEventTypeEnum.SETTINGS, "toolbox.technical.exception",
					TbxComTagEnum.TBX_BFF,
					HTTP_CHECK_RESSOURCE);
			// The I/O failure and the URI syntax failure below both map to the same generic
			// message key; only the log description tells them apart.
			throw new ToolboxException("toolbox.technical.error");
		} catch (URISyntaxException e) {
			logger.error("URI syntax error : " , e);
			String logDescription ="URI syntax error  : " + e.getMessage();
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription,
					TbxLogEventTypeEnum.SETTINGS, "toolbox.technical.exception",
					TbxComTagEnum.TBX_BFF,
					HTTP_CHECK_RESSOURCE);
			throw new ToolboxException("toolbox.technical.error");
		}
	}
	
	@Override
	public long getResourceContentLength(URL url) throws ToolboxException {
		logger.info("Check content length of resource : {}", url);
		// Each call issues a fresh HEAD request, so a 407 or an I/O failure surfaces as
		// ToolboxException before any header is read.
		HttpResponse response = this.checkResource(url);
		return getContentLength(response);
	}
	
	/**
	 * Only a header named exactly Content-Length matches. Without one the result is -1, which
	 * callers must tell apart from a real size. Example: 'Content-Length: 2048' gives 2048.
	 */
	private long getContentLength(HttpResponse response) {
		logger.info("Searching content-length header ...");
		for (Header header : response.getAllHeaders()) {
			if (header.getName().equals(HttpHeaders.CONTENT_LENGTH)) {
				logger.info("Content-Length found : {}", header.getValue());
				return Long.valueOf(header.getValue());

			}
		}
		logger.warn("Content length not found !");
		return -1;
	}

	

}
