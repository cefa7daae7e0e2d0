package com.callemex.toolbox.transverse.download;

import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.model.CommonContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resumable HTTP download of one file, run on a thread of its own.
 * <p>
 * {@link #getInialisationAndLaunchThread(Set)} asks the size of the file (HEAD) and starts the
 * download thread; {@link #startDownloadMonitor(Set)} starts the thread that publishes the progress
 * in the context ({@code getTotalDownloadSize()} and {@code getProcessDownloadSize()}, keyed by the
 * download identifier, for the file being downloaded); {@link #manageEndOfDownloadArchive(long)}
 * waits for the end, reports its failure and checks the size.
 * </p>
 * <p>
 * A file already partly in place is completed with a Range request (a server that ignores the
 * range sends the whole file again, which then replaces it). While the context is paused (when it
 * supports pause) the connection is dropped, and the download resumes the same way afterwards.
 * The proxy is used with its credentials; the server credentials are sent to the R-Box host when
 * an R-Box URL is given, else to the host of the file. A 407 answer ends in a
 * {@link ProxyAuthenticationException}.
 * </p>
 */
public class HttpDownloader {

	private static final Logger logger = LoggerFactory.getLogger(HttpDownloader.class);

	/**
	 * Pause and interruption are checked after each read, so at most one 64 KiB read goes by
	 * before they take effect.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;
	/**
	 * Used both for connecting and for each wait for data, so a stalled transfer fails after 60 s.
	 */
	private static final int TIMEOUT_MS = 60_000;
	private static final long MONITOR_PERIOD_MS = 250;
	private static final long PAUSE_PERIOD_MS = 1000;

	private final URL url;
	private final File destFile;
	private final Proxy proxy;
	private final CommonContext context;
	private final CredentialsProvider proxyCredentials;
	private final CredentialsProvider serverCredentials;
	private final String downloadId;
	private final String rboxUrl;
	private final String role;

	/** Bytes of the file on disk so far. */
	private final AtomicLong downloadedSize = new AtomicLong();
	/** Size of the whole file, -1 while unknown. */
	private volatile long totalSize = -1;
	/** What ended the download thread in failure, null otherwise. */
	private volatile Exception failure;
	/**
	 * Set by getInialisationAndLaunchThread; startDownloadMonitor and manageEndOfDownloadArchive
	 * need it, so they must be called afterwards.
	 */
	private Thread downloadThread;
	/** True once the progress of this download has left the context; set and checked under this. */
	private volatile boolean ended;

	/**
	 * Constructor (customer).
	 *
	 * @param url the file to download
	 * @param destFile where to write it
	 * @param proxy the proxy to go through, null or DIRECT for none
	 * @param context the context receiving the progress and telling the pause
	 * @param proxyCredentials the credentials of the proxy, may be null
	 * @param serverCredentials the credentials of the server, may be null
	 * @param downloadId the identifier the progress is kept under
	 */
	public HttpDownloader(URL url, File destFile, Proxy proxy, CommonContext context, CredentialsProvider proxyCredentials,
			CredentialsProvider serverCredentials, String downloadId) {
		this(url, destFile, proxy, context, proxyCredentials, serverCredentials, downloadId, null, null);
	}

	/**
	 * Constructor (dealer).
	 *
	 * @param url the file to download
	 * @param destFile where to write it
	 * @param proxy the proxy to go through, null or DIRECT for none
	 * @param context the context receiving the progress and telling the pause
	 * @param proxyCredentials the credentials of the proxy, may be null
	 * @param serverCredentials the credentials of the R-Box, may be null
	 * @param downloadId the identifier the progress is kept under
	 * @param rboxUrl the R-Box URL preference, whose host alone gets the server credentials; may be null
	 * @param role the role of the user, for the logs; may be null
	 */
	public HttpDownloader(URL url, File destFile, Proxy proxy, CommonContext context, CredentialsProvider proxyCredentials,
			CredentialsProvider serverCredentials, String downloadId, String rboxUrl, String role) {
		this.url = url;
		this.destFile = destFile;
		this.proxy = proxy;
		this.context = context;
		this.proxyCredentials = proxyCredentials;
		this.serverCredentials = serverCredentials;
		// The context maps take no null key.
		this.downloadId = downloadId != null ? downloadId : destFile.getAbsolutePath();
		this.rboxUrl = rboxUrl;
		this.role = role;
	}

	/**
	 * Asks the size of the file, publishes it with the part already on disk, then starts the
	 * download thread and adds it to the running downloads.
	 *
	 * @param runningDownloads the threads of the running downloads
	 * @return the start time of the download (milliseconds), for {@link #manageEndOfDownloadArchive(long)}
	 * @throws IOException when the server cannot be reached or does not serve the file
	 * @throws ProxyAuthenticationException when the proxy answers 407
	 */
	public long getInialisationAndLaunchThread(Set<Thread> runningDownloads) throws IOException, ProxyAuthenticationException {
		long startTime = System.currentTimeMillis();
		logger.info("Downloading {} to {} (download {}, role {})", url.getPath(), destFile.getAbsolutePath(), downloadId, role);
		// The HEAD request runs before the thread starts; without a Content-Length the size stays
		// -1 and is learned from the GET.
		totalSize = requestTotalSize();
		long existingSize = destFile.exists() ? destFile.length() : 0;
		// A local file longer than the remote one cannot be a prefix of it, so it is deleted and
		// the download restarts from byte 0. This happens only when the size is known.
		if (totalSize >= 0 && existingSize > totalSize) {
			logger.info("{} is larger than the remote file: downloading it again", destFile.getAbsolutePath());
			Files.delete(destFile.toPath());
			existingSize = 0;
		}
		logger.info("Total size {} bytes, {} bytes already in place", totalSize, existingSize);
		downloadedSize.set(existingSize);
		// Lets the same instance publish again after a previous manageEndOfDownloadArchive has set
		// the flag.
		ended = false;
		publishSizes();

		downloadThread = new Thread(this::download, "HttpDownloader-" + destFile.getName());
		// The thread is added before it starts, so the set holds it even if it ends right away.
		runningDownloads.add(downloadThread);
		downloadThread.start();
		return startTime;
	}

	/**
	 * Starts the thread that publishes the progress of the download in the context until the
	 * download thread ends. Interrupting it stops the download too.
	 *
	 * @param runningDownloads the threads of the running downloads (the caller adds the monitor)
	 * @return the started monitor thread
	 */
	public Thread startDownloadMonitor(Set<Thread> runningDownloads) {
		Thread monitor = new Thread(() -> {
			try {
				// Publishes every 250 ms for as long as the download thread lives.
				while (downloadThread.isAlive()) {
					publishSizes();
					Thread.sleep(MONITOR_PERIOD_MS);
				}
			} catch (InterruptedException e) {
				logger.info("Monitor of {} interrupted: stopping the download", destFile.getName());
				// Interrupting the download thread makes its read loop abort the request; the
				// interrupt flag of the monitor is then restored.
				downloadThread.interrupt();
				Thread.currentThread().interrupt();
			}
			// A last publish records the final byte count; it does nothing once the progress has
			// left the context.
			publishSizes();
		}, "HttpDownloaderMonitor-" + destFile.getName());
		monitor.start();
		return monitor;
	}

	/**
	 * Waits for the end of the download, reports what made it fail and checks that the file has
	 * the size of the remote file; the progress of this download then leaves the context.
	 *
	 * @param startTime the start time returned by {@link #getInialisationAndLaunchThread(Set)}
	 * @throws IOException when the download failed or the file is incomplete
	 * @throws ProxyAuthenticationException when the proxy answered 407
	 * @throws InterruptedException when interrupted while waiting
	 */
	public void manageEndOfDownloadArchive(long startTime) throws IOException, ProxyAuthenticationException, InterruptedException {
		try {
			downloadThread.join();
			// The ProxyAuthenticationException check comes first because the cast below assumes
			// the failure is an IOException. The download thread stores only these two kinds,
			// wrapping runtime exceptions and turning an interrupt into an InterruptedIOException.
			if (failure instanceof ProxyAuthenticationException) {
				throw (ProxyAuthenticationException) failure;
			}
			if (failure != null) {
				throw (IOException) failure;
			}
			long size = destFile.length();
			// The size can be checked only when it is known.
			if (totalSize >= 0 && size != totalSize) {
				throw new IOException("Incomplete download of " + destFile.getAbsolutePath() + ": " + size + " bytes of " + totalSize);
			}
			logger.info("Download of {} ended: {} bytes in {} ms", url.getPath(), size, System.currentTimeMillis() - startTime);
		} finally {
			// This runs under the same lock as publishSizes, so a monitor publishing at the same
			// moment cannot put the entries back after their removal.
			synchronized (this) {
				ended = true;
				context.getProcessDownloadSize().remove(downloadId);
				context.getTotalDownloadSize().remove(downloadId);
			}
		}
	}

	private synchronized void publishSizes() {
		if (ended) {
			return;
		}
		context.getProcessDownloadSize().put(downloadId, downloadedSize.get());
		if (totalSize >= 0) {
			context.getTotalDownloadSize().put(downloadId, totalSize);
		}
	}

	private long requestTotalSize() throws IOException, ProxyAuthenticationException {
		try (CloseableHttpClient client = buildClient();
				CloseableHttpResponse response = client.execute(withTimeouts(new HttpHead(toUri())))) {
			checkStatus(response.getStatusLine().getStatusCode(), "HEAD");
			Header contentLength = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
			// A Content-Length that is not a number ends in a NumberFormatException.
			return contentLength != null ? Long.parseLong(contentLength.getValue().trim()) : -1;
		}
	}

	/**
	 * Body of the download thread: downloads, waiting while the context is paused, until the
	 * file is complete.
	 */
	private void download() {
		try (CloseableHttpClient client = buildClient()) {
			boolean complete = false;
			while (!complete) {
				waitWhilePaused();
				// The offset is the length on disk at each round, so after a pause the download
				// resumes from the end of the file.
				complete = downloadFrom(client, destFile.exists() ? destFile.length() : 0);
			}
		} catch (IOException | ProxyAuthenticationException e) {
			logger.error("Download of {} failed", url.getPath(), e);
			failure = e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			failure = new InterruptedIOException("Download of " + url.getPath() + " interrupted");
		} catch (RuntimeException e) {
			logger.error("Download of {} failed", url.getPath(), e);
			failure = new IOException(e);
		}
	}

	/**
	 * Downloads the file from the given offset.
	 *
	 * @return true when the file is complete, false when the download stopped for a pause
	 */
	private boolean downloadFrom(CloseableHttpClient client, long offset) throws IOException, ProxyAuthenticationException {
		// The file is already complete, so no request is sent. The exists check still lets a
		// remote file of 0 bytes be created.
		if (totalSize >= 0 && offset >= totalSize && destFile.exists()) {
			return true;
		}
		HttpGet get = withTimeouts(new HttpGet(toUri()));
		if (offset > 0) {
			logger.info("Resuming {} from byte {}", url.getPath(), offset);
			// For example, an offset of 1000 sends "bytes=1000-", asking for byte 1000 through the
			// end.
			get.setHeader(HttpHeaders.RANGE, "bytes=" + offset + "-");
		}
		try (CloseableHttpResponse response = client.execute(get)) {
			int status = response.getStatusLine().getStatusCode();
			checkStatus(status, "GET");
			// A 206 answer is appended at the offset. A 200 answer means the range was ignored, so
			// the file is rewritten from byte 0.
			boolean append = status == HttpStatus.SC_PARTIAL_CONTENT;
			long start = append ? offset : 0;
			if (totalSize < 0 && response.getEntity().getContentLength() >= 0) {
				// For example, offset 1000 with a 206 answer of length 500 gives a total of 1500.
				totalSize = start + response.getEntity().getContentLength();
			}
			// Progress restarts from start, so a 200 answer counts from 0 again.
			downloadedSize.set(start);
			InputStream in = response.getEntity().getContent();
			try (OutputStream out = new FileOutputStream(destFile, append)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					downloadedSize.addAndGet(read);
					// Aborting first drops the connection instead of reading the rest of the body.
					if (Thread.currentThread().isInterrupted()) {
						get.abort();
						throw new InterruptedIOException("Download of " + url.getPath() + " interrupted");
					}
					// The pause is checked after the write, so the bytes read are on disk and the
					// resume starts right after them.
					if (isPaused()) {
						logger.info("Download of {} paused at byte {}", url.getPath(), downloadedSize.get());
						get.abort();
						return false;
					}
				}
			}
			in.close();
		}
		if (totalSize < 0) {
			// No length given: the end of the body is the end of the file.
			totalSize = downloadedSize.get();
		}
		return true;
	}

	private void checkStatus(int status, String method) throws IOException, ProxyAuthenticationException {
		if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
			logger.error("Proxy authentication required to download {}", url.getPath());
			throw new ProxyAuthenticationException();
		}
		// Any status outside 200–299 fails the download, such as 404, or 416 when the range starts
		// past the end.
		if (status / 100 != 2) {
			throw new IOException(method + " " + url.getPath() + " answered " + status);
		}
	}

	private boolean isPaused() {
		// The pause flag is ignored when the context does not support pause.
		return context.isPauseSupported() && context.processInPauseProperty().get();
	}

	private void waitWhilePaused() throws InterruptedException {
		while (isPaused()) {
			// The flag is polled once a second, so a resume takes effect within about one second.
			Thread.sleep(PAUSE_PERIOD_MS);
		}
	}

	private URI toUri() throws IOException {
		try {
			return url.toURI();
		} catch (URISyntaxException e) {
			throw new IOException("Invalid URL " + url, e);
		}
	}

	private <T extends HttpRequestBase> T withTimeouts(T request) {
		request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
		return request;
	}

	private CloseableHttpClient buildClient() {
		// No content compression: sizes and ranges are those of the file itself.
		HttpClientBuilder builder = HttpClients.custom().disableContentCompression();
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		// Only an HTTP proxy with a socket address is used; SOCKS, DIRECT and null connect without
		// a proxy.
		if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			// getHostString keeps the name as given, with no reverse lookup.
			HttpHost proxyHost = new HttpHost(address.getHostString(), address.getPort());
			builder.setProxy(proxyHost);
			copyCredentials(proxyCredentials, new AuthScope(proxyHost), credentials);
		}
		// The server credentials are scoped to a single host on any port; every other host gets
		// none.
		copyCredentials(serverCredentials, new AuthScope(serverHost(), AuthScope.ANY_PORT), credentials);
		return builder.setDefaultCredentialsProvider(credentials).build();
	}

	/**
	 * Host the server credentials belong to: the R-Box host when an R-Box URL is given, else the
	 * host of the file.
	 */
	private String serverHost() {
		// A null, blank or malformed R-Box URL falls back to the host of the file.
		if (rboxUrl != null && !rboxUrl.isBlank()) {
			try {
				return new URL(rboxUrl.trim()).getHost();
			} catch (MalformedURLException e) {
				logger.warn("Invalid R-Box URL preference: the server credentials go to the host of the file");
			}
		}
		return url.getHost();
	}

	private static void copyCredentials(CredentialsProvider from, AuthScope scope, CredentialsProvider to) {
		if (from != null) {
			// Whatever the provider returns for AuthScope.ANY is stored again under the narrower
			// scope.
			Credentials found = from.getCredentials(AuthScope.ANY);
			if (found != null) {
				to.setCredentials(scope, found);
			}
		}
	}

}
