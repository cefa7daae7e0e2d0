package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;

import jdk.security.jarsigner.JarSigner;

/**
 * Stand-in for the servers both toolboxes call: the connectivity check ({@code /connectivity}), the confirmation page
 * ({@code /confirmation/}), the telemetry event hub ({@code POST /eventhub/messages}), the auto-update blob
 * ({@code /autoupdate/<program>/BuildInfo.txt}, {@code BuildInfo17.txt} and the jar they name) and the language files
 * ({@code /languages/<program>/metadata.json} and the messages files it names).
 * <p>
 * Data: {@code autoupdate.properties} ({@code <program>.remote.version}, {@code <program>.min.version}),
 * {@code ../keys/autoupdate.p12} (signing key), {@code languages/<program>/languages.properties}
 * ({@code messages_<lang>.version}, {@code .legalUpdate}, {@code .legalCountriesUpdated}). A messages file is taken from
 * {@code languages/<program>/} when it is there, else from the program's own resources folder, so that the served file
 * holds every key the program reads.
 */
public class CommonPart implements Part {

	private static final String KEY_ALIAS = "alliance";
	private static final char[] KEY_PASSWORD = "changeit".toCharArray();
	private static final Map<String, String> PROGRAM_RESOURCES = Map.of(
			"customer", "002_com/src/main/resources",
			"dealer", "001_com/src/main/resources");

	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private final Properties versions = new Properties();
	private final Map<String, byte[]> jars = new ConcurrentHashMap<>();
	private BackendStub stub;
	private PrivateKey key;
	private CertPath certPath;

