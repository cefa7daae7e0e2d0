package com.callemex.toolbox.customer.exception;

/** 
 * VinNotFoundException Class.
 * Represent the Exception when VIN is not found
 *
 */
@SuppressWarnings("serial")
public class VinNotFoundException extends Exception {

    private final String message;

    /**
     * Constructor
     *
     * @param message
     */
    public VinNotFoundException(String message) {
        // Kept in its own field, so the message given to the Exception superclass stays null.
        // getMessage is overridden to return this field.
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
