package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.VersionJar;

import java.net.Proxy;

/**
 * Interface of the AutoUpdate services.
 *
 */
public interface IAutoUpdateService {

    /**
     * lecture des informations remote pour {@link AutoUpdateService}.
     *
     * @param currentVersion
     *            version de l application
     * @param proxy
     *            the proxy
     * @return the remote build info
     * @throws TechnicalException
     *             the technical exception
     */
    BuildInfo getRemoteInfosUpdate(VersionJar currentVersion, Proxy proxy) throws TechnicalException;

    /**
     * Download jar.
     *
     * @param jarName
     *            nom du jar pour {@link AutoUpdateService}
     * @param ckecksumExpected
     *            le ckechsum attendu
     * @param proxy
     *            the proxy
     * @throws TechnicalException
     *             the technical exception
     */
    void downloadJar(String jarName, String ckecksumExpected, Proxy proxy) throws TechnicalException;

}
