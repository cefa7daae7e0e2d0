/*
 * Contract for downloading one URL to a local file through a given proxy and credentials. It
 * returns the HttpResponse and reports progress through ProcessProgression.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.net.Proxy;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;

public interface IDownloadService {

  /**
   * currentDownloadThreads is a shared set of threads handed in by the caller with each download.
   */
  HttpResponse downloadFile(final URL url, final File destinationFile, ProcessProgression processProgression, final Properties properties, final Proxy proxy,
      final Set<Thread> currentDownloadThreads, final CredentialsProvider credentialsProvider) throws ToolboxException;

}
