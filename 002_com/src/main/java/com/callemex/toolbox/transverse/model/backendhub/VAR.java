/*
 * Describes the variable part of a log record as JSON: event type, subtype, service, description,
 * an optional measurement and a download identifier. Jackson writes the keys in the listed order,
 * and any entries put into the additional-properties map follow as extra keys. There is no
 * explicit constructor, so each instance starts empty and is filled through the setters.
 */
package com.callemex.toolbox.transverse.model.backendhub;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "logType",
    "logEventType",
    "logEventSubType",
    "logService",
    "logDescription",
    "logMetricValue",
    "logMetricUnit",
    "logDownloadIdentifier"
})
public class VAR {

    @JsonProperty("logType")
    private String logType;
    @JsonProperty("logEventType")
    private String logEventType;
    @JsonProperty("logEventSubType")
    private String logEventSubType;
    @JsonProperty("logService")
    private String logService;
    @JsonProperty("logDescription")
    private String logDescription;
    // ALWAYS overrides the class-level NON_NULL, so logMetricValue is written as an explicit null
    // rather than dropped when no measurement was set. Readers of the JSON therefore always find
    // the key.
    @JsonProperty("logMetricValue")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private Long logMetricValue;
    // Same override as logMetricValue: the unit key is always present and stays paired with the
    // value, even when both are null.
    @JsonProperty("logMetricUnit")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private String logMetricUnit;
    // This key falls under the class-level NON_NULL, so it is left out of the JSON unless a value
    // was set.
    @JsonProperty("logDownloadIdentifier")
    private String logDownloadIdentifier;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("logType")
    public String getLogType() {
        return logType;
    }

    @JsonProperty("logType")
    public void setLogType(String logType) {
        this.logType = logType;
    }

    @JsonProperty("logEventType")
    public String getLogEventType() {
        return logEventType;
    }

    @JsonProperty("logEventType")
    public void setLogEventType(String logEventType) {
        this.logEventType = logEventType;
    }

    @JsonProperty("logEventSubType")
    public String getLogEventSubType() {
        return logEventSubType;
    }

    @JsonProperty("logEventSubType")
    public void setLogEventSubType(String logEventSubType) {
        this.logEventSubType = logEventSubType;
    }

    @JsonProperty("logService")
    public String getLogService() {
        return logService;
    }

    @JsonProperty("logService")
    public void setLogService(String logService) {
        this.logService = logService;
    }

    @JsonProperty("logDescription")
    public String getLogDescription() {
        return logDescription;
    }

    @JsonProperty("logDescription")
    public void setLogDescription(String logDescription) {
        this.logDescription = logDescription;
    }

    @JsonProperty("logMetricValue")
    public Long getLogMetricValue() {
        return logMetricValue;
    }

    @JsonProperty("logMetricValue")
    public void setLogMetricValue(Long logMetricValue) {
        this.logMetricValue = logMetricValue;
    }

    @JsonProperty("logMetricUnit")
    public String getLogMetricUnit() {
        return logMetricUnit;
    }

    @JsonProperty("logMetricUnit")
    public void setLogMetricUnit(String logMetricUnit) {
        this.logMetricUnit = logMetricUnit;
    }

    @JsonProperty("logDownloadIdentifier")
    public String getLogDownloadIdentifier() {
        return logDownloadIdentifier;
    }

    @JsonProperty("logDownloadIdentifier")
    public void setLogDownloadIdentifier(String logDownloadIdentifier) {
        this.logDownloadIdentifier = logDownloadIdentifier;
    }

    // Returns the live map by reference. Entries added by callers, or collected from unknown JSON
    // keys through setAdditionalProperty, are written alongside the declared keys. A repeated name
    // overwrites the earlier value.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
