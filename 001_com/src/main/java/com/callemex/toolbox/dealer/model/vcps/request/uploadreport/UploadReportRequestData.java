/*
 * Request body for a report upload, implementing IVcpsData so GenericRequestPayload can wrap it.
 * The constructor sets type to UploadReport and stores the attributes. Unlike the
 * update-generation body, it has setters for both, so a type set later replaces UploadReport in
 * the output.
 */
package com.callemex.toolbox.dealer.model.vcps.request.uploadreport;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.callemex.toolbox.dealer.model.vcps.request.IVcpsData;

public class UploadReportRequestData implements IVcpsData {

    private static final String UPLOAD_REPORT = "UploadReport";

    @JsonProperty("type")
    private String type;
    @JsonProperty("attributes")
    private UploadReportRequestAttributes attributes;

    public UploadReportRequestData(UploadReportRequestAttributes attributes) {
        this.type = UPLOAD_REPORT;
        this.attributes = attributes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public UploadReportRequestAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(UploadReportRequestAttributes attributes) {
        this.attributes = attributes;
    }
}
