/*
 * Jackson bean for one record of an upload-report response: each private field is bound to the
 * JSON key of the same name through @JsonProperty, and the getters and setters only read and write
 * those fields. All eight values are kept as plain strings, so no date, number or enum parsing
 * happens during binding and a value can be any text or null.
 */
package com.callemex.toolbox.dealer.model.vcps.response.uploadreport;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadReportResponseAttributes {

    @JsonProperty("vin")
    private String vin;

    @JsonProperty("updateResult")
    private String updateResult;

    @JsonProperty("reportOrigin")
    private String reportOrigin;

    @JsonProperty("reportDetail")
    private String reportDetail;

    /**
     * Raw text of the report time; no date format is checked here, so callers that need a date
     * must parse it.
     */
    @JsonProperty("reportDateTime")
    private String reportDateTime;

    @JsonProperty("updateId")
    private String updateId;

    @JsonProperty("updateIdDetail")
    private String updateIdDetail;

    /**
     * Report body as a string; any encoding inside it is left for the caller to handle.
     */
    @JsonProperty("reportBlob")
    private String reportBlob;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getUpdateResult() {
        return updateResult;
    }

    public void setUpdateResult(String updateResult) {
        this.updateResult = updateResult;
    }

    public String getReportOrigin() {
        return reportOrigin;
    }

    public void setReportOrigin(String reportOrigin) {
        this.reportOrigin = reportOrigin;
    }

    public String getReportDetail() {
        return reportDetail;
    }

    public void setReportDetail(String reportDetail) {
        this.reportDetail = reportDetail;
    }

    public String getReportDateTime() {
        return reportDateTime;
    }

    public void setReportDateTime(String reportDateTime) {
        this.reportDateTime = reportDateTime;
    }

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public String getUpdateIdDetail() {
        return updateIdDetail;
    }

    public void setUpdateIdDetail(String updateIdDetail) {
        this.updateIdDetail = updateIdDetail;
    }

    public String getReportBlob() {
        return reportBlob;
    }

    public void setReportBlob(String reportBlob) {
        this.reportBlob = reportBlob;
    }
}
