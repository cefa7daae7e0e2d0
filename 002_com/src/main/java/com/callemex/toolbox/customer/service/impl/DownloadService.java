/*
 * Downloads one URL to a local file while keeping a shared progress object up to date, and reports
 * the start and any failure to the log backend. A HEAD check through IHttpResourcesService runs
 * first. When the destination already has the advertised Content-Length, the transfer is skipped
 * and only progress is advanced. Otherwise an HttpDownloader is built with the configured proxy
 * and proxy credentials, and its monitor thread is started and registered in the caller's
 * runningDownloads set. This thread then polls per-download byte counts held in the Context
 * singleton until the monitor ends.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.customer.service.IDownloadService;
import com.callemex.toolbox.customer.service.IHttpResourcesService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.transverse.download.HttpDownloader;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;

@Singleton
public class DownloadService extends AbstractService implements IDownloadService {

	private IHttpResourcesService httpResourcesService;
	
	@Inject
	public DownloadService(ISettingsService settingsService, IHttpResourcesService httpResourcesService, ILogBackendService logBackendService) {
		super();
		this.settingsService = settingsService;
		this.httpResourcesService = httpResourcesService;
		this.logBackendService = logBackendService;
	}
	
	@Override
	public HttpResponse downloadFile(URL fileURL, File destFile, ProcessProgression taskProgression,
			Properties messageProperties, Set<Thread> runningDownloads) throws ToolboxException, ProxyAuthenticationException {
		HttpResponse response;
		
		// The identifier is keyed by the current thread's id as a string, so it must be registered
		// in Context for this thread beforehand; otherwise null is passed to the downloader.
		String downloadIdentifier = Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId()));
		logger.debug("Download identifier = {} (current thread is {})", downloadIdentifier, Thread.currentThread().getId());
		
		logger.info("Downloading {} to {}",  fileURL.getPath(), destFile.getAbsolutePath());
		String logDescription = "Downloading " +  fileURL.getPath() + " to " + destFile.getAbsolutePath();
		this.sendLogbackEnd(LogTypeEnum.INFO, logDescription,
				TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "download.updates.process",
				TbxComTagEnum.TBX_BFF,
				"DownloadService.downloadFile");
		// Progress is cumulative across the files of one task: the size processed before this file
		// is kept as a base and added to this file's bytes.
		long previouslyDownloadedSize = taskProgression.getProcessedSize();

		try {
			Proxy proxy = this.settingsService.getProxyFromConfiguration(fileURL.toURI());
			
			// The HEAD response is used for the size comparison below and is also the value
			// returned; the file body itself is fetched by HttpDownloader.
			response = this.httpResourcesService.checkResource(fileURL);

			
			List<Double> listOfSpeeds = new ArrayList<>();

			// getContentLength gives -1 when the header is absent, and File.length is never
			// negative, so a missing header always forces a download. Example: header 5000 with a
			// 5000-byte file skips the transfer, while a 4000-byte file is fetched again.
			if (destFile.exists() && destFile.length() == this.getContentLength(response)) {
				logger.info("Destination file already exists with the same size");
				ProcessProgressionUtils.updateProcessProgression(taskProgression, messageProperties);
				taskProgression.setProcessedSize  (previouslyDownloadedSize + destFile.length());
			} else {
				Thread.sleep(Long.valueOf(this.getConfig()
						.getProperty("process.time.estimation.calculate.time.ms")));
				CredentialsProvider creds = this.settingsService.getProxyCredentials();
				HttpDownloader httpDownloader = new HttpDownloader(fileURL, destFile, proxy, Context.getInstance(), creds, null,downloadIdentifier);
				
				 // The returned start time is kept and handed to manageEndOfDownloadArchive once
				 // the monitor thread has finished.
				 long startTimex = httpDownloader.getInialisationAndLaunchThread(runningDownloads);
				 
				Thread downloadMonitor = httpDownloader.startDownloadMonitor(runningDownloads);
				runningDownloads.add(downloadMonitor);
				
				// The loop runs on the calling thread until the monitor dies and calls the
				// inherited pausableStep on every pass.
				while (downloadMonitor.isAlive()) {
					pausableStep();
					synchronized(listOfSpeeds) {
						// Sums a copy of every byte count held in Context and adds the base.
						// Example: base 100 with map values 30 and 20 gives 150.
						taskProgression.setProcessedSize(previouslyDownloadedSize +new HashMap<>(Context.getInstance().getProcessDownloadSize()).values().stream().mapToLong(Long::longValue).sum());
						ProcessProgressionUtils.updateProcessProgression(taskProgression, messageProperties );
					}
				}
				httpDownloader.manageEndOfDownloadArchive( startTimex );
			}
		} catch (IOException | URISyntaxException | InterruptedException e) {
			logger.error("error when download file . Exception : ", e );
			logDescription = "error when download file . Exception ;" + e.getMessage();
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription,
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "download.updates.process",
					TbxComTagEnum.TBX_BFF,
					"DownloadService.downloadFile");
			// Catching InterruptedException clears the interrupt flag, so it is set again before
			// wrapping and callers can still see the interruption.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new ToolboxException("toolbox.technical.error");
		}

		return response;
	}
	
	/**
	 * Scans all headers for one named exactly Content-Length (case-sensitive) and parses the first
	 * match; -1 means not found.
	 */
	private long getContentLength(HttpResponse response) {
		logger.info("Searching content-length header ...");
		for (Header header : response.getAllHeaders()) {
			if (header.getName().equals(HttpHeaders.CONTENT_LENGTH)) {
				logger.info("Content-Length found : {}", header.getValue());
				return Long.valueOf(header.getValue());

			}
		}
		logger.warn("Content length not found !");
		return -1;
	}


}
