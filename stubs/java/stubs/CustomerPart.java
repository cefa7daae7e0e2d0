package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;

import com.callemex.toolbox.customer.model.BffErrorCase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the customer toolbox's BFF ({@code /bff/<region>/updates}, {@code /bff/<region>/packages/map}) and for
 * the blob store of its map packages ({@code /files/customer/...}).
 * <p>
 * Data: {@code customer.json}. Its {@code updates} each name a campaign ({@code FULL MAP UPDATE} or
 * {@code PARTIAL MAP UPDATE}), the update fields the BFF sends, and {@code files} (path inside the package: size in
 * bytes). Its {@code vehicles} each have a VIN, the region that knows it, the available map size, the ids of the
 * updates offered and, optionally, the USB stick file ({@code usbConfig}) whose fingerprint identifies the vehicle.
 * At start the packages are built with their real checksums: a full map is a {@code .tar} holding its files,
 * {@code files.chk} ({@code <sha256> <path>} lines) and {@code <name>.meta.xml}; a partial map is an ISO 9660
 * {@code .ISO}. A package request for partial maps also gets {@code ACTIONS.JSON} and {@code CHECKSUM.MD5}
 * ({@code <md5> packages/<path>} lines, the layout on the stick).
 */
public class CustomerPart implements Part {

	private static final Set<String> REGIONS = Set.of("emea", "ru", "latam", "asia", "cndra", "us", "korea");
	private static final String FULL = "FULL MAP UPDATE";
	private static final String PARTIAL = "PARTIAL MAP UPDATE";
	/** 2024-01-01 00:00:00 GMT. */

	private final Map<String, ObjectNode> updates = new LinkedHashMap<>();
	private final Map<String, SortedMap<String, byte[]>> contents = new LinkedHashMap<>();
	private final Map<String, String> packageNames = new LinkedHashMap<>();
	private final List<JsonNode> vehicles = new ArrayList<>();
	private final Map<String, String> fingerprints = new LinkedHashMap<>();
	/** Files served under /files/customer/, by the rest of their path. */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private BackendStub stub;

	@Override
	public void register(BackendStub stub, ServerBootstrap server) throws Exception {
		this.stub = stub;
		JsonNode data = BackendStub.JSON.readTree(new File(stub.dataDir(), "customer.json"));
		for (JsonNode update : data.get("updates")) {
			// the update as the BFF sends it, with its campaign kept until then
			ObjectNode answer = update.deepCopy();
			answer.remove("files");
			SortedMap<String, byte[]> content = new TreeMap<>();
			update.get("files").fields().forEachRemaining(file -> content.put(file.getKey(), Packages.fill(file.getKey(), file.getValue().asInt())));
			String name = update.get("name").asText();
			boolean full = FULL.equals(update.get("campaign").asText());
			String fileName = full ? name + ".tar" : name + ".ISO";
			byte[] bytes = full ? Packages.mapTar(name, content, " ") : IsoImage.build(name.length() > 32 ? name.substring(0, 32) : name, content);
			files.put(fileName, bytes);
			answer.put("size", bytes.length);
			answer.put("checksum", BackendStub.hex("MD5", bytes));
			updates.put(update.get("updateId").asText(), answer);
			contents.put(update.get("updateId").asText(), content);
			packageNames.put(update.get("updateId").asText(), fileName);
		}
		for (JsonNode vehicle : data.get("vehicles")) {
			vehicles.add(vehicle);
			if (vehicle.hasNonNull("usbConfig")) {
				List<String> lines = Files.readAllLines(new File(stub.dataDir(), vehicle.get("usbConfig").asText()).toPath(), StandardCharsets.UTF_8);
				fingerprints.put(vehicle.get("vin").asText(), Base64.getEncoder().encodeToString(String.join("", lines).getBytes(StandardCharsets.UTF_8)));
			}
		}
		server.registerHandler("/bff/*", this::bff);
		server.registerHandler("/files/customer/*", (request, response, context) -> {
			byte[] file = files.get(BackendStub.path(request).substring("/files/customer/".length()));
			if (file == null) {
				response.setStatusCode(404);
			} else {
				BackendStub.sendBytes(request, response, file, "application/octet-stream");
			}
		});
	}

