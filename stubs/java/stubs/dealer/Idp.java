package stubs.dealer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;

import stubs.BackendStub;

/**
 * Stand-in for the dealer toolbox's sign-in server (OAuth device flow): {@code POST /idp/device/authorize} (form
 * {@code client_id}, {@code scope}) starts a sign-in, the verification page {@code GET /idp/verify?user_code=...}
 * lets a user of the data set approve it and ends on {@code /idp/verify/done?code=...&state=...}, and
 * {@code POST /idp/token} (form {@code client_id}, {@code grant_type}, {@code device_code}) gives the tokens: an
 * opaque {@code access_token} and an {@code id_token} JWT carrying the user's {@code roles},
 * {@code entity_identifiers} and {@code userContext}. {@code HEAD /idp/device/authorize} answers 405 (POST only).
 * <p>
 * Data ({@code dealer/dealer.json}): {@code clientId}, {@code tokenLifetimeSeconds}, {@code users} and
 * {@code autoApproveUser} (when set, the verification page signs that user in by itself after two seconds; a
 * {@code user} query parameter picks another one).
 */
public class Idp {

	/** The only grant type the token endpoint takes. */
	public static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

	private static final long DEVICE_LIFETIME_SECONDS = 600;
	private static final String USER_CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ";

	private final SecureRandom random = new SecureRandom();
	private final Algorithm algorithm;
	private final Map<String, JsonNode> users = new LinkedHashMap<>();
	private final String clientId;
	private final long tokenLifetimeSeconds;
	private final String autoApproveUser;
	private final Map<String, Device> devicesByCode = new ConcurrentHashMap<>();
	private final Map<String, Device> devicesByUserCode = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private BackendStub stub;

	/**
	 * @param data the dealer data set
	 */
	public Idp(JsonNode data) {
		for (JsonNode user : data.get("users")) {
			users.put(user.get("login").asText(), user);
		}
		clientId = data.get("clientId").asText();
		tokenLifetimeSeconds = data.get("tokenLifetimeSeconds").asLong();
		autoApproveUser = data.path("autoApproveUser").asText("");
		byte[] secret = new byte[32];
		random.nextBytes(secret);
		algorithm = Algorithm.HMAC256(secret);
	}

	/**
	 * Registers the sign-in handlers.
	 *
	 * @param stub   the stand-in
	 * @param server the server being built
	 */
	public void register(BackendStub stub, ServerBootstrap server) {
		this.stub = stub;
		server.registerHandler("/idp/device/authorize", this::authorize);
		server.registerHandler("/idp/verify", this::verify);
		server.registerHandler("/idp/verify/done", (request, response, context) -> BackendStub.sendText(response, 200, "text/html",
				"<html><head><title>Signed in</title></head><body><h1>Device signed in</h1><p>You can close this window.</p></body></html>"));
		server.registerHandler("/idp/token", this::token);
	}

	/**
	 * The user signed in with an access token.
	 *
	 * @param accessToken the token
	 * @return the user of the data set, or null when the token is unknown or expired
	 */
	public JsonNode user(String accessToken) {
		Session session = accessToken == null ? null : sessions.get(accessToken);
		return session == null || session.expiresAt < System.currentTimeMillis() ? null : users.get(session.login);
	}

	private void authorize(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		if (!"POST".equals(BackendStub.method(request))) {
			response.setStatusCode(405);
			response.setHeader("Allow", "POST");
			return;
		}
		Map<String, String> form = form(BackendStub.body(request));
		if (!clientId.equals(form.get("client_id"))) {
			BackendStub.sendJson(response, 401, error("invalid_client", "Unknown client"));
			return;
		}
		Device device = new Device();
		device.deviceCode = UUID.randomUUID().toString();
		device.userCode = userCode();
		device.scope = form.getOrDefault("scope", "");
		device.expiresAt = System.currentTimeMillis() + DEVICE_LIFETIME_SECONDS * 1000;
		devicesByCode.put(device.deviceCode, device);
		devicesByUserCode.put(device.userCode, device);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("device_code", device.deviceCode);
		answer.put("user_code", device.userCode);
		answer.put("verification_uri", stub.baseUrl() + "/idp/verify");
		answer.put("verification_uri_complete", stub.baseUrl() + "/idp/verify?user_code=" + device.userCode);
		answer.put("expires_in", DEVICE_LIFETIME_SECONDS);
		answer.put("interval", 5);
		BackendStub.sendJson(response, 200, answer);
	}

