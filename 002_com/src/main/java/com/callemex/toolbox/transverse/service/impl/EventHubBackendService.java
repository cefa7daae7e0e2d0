/*
 * Posts a PayloadBackendLog as JSON to the URL read from the tbx.event.hub.url property,
 * authorising the request with a SAS token built from that URL and two Base64-decoded
 * configuration values. Configuration, token creation, the HTTP call and the logger all come from
 * AbstractCommonService. Any failure is logged and swallowed, so callers never see an exception
 * and get no status back.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.model.ProxyConfiguration;
import com.callemex.toolbox.transverse.model.backendhub.PayloadBackendLog;
import com.callemex.toolbox.transverse.service.IEventHubBackendService;
import com.callemex.toolbox.transverse.utils.Base64Utils;
import com.callemex.toolbox.transverse.utils.JsonConverter;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Service to send logs to the EventHub Backend
 */
@Singleton
public class EventHubBackendService extends AbstractCommonService implements IEventHubBackendService {

    @Override
    public void sendLog(final PayloadBackendLog payloadIn, final ProxyConfiguration proxy) {
        // One try covers the whole send, so a missing property, a decode error, a serialisation
        // error or a network failure each end in the catch below instead of reaching the caller.
        try {
            final String resourceUri = getConfig().getProperty("tbx.event.hub.url");
            final String keyName = getConfig().getProperty("tbx.event.hub.policy.name");
            final String key = getConfig().getProperty("tbx.event.hub.primary.sas.key.name");
            // The policy name and key are kept Base64-encoded in configuration and are decoded
            // before being passed to getSASToken; the token it returns is sent unchanged as the
            // Authorization header.
            final String sasToken = getSASToken(resourceUri, Base64Utils.decode( keyName), Base64Utils.decode(key));

            HttpPost httpPost = new HttpPost(resourceUri);
            final String entityString = JsonConverter.objectToJsonString(payloadIn);
            final HttpEntity entity = new StringEntity(entityString);
            httpPost.setEntity(entity);

            final Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", sasToken);
            logger.debug("Sending logs to the  event hub backend with  resourceUri : {} and body : {}" , resourceUri  , entityString );
            final HttpResponse response = callWebService(httpPost, headers, proxy);
            // The status code is only logged; a non-2xx answer is not treated as an error.
            final int httpCode = response.getStatusLine().getStatusCode();
            logger.debug("Sending logs to the  event hub backend . response status code. httpCode : {}" , httpCode);
        }
        catch (Exception e){
            logger.error("Error sending logs to the  event hub backend. Exception : {}" , e);
        }
    }



}
