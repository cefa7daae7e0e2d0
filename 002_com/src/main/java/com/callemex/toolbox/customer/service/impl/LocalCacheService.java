/*
 * Resolves the application's local cache directories and creates them on disk. getLocalCache
 * derives the cache root from the APPDATA environment variable plus two configuration properties.
 * getFolderFromCache resolves a named subfolder under that root and creates it on demand.
 * initCacheDirectory instead checks the directory supplied by ISystemService and fails hard if it
 * cannot be created.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.constants.CacheFolder;
import com.callemex.toolbox.customer.service.ILocalCacheService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.inject.Inject;

public class LocalCacheService extends AbstractService implements ILocalCacheService {

	private ISystemService systemService;
	private static final String APPDATA = "APPDATA";

	@Inject
	public LocalCacheService(ISystemService systemService, ILogBackendService logBackendService) {
		super();
		this.systemService = systemService;
		this.logBackendService = logBackendService;
	}

	@Override
	public File getFolderFromCache(CacheFolder cacheFolder) {
		logger.info("Requesting {} directory from cache", cacheFolder);
		File applicationDataDirectory = this.getLocalCache();
		// The subfolder name is the toString value of the CacheFolder argument.
		File directory = new File(applicationDataDirectory, cacheFolder.toString());

		if(!directory.exists()) {
			logger.info("creating {} directory", directory.getAbsolutePath());
			try {
				Files.createDirectories(directory.toPath());
			} catch (IOException e) {
				// A creation failure is only logged, so the returned File may point to a directory
				// that does not exist; callers should check before writing.
				logger.error("An error has occurred when creating {} directory : {}", directory.getAbsolutePath(), e);
			}
		}
		return directory;
	}

	@Override
	public File getLocalCache() {
		// Computes <APPDATA>/<app.name>/<cache.name.directory> without touching the disk. If
		// APPDATA is unset, the null parent makes File resolve the path relative to the working
		// directory.
		return new File(
				new File(System.getenv(APPDATA), this.getConfig().getProperty("app.name")),
				this.getConfig().getProperty("cache.name.directory"));
	}


	@Override
	public void initCacheDirectory() throws ToolboxException {
		File cacheDirectory = this.systemService.getCacheDirectory();

		logger.info("Checking if cache directory exists ... : {}", cacheDirectory.getAbsolutePath());
		if (!cacheDirectory.exists()) {
			logger.info("Working cache does not exist. Create it ...");
			try {
				// createDirectories also creates any missing parents and does not fail if the
				// directory appears in the meantime.
				Files.createDirectories(cacheDirectory.toPath());
				logger.info("Working cache successfully created : {}", cacheDirectory.getAbsolutePath());
			} catch (IOException e) {
				logger.error("Error when creating local cache directory : " , e);
				String logDescription ="Error when creating local cache directory: " + e.getMessage();
				this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription,
						TbxLogEventTypeEnum.TBX_LAUCH, "toolbox.technical.exception",
						TbxComTagEnum.TBX_TBX,
						"LocalCacheService.initCacheDirectory");
				// Unlike getFolderFromCache, a failure here is reported to the log backend and
				// thrown to the caller.
				throw new ToolboxException("toolbox.technical.error");
			}
		} else {
			logger.info("Cache directory is already existing");
		}
		
	}
	

}
