/*
 * Fetches update campaigns for a vehicle, identified by VIN or by fingerprint, and requests map
 * package files for chosen update ids from a regional backend service over HTTP. Both request
 * paths build a JSON body, POST it through the inherited callWebServiceBff, and branch on the
 * status code. A 200 response is parsed, 204 gives an empty result, and 407 raises
 * ProxyAuthenticationException. Other codes are read as an ErrorResponse and raised as
 * BffException, with getUpdates also treating 404 and the unknown-VIN code separately. Each VIN
 * lookup first increments a counter held in the shared Context singleton, and once that counter
 * passes a configured threshold it sleeps for a growing delay.
 */
package com.callemex.toolbox.customer.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.exception.VinNotFoundException;
import com.callemex.toolbox.customer.model.BffErrorCase;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.RegionEnum;
import com.callemex.toolbox.customer.model.avnext.ErrorResponse;
import com.callemex.toolbox.customer.model.avnext.MapPackageResponse;
import com.callemex.toolbox.customer.model.avnext.MapPackagesRequestBody;
import com.callemex.toolbox.customer.model.avnext.UpdateFile;
import com.callemex.toolbox.customer.service.IBffGeneriqueService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.utils.HttpRequestUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.avnext.GetUpdatesRequestBody;
import com.callemex.toolbox.transverse.model.avnext.UpdatesPayload;
import com.callemex.toolbox.transverse.utils.JsonConverter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Implementation for Bff service class.
 */
@Singleton
public class BffGeneriqueService extends AbstractService implements IBffGeneriqueService {


	private static final String RETURN_SERVER_ERROR_FROM_BFF_CALL_RESPONSE = "RETURN SERVER ERROR FROM BFF CALL. RESPONSE = {} ";
	private static final String INIT_PARSE_BFF_ERROR_TO_JSON = "INIT PARSE BFF ERROR TO JSON ...";
	private static final String RETURN_RESPONSE_SUCCESSFUL_FROM_BFF_CALL_RESPONSE = "RETURN RESPONSE SUCCESSFUL FROM BFF CALL. RESPONSE = {} ";
	private static final String INIT_PARSE_BFF_RESPONSE_TO_JSON = "INIT PARSE BFF RESPONSE TO JSON ...";
	private static final String RETURN_HTTP_CODE_FROM_BFF_CALL_HTTPCODE = "RETURN HTTP CODE FROM BFF CALL. HTTPCODE = {} ";
	private static final String CALL_BFF_ENDPOINT_WITH_PAYLOAD_IN = "CALL BFF ENDPOINT : {} WITH  PAYLOAD IN : {}";
	private static final String CUSTOMER = "CUSTOMER";
	private static final String REQUEST_MAP_PACKAGES_METHODE_NAME = "packages/map";

	private static final String GLOBAL_ERROR_WHEN_CALLING_METHOD_GET_UPDATES_EXECEPTION = "Global error when calling method get Updates, exeception : {} ";
	/**
	 * Threshold of VIN calls allowed before delays begin. It is read once, when the instance is
	 * built, and Integer.parseInt makes a missing or non-numeric property fail construction.
	 */
	private long counterForRugosity = Integer.parseInt(getConfig().getProperty("rugosity.vins.counter"));
	/**
	 * Last delay in milliseconds. The singleton keeps it between calls, so each delay past the
	 * threshold is computed from the previous one.
	 */
	private long waitingTime = 0L;

	@Inject
	public BffGeneriqueService(ISettingsService settingsService, ILogBackendService logBackendService) {
		this.settingsService = settingsService;
		this.logBackendService = logBackendService;
	}

	@Override
	@SuppressWarnings("squid:S1166")
	public CampaignResponse getUpdatesByVin(String vin, String languageCode, RegionEnum region) throws TechnicalException, ProxyAuthenticationException, VinNotFoundException, BffException {
		// The counter is incremented before the check, so the first call over the threshold sees
		// exactly threshold + 1 and restarts the delay at one second.
		Context.getInstance().counterForRugosityIncrementation();
		checkRugosityofVinsCalls();
		return getUpdates(vin, null, languageCode, region);
	}