	private void bff(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		String[] parts = BackendStub.path(request).split("/", 4);
		if (parts.length < 4 || !REGIONS.contains(parts[2])) {
			response.setStatusCode(404);
			return;
		}
		String region = parts[2];
		String method = BackendStub.method(request);
		if ("updates".equals(parts[3]) && "HEAD".equals(method)) {
			response.setStatusCode(200);
		} else if (!"POST".equals(method) || !("updates".equals(parts[3]) || "packages/map".equals(parts[3]))) {
			response.setStatusCode("updates".equals(parts[3]) || "packages/map".equals(parts[3]) ? 405 : 404);
		} else if (request.getFirstHeader("Authorization") == null || !request.getFirstHeader("Authorization").getValue().startsWith("Basic ")) {
			BackendStub.sendJson(response, 401, error("401", "Unauthorized"));
		} else {
			JsonNode body = BackendStub.JSON.readTree(BackendStub.body(request));
			JsonNode vehicle = findVehicle(body.path("vin").asText(null), body.path("fingerPrint").asText(null), region);
			if (vehicle == null) {
				BackendStub.sendJson(response, 400, error(BffErrorCase.UNKNOWN_VIN.getCode(), "Unknown VIN"));
			} else if ("updates".equals(parts[3])) {
				updates(response, vehicle);
			} else {
				packages(response, vehicle, body.path("updates"));
			}
		}
	}

	private JsonNode findVehicle(String vin, String fingerprint, String region) {
		for (JsonNode vehicle : vehicles) {
			String known = vehicle.get("vin").asText();
			if (region.equals(vehicle.get("region").asText())
					&& (known.equals(vin) || vin == null && fingerprint != null && fingerprint.equals(fingerprints.get(known)))) {
				return vehicle;
			}
		}
		return null;
	}

	private void updates(HttpResponse response, JsonNode vehicle) throws IOException {
		Map<String, List<JsonNode>> campaigns = new LinkedHashMap<>();
		for (JsonNode id : vehicle.get("updates")) {
			ObjectNode update = updates.get(id.asText()).deepCopy();
			campaigns.computeIfAbsent(update.remove("campaign").asText(), c -> new ArrayList<>()).add(update);
		}
		if (campaigns.isEmpty()) {
			response.setStatusCode(204);
			return;
		}
		List<Map<String, Object>> list = new ArrayList<>();
		campaigns.forEach((id, campaignUpdates) -> list.add(map("id", id, "updates", campaignUpdates)));
		BackendStub.sendJson(response, 200,
				map("availableMapSize", vehicle.get("availableMapSize").asLong(), "campaigns", list, "ok", true, "vin", vehicle.get("vin").asText()));
	}

	private void packages(HttpResponse response, JsonNode vehicle, JsonNode ids) throws IOException {
		List<String> offered = new ArrayList<>();
		vehicle.get("updates").forEach(id -> offered.add(id.asText()));
		List<Map<String, Object>> updateFiles = new ArrayList<>();
		List<String> partials = new ArrayList<>();
		for (JsonNode id : ids) {
			if (!offered.contains(id.asText())) {
				BackendStub.sendJson(response, 400, error("INVALID_UPDATE", "Update " + id.asText() + " is not offered to this vehicle"));
				return;
			}
			updateFiles.add(updateFile(id.asText(), packageNames.get(id.asText())));
			if (PARTIAL.equals(updates.get(id.asText()).get("campaign").asText())) {
				partials.add(id.asText());
			}
		}
		if (updateFiles.isEmpty()) {
			response.setStatusCode(204);
			return;
		}
		if (!partials.isEmpty()) {
			String folder = BackendStub.hex("MD5", String.join(",", partials).getBytes(StandardCharsets.UTF_8)).substring(0, 12);
			List<Map<String, Object>> actions = new ArrayList<>();
			StringBuilder checksums = new StringBuilder();
			for (String id : partials) {
				JsonNode specifics = updates.get(id).path("mapSpecifics");
				actions.add(map("updateId", id, "action", specifics.path("action").asText(), "countryId", specifics.path("countryId").asText(),
						"package", packageNames.get(id)));
				contents.get(id).forEach((path, bytes) -> checksums.append(BackendStub.hex("MD5", bytes)).append(" packages/").append(path).append('\n'));
			}
			files.put(folder + "/ACTIONS.JSON", BackendStub.JSON.writeValueAsBytes(map("vin", vehicle.get("vin").asText(), "actions", actions)));
			files.put(folder + "/CHECKSUM.MD5", checksums.toString().getBytes(StandardCharsets.UTF_8));
			updateFiles.add(updateFile("ACTIONS.JSON", folder + "/ACTIONS.JSON"));
			updateFiles.add(updateFile("CHECKSUM.MD5", folder + "/CHECKSUM.MD5"));
		}
		BackendStub.sendJson(response, 200, map("updateFiles", updateFiles));
	}

	private Map<String, Object> updateFile(String id, String file) {
		return map("update_Id", id, "downloadUrl", stub.baseUrl() + "/files/customer/" + file);
	}

	private static Map<String, Object> error(String code, String message) {
		return map("errorCode", code, "errorMessage", message);
	}

	/**
	 * A JSON object keeping the order of its keys.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
