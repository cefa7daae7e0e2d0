package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.LanguageUpdateStatus;

import java.net.Proxy;

/**
 * Common update service (check status, download file, ect...)
 *
 */
public interface ILanguageAutoUpdateService {

    /**
     * Allows downloading localization file for country/language from remote repository
     *
     */
    LanguageUpdateStatus updateLanguage(String language, String country, Proxy proxy) throws ToolboxException;

    /**
     * Initializes the external languages folder.
     *
     */
    void initializeExternalLanguagesFolder(String folder) throws ToolboxException;

}
