package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.dealer.Idp;

/**
 * Stand-in for the dealer toolbox's servers: the VCPS API ({@code /vcps}), the R-Box file server ({@code /rbox/}),
 * R2D2 ({@code POST /r2d2/urls} and the signed file URLs it gives, {@code /r2d2/blob/<signature>/r2d2-drl-ope/<path>})
 * and, through {@link Idp}, the sign-in server ({@code /idp/...}).
 * <p>
 * Data: {@code dealer/dealer.json}. {@code rbox.packages} are the R-Box files, built at start with real checksums
 * from their {@code path} and content: a {@code .tar} (full map) holds its {@code files}, {@code <name>.meta.xml} and
 * {@code files.chk} ({@code <sha256>  <path>} lines); an {@code .iso} (multimedia software, ISO 9660) holds the flash
 * items of its {@code modules}, {@code bosch.xml} listing them with their SHA-256 and {@code alliance.xml} naming
 * {@code bosch.xml} with its SHA-256; a {@code .zip} (CCS2, OTS) holds its {@code files}. Every folder of the R-Box
 * answers {@code productcatalog.xml}, listing the SHA-256 of every file below it. {@code vehicles} each have a VIN,
 * a {@code country} (informative: the VCPS API gets no country), a {@code ccsType} and {@code campaigns} with the
 * update fields the VCPS API sends ({@code updateSize} is the size of the R-Box file); an IVC campaign has a
 * {@code generationTime} in seconds, may be {@code locked} (403) and its update's {@code files} make the
 * {@code rb_update_*.zip} package, served by {@code GET /vcps/packages/<generation id>/<name>} with
 * {@code Content-MD5} once the generation time has passed. Every other VCPS call but {@code ping} needs the
 * {@code apikey} of the data set and an {@code Authorization: Bearer <access token>} from the sign-in stand-in; R2D2 needs {@code apiKey} and a token of a
 * user with the DTB_CLOUD role. Upload reports are kept in memory ({@link #reports()}).
 */
public class DealerPart implements Part {

	/** 2026-01-01 00:00:00 GMT, the date of every archive entry. */
	private static final long FIXED_DATE = 1767225600000L;
	private static final String CATALOG = "productcatalog.xml";
	private static final String CLOUD_BUCKET = "r2d2-drl-ope/";
	private static final int SEGMENT_LENGTH = 1048576;

	/** R-Box files by path. */
	private final SortedMap<String, byte[]> rbox = new TreeMap<>();
	private final Map<String, JsonNode> vehicles = new LinkedHashMap<>();
	/** IVC packages by VIN + "/" + campaign id. */
	private final Map<String, byte[]> ivcPackages = new LinkedHashMap<>();
	private final Map<String, Generation> generations = new ConcurrentHashMap<>();
	private final List<JsonNode> reports = new ArrayList<>();
	private final String signingKey = UUID.randomUUID().toString();
	private BackendStub stub;
	private JsonNode data;
	private Idp idp;

	@Override
	public void register(BackendStub stub, ServerBootstrap server) throws Exception {
		this.stub = stub;
		data = BackendStub.JSON.readTree(new File(stub.dataDir(), "dealer/dealer.json"));
		for (JsonNode item : data.get("rbox").get("packages")) {
			String path = item.get("path").asText();
			String name = path.substring(path.lastIndexOf('/') + 1);
			String base = name.substring(0, name.lastIndexOf('.'));
			if (path.endsWith(".tar")) {
				rbox.put(path, Packages.mapTar(base, files(item.get("files")), "  "));
			} else if (path.endsWith(".iso")) {
				rbox.put(path, iviPackage(item));
			} else {
				rbox.put(path, zip(files(item.get("files"))));
			}
		}
		for (JsonNode vehicle : data.get("vehicles")) {
			vehicles.put(vehicle.get("vin").asText(), vehicle);
			for (JsonNode campaign : vehicle.get("campaigns")) {
				JsonNode update = campaign.path("updates").path(0);
				if (update.has("files")) {
					SortedMap<String, byte[]> files = files(update.get("files"));
					files.put("vin.txt", (vehicle.get("vin").asText() + "\n").getBytes(StandardCharsets.UTF_8));
					ivcPackages.put(vehicle.get("vin").asText() + "/" + campaign.get("campaignId").asText(), zip(files));
				}
			}
		}
		idp = new Idp(data);
		idp.register(stub, server);
		server.registerHandler("/vcps/*", this::vcps);
		server.registerHandler("/rbox/*", (request, response, context) -> rboxFile(request, response, BackendStub.path(request).substring("/rbox/".length())));
		server.registerHandler("/r2d2/*", this::r2d2);
	}

