/*
 * Attributes of an upload-report request, written under the JSON keys updateResult, reportOrigin,
 * reportDetail, reportDateTime, updateId, campaignId and reportBlob. All seven values are plain
 * strings, so any date formatting or blob encoding has to be done before they are set. The object
 * can be built empty and filled through setters, or in one step with the seven-argument
 * constructor.
 */
package com.callemex.toolbox.dealer.model.vcps.request.uploadreport;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadReportRequestAttributes {

    @JsonProperty("updateResult")
    private String updateResult;
    @JsonProperty("reportOrigin")
    private String reportOrigin;
    @JsonProperty("reportDetail")
    private String reportDetail;
    @JsonProperty("reportDateTime")
    private String reportDateTime;
    @JsonProperty("updateId")
    private String updateId;
    /**
     * The Java field updateIdDetail is written under the JSON key campaignId, while its accessors
     * keep the field name; match payloads by campaignId.
     */
    @JsonProperty("campaignId")
    private String updateIdDetail;
    @JsonProperty("reportBlob")
    private String reportBlob;

    /**
     * The no-argument constructor lets a deserializer create the object before filling its fields,
     * and lets callers build it step by step with setters.
     */
    public UploadReportRequestAttributes() {
    }

    /**
     * Arguments map one to one onto the fields in declaration order: the sixth fills
     * updateIdDetail, which is written as campaignId, and the last fills reportBlob.
     */
    public UploadReportRequestAttributes(
            String updateResult,
            String reportOrigin,
            String reportDetail,
            String reportDateTime,
            String updateId,
            String updateIdDetail,
            String renortBlob
    ) {
        this.updateResult = updateResult;
        this.reportOrigin = reportOrigin;
        this.reportDetail = reportDetail;
        this.reportDateTime = reportDateTime;
        this.updateId = updateId;
        this.updateIdDetail = updateIdDetail;
        this.reportBlob = renortBlob;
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
