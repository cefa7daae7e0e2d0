/*
 * JSON field names; getValue returns the exact key text, while name() returns the upper-case
 * constant name.
 */
package com.callemex.toolbox.dealer.constants;

public enum RboxJsonKeys {
    URLS_KEY("urls"),
    URL_KEY("url"),
    ERRORS_KEY("errors"),
    ERROR_KEY("error"),
    ERROR_MESSAGE_KEY("errorMessage"),
    MESSAGE_KEY("message");

    private String value;

    private RboxJsonKeys(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