	@Override
	public CampaignResponse getUpdatesByFingerPrint(String fingerPrint, String languageCode, RegionEnum region) throws TechnicalException, ProxyAuthenticationException, VinNotFoundException, BffException {
		// Fingerprint lookups neither touch the shared counter nor wait.
		return getUpdates(null, fingerPrint, languageCode, region);
	}

	private CampaignResponse getUpdates(String vin, String fingerPrint, String languageCode, RegionEnum region) throws TechnicalException, ProxyAuthenticationException, VinNotFoundException, BffException {
		// The caller type is always CUSTOMER for this service.
		UpdatesPayload paylod = new UpdatesPayload(vin, fingerPrint, CUSTOMER, languageCode);
		return getUpdates(paylod, region);
	}

	private CampaignResponse getUpdates(UpdatesPayload in, RegionEnum region) throws TechnicalException, ProxyAuthenticationException, VinNotFoundException, BffException {
		String GET_UPDATES = "getUpdates";
		try {
			String apiEndpoint = baseURL(region) + "updates";

			HttpPost httpPost = new HttpPost(apiEndpoint);
			GetUpdatesRequestBody body = new GetUpdatesRequestBody();
			body.setVin(in.getVin());
			// Maps the short language code to the locale string the service expects, using the
			// languageCountries properties; codes with no entry fall back to en-GB.
			body.setCallerLanguage(getLanguageCountries().getProperty(in.getLanguageCode(), "en-GB"));
			body.setUpdateType("ALL MAPS");
			body.setCallerType(in.getCallerType());
			body.setFingerPrint(in.getFingerPrint());

			String entityString = JsonConverter.objectToJsonString(body);
			HttpEntity entity = new StringEntity(entityString);
			httpPost.setEntity(entity);

			logger.debug(CALL_BFF_ENDPOINT_WITH_PAYLOAD_IN, apiEndpoint, entityString);
			// Appel à BFF Service
			HttpResponse response = callWebServiceBff(httpPost, "application/json", region);
			int httpCode = response.getStatusLine().getStatusCode();

			logger.info(RETURN_HTTP_CODE_FROM_BFF_CALL_HTTPCODE, httpCode);

			CampaignResponse campaignResponse;

			// Status dispatch: only the 200 and 204 branches return; every other branch logs
			// locally, reports to the log backend and throws.
			if (httpCode == HttpStatus.SC_OK) {

				// Parsing de la response call webservice
				logger.debug(INIT_PARSE_BFF_RESPONSE_TO_JSON);
				campaignResponse = JsonConverter.getFromJson(response.getEntity().getContent(), new TypeReference<CampaignResponse>() {
				});
				if (logger.isDebugEnabled()) {
					logger.debug(RETURN_RESPONSE_SUCCESSFUL_FROM_BFF_CALL_RESPONSE, JsonConverter.objectToJsonString(campaignResponse));
				}
				sendLogbackEnd(LogTypeEnum.INFO, "vehicle authentication success", TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "info.bff.call", TbxComTagEnum.TBX_BFF, "BffGeneriqueService." + GET_UPDATES);

			} else if (httpCode == HttpStatus.SC_NO_CONTENT) { // IF NO UPDATES
				// CAUSE 204 No Content
				campaignResponse = new CampaignResponse();
				campaignResponse.setVin(in.getVin());
				campaignResponse.setCampaigns(new ArrayList<>());

			} else if (httpCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				logger.error("Proxy authentication required (http code {})", HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED);
				sendLogbackEndBffError("Proxy authentication required (http code : {" + httpCode + "})", GET_UPDATES);
				throw new ProxyAuthenticationException();

			} else if (httpCode == HttpStatus.SC_NOT_FOUND) {
				logger.error("Url BFF not found (http code {})", HttpStatus.SC_NOT_FOUND);
				sendLogbackEndBffError("Url BFF not found" + "(http code : {" + httpCode + "})", GET_UPDATES);
				// A 404 is read as a missing endpoint rather than an unknown vehicle, so the body
				// is not parsed.
				throw new BffException(String.valueOf(httpCode), " Ressource not found");
			} else {
				logger.debug(INIT_PARSE_BFF_ERROR_TO_JSON);
				// Any other code is expected to carry an ErrorResponse JSON body. A body that
				// cannot be parsed raises IOException, which the catch below turns into
				// TechnicalException(4).
				ErrorResponse error = JsonConverter.getFromJson(response.getEntity().getContent(), new TypeReference<ErrorResponse>() {
				});

				logger.error(RETURN_SERVER_ERROR_FROM_BFF_CALL_RESPONSE, error);
				// The comparison ignores case, and a null error code simply fails it, so that case
				// ends as a plain BffException.
				if (BffErrorCase.UNKNOWN_VIN.getCode().equalsIgnoreCase(error.getErrorCode())) {

					logger.error("Vin unknown !");
					sendLogbackEndBffError("Vin unknown !" + "(error code : {" + error.getErrorCode() + "})", GET_UPDATES);
					throw new VinNotFoundException(BffErrorCase.UNKNOWN_VIN.getMessage());
				}
				sendLogbackEndBffError(error.getErrorMessage(), GET_UPDATES);
				throw new BffException(error.getErrorCode(), error.getErrorMessage());
			}

			return campaignResponse;

		} catch (UnsupportedOperationException | IOException e) {
			String logMsg = "erreur when call avnext ws getUpdates IOException : " + e.getMessage();
			logger.error(logMsg);
			sendLogbackEndBffError("erreur when call avnext ws getUpdates " + "IOException :" + e.getMessage(), GET_UPDATES);
			throw new TechnicalException(4, e);
		}
	}

