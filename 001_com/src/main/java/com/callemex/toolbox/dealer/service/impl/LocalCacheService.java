/*
 * Manages a local cache directory whose path comes from the settings service. It holds named
 * subfolders (working, storage, error) that are created on first request. At startup it checks
 * that the cache exists, is writable and has the configured minimum free gigabytes. Before a
 * download, it purges files when free space is low, either in absolute GB or as a share of the
 * disk, and then fails if space is still short. A purge empties the working folder and removes
 * storage and error files older than a given number of whole months.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.constants.FileSizeUnits;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Months;

@Singleton
public class LocalCacheService extends AbstractService implements ILocalCacheService {

	private static final String CLEANING_DIRECTORY = "Cleaning {} directory";
	/**
	 * This is the fraction of total disk capacity below which a pre-download purge is triggered;
	 * 0.05 is 5 percent.
	 */
	private static final double FREE_SPACE_RATIO = 0.05;

	@Inject
	public LocalCacheService(ISettingsService settingsService) {
		this.settingsService = settingsService;
	}

	/**
	 * Get a folder from the local cache, creating it if it does not exist
	 * 
	 * @param cacheFolder
	 */
	@Override
	public File getFolderFromCache(CacheFolder cacheFolder) {
		logger.info("Requesting {} directory from cache", cacheFolder.toString());
		File applicationDataDirectory = getLocalCache();

		File directory = new File(applicationDataDirectory, cacheFolder.toString());
		// Create directory in cache
		if (!directory.exists()) {
			logger.info("creating {} directory", directory.getAbsolutePath());
			try {
				Files.createDirectories(directory.toPath());
			} catch (IOException e) {
				logger.error("An error has occurred when creating {} directory : {}", directory.getAbsolutePath(), e);
			}
		}
		return directory;
	}

	/**
	 * Delete files from working folder and files older than the given number of months from storage and error folders
	 * 
	 * @throws ToolboxException
	 */
	@Override
	public void purgeLocalCache(double numberOfMonths) throws ToolboxException {
		File localCache = getLocalCache();

		logger.info("Starting local cache purge : {}", localCache.getAbsolutePath());

		// Remove files from working
		File workingDirectory = getFolderFromCache(CacheFolder.working);
		logger.info(CLEANING_DIRECTORY, workingDirectory.getAbsolutePath());

		// listFiles returns null when the path is not a readable directory, which happens when
		// creation failed above; in that case this folder is skipped.
		if (workingDirectory.listFiles() != null) {
			for (File fileToClean : workingDirectory.listFiles()) {
				logger.info("Deleting {} ...", fileToClean.getAbsolutePath());
				try {
					// Every entry is deleted, including subdirectories, whatever its age. The
					// first deletion failure throws and stops the purge, so storage and error are
					// then left untouched.
					FileUtils.forceDelete(fileToClean);
				} catch (IOException e) {
					logger.error("An exception has occurred during deletion of {} : {}", fileToClean.getAbsolutePath(), e);
					String desciption = "An exception has occurred during deletion of " + fileToClean.getAbsolutePath() + " exception : " + e.getMessage();
					sendLogbackEnd(LogTypeEnum.ERROR, desciption,TbxLogEventTypeEnum.UPDATE_LIST,"toolbox.technical.exception",TbxComTagEnum.TBX_TBX,"LocalCacheService.purgeLocalCache");
					throw new ToolboxException("toolbox.technical.error");
				}
			}
		}

		// Remove files from storage & error directories that are older than xx months
		File storageDirectory = getFolderFromCache(CacheFolder.storage);

		logger.info(CLEANING_DIRECTORY, storageDirectory);

		if (storageDirectory.listFiles() != null) {
			checkFilesToPurge(storageDirectory, numberOfMonths);
		}
		
		File errorDirectory = getFolderFromCache(CacheFolder.error);

		logger.info(CLEANING_DIRECTORY, errorDirectory);

		if (errorDirectory.listFiles() != null) {
			checkFilesToPurge(errorDirectory, numberOfMonths);
		}
	}
	
	/**
	 * This is used for both the storage and error folders despite the parameter name. Only
	 * top-level entries are checked, by their last-modified time.
	 */
	private void checkFilesToPurge(File storageDirectory, double numberOfMonths) throws ToolboxException {
		for (File fileToClean : storageDirectory.listFiles()) {
			Date lastModifiedDate = new Date(fileToClean.lastModified());
			Months months = Months.monthsBetween(new DateTime(lastModifiedDate), new DateTime(System.currentTimeMillis()));
			// Months.monthsBetween counts whole months only. With numberOfMonths 1, a file
			// modified 45 days ago gives 1, which is not greater than 1, so it is kept; a file
			// modified 2 months ago is deleted. A fractional limit such as 1.5 effectively means
			// "2 or more months".
			if (months.getMonths() > numberOfMonths) {
				logger.info("{} is older than {} months. Deleting ...", fileToClean.getAbsolutePath(), numberOfMonths);
				try {
					FileUtils.forceDelete(fileToClean);
				} catch (IOException e) {
					logger.error("An error has occurred during deletion of {} : {}", fileToClean, e);
					String desciption = "An exception has occurred during deletion of " + fileToClean.getAbsolutePath() + " exception : " + e.getMessage();
					sendLogbackEnd(LogTypeEnum.ERROR, desciption,TbxLogEventTypeEnum.UPDATE_LIST,"toolbox.technical.exception",TbxComTagEnum.TBX_TBX,"LocalCacheService.checkFilesToPurge");
					throw new ToolboxException("toolbox.technical.error");
				}
			}
		}
	}

	/**
	 * Check that local cache is correctly configured<br>
	 * Does local cache directory exists ?<br>
	 * We have the rights to write in ?<br>
	 * Is enough space remaining ?
	 * 
	 * @throws ToolboxException
	 */
	@Override
	public void verificationOnStartup() throws ToolboxException {
		logger.info("Checking local cache directory ...");

		File localCache = getLocalCache();
		logger.info("Checking presence");
		if (!localCache.exists()) {
			logger.error("Local cache directory ({}) does'nt exist", localCache.getAbsolutePath());
			throw new ToolboxException("msg.error.local.cache.not.present");
		}

		logger.info("Checking writing rights");
		// The write test creates and then deletes a fixed name. Files.createFile fails if
		// "fake-file" already exists, so a leftover file of that name is reported as missing write
		// rights.
		File fakeFake = new File(localCache, "fake-file");
		try {
			// Create file
			Files.createFile(fakeFake.toPath());
			// Delete it
			Files.delete(fakeFake.toPath());
		} catch (IOException e) {
			logger.error("Unable to check writing rights on cache : {}", e);
			throw new ToolboxException("msg.error.local.cache.no.writing.rights");
		}

		logger.info("Checking remaining space");
		// Both sides of the comparison are whole GB values from FileSizeUtils and the
		// cache.minimal.space.required.gb property. A property that is not a number makes
		// parseLong throw NumberFormatException.
		long remainingSpaceGB = FileSizeUtils.convertValue(localCache.getFreeSpace(), FileSizeUnits.B, FileSizeUnits.GB);
		logger.info("Remaining space on local cache : {} {}", remainingSpaceGB, "GB");
		long requiredSpaceGB = Long.parseLong(getConfig().getProperty("cache.minimal.space.required.gb"));
		logger.info("Required space on local cache : {} {}", requiredSpaceGB, "GB");

		if (remainingSpaceGB < requiredSpaceGB) {
			logger.error("Not enough space on local cache");
			throw new ToolboxException("msg.error.local.cache.not.enough.space");
		}

		logger.info("Local cache verification success !");
	}

	/**
	 * Check that we have enough disk space before downloading<br>
	 * We delete old files when remaining space is less than 5%
	 * 
	 * @throws ToolboxException
	 */
	@Override
	public void checkLocalCacheBeforeDownload() throws ToolboxException {
		logger.info("checking local cache before download ...");
		File localCache = getLocalCache();

		long totalDiskCapacity = localCache.getTotalSpace();
		logger.debug("Total disk capacity is {} bytes", totalDiskCapacity);

		long remainingSpace = localCache.getFreeSpace();
		logger.debug("Remaining space is {} bytes", remainingSpace);

		// If getTotalSpace returns 0, this is 0/0, which is NaN. Double.compare ranks NaN above
		// 0.05, so only the absolute GB test can then trigger a purge.
		double remainingSpaceRatio = ((double) remainingSpace / totalDiskCapacity);
		logger.debug("Remaining space ratio is {}%", remainingSpaceRatio * 100);

		long remainingSpaceGB = FileSizeUtils.convertValue(remainingSpace, FileSizeUnits.B, FileSizeUnits.GB);

		// Convert remainingSpace to GB & compare it to the config
		// We delete old archives if remaining space is less than 5%
		if ((remainingSpaceGB < Long.parseLong(getConfig().getProperty("cache.minimal.space.download.gb")))
				|| (Double.compare(remainingSpaceRatio, FREE_SPACE_RATIO) < 0)) {
			logger.info("Not enough remaining space");
			purgeLocalCache(1); //cleaning and deleting local cache files older than 1 month
		}

		// Free space is measured again after a possible purge. Only the GB minimum is enforced
		// here, so a low ratio alone never causes the exception.
		long newRemainingSpaceGB = FileSizeUtils.convertValue(localCache.getFreeSpace(), FileSizeUnits.B, FileSizeUnits.GB);

		if (newRemainingSpaceGB < Long.parseLong(getConfig().getProperty("cache.minimal.space.download.gb"))) {
			logger.error("Still not enough space on local cache : {} GB", newRemainingSpaceGB);
			throw new ToolboxException("msg.error.local.cache.not.enough.space");
		}
	}

	/**
	 * Get local cache folder from settings
	 * 
	 * @return File
	 */
	private File getLocalCache() {
		// The path is read from settings on every call, so a changed setting takes effect on the
		// next operation without restarting.
		return new File(settingsService.getLocalCachePath());
	}
}
