package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.LanguageUpdateStatus;

import java.net.Proxy;

/**
 * the Interface ILanguageAutoUpdate.
 *
 */
@FunctionalInterface
public interface ILanguageAutoUpdateService {

    /**
     * lecture des informations remote pour {@link LanguageAutoUpdateService} and downlaoding it.
     *
     * @param versionLanguageUpdate
     *            the version language update
     * @param currentCc
     *            the current cc
     * @param proxy
     *            the proxy
     * @return the language update status
     * @throws ToolboxException
     *             the toolbox exception
     */
    LanguageUpdateStatus updateLanguage(String versionLanguageUpdate, String currentCc, Proxy proxy)
            throws ToolboxException;

}