	/**
	 * Same call pattern as getUpdates, but without a 404 branch, so a 404 goes through
	 * ErrorResponse parsing like any other error code. There is also no VIN counter or delay.
	 */
	@Override
	public List<UpdateFile> requestMapPackages(String vin, List<String> updatesIds, RegionEnum region) throws TechnicalException, ProxyAuthenticationException, BffException {
		String REQUEST_MAP_PACKAGES = "requestMapPackages";
		List<UpdateFile> updates;
		try {
			String apiEndpoint = baseURL(region) + REQUEST_MAP_PACKAGES_METHODE_NAME;
			HttpPost httpPost = new HttpPost(apiEndpoint);
			MapPackagesRequestBody body = new MapPackagesRequestBody();
			body.setCallerType(CUSTOMER);
			body.setUpdates(updatesIds);
			body.setVin(vin);


			String entityString = JsonConverter.objectToJsonString(body);
			HttpEntity bodyRequest = new StringEntity(entityString);
			httpPost.setEntity(bodyRequest);

			logger.info(CALL_BFF_ENDPOINT_WITH_PAYLOAD_IN, apiEndpoint, entityString);
			// Appel à BFF Service
			HttpResponse response = callWebServiceBff(httpPost, "application/json", region);
			int httpCode = response.getStatusLine().getStatusCode();

			logger.info(RETURN_HTTP_CODE_FROM_BFF_CALL_HTTPCODE, httpCode);
			if (httpCode == HttpStatus.SC_OK) {

				// Parsing de la response call webservice
				logger.info(INIT_PARSE_BFF_RESPONSE_TO_JSON);
				MapPackageResponse updateFileResponse = JsonConverter.getFromJson(response.getEntity().getContent(), new TypeReference<MapPackageResponse>() {
				});
				// The file list is taken directly from the parsed MapPackageResponse.
				updates = updateFileResponse.getUpdateFiles();
				logger.info(RETURN_RESPONSE_SUCCESSFUL_FROM_BFF_CALL_RESPONSE, updateFileResponse);

			} else if (httpCode == HttpStatus.SC_NO_CONTENT) { //IF NO UPDATES CAUSE 204 No Content
				logger.info("NO CONTENT FOUND FOR THE VIN : {}", vin);
				// No packages for these update ids; an empty list is returned instead of throwing.
				updates = new ArrayList<>();

			} else if (httpCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				logger.error("Proxy authentication required (http code = {})", httpCode);
				sendLogbackEndBffError("Proxy authentication required (http code = {" + httpCode + "})", REQUEST_MAP_PACKAGES);
				throw new ProxyAuthenticationException();

			} else {
				logger.info(INIT_PARSE_BFF_ERROR_TO_JSON);
				ErrorResponse error = JsonConverter.getFromJson(response.getEntity().getContent(), new TypeReference<ErrorResponse>() {
				});
				logger.error(RETURN_SERVER_ERROR_FROM_BFF_CALL_RESPONSE, error);
				// The error object is serialized to JSON for the log backend description, while
				// the local log uses its toString.
				String logDescription = "RETURN  SERVER ERROR FROM AVNEXT CALL. RESPONSE =  " + JsonConverter.objectToJsonString(error);
				sendLogbackEndBffError(logDescription, REQUEST_MAP_PACKAGES);
				throw new BffException(error.getErrorCode(), error.getErrorMessage());
			}

		} catch (IOException e) {
			String logMsg = GLOBAL_ERROR_WHEN_CALLING_METHOD_GET_UPDATES_EXECEPTION + e.getMessage();
			logger.error(logMsg);
			String logDescription = "RETURN  SERVER ERROR FROM AVNEXT CALL. RESPONSE = " + e.getMessage();
			sendLogbackEndBffError(logDescription, REQUEST_MAP_PACKAGES);
			throw new TechnicalException(4, e);
		}

		return updates;
	}

