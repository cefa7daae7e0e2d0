package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.entity.SettingsEntity;
import com.callemex.toolbox.customer.model.Language;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.InstallUUIDBean;

import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.CredentialsProvider;

/**
 * Interface for managing application settings and user configuration.
 * <p>
 * This service provides access to language options, persisted user preferences,
 * network/proxy configuration, installation identifiers, and user consent states.
 *
 */
public interface ISettingsService {

    /**
     * Retrieves the list of supported languages.
     *
     * @param allLanguages configuration properties mapping ISO codes to language names
     * @return a list of {@link Language} objects
     */
    List<Language> getLanguages(Properties allLanguages);

    /**
     * Retrieves the user's preferred language.
     *
     * @return the user's language
     */
    String getUserLanguage();

    /**
     * Persists the given settings entity.
     *
     * @param settings the settings to save
     * @throws TechnicalException if saving fails
     */
    void saveSettings(SettingsEntity settings) throws TechnicalException;

    /**
     * Returns the configured proxy for the given URI.
     *
     * @param uriBFF the URI to connect to
     * @return the configured {@link Proxy}
     */
    Proxy getProxyFromConfiguration(URI uriBFF);

    /**
     * Validates the provided proxy configuration.
     *
     * @param proxy         the proxy to test
     * @param url           the target URL for the connectivity check
     * @param username      the username to authenticate with the proxy
     * @param password      the password to authenticate with the proxy
     * @return {@code true} if the proxy configuration is valid, {@code false} otherwise
     * @throws ProxyAuthenticationException if authentication fails
     */
    boolean checkProxySettings(Proxy proxy, URL url, String username, String password) throws ProxyAuthenticationException;

    /**
     * Initializes proxy-related settings.
     */
    void initProxySettings();

    /**
     * Updates the credentials used to authenticate with the selected proxy.
     *
     * @param username      the new proxy username
     * @param password      the new proxy password
     */
    void updateSelectedProxyCredentials(String username, String password, boolean clearPassword);

    /**
     * Returns the application settings object.
     *
     * @return the active {@link SettingsEntity}
     */
    SettingsEntity getSettings();

    /**
     * Returns the system proxy configuration.
     *
     * @param urlProxySystem the URL to resolve the proxy for
     * @return the system {@link Proxy}
     */
    Proxy getProxySystem(String urlProxySystem);

    /**
     * Returns the credentials provider for proxy authentication.
     *
     * @return the {@link CredentialsProvider} containing the proxy credentials.
     */
    CredentialsProvider getProxyCredentials();

    /**
     * Returns the installation identifier as an InstallUUIDBean. What else the implementation does
     * is not defined by this interface.
     */
    InstallUUIDBean setupInstallationIdentifier();

    /**
     * Getter paired with setTermsAndConditionsConsent. It returns a primitive, so a state that was
     * never stored still yields a boolean.
     */
    boolean getTermsAndConditionsConsent();

    /**
     * Stores the terms-and-conditions consent flag.
     */
    void setTermsAndConditionsConsent(boolean flag);

    /**
     * Getter paired with setUserConsent. It is a separate flag from the terms-and-conditions
     * consent.
     */
    boolean getUserConsent();

    /**
     * Stores the user consent flag, independently of the terms-and-conditions flag.
     */
    void setUserConsent(boolean flag);

    /**
     * Resets the settings. The interface does not define which settings, including the two consent
     * flags, are affected.
     */
    void resetSettings();
}
