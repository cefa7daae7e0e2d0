/*
 * Error response model that reads the JSON array errors into a list of ErrorResponseBody under the
 * singular property error; when the key is absent the list stays null.
 */
package com.callemex.toolbox.dealer.model.vcps.response.error;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ErrorResponse {

    @JsonProperty("errors")
    private List<ErrorResponseBody> error;

    public List<ErrorResponseBody> getError() {
        return error;
    }

    public void setError(List<ErrorResponseBody> error) {
        this.error = error;
    }
}