	/**
	 * @return the upload reports received so far, each the request's {@code attributes} plus {@code vin}
	 */
	public List<JsonNode> reports() {
		synchronized (reports) {
			return new ArrayList<>(reports);
		}
	}

	/**
	 * @return the sign-in stand-in
	 */
	public Idp idp() {
		return idp;
	}

	// ---------------------------------------------------------------- VCPS

	private void vcps(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		String[] parts = BackendStub.path(request).substring("/vcps/".length()).split("/");
		String method = BackendStub.method(request);
		if (parts.length == 1 && "ping".equals(parts[0])) {
			String query = request.getRequestLine().getUri();
			if (query.contains("apikey=" + data.get("vcpsApiKey").asText())) {
				BackendStub.sendJson(response, 200, Map.of("pong", Map.of("API_STATUS", "OK", "MIDDLE_STATUS", "OK")));
			} else {
				BackendStub.sendJson(response, 401, errors("401", "Invalid API key"));
			}
			return;
		}
		if (parts.length == 3 && "packages".equals(parts[0])) {
			Generation generation = generations.get(parts[1]);
			if (generation != null && generation.fileName.equals(parts[2]) && generation.readyAt <= System.currentTimeMillis()) {
				BackendStub.sendBytes(request, response, ivcPackages.get(generation.vin + "/" + generation.campaignId), "application/zip");
			} else {
				response.setStatusCode(404);
			}
			return;
		}
		if (!authorized(request, response)) {
			return;
		}
		if (parts.length == 3 && "cars".equals(parts[0]) && "POST".equals(method)) {
			JsonNode vehicle = vehicles.get(parts[1]);
			JsonNode attributes = BackendStub.JSON.readTree(BackendStub.body(request)).path("data").path("attributes");
			if (vehicle == null) {
				BackendStub.sendJson(response, 404, errors("404", "Vehicle " + parts[1] + " not found"));
			} else if ("update-list".equals(parts[2])) {
				updateList(response, vehicle);
			} else if ("upload-report".equals(parts[2])) {
				uploadReport(response, vehicle, attributes);
			} else if ("update-generation".equals(parts[2])) {
				updateGeneration(response, vehicle, attributes);
			} else {
				response.setStatusCode(404);
			}
		} else if (parts.length == 2 && "vehicle-packages".equals(parts[0]) && "GET".equals(method)) {
			vehiclePackages(response, parts[1]);
		} else {
			response.setStatusCode(404);
		}
	}

	private boolean authorized(HttpRequest request, HttpResponse response) throws IOException {
		Header apiKey = request.getFirstHeader("apikey");
		if (apiKey == null || !data.get("vcpsApiKey").asText().equals(apiKey.getValue())) {
			BackendStub.sendJson(response, 401, errors("401", "Invalid API key"));
			return false;
		}
		if (idp.user(bearer(request)) == null) {
			BackendStub.sendJson(response, 401, errors("401", "Invalid or expired access token"));
			return false;
		}
		return true;
	}

	private void updateList(HttpResponse response, JsonNode vehicle) throws IOException {
		List<Map<String, Object>> campaigns = new ArrayList<>();
		for (JsonNode campaign : vehicle.get("campaigns")) {
			List<ObjectNode> updates = new ArrayList<>();
			for (JsonNode update : campaign.get("updates")) {
				ObjectNode answer = update.deepCopy();
				answer.remove("files");
				answer.put("updateSize", updateSize(vehicle, campaign, update));
				updates.add(answer);
			}
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("campaignId", campaign.get("campaignId").asText());
			answer.put("campaignName", campaign.get("campaignName").asText());
			answer.put("updates", updates);
			campaigns.add(answer);
		}
		Map<String, Object> attributes = new LinkedHashMap<>();
		attributes.put("vin", vehicle.get("vin").asText());
		attributes.put("ccsType", vehicle.get("ccsType").asInt());
		attributes.put("updateCampaigns", campaigns);
		BackendStub.sendJson(response, 200, Map.of("data", data("UpdatesList", vehicle.get("vin").asText(), attributes)));
	}

