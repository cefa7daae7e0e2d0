package com.callemex.toolbox.customer.exception;

import java.io.File;

/**
 * ChecksumException Class.
 * Represent the ChecksumException for file
 *
 */
public class ChecksumException extends Exception {

    private static final long serialVersionUID = -7157135812597283372L;
    /**
     * May be null if the constructor is given null. It is stored as passed.
     */
    private final File fileInError;

    /**
     * Constructor
     *
     * @param file
     */
    public ChecksumException(File file) {
        this.fileInError = file;
    }

    /**
     * @return the fileInError
     */
    public File getFileInError() {
        return fileInError;
    }

}
