package com.callemex.toolbox.customer.exception;

/**
 * LostConnexionException Class.
 * Represent the Exception for a lost connexion
 *
 */
public class LostConnexionException extends Exception {

    /**
     * Carries no message, cause or extra fields.
     */
    private static final long serialVersionUID = 3928129801710744614L;

}
