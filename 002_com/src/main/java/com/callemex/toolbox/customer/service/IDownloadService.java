package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Service interface for downloading files from a URL to a destination file.
 *
 */
public interface IDownloadService {

    /**
     * Downloads a file from the specified URL to the given destination.
     *
     * @param url        the URL of the file to download
     * @param destinationFile    the file to which the download will be saved
     * @param progression     the process progression handler for UI updates
     * @param properties  additional download options
     * @param threads     set of download threads
     * @return the HTTP response from the download operation
     * @throws ToolboxException           if a general error occurs
     * @throws ProxyAuthenticationException if proxy authentication fails
     */
    HttpResponse downloadFile(URL url, File destinationFile, ProcessProgression progression, Properties properties, Set<Thread> threads) throws ToolboxException, ProxyAuthenticationException;

}
