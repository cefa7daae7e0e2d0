/*
 * Contract for the local cache: checks at startup and before a download, lookup of a cache folder
 * by CacheFolder, and purging against a minimum free space value.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;

public interface ILocalCacheService {
    void verificationOnStartup() throws ToolboxException;

    File getFolderFromCache(CacheFolder cacheFolder);

    void checkLocalCacheBeforeDownload() throws ToolboxException;

    void purgeLocalCache(double minimumFreeSpace) throws ToolboxException;
}
