package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.net.URL;

import org.apache.http.HttpResponse;

/**
 * Defines the contract for providing methods to access HTTP resources.
 *
 */
public interface IHttpResourcesService {

    /**
     * Checks the accessibility and status of a given resource URL.
     *
     * @param url The URL of the resource to be checked.
     * @return The {@link HttpResponse} object returned for the resource.
     * @throws ToolboxException if an error occurs during the network request.
     */
    HttpResponse checkResource(URL url) throws ToolboxException;

    /**
     * Retrieves the content length of a remote file.
     *
     * @param url The URL of the file to measure.
     * @return The size of the file.
     * @throws ToolboxException if an error occurs during the network request.
     */
    long getResourceContentLength(URL url) throws ToolboxException;

}
