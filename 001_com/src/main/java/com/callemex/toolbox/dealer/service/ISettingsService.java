/*
 * Contract for application settings: languages, countries, global configuration, local cache path,
 * preferences node, installation identifier and proxy setup. AbstractService.setupRequestViaProxy
 * relies on getProxyFromConfiguration and getProxyCredentials for every proxied HTTP call.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.exception.BadAuthenticationException;
import com.callemex.toolbox.dealer.model.FavouriteCountryModel;
import com.callemex.toolbox.dealer.model.GlobalConfiguration;
import com.callemex.toolbox.dealer.model.Language;
import com.callemex.toolbox.transverse.model.InstallUUIDBean;

import java.net.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.http.client.CredentialsProvider;

public interface ISettingsService {

	List<Language> getLanguages(Properties config);

	GlobalConfiguration getGlobalConfiguration(Properties config);

	void saveGlobalConfiguration(GlobalConfiguration config);

	boolean checkProxySettings(final Proxy proxy, final String username, final String password) throws BadAuthenticationException;

	void initializeExternalLanguagesFolder(String urlExternalLanguages);

	Proxy getProxySystem(String string);

	String getLocalCachePath();

	String getCodeLanguagePrefrence();

	String getRBoxUrl();

	Preferences getPreferencesNode();

	String verificationOnStartupToolBox();

	void initProxySettings();

	/**
	 * A null result or a DIRECT proxy makes AbstractService send the request without a proxy.
	 */
	Proxy getProxyFromConfiguration(URI uri);

	/**
	 * A null result makes AbstractService skip proxy authentication entirely.
	 */
	CredentialsProvider getProxyCredentials();

	InstallUUIDBean setupInstllationIdentifier();

	List<FavouriteCountryModel> getListOfAvailableCountries(Properties config);

	String getFirstFavouriteCountry();

	String getSecondFavouriteCountry();
}
