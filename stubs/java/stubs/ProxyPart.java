package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for an HTTP proxy that demands credentials, on the stand-in's own port: a client configured with the proxy
 * 127.0.0.1:&lt;port&gt; sends its requests with an absolute URI ({@code GET http://host/path}), which httpcore's server
 * hands to the handler registered for {@code http://*} (the ordinary handlers only match paths starting with
 * {@code /}). Without {@code Proxy-Authorization: Basic} of {@link #USER}:{@link #PASSWORD} the answer is 407 with
 * {@code Proxy-Authenticate}; with it the request is forwarded to the stand-in itself (the path and query of the URI)
 * and its answer is passed back.
 */
public class ProxyPart implements Part {

	/** The proxy user name. */
	public static final String USER = "proxy-user";
	/** The proxy password. */
	public static final String PASSWORD = "proxy-secret";

	private static final Set<String> HOP_HEADERS = Set.of("host", "proxy-authorization", "proxy-connection", "connection", "keep-alive",
			"content-length", "transfer-encoding");

	private BackendStub stub;

	@Override
	public void register(BackendStub stub, ServerBootstrap server) {
		this.stub = stub;
		server.registerHandler("http://*", this::proxy);
	}

	private void proxy(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		Header credentials = request.getFirstHeader("Proxy-Authorization");
		if (credentials == null || !expected.equals(credentials.getValue().trim())) {
			response.setHeader("Proxy-Authenticate", "Basic realm=\"BackendStub proxy\"");
			BackendStub.sendText(response, 407, "text/plain", "Proxy authentication required");
			return;
		}
		URI target = URI.create(request.getRequestLine().getUri());
		RequestBuilder forward = RequestBuilder.create(BackendStub.method(request)).setUri(stub.baseUrl() + target.getRawPath()
				+ (target.getRawQuery() == null ? "" : "?" + target.getRawQuery()));
		for (Header header : request.getAllHeaders()) {
			if (!HOP_HEADERS.contains(header.getName().toLowerCase())) {
				forward.addHeader(header);
			}
		}
		if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
			forward.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity())));
		}
		try (CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().disableAutomaticRetries().disableContentCompression()
				.build(); CloseableHttpResponse answer = client.execute(forward.build())) {
			response.setStatusCode(answer.getStatusLine().getStatusCode());
			for (Header header : answer.getAllHeaders()) {
				if (!HOP_HEADERS.contains(header.getName().toLowerCase())) {
					response.addHeader(header);
				}
			}
			if (answer.getEntity() != null) {
				response.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(answer.getEntity())));
			} else if (answer.getFirstHeader("Content-Length") != null) {
				// a HEAD answer: the length without the body
				BasicHttpEntity entity = new BasicHttpEntity();
				entity.setContentLength(Long.parseLong(answer.getFirstHeader("Content-Length").getValue()));
				entity.setContent(new ByteArrayInputStream(new byte[0]));
				response.setEntity(entity);
			}
		}
	}
}