	/**
	 * Adds a blocking delay once the shared VIN call counter exceeds the threshold, and returns at
	 * once while it does not. With a threshold of 10, call 11 waits 1000 ms, call 12 waits 1250
	 * ms, call 13 waits 1562 ms (1562.5 truncated by the long cast) and call 14 waits 1952 ms.
	 */
	private void checkRugosityofVinsCalls() {
		if (Context.getInstance().getCounterForRugosity() > counterForRugosity) {
			try {
				if (Context.getInstance().getCounterForRugosity() == counterForRugosity + 1) {
					waitingTime = 1000;
				} else {
					waitingTime = (long) (waitingTime * 1.25);
				}

				// Converts milliseconds to seconds with three decimals for the log only, for
				// example 1562 to 1.562. Division by 1000 always terminates, so this divide
				// without a scale does not throw.
				BigDecimal result = BigDecimal.valueOf(waitingTime).divide(BigDecimal.valueOf(1000L)).setScale(3, RoundingMode.HALF_UP);
				logger.warn("The number of Vin calls is {} times, a delay of {} seconds is added !", Context.getInstance().getCounterForRugosity(), result);
				// Sleeps on the caller's thread. On interruption the flag is restored and the
				// remaining delay is skipped, and the lookup still goes ahead.
				Thread.sleep(waitingTime);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.error("Technical error", e);
			}
		}

	}

	/**
	 * Probes the updates URL of the preferred region from Context with the configured connection
	 * timeout. Any exception, such as a null or unknown region name or a non-numeric timeout,
	 * yields false instead of propagating.
	 */
	@Override
	public boolean isServiceAvailable() {
		try {
			RegionEnum region = RegionEnum.valueOf(StringUtils.upperCase(Context.getInstance().getPreferredRegion(), Locale.ENGLISH));
			String uri = baseURL(region) + "updates";
			int timeout = Integer.parseInt(getConfig().getProperty("http.timeout.connexion"));
			return HttpRequestUtils.isServiceAvailable(uri, timeout);

		} catch (Exception e) {
			logger.error(" Error getting availability of Bff services", e);
			return false;
		}
	}

	/**
	 * Resolves the base URL from the property base.url.bff.<region in lower case>, and uses the
	 * EMEA key when the region has no entry. escapeJava applies only to the logged value; the
	 * returned URL is the raw property.
	 */
	private String baseURL(RegionEnum region) {
		logger.debug("Define endpoint for {} region", region);
		String specificRegionKey = "base.url.bff." + region.getLowerCaseValue();
		if (getConfig().containsKey(specificRegionKey)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found specific region base URL : {}", StringEscapeUtils.escapeJava(getConfig().getProperty(specificRegionKey)));
			}
			return getConfig().getProperty(specificRegionKey);
		}

		String defaultRegionKey = "base.url.bff." + RegionEnum.EMEA.getLowerCaseValue();

		if (logger.isDebugEnabled()) {
			logger.debug("Specific region URL not existing. Using default : {}", StringEscapeUtils.escapeJava(getConfig().getProperty(defaultRegionKey)));
		}
		return getConfig().getProperty(defaultRegionKey);
	}

	/**
	 * Reports an error event to the log backend, tagged for the download process and the BFF
	 * component, with the method name prefixed by the class name.
	 */
	private void sendLogbackEndBffError(String description, String method) {
		sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "error.bff.call", TbxComTagEnum.TBX_BFF, "BffGeneriqueService." + method);
	}
}