	/**
	 * Size of the file an update stands for: the IVC package, the R-Box file at {@code updatePath}, or for CCS2 the
	 * R-Box file {@code <repository>/FULL_SW/<updateId>.zip}; 0 when it is not on the R-Box.
	 */
	private long updateSize(JsonNode vehicle, JsonNode campaign, JsonNode update) {
		byte[] ivc = ivcPackages.get(vehicle.get("vin").asText() + "/" + campaign.get("campaignId").asText());
		if (update.has("files") && ivc != null) {
			return ivc.length;
		}
		if (vehicle.get("ccsType").asInt() == 2) {
			String suffix = "/FULL_SW/" + update.get("updateId").asText() + ".zip";
			return rbox.entrySet().stream().filter(file -> file.getKey().endsWith(suffix)).mapToLong(file -> file.getValue().length).findFirst().orElse(0);
		}
		byte[] file = rbox.get(update.path("updatePath").asText());
		return file == null ? 0 : file.length;
	}

	private void uploadReport(HttpResponse response, JsonNode vehicle, JsonNode attributes) throws IOException {
		String result = attributes.path("updateResult").asText();
		if (!"OK".equals(result) && !"KO".equals(result) || attributes.path("campaignId").asText().isEmpty()) {
			BackendStub.sendJson(response, 400, errors("400", "updateResult must be OK or KO and campaignId is required"));
			return;
		}
		ObjectNode report = attributes.deepCopy();
		report.put("vin", vehicle.get("vin").asText());
		synchronized (reports) {
			reports.add(report);
		}
		ObjectNode answer = report.deepCopy();
		answer.remove("campaignId");
		answer.put("updateIdDetail", attributes.get("campaignId").asText());
		BackendStub.sendJson(response, 200, Map.of("data", data("UploadReport", UUID.randomUUID().toString(), answer)));
	}

	private void updateGeneration(HttpResponse response, JsonNode vehicle, JsonNode attributes) throws IOException {
		String campaignId = attributes.path("campaignId").asText();
		JsonNode campaign = null;
		for (JsonNode candidate : vehicle.get("campaigns")) {
			if (candidate.get("campaignId").asText().equals(campaignId)) {
				campaign = candidate;
			}
		}
		String vin = vehicle.get("vin").asText();
		if (campaign == null || !ivcPackages.containsKey(vin + "/" + campaignId)) {
			BackendStub.sendJson(response, 404, errors("404", "No IVC campaign " + campaignId + " for " + vin));
			return;
		}
		if (campaign.path("locked").asBoolean()) {
			BackendStub.sendJson(response, 403, errors("403", "Vehicle campaign locked"));
			return;
		}
		Generation generation = new Generation();
		generation.vin = vin;
		generation.campaignId = campaignId;
		String updateId = campaign.get("updates").get(0).get("updateId").asText();
		generation.fileName = updateId.substring(updateId.lastIndexOf('/') + 1);
		int generationTime = campaign.path("generationTime").asInt();
		generation.readyAt = System.currentTimeMillis() + generationTime * 1000L;
		String id = UUID.randomUUID().toString();
		generations.put(id, generation);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("vin", vin);
		answer.put("callerType", attributes.path("callerType").asText());
		answer.put("campaignId", campaignId);
		answer.put("generationTime", generationTime);
		BackendStub.sendJson(response, 200, Map.of("data", data("UpdateGeneration", id, answer)));
	}

