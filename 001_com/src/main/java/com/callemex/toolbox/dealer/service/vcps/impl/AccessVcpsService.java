/*
 * Calls a remote vehicle update platform over HTTP for four operations: listing campaigns for a
 * VIN, uploading an update report, starting an update generation and fetching the vehicle packages
 * of a generation. Each operation builds headers from a live token and the configured API key,
 * wraps its attributes in a generic JSON:API-style payload, posts or gets it through the parent's
 * callWebService, then maps the body of a 200 response to a model through VcpsUtils. Non-200
 * statuses pass through special cases first and then through a shared status-to-message-key
 * mapping. A 502 body is parsed down to a partner error code or partner status code to choose the
 * message key. A separate ping probe reports whether the platform and its middle layer both answer
 * OK.
 */
package com.callemex.toolbox.dealer.service.vcps.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.callemex.toolbox.dealer.exception.CcsTypeNotSupportedException;
import com.callemex.toolbox.dealer.exception.VinNotFoundException;
import com.callemex.toolbox.dealer.model.UpdateGenerationModel;
import com.callemex.toolbox.dealer.model.UpdateReport;
import com.callemex.toolbox.dealer.model.VehiclePackageModel;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.dealer.model.vcps.request.GenericRequestPayload;
import com.callemex.toolbox.dealer.model.vcps.request.updategeneration.UpdateGenerationRequestAttributes;
import com.callemex.toolbox.dealer.model.vcps.request.updategeneration.UpdateGenerationRequestData;
import com.callemex.toolbox.dealer.model.vcps.request.updateslist.UpdatesListRequestAttributes;
import com.callemex.toolbox.dealer.model.vcps.request.updateslist.UpdatesListRequestData;
import com.callemex.toolbox.dealer.model.vcps.request.uploadreport.UploadReportRequestAttributes;
import com.callemex.toolbox.dealer.model.vcps.request.uploadreport.UploadReportRequestData;
import com.callemex.toolbox.dealer.model.vcps.response.updategeneration.UpdateGenerationResponsePayload;
import com.callemex.toolbox.dealer.model.vcps.response.updateslist.UpdatesListResponsePayload;
import com.callemex.toolbox.dealer.model.vcps.response.vehiclepackages.VehiclePackagesResponsePayload;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.vcps.IAccessVcpsService;
import com.callemex.toolbox.dealer.utils.VcpsUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.utils.JsonConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Strings;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

@Singleton
public class AccessVcpsService extends AbstractWs implements IAccessVcpsService {

	/**
	 * URL templates: the first %s takes baseURL() with its trailing slash removed, and the second
	 * takes the VIN or, for vehicle packages, the update-generation id.
	 */
	private static final String ENDPOINTS_UPDATE_LIST = "%s/cars/%s/update-list";
	private static final String ENDPOINTS_UPLOAD_REPORT = "%s/cars/%s/upload-report";
	private static final String ENDPOINTS_UPDATE_GENERATION = "%s/cars/%s/update-generation";
	private static final String ENDPOINTS_VEHICLE_PACKAGES = "%s/vehicle-packages/%s";
	private static final String VEHICLE = "vehicle";
	private static final String UPDATE = "update";
	private static final String PACKAGE = "package";
	/**
	 * Fallback ping body whose statuses are both KO, parsed when the ping does not return 200 so
	 * that case also yields false.
	 */
	private static final String FAILED_VCPS_RESPONSE = "{\"pong\": {\"API_STATUS\": \"KO\",\"MIDDLE_STATUS\": \"KO\"}}";
	/**
	 * Platform error code that marks a 502 caused by a downstream partner; selectErrorMessage only
	 * looks deeper when the first error carries it.
	 */
	private static final String ERROR_CODE_VCPS_502 = "502020";
	private static final String GENERIC_ERROR = "screen.error.message.generic.other.status.code";
	private static final String PARTNER_ERROR_CODE_01008928 = "01008928";
	private static final String VDIS_ERROR = "Vdis error";

	/**
	 * Shared by every response parse and readTree call: unknown JSON fields are ignored and
	 * property names match regardless of case, so extra or differently cased fields in platform
	 * responses do not fail deserialization.
	 */
	private ObjectMapper objectMapper = JsonMapper.builder()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
			.build();

