/*
 * Downloads a URL to a local file, with progress reporting. First, a HEAD request checks that the
 * server answers with a 2xx status. If the destination already exists with exactly the advertised
 * Content-Length, the download is skipped and the progress is shown as complete. Otherwise an
 * HttpDownloader does the transfer on its own threads. This method polls per-identifier byte
 * counters that it reads from the shared Context, copying them into the given ProcessProgression
 * until the monitor thread ends. Each calling thread gets one download identifier, kept in Context
 * and reused across calls.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IDownloadService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.IPermissionService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.utils.ProcessProgressionUtils;
import com.callemex.toolbox.transverse.download.HttpDownloader;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.Preferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Strings;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.HttpClientBuilder;

@Singleton
public class DownloadService extends AbstractService implements IDownloadService {

	private ILocalCacheService localCacheService;

	@Inject
	public DownloadService(ISettingsService settingsService, IPermissionService permissionService, ILocalCacheService localCacheService) {
		this.settingsService = settingsService;
		this.permissionService = permissionService;
		this.localCacheService = localCacheService;
	}

	/**
	 * Returns the HEAD response when it succeeds, and null if the thread is interrupted. Server,
	 * I/O and proxy-authentication failures are turned into ToolboxException with a message key.
	 */
	@Override
	public HttpResponse downloadFile(URL fileURL, File destFile, ProcessProgression taskProgression,Properties messageProperties, Proxy proxy, Set<Thread> runningDownloads,CredentialsProvider serverCredentials) throws ToolboxException {
		// This only happens when the file already exists. If its absolute path contains a query
		// string, the part after "?" is dropped and only the bare file name is kept, placed in the
		// working cache folder. For example, ".../x/a.zip?sig=1" becomes working/a.zip.
		if (destFile.exists()) {
			String finalDestFile = destFile.getAbsolutePath();
			if (finalDestFile != null && finalDestFile.contains("?")) {
				finalDestFile = finalDestFile.split("\\?")[0];
				destFile = new File(localCacheService.getFolderFromCache(CacheFolder.working),FilenameUtils.getName(finalDestFile));
			}
		}
		logger.info("Downloading {} to {}", fileURL.getPath(), destFile.getAbsolutePath());
		// One download identifier per thread
		if (Context.getInstance().getDownloadIdentifiers().get(String.valueOf(Thread.currentThread().getId())) == null) {
			Context.getInstance().getDownloadIdentifiers().put("" + Thread.currentThread().getId(),UUID.randomUUID().toString());
		}
		String downloadIdentifier = Context.getInstance().getDownloadIdentifiers()	.get(String.valueOf(Thread.currentThread().getId()));
		logger.debug("Download identifier : {} (thread ID = {})", downloadIdentifier, Thread.currentThread().getId());
		try {
			HttpResponse response = checkServer(fileURL, proxy);
			// getContentLength returns -1 when the header is missing, which never equals a file
			// length, so without that header the file is always downloaded again.
			if (destFile.exists() && destFile.length() == getContentLength(response)) {
				logger.info("Destination file already exists with the same size");

				taskProgression.setTotalSize(destFile.length());
				taskProgression.setProcessedSize(destFile.length());
				ProcessProgressionUtils.updateProcessProgression(taskProgression, messageProperties);
				
			} else {
				// Init parameter

				Preferences pref = settingsService.getPreferencesNode();
				
				// This requires a current IdP token with a selected role in Context; otherwise
				// this line fails before any download starts.
				String currentUserRole = Context.getInstance().currentTokenIdp().getSelectedRole().toString();

				HttpDownloader httpDownloader = new HttpDownloader(fileURL, destFile, proxy, Context.getInstance(),
						settingsService.getProxyCredentials(),
						serverCredentials, downloadIdentifier,pref.get("com.callemex.toolbox.settings.r.box.url", null),currentUserRole);

				long startTimex = httpDownloader.getInialisationAndLaunchThread(runningDownloads);
				// The pause length comes from configuration in milliseconds. The monitor thread is
				// started only after this delay.
				Thread.sleep(Long.valueOf(getConfig().getProperty("process.time.estimation.calculate.time.ms")));
				Thread downloadMonitor = httpDownloader.startDownloadMonitor(runningDownloads);
				// Adding the monitor to runningDownloads lets whoever holds that set see it
				// alongside the download threads started above.
				runningDownloads.add(downloadMonitor);
				// This loop re-polls Context with no pause for as long as the monitor runs. Each
				// pass sums the map entries whose key equals this identifier, ignoring case, after
				// copying the map into a new HashMap. Both totals are zero until the downloader
				// has stored entries.
				while (downloadMonitor.isAlive()) {
					// Sizes are summed only for entries of this download identifier
					long totalSize = new HashMap<>(Context.getInstance().getTotalDownloadSize())
							.entrySet().stream()
							.filter(entry -> Strings.CI.equals(downloadIdentifier, entry.getKey()))
							.mapToLong(Map.Entry::getValue).sum();
					taskProgression.setTotalSize(totalSize);
					long processedSize = new HashMap<>(Context.getInstance().getProcessDownloadSize())
							.entrySet().stream()
							.filter(entry -> Strings.CI.equals(downloadIdentifier, entry.getKey()))
							.mapToLong(Map.Entry::getValue).sum();

					taskProgression.setProcessedSize(processedSize);
					ProcessProgressionUtils.updateProcessProgression(taskProgression, messageProperties);
				}
				// The end-of-download step, which receives the start time returned at launch, is
				// skipped when the monitor thread was interrupted.
				if (!downloadMonitor.isInterrupted()) {
					httpDownloader.manageEndOfDownloadArchive(startTimex);
				}
			}


			return response;
		} catch (IOException e) {
			logger.error("error when download file . Exception : {}",e);
			String description = "error when download file . Exception : "+ e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, description,
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception",
					TbxComTagEnum.TBX_RBOX, "DownloadService.downloadFile");
			throw new ToolboxException("toolbox.technical.error");
		} catch (InterruptedException e) {
			// This restores the interrupt flag so callers can still see the interruption, and the
			// method then falls through to return null.
			Thread.currentThread().interrupt();
			logger.error("Interrupted thread : {}", e);
		} catch (ProxyAuthenticationException e) {
			logger.error("A proxy authentication exception has occurred during download", e);
			throw new ToolboxException("screen.settings.error.test.connection.proxy.auto.authentication.required");
		}
		return null;
	}

	/**
	 * Check server availability by performing HEAD request
	 * 
	 * @param url Http URL you want to confirm resouce availability
	 * @throws ToolboxException
	 */
	private HttpResponse checkServer(URL url, Proxy proxy) throws ToolboxException {
		logger.info("Executing head request on resource ...");

		HttpHead httpHead = null;
		try {
			httpHead = new HttpHead(url.toURI());
		} catch (URISyntaxException e) {
			logger.error("URI syntax error : {}", e);
			String description = "URI syntax error : "+ e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, description,
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception",
					TbxComTagEnum.TBX_RBOX, "DownloadService.checkServer");
			throw new ToolboxException("toolbox.technical.error");
		}

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

		if (proxy != null) {
			logger.info("Using proxy from settings");
			InetSocketAddress socketAddress = (InetSocketAddress) proxy.address();
			if (socketAddress != null) {
				setupRequestViaProxy(httpHead, httpClientBuilder);
			}
		}

		HttpClient httpClient = httpClientBuilder.build();
		try {
			HttpResponse response = httpClient.execute(httpHead);
			logger.info("Status code : {}", response.getStatusLine().getStatusCode());

			// A 407 gets its own message key. Any other non-2xx status is caught by integer
			// division, for example 404 / 100 = 4, and gives the "no connection" key. So 301 or
			// 500 are rejected too.
			if (response.getStatusLine().getStatusCode() == 407) {
				logger.error("Proxy responded 407 error when checking availability of server");
				throw new ToolboxException("screen.settings.error.test.connection.proxy.auto.authentication.required");
			} else if ((response.getStatusLine().getStatusCode() / 100) != 2) {
				// Requested resource is not available
				logger.error("Got error when contacting server : {}", response.getStatusLine().getStatusCode());
				throw new ToolboxException("screen.updateslist.download.error.noconnection");
			}
			return response;
		} catch (IOException e) {
			logger.error("Error when executing HEAD request : {}", e);
			String description = "Error when executing HEAD request : "+ e.toString();
			sendLogbackEnd(LogTypeEnum.ERROR, description,
					TbxLogEventTypeEnum.DOWNLOAD_PROCESS, "toolbox.technical.exception",
					TbxComTagEnum.TBX_RBOX, "DownloadService.checkServer");
			throw new ToolboxException("toolbox.technical.error");

		}
	}

	/**
	 * The header name is compared case-sensitively with "Content-Length", so a header sent as
	 * "content-length" is not found and -1 is returned. The first matching header wins.
	 */
	private long getContentLength(HttpResponse response) {
		logger.info("Searching content-length header ...");

		for (Header header : response.getAllHeaders()) {
			if (header.getName().equals("Content-Length")) {
				logger.info("Content-Length found : {}", header.getValue());
				return Long.valueOf(header.getValue());
			}
		}

		logger.warn("Content length not found !");
		return -1L;
	}
}
