/*
 * Runs the startup checks for the tool: it creates the working directory if missing, verifies that
 * it can be written to, compares its free space with a configured minimum and tests internet
 * access through the configured proxy. Each check asks the system service for the working
 * directory again instead of caching it. A failed check is logged, reported to the log backend
 * with a message key and an origin string, then raised as a ToolboxException carrying a message
 * key.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.constants.FileSizeUnits;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.IStartupService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.utils.FileSizeUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

@Singleton
public class StartupService extends AbstractService implements IStartupService {

	/**
	 * logBackendService and settingsService are assigned in the constructor but declared in
	 * AbstractService; this field is the only one declared here.
	 */
	private ISystemService systemService;
	
	@Inject
	public StartupService(ISystemService systemService,	ILogBackendService logBackendService, ISettingsService settingsService) {
		this.systemService = systemService;
		this.logBackendService = logBackendService;
		this.settingsService = settingsService;
	}

	/**
	 * createDirectories also creates any missing parent directories. If the directory already
	 * exists, it only logs. An IOException is reported and rethrown as a ToolboxException with a
	 * generic key, without the original exception attached.
	 */
	@Override
	public void initWorkingDirectory() throws ToolboxException {
		
		File workingDirectory = systemService.getWorkingDirectory();	
		logger.info("Checking if working directory exists ... : {}", workingDirectory.getAbsolutePath());
		
		//If no working directory at this location, we create it
		if(!workingDirectory.exists()) {
			logger.info("Working directory does not exist. Create it ...");

			try {
				Files.createDirectories(workingDirectory.toPath());
				logger.info("Working directory successfully created : {}", workingDirectory.getAbsolutePath());
				
			} catch (IOException e) {
				logger.error("Error when creating local working directory : ", e);
				String logDescription = "Error when creating local working directory: "+ e.getMessage();
				sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.TBX_LAUCH,
						"toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "StartupService.initWorkingDirectory");
				throw new ToolboxException("toolbox.technical.error");
			}
		} else {
			logger.info("Working directory is already existing");
		}
	}

	/**
	 * Delegates the write test to the system service and turns a false result into a
	 * ToolboxException with a permission-specific message key.
	 */
	@Override
	public void performStartupChecks() throws ToolboxException {
		
		logger.info("Performing startup checks ...");
		File workingDirectory = systemService.getWorkingDirectory();
		
		//If no write permission on Working directory, block RTB launch
		if(!systemService.checkWritePermissionOnWorkingDirectory(workingDirectory)) {
			sendLogbackEnd(LogTypeEnum.ERROR, "You do not have permission to download the updates on this computer. Please contact your administrator", TbxLogEventTypeEnum.TBX_LAUCH, 
					"working.directory.write.permission", TbxComTagEnum.TBX_TBX, "StartupService.performStartupChecks");
			throw new ToolboxException("msg.error.startup.workingdirectory.write.permission");
		}
		
		logger.info("Startup checks success !");
	}

	/**
	 * The configured minimum is parsed with Long.valueOf, so a missing or non-numeric property
	 * throws NumberFormatException. A free space of 4.7 GB against a minimum of 5 gives 4.7 < 5
	 * and fails, while exactly 5.0 passes.
	 */
	@Override
	public void checkavailableSpaceOnworkingDirectory() throws ToolboxException {
		
		double availableSpaceGB = getAvailableSpaceOnWorkingDirectoryGB();
		logger.info("Checking available space on working directory : {} GB", availableSpaceGB);
		
		//If there is not enough space on working directory, block RTB
		if(availableSpaceGB < Long.valueOf(getConfig().getProperty("minimal.space.working.directory.gb")))
		 {
			sendLogbackEnd(LogTypeEnum.ERROR, "There is not enough space available on your computer. Please free up some disk space", TbxLogEventTypeEnum.TBX_LAUCH, 
					"working.directory.space.available", TbxComTagEnum.TBX_TBX, "StartupService.checkavailableSpaceOnworkingDirectory");
			throw new ToolboxException("msg.error.startup.workingdirectory.space.available");
		}

		logger.info("Remaining space check success !");
		
	}

	
	/**
	 * URI.create runs before the try block, so a badly formed URL can fail there with
	 * IllegalArgumentException before the MalformedURLException handler is reached. Without a
	 * credentials provider or any credentials, empty user and secret strings are passed on.
	 */
	@Override
	public boolean checkInternetConnectivity(String connectivityCheckURL) throws ProxyAuthenticationException, ToolboxException {
		
		logger.info("Checking internet connectivity");
		Proxy proxy = settingsService.getProxyFromConfiguration(URI.create(connectivityCheckURL));
		CredentialsProvider credentialsProvider = settingsService.getProxyCredentials();
		
		String proxyUser = "";
		String proxySecret = "";

		if (credentialsProvider != null && credentialsProvider.getCredentials(AuthScope.ANY) != null){
			// Credentials are looked up for AuthScope.ANY, which is the scope that the null test
			// above checked.
			Credentials proxyCredentials = credentialsProvider.getCredentials(AuthScope.ANY);
			proxyUser = proxyCredentials.getUserPrincipal().getName();
			proxySecret = proxyCredentials.getPassword();
		}

		try {
			// Returns the proxy check's result unchanged, so false means the URL could not be
			// reached and is not turned into an exception here.
			return settingsService.checkProxySettings(proxy, new URL(connectivityCheckURL), proxyUser, proxySecret);
			
		} catch (MalformedURLException e) {
			logger.error("Unable to build connection URL", e);
			throw new ToolboxException("toolbox.technical.error");
		}
	}
	
	
	//PRIVATE METHODS
	
	/**
	 * Get Working directory available space
	 * @return available space in GB
	 */
	private double getAvailableSpaceOnWorkingDirectoryGB() {
		
		// getFreeSpace returns 0 when the path does not name a partition, which would make the
		// space check fail. The byte count is converted to gigabytes by FileSizeUtils.
		File workingDirectory = systemService.getWorkingDirectory();
		return FileSizeUtils.convertValue(workingDirectory.getFreeSpace(), FileSizeUnits.B, FileSizeUnits.GB);
	}

	

	

	
	
}
