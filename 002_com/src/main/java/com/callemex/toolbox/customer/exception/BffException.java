package com.callemex.toolbox.customer.exception;

/**
 * BffException Class.
 * Represent an error answered by the BFF, with its code and message
 *
 */
public class BffException extends Exception {

    private static final long serialVersionUID = 4390617725391702512L;

    private final String errorCode;

    private final String errorMessage;

    /**
     * Constructor
     *
     * @param errorCode    the error code of the BFF
     * @param errorMessage the error message of the BFF
     */
    public BffException(String errorCode, String errorMessage) {
        // The message also goes to the superclass, so getMessage and getErrorMessage give the same
        // text; the code is only in getErrorCode.
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * @return the errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

}