	private void vehiclePackages(HttpResponse response, String id) throws IOException {
		Generation generation = generations.get(id);
		if (generation == null) {
			BackendStub.sendJson(response, 404, errors("404", "Package " + id + " not found"));
			return;
		}
		boolean ready = generation.readyAt <= System.currentTimeMillis();
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("vin", generation.vin);
		answer.put("downloadUrl", ready ? stub.baseUrl() + "/vcps/packages/" + id + "/" + generation.fileName : "");
		answer.put("message", ready ? "Package ready" : "Package generation in progress");
		BackendStub.sendJson(response, 200, Map.of("data", data("VehiclePackages", id, answer)));
	}

	// ---------------------------------------------------------------- R-Box and R2D2

	private void rboxFile(HttpRequest request, HttpResponse response, String path) throws IOException {
		String method = BackendStub.method(request);
		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			response.setStatusCode(405);
			return;
		}
		byte[] file = rbox.containsKey(path) ? rbox.get(path) : catalog(path);
		if (file == null) {
			response.setStatusCode(404);
		} else {
			BackendStub.sendBytes(request, response, file, path.endsWith(".xml") ? "application/xml" : "application/octet-stream");
		}
	}

	/**
	 * {@code <folder>/productcatalog.xml}: every file below the folder with its SHA-256, or null when the folder has
	 * no files.
	 */
	private byte[] catalog(String path) {
		if (!path.equals(CATALOG) && !path.endsWith("/" + CATALOG)) {
			return null;
		}
		String folder = path.substring(0, path.length() - CATALOG.length());
		StringBuilder files = new StringBuilder();
		rbox.forEach((file, content) -> {
			if (file.startsWith(folder)) {
				files.append("        <file>\n          <filename>").append(file.substring(file.lastIndexOf('/') + 1))
						.append("</filename>\n          <checksum>").append(BackendStub.hex("SHA-256", content).toUpperCase())
						.append("</checksum>\n        </file>\n");
			}
		});
		if (files.length() == 0) {
			return null;
		}
		String ref = folder.isEmpty() ? "/" : folder.substring(0, folder.length() - 1);
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>\n  <productList>\n    <productItem>\n      <Ref>" + ref
				+ "</Ref>\n      <fileList>\n" + files + "      </fileList>\n    </productItem>\n  </productList>\n  <lastUpdateDate>"
				+ data.get("rbox").get("catalogDate").asText() + "</lastUpdateDate>\n</catalog>\n").getBytes(StandardCharsets.UTF_8);
	}

	private void r2d2(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		String path = BackendStub.path(request);
		if (path.startsWith("/r2d2/blob/")) {
			String[] parts = path.substring("/r2d2/blob/".length()).split("/", 2);
			String file = parts.length == 2 && parts[1].startsWith(CLOUD_BUCKET) ? parts[1].substring(CLOUD_BUCKET.length()) : null;
			if (file == null || !parts[0].equals(signature(file))) {
				response.setStatusCode(403);
			} else {
				rboxFile(request, response, file);
			}
			return;
		}
		if (!"/r2d2/urls".equals(path) || !"POST".equals(BackendStub.method(request))) {
			response.setStatusCode(404);
			return;
		}
		Header apiKey = request.getFirstHeader("apiKey");
		JsonNode user = idp.user(bearer(request));
		if (apiKey == null || !data.get("r2d2ApiKey").asText().equals(apiKey.getValue())) {
			BackendStub.sendJson(response, 401, Map.of("errors", List.of(Map.of("errorMessage", "Invalid API key"))));
			return;
		}
		if (user == null || !user.get("roles").toString().contains("\"DTB_CLOUD\"")) {
			BackendStub.sendJson(response, 403, Map.of("errors", List.of(Map.of("errorMessage", "Cloud access denied"))));
			return;
		}
		String file = BackendStub.JSON.readTree(BackendStub.body(request)).path("fileNames").asText().trim();
		file = file.startsWith("/") ? file.substring(1) : file;
		if (rbox.containsKey(file) || catalog(file) != null) {
			String url = stub.baseUrl() + "/r2d2/blob/" + signature(file) + "/" + CLOUD_BUCKET + file;
			BackendStub.sendJson(response, 200, Map.of("urls", List.of(Map.of("url", Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8))))));
		} else {
			BackendStub.sendJson(response, 200, Map.of("urls", List.of(Map.of("message", "File not found: " + file))));
		}
	}

	private String signature(String file) {
		return BackendStub.hex("SHA-256", (signingKey + file).getBytes(StandardCharsets.UTF_8)).substring(0, 32);
	}

	private static String bearer(HttpRequest request) {
		Header authorization = request.getFirstHeader("Authorization");
		return authorization == null || !authorization.getValue().startsWith("Bearer ") ? null : authorization.getValue().substring("Bearer ".length());
	}

	private static Map<String, Object> data(String type, String id, Object attributes) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("type", type);
		data.put("id", id);
		data.put("attributes", attributes);
		return data;
	}

	private static Map<String, Object> errors(String code, String message) {
		return Map.of("errors", List.of(Map.of("errorCode", code, "errorMessage", message)));
	}

	// ---------------------------------------------------------------- packages

	private static SortedMap<String, byte[]> files(JsonNode sizes) {
		SortedMap<String, byte[]> files = new TreeMap<>();
		sizes.fields().forEachRemaining(file -> files.put(file.getKey(), Packages.fill(file.getKey(), file.getValue().asInt())));
		return files;
	}

	/**
	 * Multimedia software package: an ISO 9660 image with the flash items, {@code bosch.xml}
	 * (RELEASE/DEVICE/MODULE/SUBMODULE/FLASH_ITEMS/FLASH_ITEM with FILENAME and CKSUM) and {@code alliance.xml}
	 * (ALLIANCE_VERSION_NAME and FILE with NAME, DIGEST, DIGEST_TYPE of {@code bosch.xml}).
	 */
	private static byte[] iviPackage(JsonNode item) {
		SortedMap<String, byte[]> image = new TreeMap<>();
		StringBuilder bosch = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<BOSCH_XML>\n  <RELEASE>\n    <DEVICE>\n");
		item.get("modules").fields().forEachRemaining(module -> {
			bosch.append("      <MODULE>\n        <NAME>").append(module.getKey()).append("</NAME>\n        <SUBMODULE>\n          <FLASH_ITEMS>\n");
			files(module.getValue()).forEach((path, content) -> {
				image.put(path, content);
				bosch.append("            <FLASH_ITEM>\n              <FILENAME>").append(path).append("</FILENAME>\n              <CKSUM>\n")
						.append("                <SIZE>").append(content.length).append("</SIZE>\n                <TYPE>sha256</TYPE>\n")
						.append("                <SEGLEN>").append(SEGMENT_LENGTH).append("</SEGLEN>\n                <VAL>")
						.append(BackendStub.hex("SHA-256", content)).append("</VAL>\n              </CKSUM>\n            </FLASH_ITEM>\n");
			});
			bosch.append("          </FLASH_ITEMS>\n        </SUBMODULE>\n      </MODULE>\n");
		});
		bosch.append("    </DEVICE>\n  </RELEASE>\n</BOSCH_XML>\n");
		byte[] boschXml = bosch.toString().getBytes(StandardCharsets.UTF_8);
		String version = item.get("version").asText();
		image.put("bosch.xml", boschXml);
		image.put("alliance.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ALLIANCE_XML>\n  <ALLIANCE_VERSION_NAME>" + version
				+ "</ALLIANCE_VERSION_NAME>\n  <FILE>\n    <NAME>bosch.xml</NAME>\n    <DIGEST>" + BackendStub.hex("SHA-256", boschXml)
				+ "</DIGEST>\n    <DIGEST_TYPE>sha256</DIGEST_TYPE>\n  </FILE>\n</ALLIANCE_XML>\n").getBytes(StandardCharsets.UTF_8));
		return IsoImage.build(version.length() > 32 ? version.substring(0, 32) : version, image);
	}

	private static byte[] zip(SortedMap<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				ZipEntry entry = new ZipEntry(file.getKey());
				entry.setTime(FIXED_DATE);
				zip.putNextEntry(entry);
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static final class Generation {
		private String vin;
		private String campaignId;
		private String fileName;
		private long readyAt;
	}
}