	private void verify(HttpRequest request, HttpResponse response, HttpContext context) {
		Map<String, String> query = new LinkedHashMap<>();
		for (NameValuePair pair : URLEncodedUtils.parse(URI.create(request.getRequestLine().getUri()), StandardCharsets.UTF_8)) {
			query.put(pair.getName(), pair.getValue());
		}
		// A real device-flow server usually matches user codes ignoring case and the dash; this
		// stub needs the exact code it issued, dash and upper case included.
		Device device = devicesByUserCode.get(query.getOrDefault("user_code", ""));
		if (device == null || device.expiresAt < System.currentTimeMillis()) {
			BackendStub.sendText(response, 400, "text/html", "<html><body><h1>Unknown or expired code</h1></body></html>");
			return;
		}
		// No password is asked: naming any user of the data set in the query approves the device,
		// where a real sign-in server checks credentials.
		String login = query.get("user");
		if (login != null && users.containsKey(login)) {
			device.login = login;
			device.code = Long.toHexString(random.nextLong());
			response.setStatusCode(302);
			response.setHeader("Location", stub.baseUrl() + "/idp/verify/done?code=" + device.code + "&state=" + device.deviceCode.substring(0, 8));
			return;
		}
		StringBuilder page = new StringBuilder("<html><head><title>Sign in</title>");
		if (users.containsKey(autoApproveUser)) {
			page.append("<meta http-equiv=\"refresh\" content=\"2;url=/idp/verify?user_code=").append(device.userCode)
					.append("&amp;user=").append(autoApproveUser).append("\">");
		}
		page.append("</head><body><h1>Sign in</h1><p>Code ").append(device.userCode).append("</p>")
				.append("<form method=\"get\" action=\"/idp/verify\"><input type=\"hidden\" name=\"user_code\" value=\"")
				.append(device.userCode).append("\"><select name=\"user\">");
		for (JsonNode user : users.values()) {
			String userLogin = user.get("login").asText();
			page.append("<option value=\"").append(userLogin).append(userLogin.equals(autoApproveUser) ? "\" selected>" : "\">")
					.append(user.path("name").asText(userLogin)).append("</option>");
		}
		page.append("</select> <input type=\"submit\" value=\"Sign in\"></form></body></html>");
		BackendStub.sendText(response, 200, "text/html", page.toString());
	}

	private void token(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		if (!"POST".equals(BackendStub.method(request))) {
			response.setStatusCode(405);
			return;
		}
		Map<String, String> form = form(BackendStub.body(request));
		Device device = devicesByCode.get(form.getOrDefault("device_code", ""));
		if (!clientId.equals(form.get("client_id"))) {
			BackendStub.sendJson(response, 401, error("invalid_client", "Unknown client"));
		} else if (!DEVICE_CODE_GRANT.equals(form.get("grant_type"))) {
			BackendStub.sendJson(response, 400, error("unsupported_grant_type", "Only the device code grant is supported"));
		} else if (device == null || device.expiresAt < System.currentTimeMillis()) {
			BackendStub.sendJson(response, 400, error("expired_token", "The device code is unknown or expired"));
		} else if (device.login == null) {
			BackendStub.sendJson(response, 400, error("authorization_pending", "The user has not signed in yet"));
		} else {
			devicesByCode.remove(device.deviceCode);
			devicesByUserCode.remove(device.userCode);
			JsonNode user = users.get(device.login);
			Session session = new Session();
			session.login = device.login;
			session.expiresAt = System.currentTimeMillis() + tokenLifetimeSeconds * 1000;
			String accessToken = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			sessions.put(accessToken, session);
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("token_type", "Bearer");
			answer.put("expires_in", tokenLifetimeSeconds);
			answer.put("access_token", accessToken);
			answer.put("scope", device.scope);
			answer.put("id_token", idToken(user));
			BackendStub.sendJson(response, 200, answer);
		}
	}

	private String idToken(JsonNode user) {
		Date now = new Date();
		return JWT.create()
				.withIssuer(stub.baseUrl() + "/idp")
				.withSubject(user.get("login").asText())
				.withAudience(clientId)
				.withIssuedAt(now)
				.withExpiresAt(new Date(now.getTime() + tokenLifetimeSeconds * 1000))
				.withClaim("name", user.path("name").asText())
				.withClaim("preferred_username", user.get("login").asText())
				.withClaim("roles", strings(user.get("roles")))
				.withClaim("entity_identifiers", user.path("entityIdentifiers").asText())
				.withClaim("userContext", strings(user.get("userContext")))
				.sign(algorithm);
	}

	private String userCode() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			code.append(i == 4 ? "-" : "").append(USER_CODE_LETTERS.charAt(random.nextInt(USER_CODE_LETTERS.length())));
		}
		return code.toString();
	}

	private static List<String> strings(JsonNode array) {
		List<String> list = new ArrayList<>();
		array.forEach(value -> list.add(value.asText()));
		return list;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
			form.put(pair.getName(), pair.getValue());
		}
		return form;
	}

	private static Map<String, String> error(String error, String description) {
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("error", error);
		answer.put("error_description", description);
		return answer;
	}

	private static final class Device {
		private String deviceCode;
		private String userCode;
		private String scope;
		private long expiresAt;
		private String login;
		private String code;
	}

	private static final class Session {
		private String login;
		private long expiresAt;
	}
}