	@Override
	public void register(BackendStub stub, ServerBootstrap server) throws Exception {
		this.stub = stub;
		try (InputStream in = new FileInputStream(new File(stub.dataDir(), "autoupdate.properties"))) {
			versions.load(in);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(stub.dataDir(), "../keys/autoupdate.p12"))) {
			keyStore.load(in, KEY_PASSWORD);
		}
		key = (PrivateKey) keyStore.getKey(KEY_ALIAS, KEY_PASSWORD);
		certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(keyStore.getCertificateChain(KEY_ALIAS)));

		server.registerHandler("/connectivity*", (request, response, context) -> BackendStub.sendText(response, 200, "text/plain", "OK"));
		server.registerHandler("/confirmation*", (request, response, context) -> BackendStub.sendText(response, 200, "text/html",
				"<html><head><title>Confirmation</title></head><body><h1>Your update is ready</h1>"
						+ "<p>Plug the USB stick into your car to install it.</p></body></html>"));
		server.registerHandler("/eventhub/messages", (request, response, context) -> {
			if (!"POST".equals(BackendStub.method(request))) {
				response.setStatusCode(405);
				return;
			}
			events.add(BackendStub.body(request));
			response.setStatusCode(201);
		});
		server.registerHandler("/autoupdate/*", this::autoUpdate);
		server.registerHandler("/languages/*", this::languages);
	}

	/**
	 * @return the telemetry messages received so far (request bodies, in order)
	 */
	public List<String> events() {
		synchronized (events) {
			return new ArrayList<>(events);
		}
	}

	/**
	 * Sets the version the auto-update announces as the newest ({@code app.update.version}).
	 *
	 * @param program {@code customer} or {@code dealer}
	 * @param version e.g. {@code 9.0.0}
	 */
	public void setRemoteVersion(String program, String version) {
		versions.setProperty(program + ".remote.version", version);
	}

	/**
	 * Sets the lowest version the auto-update still allows ({@code app.version}).
	 *
	 * @param program {@code customer} or {@code dealer}
	 * @param version e.g. {@code 1.0.0}
	 */
	public void setMinVersion(String program, String version) {
		versions.setProperty(program + ".min.version", version);
	}

	private void autoUpdate(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		String[] parts = BackendStub.path(request).split("/");
		String remote = parts.length == 4 ? versions.getProperty(parts[2] + ".remote.version") : null;
		if (remote == null) {
			response.setStatusCode(404);
			return;
		}
		String program = parts[2];
		String jarName = program + "-" + remote + ".jar";
		try {
			byte[] jar = jars.computeIfAbsent(jarName, name -> signedJar(program, remote));
			if ("BuildInfo.txt".equals(parts[3]) || "BuildInfo17.txt".equals(parts[3])) {
				String text = "app.version=" + versions.getProperty(program + ".min.version") + "\n"
						+ "app.jar.name=" + jarName + "\n"
						+ "app.jar.checksum=" + BackendStub.hex("MD5", jar) + "\n"
						+ "app.update.version=" + remote + "\n";
				BackendStub.sendBytes(request, response, signedInfo(text.getBytes(StandardCharsets.UTF_8)), "application/octet-stream");
			} else if (jarName.equals(parts[3])) {
				BackendStub.sendBytes(request, response, jar, "application/java-archive");
			} else {
				response.setStatusCode(404);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * The BuildInfo file: a Java-serialised {@code List<byte[]>} of the text and its SHA256withRSA signature.
	 */
	private byte[] signedInfo(byte[] text) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(text);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ArrayList<>(Arrays.asList(text, signature.sign())));
		}
		return bytes.toByteArray();
	}

	/**
	 * A tiny jar standing for the new version, signed with the stand-in's key.
	 */
	private byte[] signedJar(String program, String version) {
		try {
			File unsigned = File.createTempFile("stub-", ".jar");
			try {
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
				try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(unsigned.toPath()), manifest)) {
					out.putNextEntry(new JarEntry("version.txt"));
					out.write((program + " " + version + "\n").getBytes(StandardCharsets.UTF_8));
				}
				ByteArrayOutputStream signed = new ByteArrayOutputStream();
				try (ZipFile in = new ZipFile(unsigned); OutputStream out = signed) {
					new JarSigner.Builder(key, certPath).digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA")
							.signerName("ALLIANCE").build().sign(in, out);
				}
				return signed.toByteArray();
			} finally {
				Files.delete(unsigned.toPath());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void languages(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		String[] parts = BackendStub.path(request).split("/");
		File folder = parts.length == 4 ? new File(stub.dataDir(), "languages/" + parts[2]) : null;
		File settings = folder == null ? null : new File(folder, "languages.properties");
		if (settings == null || !settings.isFile()) {
			response.setStatusCode(404);
			return;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(settings)) {
			properties.load(in);
		}
		Map<String, Object> metadata = new LinkedHashMap<>();
		for (String name : properties.stringPropertyNames()) {
			if (!name.endsWith(".version")) {
				continue;
			}
			String messages = name.substring(0, name.length() - ".version".length());
			byte[] content = messagesFile(folder, parts[2], messages + ".properties");
			if (content == null) {
				continue;
			}
			if ("metadata.json".equals(parts[3])) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("name", messages + ".properties");
				entry.put("version", Integer.parseInt(properties.getProperty(name).trim()));
				entry.put("md5", BackendStub.hex("MD5", content));
				entry.put("legalUpdate", Boolean.parseBoolean(properties.getProperty(messages + ".legalUpdate", "false").trim()));
				String countries = properties.getProperty(messages + ".legalCountriesUpdated", "").trim();
				entry.put("legalCountriesUpdated", countries.isEmpty() ? List.of() : Arrays.asList(countries.split("\\s*,\\s*")));
				metadata.put(messages, entry);
			} else if ((messages + ".properties").equals(parts[3])) {
				BackendStub.sendBytes(request, response, content, "text/plain; charset=UTF-8");
				return;
			}
		}
		if ("metadata.json".equals(parts[3])) {
			BackendStub.sendJson(response, 200, metadata);
		} else {
			response.setStatusCode(404);
		}
	}

	private byte[] messagesFile(File folder, String program, String fileName) throws IOException {
		File file = new File(folder, fileName);
		if (!file.isFile() && PROGRAM_RESOURCES.containsKey(program)) {
			file = new File(stub.dataDir(), "../../" + PROGRAM_RESOURCES.get(program) + "/" + fileName);
		}
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
