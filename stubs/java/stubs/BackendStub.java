package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ConnectionClosedException;
import org.apache.http.ExceptionLogger;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.util.EntityUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the outside servers that the two toolboxes call (BFF, package files, telemetry event hub, auto-update,
 * language files, connectivity check and, through the dealer part, the dealer's servers), on 127.0.0.1. Every answer is
 * computed from the data set in {@code stubs/data} (or {@code -Dstubs.data}); nothing is a canned reply.
 * <p>
 * The server is httpcore's classic server and not the JDK's {@code HttpServer}: the programs compare header names
 * exactly ({@code "Content-MD5"}, {@code "Content-Length"}) and the JDK server rewrites them as {@code Content-md5}.
 * <p>
 * Start: {@code java -cp <test classes, classes, dependencies> stubs.BackendStub [port]} (default 18080), or
 * {@link #start(int)} and {@link #stop()} from a test.
 */
public class BackendStub {

	/** Port the programs' configuration points at. */
	public static final int DEFAULT_PORT = 18080;

	/** JSON mapper shared by the parts. */
	public static final ObjectMapper JSON = new ObjectMapper();

	/** The parts of the stand-in, each registering its own URL paths; each stand-in makes its own. */
	static final List<Supplier<Part>> PARTS = Arrays.asList(CommonPart::new, CustomerPart::new, DealerPart::new, ProxyPart::new);

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File dataDir;
	private final List<Part> parts = new ArrayList<>();
	private HttpServer server;
	private int port;

	private BackendStub(File dataDir) {
		this.dataDir = dataDir;
	}

	/**
	 * Starts the stand-in on 127.0.0.1 with the data set of {@code -Dstubs.data}, else {@code stubs/data} of the current
	 * folder.
	 *
	 * @param port the port, 0 for a free one
	 * @return the running stand-in
	 * @throws Exception when the data set cannot be read or the port is taken
	 */
	public static BackendStub start(int port) throws Exception {
		BackendStub stub = new BackendStub(new File(System.getProperty("stubs.data", "stubs/data")).getAbsoluteFile());
		ServerBootstrap bootstrap = ServerBootstrap.bootstrap()
				.setLocalAddress(InetAddress.getByName("127.0.0.1"))
				.setListenerPort(port)
				.setServerInfo("BackendStub")
				.setSocketConfig(SocketConfig.custom().setSoTimeout(30000).setSoReuseAddress(true).build())
				.setExceptionLogger(BackendStub::logException);
		for (Supplier<Part> supplier : PARTS) {
			Part part = supplier.get();
			part.register(stub, bootstrap);
			stub.parts.add(part);
		}
		stub.server = bootstrap.create();
		stub.server.start();
		stub.port = stub.server.getLocalPort();
		return stub;
	}

	/**
	 * Stops the stand-in.
	 */
	public void stop() {
		server.shutdown(1, TimeUnit.SECONDS);
	}

	/**
	 * @return the port the stand-in listens on
	 */
	public int port() {
		return port;
	}

	/**
	 * @return {@code http://127.0.0.1:<port>}, the start of every URL the stand-in hands out
	 */
	public String baseUrl() {
		return "http://127.0.0.1:" + port;
	}

	/**
	 * @return the data set folder
	 */
	public File dataDir() {
		return dataDir;
	}

	/**
	 * The part of the given type, for tests (telemetry, versions).
	 *
	 * @param type the part class
	 * @param <T>  the part type
	 * @return the registered part
	 */
	public <T extends Part> T part(Class<T> type) {
		return parts.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
	}

	/**
	 * @param request a request
	 * @return its decoded path, without the query
	 */
	public static String path(HttpRequest request) {
		return URI.create(request.getRequestLine().getUri()).getPath();
	}

	/**
	 * @param request a request
	 * @return its method in upper case
	 */
	public static String method(HttpRequest request) {
		return request.getRequestLine().getMethod().toUpperCase();
	}

	/**
	 * @param request a request
	 * @return its body as UTF-8 text, empty when it has none
	 * @throws IOException when the body cannot be read
	 */
	public static String body(HttpRequest request) throws IOException {
		if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
			return EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8);
		}
		return "";
	}

	/**
	 * Answers a JSON value.
	 *
	 * @param response the response
	 * @param status   the status code
	 * @param value    the value, written by {@link #JSON}
	 * @throws IOException when the value cannot be written
	 */
	public static void sendJson(HttpResponse response, int status, Object value) throws IOException {
		response.setStatusCode(status);
		response.setEntity(new ByteArrayEntity(JSON.writeValueAsBytes(value), ContentType.APPLICATION_JSON));
	}

	/**
	 * Answers a text.
	 *
	 * @param response    the response
	 * @param status      the status code
	 * @param contentType the content type, e.g. {@code text/html}
	 * @param text        the text, sent as UTF-8
	 */
	public static void sendText(HttpResponse response, int status, String contentType, String text) {
		response.setStatusCode(status);
		response.setEntity(new ByteArrayEntity(text.getBytes(StandardCharsets.UTF_8), ContentType.create(contentType, StandardCharsets.UTF_8)));
	}

	/**
	 * Answers a file's bytes to HEAD or GET, the way a blob store does: {@code Content-Length}, {@code Content-MD5}
	 * (Base64 of the MD5 of the whole file), {@code Accept-Ranges: bytes}; a {@code Range: bytes=N-[M]} asks for a part
	 * and gets 206 with {@code Content-Range}, a range past the end gets 416.
	 *
	 * @param request     the request
	 * @param response    the response
	 * @param data        the whole file
	 * @param contentType its content type
	 */
	public static void sendBytes(HttpRequest request, HttpResponse response, byte[] data, String contentType) {
		response.setHeader("Content-MD5", Base64.getEncoder().encodeToString(md5(data)));
		response.setHeader("Accept-Ranges", "bytes");
		ContentType type = ContentType.parse(contentType);
		Matcher range = request.getFirstHeader("Range") == null ? null : RANGE.matcher(request.getFirstHeader("Range").getValue().trim());
		if (range == null || !range.matches()) {
			response.setStatusCode(200);
			response.setEntity(new ByteArrayEntity(data, type));
			return;
		}
		long first = Long.parseLong(range.group(1));
		long last = range.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(range.group(2)), data.length - 1);
		if (first >= data.length || last < first) {
			response.setStatusCode(416);
			response.setHeader("Content-Range", "bytes */" + data.length);
			return;
		}
		response.setStatusCode(206);
		response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
		response.setEntity(new ByteArrayEntity(data, (int) first, (int) (last - first + 1), type));
	}

	/**
	 * @param data bytes
	 * @return their MD5
	 */
	public static byte[] md5(byte[] data) {
		return digest("MD5", data);
	}

	/**
	 * @param algorithm a JCA digest name
	 * @param data      bytes
	 * @return their digest as lower-case hex
	 */
	public static String hex(String algorithm, byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest(algorithm, data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void logException(Exception e) {
		if (!(e instanceof SocketTimeoutException || e instanceof ConnectionClosedException || e instanceof SocketException)) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the stand-in until the process is stopped.
	 *
	 * @param args optional port (default 18080)
	 * @throws Exception when it cannot start
	 */
	public static void main(String[] args) throws Exception {
		BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
		System.out.println("BackendStub listening on " + stub.baseUrl() + ", data " + stub.dataDir());
		Thread.currentThread().join();
	}
}
