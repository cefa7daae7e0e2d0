package com.callemex.toolbox.customer.service;

import java.io.File;

/**
 * Service interface for managing system-level directory operations.
 *
 */
public interface ISystemService {

    /**
     * Returns a temporary directory with the given prefix and subdirectories.
     *
     * @param prefix         the prefix for the temporary directory name
     * @param subDirectories subdirectories of the temp directory
     * @return the temporary directory
     */
    File getTmpDirectory(String prefix, String... subDirectories);

    /**
     * Retrieves the application's main working directory.
     *
     * @return the working directory as a File
     */
    File getWorkingDirectory();

    /**
     * Cleans the working directory of the application.
     */
    void cleanWorkingDirectory();

    /**
     * Checks write permission on the specified directory.
     *
     * @param directory the directory to check
     * @return true if the directory is writable, false otherwise
     */
    boolean checkWritePermissionOnWorkingDirectory(File directory);

    /**
     * Retrieves the root application directory.
     *
     * @return the application directory as a File
     */
    File getApplicationDirectory();

    /**
     * Retrieves the root cache directory.
     *
     * @return the cache directory as a File
     */
    File getCacheDirectory();
}
