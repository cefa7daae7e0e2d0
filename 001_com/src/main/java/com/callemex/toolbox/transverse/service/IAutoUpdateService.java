package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.VersionJar;

import java.net.Proxy;

/**
 * Common update service (check status, download file, ect...)
 *
 */
public interface IAutoUpdateService {

    /**
     * Allows you to read the BuildInfo.txt file from Azure Blob, this file contains the information necessary for the update process
     *
     */
    BuildInfo getRemoteInfosUpdate(VersionJar currentVersion, Proxy proxy) throws TechnicalException;

    /**
     * Allows downloading the new version of toolbox in azure blob
     *
     */
    void downloadJar(String jarName, String ckecksumExpected, Proxy proxy) throws TechnicalException;

    /**
     * Failures are only logged in the shown implementation, so this never actually throws there.
     */
    void downloadNewRuntime() throws TechnicalException;

    /**
     * For install windows using innoutp laucher, all tools version are on cfg file if cfg file is deleted
     * INNO setup can't launch the tools
     * This method updates the version of the tool in the CFG file
     *
     */
    void updateCfgFile(String jarName) throws TechnicalException;

}