	/**
	 * Stores the injected services in fields inherited from the parent class, which the proxy
	 * lookup and log shipping rely on.
	 */
	@Inject
	public AccessVcpsService(ISettingsService settingsServiceInject, ILogBackendService logBackendService) {
		this.settingsService = settingsServiceInject;
		this.logBackendService = logBackendService;
	}

	@Override
	public CampaignResponse updatesList(String vin, OktaTokenModel accessToken, String countryCode)
			throws ToolboxException, VinNotFoundException, CcsTypeNotSupportedException {
		// The countryCode argument does not take part in the request; the request attributes are
		// fixed values.
		logger.info("Calling updates-list web service");
		Map<String, String> headers = new HashMap<>();
		// Throws before any network call when the token is null or no longer alive.
		setupAuthentication(headers, accessToken);
		setupGenericVcpsHeaders(headers);

		UpdatesListRequestAttributes attributes = new UpdatesListRequestAttributes("Dealer", "ALL", "fr-FR");
		UpdatesListRequestData data = new UpdatesListRequestData(attributes);
		GenericRequestPayload payload = new GenericRequestPayload(data);

		try {
			String uri = String.format(ENDPOINTS_UPDATE_LIST, baseURL(), vin);
			logger.info("Calling updates-list endpoint : {}", uri);
			logger.info("Request payload : {}", JsonConverter.objectToJsonString(payload));
			// only header names are logged, values hold credentials
			logger.info("Request header : {}", JsonConverter.objectToJsonString(headers.keySet()));

			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(new StringEntity(JsonConverter.objectToJsonString(payload)));
			HttpResponse response = callWebService(httpPost, headers);
			int statusCode = response.getStatusLine().getStatusCode();
			logger.info("Return HTTP code from vcps : {}", statusCode);
			String stringResponse = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
			logger.info("Response payload : {}", JsonConverter.objectToJsonString(stringResponse));

			// A 404 is handled before the generic mapping, so callers get a VinNotFoundException
			// instead of the "vehicle" 404 message key.
			if (statusCode == 404) {
				logger.error("Got {} http error code, Vehicle not found !", 404);
				throw new VinNotFoundException();
			}

			// checkStatusCode throws for every status it receives, so the body is only
			// deserialized on a 200.
			if (statusCode != 200) {
				checkStatusCode(statusCode, VEHICLE, stringResponse);
			}

			return VcpsUtils.vcpsDataToCampaignResponse(objectMapper.readValue(stringResponse, UpdatesListResponsePayload.class));
		} catch (TechnicalException | IOException e) {
			// Every I/O or technical failure is logged locally, shipped to the log backend tagged
			// with this method's name, and replaced by the single "toolbox.technical.error" key;
			// the original cause only survives in the logs.
			logger.error("A technical exception has occurred during communication with Vcps : {}", e);
			String logDescription = "A technical exception has occurred during communication with Vcps : " + e.getMessage();
        	sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_KMR, "AccessVcpsService.updatesList");
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	@Override
	public void uploadReport(String vin, OktaTokenModel accessToken, UpdateReport updateReport, String countryCode)
			throws ToolboxException {
		Map<String, String> headers = new HashMap<>();
		setupAuthentication(headers, accessToken);
		setupGenericVcpsHeaders(headers);

		// Only a status code exactly "0" is reported as OK; any other value, including null,
		// becomes KO because "0".equalsIgnoreCase(null) is false.
		final String updateResult = "0".equalsIgnoreCase(updateReport.getStatusCode()) ? "OK" : "KO";
		UploadReportRequestAttributes attributes =
			new UploadReportRequestAttributes(updateResult, updateReport.getReportSource(),
					updateReport.getReportDetail(), updateReport.getReportDateTime(),
					updateReport.getUpdateId(), updateReport.getID(), updateReport.getBLOBFromUSB());

		UploadReportRequestData data = new UploadReportRequestData(attributes);
		GenericRequestPayload payload = new GenericRequestPayload(data);

		try {
			String uri = String.format(ENDPOINTS_UPLOAD_REPORT, baseURL(), vin);
			logger.info("Calling upload-report endpoint : {}", uri);
			logger.info("Request payload : {}", JsonConverter.objectToJsonString(payload));

			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(new StringEntity(JsonConverter.objectToJsonString(payload)));
			HttpResponse response = callWebService(httpPost, headers);
			int statusCode = response.getStatusLine().getStatusCode();
			logger.info("Return HTTP code from vcps : {}", response.getStatusLine().getStatusCode());
			String stringResponse = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
			logger.info("Response payload : {}", JsonConverter.objectToJsonString(stringResponse));

			// A 200 response body is logged but not parsed; the method returns nothing on success.
			if (statusCode != 200) {
				checkStatusCode(statusCode, UPDATE, stringResponse);
			}
		} catch (TechnicalException | IOException e) {
			logger.error("A technical exception has occurred during communication with Vcps : {}", e);
			String logDescription = "A technical exception has occurred during communication with Vcps : " + e.getMessage();
        	sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_KMR, "AccessVcpsService.uploadReport");
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	@Override
	public UpdateGenerationModel updateGeneration(String updateId, String vin, OktaTokenModel accessToken, String countryCode)
		throws ToolboxException {
		Map<String, String> headers = new HashMap<>();
		setupAuthentication(headers, accessToken);
		setupGenericVcpsHeaders(headers);
		UpdateGenerationRequestAttributes attributes = new UpdateGenerationRequestAttributes(updateId);
		UpdateGenerationRequestData data = new UpdateGenerationRequestData(attributes);
		GenericRequestPayload payload = new GenericRequestPayload(data);

		try {
			String uri = String.format(ENDPOINTS_UPDATE_GENERATION, baseURL(), vin);
			logger.info("Calling update-generation endpoint : {}", uri);
			logger.info("Request payload : {}", JsonConverter.objectToJsonString(payload));

			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(new StringEntity(JsonConverter.objectToJsonString(payload)));
			HttpResponse response = callWebService(httpPost, headers);
			int statusCode = response.getStatusLine().getStatusCode();
			logger.info("Return HTTP code from vcps : {}", response.getStatusLine().getStatusCode());
			String stringResponse = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
			logger.info("Response payload : {}", JsonConverter.objectToJsonString(stringResponse));
			// A 403 here means the campaign is locked and gets its own message key, checked before
			// checkStatusCode, which would otherwise give the generic 403 key.
			if (statusCode == 403) {
				logger.error("Vehicle campaign locked ({} status code)", statusCode);
				throw new ToolboxException("screen.updateslist.download.ivc.vehicle.campaign.locked");
			}

			if (statusCode != 200) {
				checkStatusCode(statusCode, UPDATE, stringResponse);
			}

			return VcpsUtils.vcpsDataToUpdateGenerationModel(objectMapper.readValue(stringResponse, UpdateGenerationResponsePayload.class));
		} catch (TechnicalException | IOException e) {
			logger.error("A technical exception has occurred during communication with Vcps : {}", e);
			String logDescription = "A technical exception has occurred during communication with Vcps : " + e.getMessage();
        	sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_KMR, "AccessVcpsService.updateGeneration");
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	@Override
	public VehiclePackageModel vehiclePackages(String updateGenerationId, OktaTokenModel accessToken, String countryCode)
		throws ToolboxException {
		Map<String, String> headers = new HashMap<>();
		setupAuthentication(headers, accessToken);
		setupGenericVcpsHeaders(headers);

		try {
			String uri = String.format(ENDPOINTS_VEHICLE_PACKAGES, baseURL(), updateGenerationId);
			logger.info("Calling update-generation endpoint : {}", uri);

			HttpGet httpGet = new HttpGet(uri);
			HttpResponse response = callWebService(httpGet, headers);
			int statusCode = response.getStatusLine().getStatusCode();
			logger.info("Return HTTP code from vcps : {}", response.getStatusLine().getStatusCode());
			String stringResponse = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
			logger.info("Response payload : {}", JsonConverter.objectToJsonString(stringResponse));
			// Both 403 and 404 are intercepted here, so checkStatusCode never receives a 404 from
			// this path; a 404 on this endpoint is shown as a timeout message.
			if (statusCode == 403) {
				logger.error("Vehicle campaign locked ({} status code)", statusCode);
				throw new ToolboxException("screen.updateslist.download.ivc.vehicle.campaign.locked");
			} else if (statusCode == 404) {
				logger.error("Got not found response on vehicle-package request ! ({} status code)", statusCode);
				throw new ToolboxException("screen.updateslist.download.error.vcps.timeout");
			}

			if (statusCode != 200) {
				checkStatusCode(statusCode, PACKAGE, stringResponse);
			}

			return VcpsUtils.vcpsDataToVehiclePackageModel(objectMapper.readValue(stringResponse, VehiclePackagesResponsePayload.class));
		} catch (TechnicalException | IOException e) {
			logger.error("A technical exception has occurred during communication with Vcps : {}", e);
			String logDescription = "A technical exception has occurred during communication with Vcps : " + e.getMessage();
        	sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception", TbxComTagEnum.TBX_KMR, "AccessVcpsService.vehiclePackages");
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	@Override
	public boolean isServiceAvailable(OktaTokenModel accessToken) {
		// The probe has no token authentication; only the API key is sent, and the accessToken
		// argument is not read.
		URI pingUri = URI.create(baseURL() + "/ping");

		Map<String, String> headers = new HashMap<>();
		headers.put("apikey", getConfig().getProperty("vcps.api.key"));

		// The header map is turned into query parameters, so the API key travels in the ping URL;
		// the built URI is what the connection below opens.
		URIBuilder uriBuilder = new URIBuilder(pingUri);
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			uriBuilder.addParameter(entry.getKey(), entry.getValue());
		}

		try {

			HttpHead httpHead = new HttpHead(pingUri);
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			// The proxy comes from the settings service for the ping URI; when it has an address,
			// the parent's proxy setup is also applied to the HEAD request and client builder.
			Proxy proxy = settingsService.getProxyFromConfiguration(pingUri);
			if (proxy != null) {
				logger.info("Using proxy from settings");
				InetSocketAddress socketAddress = (InetSocketAddress) proxy.address();
				if (socketAddress != null) {
					setupRequestViaProxy(httpHead, httpClientBuilder);
				}
			}

			// The real probe is a GET through HttpURLConnection, routed through the configured
			// proxy when there is one and connecting directly otherwise.
			HttpURLConnection connection = (HttpURLConnection) (proxy != null
					? uriBuilder.build().toURL().openConnection(proxy)
					: uriBuilder.build().toURL().openConnection());
			// The configured timeout is in seconds and is converted to milliseconds; for example,
			// a value of 30 gives a 30000 ms connect timeout.
			int timeout = Integer.valueOf(getConfig().getProperty("http.timeout.connexion")) * 1000;
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(timeout);
			connection.connect();

			Integer code = connection.getResponseCode();

			// Any non-200 code keeps the KO fallback body, so it flows through the same JSON check
			// below and returns false.
			String responseString = FAILED_VCPS_RESPONSE;
			if(code.equals(200)) {
				InputStream inputStream = connection.getInputStream();
				StringBuilder result = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line).append("\n");
					}
				}
				responseString = result.toString();
			}

			JsonNode jsonNode = this.objectMapper.readTree(responseString);
			JsonNode pongNode = jsonNode.get("pong");
			// Both statuses must be present and equal to the text OK; a body with no pong node, a
			// missing field, or any other value such as "ok" gives false.
			if(pongNode != null && pongNode.has("API_STATUS") && pongNode.has("MIDDLE_STATUS")) {
				String apiStatus = pongNode.get("API_STATUS").asText();
				String middleStatus = pongNode.get("MIDDLE_STATUS").asText();
				return "OK".equals(apiStatus) && "OK".equals(middleStatus);
			}
			return false;
		} catch (URISyntaxException | IOException e) {
			logger.error("Error getting availability of VCPS service", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Always throws, so callers only invoke it after ruling out 200. The 404 key embeds the type
	 * passed in; for example, UPDATE gives "screen.error.message.generic.update.status.code.404".
	 * In the shown callers only uploadReport and updateGeneration can reach that branch. A 502
	 * defers to selectErrorMessage, and any unlisted code such as 503 maps to GENERIC_ERROR.
	 */
	private void checkStatusCode(int statusCode, String notFoundType, String stringResponse) throws ToolboxException {
		if (statusCode == 400) {
			logger.error("Bad request send to the platform");
			throw new ToolboxException("screen.error.message.generic.status.code.400");
		} else if (statusCode == 401) {
			logger.error("Unauthorized request");
			throw new ToolboxException("screen.error.message.generic.status.code.401");
		} else if (statusCode == 403) {
			logger.error("Insufficient grant access");
			throw new ToolboxException("screen.error.message.generic.status.code.403");
		} else if (statusCode == 404) {
			logger.error("{} not found", notFoundType);
			throw new ToolboxException("screen.error.message.generic." + notFoundType + ".status.code.404");
		} else if (statusCode == 500) {
			logger.error("An error occurred on the server. Please retry later");
			throw new ToolboxException("screen.error.message.generic.status.code.500");
		} else if (statusCode == 501) {
			logger.error("Not supported feature : this feature is not technically supported by the gateway");
			throw new ToolboxException("screen.error.message.generic.status.code.501");
		} else if (statusCode == 502) {
			logger.error("Vcps error returns a 502 bad gateway response");
			// The message key chosen from the 502 body may itself be replaced by a
			// ToolboxException thrown while parsing the partner details.
			String errorMessage = selectErrorMessage(stringResponse);
			throw new ToolboxException(errorMessage);
		} else {
			logger.error("Bad request");
			throw new ToolboxException(GENERIC_ERROR);
		}
	}

	/**
	 * Gérer le status code du partenaire renvoyé dans une erreur VCPS 502020
	 * @param statusCode Le status code extrait du message d'erreur du partenaire
	 * @throws ToolboxException Toujours, avec un message dépendant du status code
	 * <pre>
     *                "errors": [
     *                  {
     *                      "errorMessage": "{\"errorCode\": \"403.019.420\",\"CorelationId\": \"\",\"success\": false,\"errorMessage\": \"StartIVC failed due to an error: Communication with ICCB impossible.\",\"statusCode\": 403}",
     *                      "errorCode": "502020"
     *                  }
     *             ]
	 * </pre>
	 */
	private void checkStatusCode(Integer statusCode) throws ToolboxException {
		// The partner status is null when the error message has no opening brace or its JSON has
		// no statusCode field.
		if (statusCode == null) {
			logger.error("VCPS status code is null, throwing generic error message");
			throw new ToolboxException(GENERIC_ERROR);
		} else if (statusCode.equals(401)) {
			logger.error("Unauthorized request");
			throw new ToolboxException("screen.error.message.generic.status.code.502.partner.status.code.401");
		}
		logger.error("Unhandled VCPS status code: {}", statusCode);
		throw new ToolboxException(GENERIC_ERROR);
	}

	/**
	 * For a token of type "Bearer" with access token "abc", the Authorization header becomes
	 * "Bearer abc"; the API key header is added alongside it in the same map.
	 */
	private void setupAuthentication(final Map<String, String> headers, final OktaTokenModel oktaTokenModel)
			throws ToolboxException {
		logger.debug("adding authentication header to request");
		if (oktaTokenModel != null && oktaTokenModel.isAlive()) {
			headers.put("apikey", getConfig().getProperty("vcps.api.key"));
			headers.put("Authorization",
					String.format("%s %s", oktaTokenModel.getTokenType(), oktaTokenModel.getAccessToken()));
		} else {
			logger.error("okta token is not alive ! Unable to authenticate to Vcps");
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	private void setupGenericVcpsHeaders(final Map<String, String> headers) {
		logger.debug("Adding {} header", HttpHeaders.CONTENT_TYPE);
		// Uses the JSON:API media type for the request; callWebService receives it through the
		// header map rather than from the entity.
		headers.put(HttpHeaders.CONTENT_TYPE, "application/vnd.api+json");
	}

	private String baseURL() {
		String url = getConfig().getProperty("vcps.base.url");
		// Removes at most one trailing slash, so a configured base URL ending in "/" does not
		// produce "//cars" when the templates are filled.
		return Strings.CS.removeEnd(url, "/");
	}

	/**
	 * Choisir le message d'erreur à partir d'une réponse VCPS 502
	 * <ul>
	 *     <li>Cas d'erreur 1 : 502020 et code partenaire 01008928, ou errorMessage "Vdis error"</li>
	 *     <li>Cas général : 502020 : Gérer les status code du partenaire</li>
	 * </ul>
	 */
	private String selectErrorMessage(final String stringResponse) throws ToolboxException {
		try {

			// A body that is not JSON raises an IOException, which is printed and ends in
			// GENERIC_ERROR.
			final JsonNode jsonNode = objectMapper.readTree(stringResponse);
			final JsonNode errorsNode = jsonNode.get("errors");

			// Initialize variables to hold error code and message
			String errorCode = null;
			String errorMessage = null;

			//  Parse the VCPS response to get the error code and the error errorMessage
			if (errorsNode != null && errorsNode.isArray() && errorsNode.size() > 0) {
				// Only the first entry of the errors array is read. If that entry lacks errorCode
				// or errorMessage, get returns null, and the resulting NullPointerException is
				// caught below and the method returns null.
				errorCode = errorsNode.get(0).get("errorCode").asText();
				errorMessage = errorsNode.get(0).get("errorMessage").asText();
			}

			// Extract the partner error code from the error message
			final String partnerErrorCode = errorMessage != null ? extractPartnerErrorCode(errorMessage) : null;
			// CAS 1 : 502020 and 01008928 code : "screen.error.message.generic.status.code.502.partner.error.code.01008928"
			if (ERROR_CODE_VCPS_502.equals(errorCode) && PARTNER_ERROR_CODE_01008928.equals(partnerErrorCode)) {
				return "screen.error.message.generic.status.code.502.partner.error.code." + partnerErrorCode.trim();
			}
			// CAS 1.1 : same as case 1 but without a partner error code, the errorMessage is "Vdis error"
			else if (ERROR_CODE_VCPS_502.equals(errorCode) && VDIS_ERROR.equals(errorMessage)) {
				return "screen.error.message.generic.status.code.502.vdis.error";
			}
			// CAS 2 : other 502020 errors, handled by the partner status code
			else if (ERROR_CODE_VCPS_502.equals(errorCode)) {
				final Integer partnerStatusCode = extractPartnerStatusCode(errorMessage);
				checkStatusCode(partnerStatusCode);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NullPointerException npe) {
			return null;
		}
		// Reached when the first error code is not 502020, when the errors array is missing or
		// empty, or after an IOException.
		return GENERIC_ERROR;
	}

	private String extractPartnerErrorCode(final String errorMessage) throws ToolboxException {
		try {
			// Le message d’erreur contient un JSON brut, on le parse
			final int idx = errorMessage.indexOf('{');
			if (idx < 0) return null;
			final String json = errorMessage.substring(idx);

			final JsonNode root = objectMapper.readTree(json);
			final JsonNode codeNode = root.get("errorCode"); // exemple : "01008928"
			// An explicit JSON null is treated the same as a missing errorCode field.
			if (codeNode == null || codeNode.isNull()) return null;
			return codeNode.asText();                        // String
		} catch (Exception e) {
			// si le message n’est pas du JSON, on lève une ToolboxException
			throw new ToolboxException(e.getMessage());
		}
	}

	private Integer extractPartnerStatusCode(final String errorMessage) throws ToolboxException {
		try {
			// Le message d’erreur contient un JSON brut, on le parse
			final int idx = errorMessage.indexOf('{');
			if (idx < 0) return null;
			final String json = errorMessage.substring(idx);

			final JsonNode root = objectMapper.readTree(json);
			// Jackson's asInt also converts a textual "403" to 403 and returns 0 for text that is
			// not a number, so the partner status is an int either way.
			final JsonNode statusCodeNode = root.get("statusCode"); // exemple : 403
			if (statusCodeNode == null || statusCodeNode.isNull()) return null;
			return statusCodeNode.asInt();                    // Integer
		} catch (Exception e) {
			// si le message n’est pas du JSON, on lève une ToolboxException
			throw new ToolboxException(e.getMessage());
		}
	}
}
