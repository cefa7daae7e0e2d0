package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

/**
 * Interface for services that handle startup routines for the Toolbox application.
 *
 */
public interface IStartupService {

    /**
     * Initializes the working directory for the Toolbox application.
     *
     * @throws ToolboxException if the working directory cannot be initialized.
     */
    void initWorkingDirectory() throws ToolboxException;

    /**
     * Performs the startup checks of the application.
     *
     * @throws ToolboxException if a startup check fails.
     */
    void performStartupChecks() throws ToolboxException;

    /**
     * Checks the available disk space on the working directory.
     *
     * @throws ToolboxException if the available space is insufficient.
     */
    void checkavailableSpaceOnworkingDirectory() throws ToolboxException;

    /**
     * Checks for internet connectivity using a given URL.
     *
     * @param url
     *            The URL to use for the connectivity check.
     *
     * @return true if connectivity is successful, false otherwise.
     *
     * @throws ProxyAuthenticationException
     *             If proxy authentication fails.
     * @throws ToolboxException
     *             If an error occurs during the check.
     */
    boolean checkInternetConnectivity(String url) throws ProxyAuthenticationException, ToolboxException;

}
