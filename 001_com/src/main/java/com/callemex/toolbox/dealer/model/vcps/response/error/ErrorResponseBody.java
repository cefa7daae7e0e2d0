package com.callemex.toolbox.dealer.model.vcps.response.error;

/**
 * One entry of the "errors" list of an error response; no caller reads anything from it.
 */
public class ErrorResponseBody {
}
