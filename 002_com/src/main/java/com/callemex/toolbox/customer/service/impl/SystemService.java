/*
 * Locates the tool's per-user directories: under APPDATA on Windows and under the user's
 * Library/Application Support folder on other systems, in a folder named by the app.name setting.
 * The working and cache directories are subfolders of it and are created on demand whenever they
 * are requested. The class also empties the working directory and tests write permission by
 * creating and deleting a probe file.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;

@Singleton
public class SystemService  extends AbstractService implements ISystemService {
	
	private static final String APPDATA = "APPDATA";
	private static final String WORKING_DIRECTORY_NAME = "Working";
	private static final String CACHE_DIRECTORY_NAME = "cache";
	private static final String LIBRARY_APPLICATION_SUPPORT = "/Library/Application Support";
	private static final String APP_NAME = "app.name";
	
	@Inject
	public SystemService(ILogBackendService logBackendService) {
		this.logBackendService = logBackendService;
	}

	/**
	 * If creation fails, the error is logged and reported but the File is still returned, so
	 * callers may receive a directory that does not exist.
	 */
	@Override
	public File getTmpDirectory(String appName, String... suffix) {
		
		File rootDirectory = defaultAppDataTmpDirectory(appName, suffix).toFile();
		if (!rootDirectory.exists()) {
			try {
				Files.createDirectories(rootDirectory.toPath());
			} catch (IOException e) {
				logger.error("Tmp directory has not been created : ", e);
				String logDescription = "Tmp directory has not been created : "+ e.getMessage();
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.TBX_LAUCH, "toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "SystemService.getTmpDirectory");
			}
		}

		return rootDirectory;
	}

	@Override
	public File getWorkingDirectory() {
		// Recomputes the path and retries creation on every call, since nothing is cached.
		return getTmpDirectory(getConfig().getProperty(APP_NAME), new String[]{WORKING_DIRECTORY_NAME});
	}

	/**
	 * Deletes every entry in the working directory, with forceDelete removing subfolders
	 * recursively, but keeps the directory itself. listFiles returns null when the path is not a
	 * readable directory, and the first IOException ends the loop, leaving the remaining entries
	 * in place.
	 */
	@Override
	public void cleanWorkingDirectory() {
		
		try {
			File workingDirectory = getWorkingDirectory();
			if(workingDirectory.getAbsolutePath()!=null && workingDirectory.listFiles()!=null) {
				logger.info("Cleaning {} directory", workingDirectory.getAbsolutePath());
				
				for (final File file : workingDirectory.listFiles()) {
					logger.info("Deleting {}", file.getAbsolutePath());
					FileUtils.forceDelete(file);
				}
			}
		} catch (IOException e) {
			logger.error("An error has occurred during clean of working directory : ",e);
		}
	}
	
	/**
	 * Permission is granted only if the probe file was created and exists afterwards. The result
	 * is settled before the cleanup, so a failed delete never changes it.
	 */
	@Override
	public boolean checkWritePermissionOnWorkingDirectory(File workingDirectory) {
		
		logger.info("Checking write permission on working directory ... {}", workingDirectory.getAbsolutePath());
		boolean writePermissionOK = true;

		File testFile = new File(workingDirectory.getAbsolutePath(), "RTB-tmp-file");
		boolean testFileCreated;
		
		try {
            testFileCreated = testFile.createNewFile();
            logger.info("Write permission check success !");
            
        } catch (IOException e) {
        	logger.error("write permission check on Working folder failed ! ",e );
            testFileCreated = false;
        }

		if (!testFileCreated || !testFile.exists()) {
			logger.error("No write permission on working directory");
			writePermissionOK = false;
		}

		//Delete temp file
		try {
			// Runs whether or not creation succeeded; when the file was never made, Files.delete
			// throws NoSuchFileException, which is only logged.
			Files.delete(testFile.toPath());
			
		} catch (IOException e) {
			logger.error("An IOException has occured ! ", e);
			logger.warn("Working directory write permission checks has not properly cleaned temp files.");
		}
		
		return writePermissionOK;
	}
	
	
	//PRIVATE METHODS

	private Path defaultAppDataTmpDirectory(String appName, String... suffixes) {
		// The app name becomes the first segment, ahead of any suffixes. For the app name X and
		// the suffix Working, the segments are {X, Working}, which gives APPDATA\X\Working on
		// Windows.
		final String[] pathSegments = ArrayUtils.isNotEmpty(suffixes) ? (String[]) ArrayUtils.add(suffixes, 0, appName) : new String[]{appName};

		// Upper-cased with the English locale, so any os.name containing WIN, such as "Windows
		// 10", takes the APPDATA branch.
		final String operatingSystem = System.getProperty("os.name").toUpperCase(Locale.ENGLISH);
		String userDataTmpDirectory;
		if (operatingSystem.contains("WIN")) {
			userDataTmpDirectory = System.getenv(APPDATA);
		} else {
			userDataTmpDirectory = System.getProperty("user.home") + LIBRARY_APPLICATION_SUPPORT;
		}
		return Paths.get(userDataTmpDirectory,pathSegments);	
	}

	@Override
	public File getApplicationDirectory() {
		// Returns the application root folder with no suffix and, unlike the working and cache
		// getters, does not create it.
		return defaultAppDataTmpDirectory(getConfig().getProperty(APP_NAME)).toFile();
	}
	
	
	@Override
	public File getCacheDirectory() {	
		// Creates the cache folder next to Working under the same application folder when it is
		// missing.
		return getTmpDirectory(getConfig().getProperty(APP_NAME), new String[]{CACHE_DIRECTORY_NAME});
	}
	
}
