package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.constants.CacheFolder;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;

/**
 * Service interface for managing the local cache directory and its subfolders.
 *
 */
public interface ILocalCacheService {

    /**
     * Retrieves the local cache directory.
     *
     * @return the local cache directory
     */
    File getLocalCache();

    /**
     * Retrieves a subfolder within the cache for the specified cache folder type.
     *
     * @param cachefolder the cache folder type
     * @return the subdirectory as a File
     */
    File getFolderFromCache(CacheFolder cachefolder);

    /**
     * Initializes the cache directory for the application.
     *
     * @throws ToolboxException if initialization fails
     */
    void initCacheDirectory() throws ToolboxException;
}
