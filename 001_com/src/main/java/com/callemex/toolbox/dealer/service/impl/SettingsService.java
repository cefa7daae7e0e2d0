/*
 * Reads and writes the tool's user settings in a per-user java.util.prefs node and applies proxy
 * settings to the whole JVM. getGlobalConfiguration and saveGlobalConfiguration mirror each other.
 * Language, regionalization and startup fields are handled for every user; proxy, cache path and
 * RBox URL fields are handled only when the current user holds the DTB_ADMIN role. Applying proxy
 * settings replaces the JVM default ProxySelector with one of three kinds: the detected system
 * selector, a fixed manual host:port, or a direct one. It may also install a default
 * Authenticator; initProxySettings does this from stored preferences and saveProxyParameters does
 * it from submitted values. The startup checks run a test request through the current selector and
 * then check the local cache, and report the first failure as a message key.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;
import com.callemex.toolbox.dealer.exception.BadAuthenticationException;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.FavouriteCountryModel;
import com.callemex.toolbox.dealer.model.GlobalConfiguration;
import com.callemex.toolbox.dealer.model.Language;
import com.callemex.toolbox.dealer.model.ProxyConfigs;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IPermissionService;
import com.callemex.toolbox.dealer.service.IRegistryService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.ISystemService;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.InstallUUIDBean;
import com.callemex.toolbox.transverse.model.okta.OktaBrand;
import com.callemex.toolbox.transverse.service.ILanguageAutoUpdateService;
import com.callemex.toolbox.transverse.utils.Base64Utils;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.prefs.Preferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * One injected instance holds the lazily cached environment suffix, and each proxy method changes
 * JVM-wide state (default ProxySelector, Authenticator, system properties) that every other caller
 * in the process then shares.
 */
@Singleton
public class SettingsService extends AbstractService implements ISettingsService {
	
	//region key parameters
	private static final String APP_NAME_KEY = "app.name.registry";

	//error code
	private static final String ERROR_PROXY_AUTHENTIFICATION = "407";

	/**
	 * Config property holding comma-separated country codes; each code is appended to the prefix
	 * below to find its display name in the messages.
	 */
	private static final String SETTINGS_REGIONALIZATION_COUNTRIES = "settings.regionalization.countries";
	/**
	 * The country code is appended directly, so the code "FR" looks up
	 * "screen.settings.regionalization.combobox.country.FR".
	 */
	private static final String SCREEN_SETTINGS_REGIONALIZATION_COMBOBOX_COUNTRY_KEY_PREFIX = "screen.settings.regionalization.combobox.country.";
	//endregion

	private String environment = null;

	private ISystemService systemService;

	private IPermissionService permissionService;

	private IRegistryService registryService;

	private ILanguageAutoUpdateService languageAutoUpdateService;

	@Inject
	public SettingsService(ISystemService systemService, IPermissionService permissionService, IRegistryService registryService,
			ILogBackendService logBackendService, ILanguageAutoUpdateService languageAutoUpdateService) {
		this.systemService = systemService;
		this.permissionService = permissionService;
		this.registryService = registryService;
		// Assigned to a field inherited from AbstractService, not declared in this class.
		this.logBackendService = logBackendService;
		this.languageAutoUpdateService = languageAutoUpdateService;
	}


	/**
	 * Splits availableLocalesProperty on commas with no trimming. Each code is paired with the
	 * message "screen.settings.language." + code, so "en,fr" yields two Language objects. A code
	 * with no message gets a null name, because Properties.getProperty returns null.
	 */
	@Override
	public List<Language> getLanguages(Properties messages) {
		List<Language> lstLangues = new ArrayList<>();
		String value = getConfig().getProperty("availableLocalesProperty");
		String[] availableLanguagesTab = value.split(",");
		for (final String langCode : Arrays.asList(availableLanguagesTab)) {
			lstLangues.add(new Language(langCode, messages.getProperty("screen.settings.language." + langCode)));
		}

		return lstLangues;
	}


	@Override
	public void initializeExternalLanguagesFolder(String languageCode) {
		try {
			// A ToolboxException is only logged, so startup continues without the external folder;
			// other exceptions still propagate.
			languageAutoUpdateService.initializeExternalLanguagesFolder(languageCode);
		} catch (ToolboxException e) {
			logger.error("An error occured initializing external languages folder", e);
		}
	}

	@Override
	public GlobalConfiguration getGlobalConfiguration(Properties messageProperties) {

		// Every getter below reads from this one node, so the returned object reflects the stored
		// state at the time of the call.
		Preferences pref = getPreferencesNode();
		GlobalConfiguration globalConfiguration = new GlobalConfiguration();

		globalConfiguration.setLanguage(getLanguageParameters(pref, messageProperties));

		//region regionalization
		getRegionalizationParameters(pref, globalConfiguration, messageProperties);
		//endregion

		if (permissionService.getCurrentUserListOfRoles().contains(OktaRole.DTB_ADMIN)) {

			logger.info("Retrieving administrator configuration");

			// For a non-admin user these setters are never called, so the proxy, cache and RBox
			// fields of the returned object keep whatever GlobalConfiguration starts with.
			getGlobalProxyParameters(pref, globalConfiguration);
			getManualProxyParameters(pref, globalConfiguration);
			getSystemProxyParameters(pref, globalConfiguration);

			// Reading has a side effect here: on the first read the default cache path is written
			// to the preferences and its directory is created.
			globalConfiguration.setLocalCachePath(getLocalCachePath(pref));
			globalConfiguration.setrBoxURL(getrBoxUrlFromPreferences(pref));
		}

		// Read for every user, after the admin block, because it is not restricted by role.
		getStartupParameter(pref, globalConfiguration);

		return globalConfiguration;
	}

	/**
	 * The first country always gets a value, from getFirstFavouriteCountry with its registry and
	 * locale fallbacks. The second country uses an empty model when nothing, or "", is stored, so
	 * no lookup is made with the bare prefix.
	 */
	private void getRegionalizationParameters(Preferences pref, GlobalConfiguration globalConfiguration, Properties messages) {
		String firstFavouriteCountry = getFirstFavouriteCountry();
		globalConfiguration.setFirstFavouriteCountry(new FavouriteCountryModel(firstFavouriteCountry,
				messages.getProperty(SCREEN_SETTINGS_REGIONALIZATION_COMBOBOX_COUNTRY_KEY_PREFIX + firstFavouriteCountry)));

		String secondFavouriteCountry = pref.get("com.callemex.toolbox.settings.second.prefered.country", "");
		if (secondFavouriteCountry.isEmpty()) {
			globalConfiguration.setSecondFavouriteCountry(new FavouriteCountryModel("", ""));
		} else {
			globalConfiguration.setSecondFavouriteCountry(new FavouriteCountryModel(secondFavouriteCountry,
					messages.getProperty(SCREEN_SETTINGS_REGIONALIZATION_COMBOBOX_COUNTRY_KEY_PREFIX + secondFavouriteCountry)));
		}
	}

	//region get local cache path
	private String getLocalCachePath(Preferences pref) {
		// The default is a "cache" folder under the system temp directory for the app.name
		// property.
		File defaultCacheFile = systemService.getTmpDirectory(getConfig().getProperty("app.name"), "cache");
		String defaultCachePath = defaultCacheFile.getAbsolutePath();
		// Runs only while the key is absent, which means on the first run or after
		// saveGeneralParameters removed it. It stores the default and creates the folder; mkdir
		// creates one level only, so the parent must already exist.
		if (pref.get("com.callemex.toolbox.settings.local.cache.path", null) == null) {
			pref.put("com.callemex.toolbox.settings.local.cache.path", defaultCachePath);
			if (!defaultCacheFile.exists()) {
				defaultCacheFile.mkdir();
			}
		}
		// Returns the stored value, which may be a path set by an administrator; that path is not
		// created or checked here.
		return pref.get("com.callemex.toolbox.settings.local.cache.path", defaultCachePath);
	}
	//endregion

	//region get rbox URL
	private String getrBoxUrlFromPreferences(Preferences pref) {
		String rBoxUrl = pref.get("com.callemex.toolbox.settings.r.box.url", "");
		// make sure the url ends with /
		if (StringUtils.isNotBlank(rBoxUrl) && rBoxUrl.charAt(rBoxUrl.length() - 1) != '/') {
			rBoxUrl = rBoxUrl + "/";
		}
		return rBoxUrl;
	}
	//endregion

	//region get startup parameter
	private void getStartupParameter(Preferences pref, GlobalConfiguration globalConfiguration) {
		// Defaults to false when the key was never saved.
		boolean startup = pref.getBoolean("com.callemex.toolbox.settings.launch.on.startup", false);
		globalConfiguration.setLaunchOnStartup(startup);
	}
	//endregion

	//region get proxy parameters
	private void getGlobalProxyParameters(Preferences pref, GlobalConfiguration globalConfiguration) {

		// The default is AUTO's stored value. ProxyConfigs.valueOf maps the text to a constant by
		// its name, and text that matches no constant name throws IllegalArgumentException.
		String proxyState = pref.get("com.callemex.toolbox.settings.proxy.state", ProxyConfigs.AUTO.getValue());
		globalConfiguration.setProxyConfiguration(ProxyConfigs.valueOf(proxyState));

		// The port is kept as text here; it is parsed only when a manual selector is applied.
		String httpProxyPort = pref.get("com.callemex.toolbox.settings.http.proxy.port", null);
		globalConfiguration.setHttpProxyPort(httpProxyPort);

		String httpProxyHost = pref.get("com.callemex.toolbox.settings.http.proxy.host", null);
		globalConfiguration.setHttpProxyHost(httpProxyHost);
	}

	private void getManualProxyParameters(Preferences pref, GlobalConfiguration globalConfiguration) {

		String proxyUser = pref.get("com.callemex.toolbox.settings.manual.proxy.user", null);
		// The stored text passes through Base64Utils.decode; the argument is null when the key was
		// never saved.
		globalConfiguration.setManualProxyUser(Base64Utils.decode(proxyUser));

		String proxyPassword = pref.get("com.callemex.toolbox.settings.manual.proxy.pass", null);
		globalConfiguration.setManualProxyPassword(Base64Utils.decode(proxyPassword));
	}

	private void getSystemProxyParameters(Preferences pref, GlobalConfiguration globalConfiguration) {

		String proxyUser = pref.get("com.callemex.toolbox.settings.system.proxy.user", null);
		globalConfiguration.setSystemProxyUser(Base64Utils.decode(proxyUser));

		String proxyPassword = pref.get("com.callemex.toolbox.settings.system.proxy.pass", null);
		globalConfiguration.setSystemProxyPassword(Base64Utils.decode(proxyPassword));
	}
	//endregion

	//region get language parameters
	private Language getLanguageParameters(Preferences pref, Properties messages) {
		// Falls back to "en" when no language has been saved, for example on the first run or
		// after saveLanguageParameters removed the key.
		String langCode = pref.get("com.callemex.toolbox.settings.lang", "en");
		return new Language(langCode, messages.getProperty("screen.settings.language." + langCode));
	}
	//endregion
	
	//region getCodeLanguagePrefrence
	@Override
	public String getCodeLanguagePrefrence() {
		Preferences pref = getPreferencesNode();
		return pref.get("com.callemex.toolbox.settings.lang", "en");
	}
	//endregion

	@Override
	public void saveGlobalConfiguration(GlobalConfiguration configuration) {

		// Order of saves: language, regionalization, admin-only fields, then startup. For a
		// non-admin user the stored proxy values and the active JVM selector stay unchanged.
		Preferences pref = getPreferencesNode();

		//region save language parameters
		saveLanguageParameters(configuration, pref);
		//endregion

		//region save regionalization parameters
		saveRegionalizationParameters(configuration, pref);
		//endregion

		// save administrator-only fields (if administrator is connected)
		if (permissionService.getCurrentUserListOfRoles().contains(OktaRole.DTB_ADMIN)) {

			logger.info("Saving administrator configuration");

			//region save proxy parameters
			saveProxyParameters(configuration, pref);
			//endregion

			//region save local cache path and RBox URL
			saveGeneralParameters(configuration, pref);
			//endregion
		}

		//region save startup configuration
		saveStartupParameter(configuration, pref);
		//endregion
	}

	//region save regionalization parameters
	private void saveRegionalizationParameters(GlobalConfiguration configuration, Preferences pref) {

		// A null model is stored as "" rather than removed. getFirstFavouriteCountry treats "" as
		// blank and falls back to the locale country; the second country reads "" as an empty
		// model.
		if (configuration.getFirstFavouriteCountry() == null) {
			pref.put("com.callemex.toolbox.settings.first.prefered.country", "");
		} else {
			pref.put("com.callemex.toolbox.settings.first.prefered.country", configuration.getFirstFavouriteCountry().getCode());
		}

		if (configuration.getSecondFavouriteCountry() == null) {
			pref.put("com.callemex.toolbox.settings.second.prefered.country", "");
		} else {
			pref.put("com.callemex.toolbox.settings.second.prefered.country", configuration.getSecondFavouriteCountry().getCode());
		}
	}
	//endregion

	//region save local cache path / rbox URL
	private void saveGeneralParameters(GlobalConfiguration configuration, Preferences pref) {

		// A null path removes the key, so the next getLocalCachePath call writes the temp-folder
		// default again and creates that folder.
		if (configuration.getLocalCachePath() != null) {
			pref.put("com.callemex.toolbox.settings.local.cache.path", configuration.getLocalCachePath());
		} else {
			pref.remove("com.callemex.toolbox.settings.local.cache.path");
		}

		if (StringUtils.isNotBlank(configuration.getrBoxURL())) {
			String rBoxUrl = configuration.getrBoxURL().trim();
			// make sure the url ends with /
			if (rBoxUrl.charAt(rBoxUrl.length() - 1) != '/') {
				rBoxUrl = rBoxUrl + "/";
			}

			logger.info("Settings : configuration RBOX URL : {}", rBoxUrl);

			pref.put("com.callemex.toolbox.settings.r.box.url", rBoxUrl);
		} else {
			pref.remove("com.callemex.toolbox.settings.r.box.url");
		}
	}
	//endregion

	//region save startup parameter
	private void saveStartupParameter(GlobalConfiguration configuration, Preferences pref) {

		// The preference flag and the Windows Run entry are updated together, so the checkbox
		// state and actual autostart stay in step.
		pref.putBoolean("com.callemex.toolbox.settings.launch.on.startup", configuration.isLaunchOnStartup());
		// The value name carries the environment suffix. With env "dev" it becomes
		// "dealer.toolbox.autorun_dev", so installs for different environments do not overwrite
		// each other's entry.
		String key = getFullRegistryKey("dealer.toolbox.autorun");
		if (configuration.isLaunchOnStartup()) {

			// Example: with a working directory of C:\App\bin, the installation path is C:\App and
			// the Run value is C:\App\ followed by the app.name.registry property and ".exe".
			String programPath = getInstallationPath();
			String value = programPath + File.separator + getConfig().getProperty(APP_NAME_KEY) + ".exe";

			// create a new key in registry
			registryService.createRegistryKey(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", key, value);
		} else {

			// remove key in registry.
			registryService.deleteRegistryKey(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", key);
		}
	}
	//endregion

	//region save language parameters
	private void saveLanguageParameters(GlobalConfiguration configuration, Preferences pref) {

		if (configuration.getLanguage() != null) {
			// A null language removes the key, so later reads fall back to "en".
			pref.put("com.callemex.toolbox.settings.lang", configuration.getLanguage().getCode());
		} else {
			pref.remove("com.callemex.toolbox.settings.lang");
		}

		logger.info("language persisted in registry");
	}
	//endregion

	//region save proxy parameters
	private void saveProxyParameters(GlobalConfiguration configuration, Preferences pref) {

		// save proxy state
		if (configuration.getProxyConfiguration() != null) {
			// Stores getValue(). getGlobalProxyParameters reads it back through valueOf, while
			// initProxySettings and getProxyCredentials compare it case-insensitively with
			// getValue().
			pref.put("com.callemex.toolbox.settings.proxy.state", configuration.getProxyConfiguration().getValue());
		} else {
			pref.remove("com.callemex.toolbox.settings.proxy.state");
		}

		logger.info("proxy configuration persisted in registry");

		// save manual proxy HTTP host
		if (configuration.getHttpProxyHost() != null) {
			pref.put("com.callemex.toolbox.settings.http.proxy.host", configuration.getHttpProxyHost());
		} else {
			pref.remove("com.callemex.toolbox.settings.http.proxy.host");
			
		}

		logger.info("HTTP proxy host persisted in registry");

		// save manual proxy HTTP port
		if (configuration.getHttpProxyPort() != null) {
			pref.put("com.callemex.toolbox.settings.http.proxy.port", configuration.getHttpProxyPort());
		} else {
			pref.remove("com.callemex.toolbox.settings.http.proxy.port");
			
		}

		logger.info("HTTP proxy port persisted in registry");

		// save manual proxy user
		if (configuration.getManualProxyUser() != null) {
			pref.put("com.callemex.toolbox.settings.manual.proxy.user", Base64Utils.encode(configuration.getManualProxyUser()));
		} else {
			pref.remove("com.callemex.toolbox.settings.manual.proxy.user");
		}

		logger.info("manual proxy user persisted in registry");

		// save manual proxy password
		if (configuration.getManualProxyPassword() != null) {
			pref.put("com.callemex.toolbox.settings.manual.proxy.pass", Base64Utils.encode(configuration.getManualProxyPassword()));
		} else {
			pref.remove("com.callemex.toolbox.settings.manual.proxy.pass");
		}

		logger.info("manual proxy password persisted in registry");

		// save system proxy user
		if (configuration.getSystemProxyUser() != null) {
			pref.put("com.callemex.toolbox.settings.system.proxy.user", Base64Utils.encode(configuration.getSystemProxyUser()));
		} else {
			pref.remove("com.callemex.toolbox.settings.system.proxy.user");
		}

		logger.info("system proxy user persisted in registry");

		// save system proxy password
		if (configuration.getSystemProxyPassword() != null) {
			pref.put("com.callemex.toolbox.settings.system.proxy.pass", Base64Utils.encode(configuration.getSystemProxyPassword()));
		} else {
			pref.remove("com.callemex.toolbox.settings.system.proxy.pass");
		}

		logger.info("system proxy password persisted in registry");

		// setup proxies
		if (ProxyConfigs.AUTO.equals(configuration.getProxyConfiguration())) {
			// setup system proxy
			setSystemProxySelector();
			// The new values take effect at once. AUTO installs the detected system selector with
			// the system credentials; MANUAL installs a fixed host:port with the manual
			// credentials; null or any other value gets the direct selector, with no credential
			// change.
			setupProxyAuthentication(configuration.getSystemProxyUser(), configuration.getSystemProxyPassword());
		} else if (ProxyConfigs.MANUAL.equals(configuration.getProxyConfiguration())) {
			// setup manual proxy
			int httpPort;
			try {
				// Integer.parseInt throws NumberFormatException for both null and non-numeric
				// text, so a missing port or "80a" ends up as 80.
				httpPort = Integer.parseInt(configuration.getHttpProxyPort());
			} catch (NumberFormatException e) {
				logger.error("Unable to parse manual HTTP proxy port : {}", e);
				logger.error("Using default 80 value");
				httpPort = 80;
			}
			// The host is taken as given, with no null or blank check here.
			setManualProxySelector(configuration.getHttpProxyHost(), httpPort);
			// Credentials are applied only if both values are non-blank (see
			// setupProxyAuthentication); otherwise any previously installed Authenticator stays
			// active.
			setupProxyAuthentication(configuration.getManualProxyUser(), configuration.getManualProxyPassword());
		} else {
			// setup no proxy
			setupDirectProxySelector();
		}
	}
	//endregion

	private void setupDirectProxySelector() {

		// Replaces the JVM default selector so that every URI gets a single NO_PROXY entry. It
		// does not touch the default Authenticator or the http.proxyUser and http.proxyPassword
		// properties set earlier.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {

				// We setup proxy to no proxy
				Proxy proxy = Proxy.NO_PROXY;
				List<Proxy> list = new ArrayList<>();
				list.add(proxy);
				return list;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				// Only logs the failure; no other proxy is offered and no retry is made.
				logger.error("Connection to {} failed ! {}", uri, ioe);
			}
		});
	}

	/**
	 * Reads the env property on the first call and caches it in the field, so later changes to the
	 * config are not seen. Example: key "a" with env "prod" gives "a_prod".
	 */
	private String getFullRegistryKey(String key) {

		if (environment == null) {
			environment = getConfig().getProperty("env");
		}

		return key + "_" + environment;
	}

	@Override
	public boolean checkProxySettings(Proxy proxy, final String userName, final String password) throws BadAuthenticationException {

		boolean statusOK = true;

		if (proxy != null) {

			Authenticator authenticator = null;

			if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {

				authenticator = new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(userName, password.toCharArray());
					}
				};

				// This becomes the JVM-wide default Authenticator and stays in place after the
				// check, affecting later connections. It is set only when both the name and the
				// password are non-blank.
				Authenticator.setDefault(authenticator);
			}

			try {

				String urlString = getConfig().getProperty("settings.check.proxy.url");
				URL url = new URL(urlString);

				HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);

				// The property is in seconds, so 30 becomes a 30000 ms connect timeout. Only the
				// connect timeout is set here, not the read timeout.
				int timeout = Integer.valueOf((getConfig().getProperty("http.timeout.connexion"))) * 1000;

				connection.setRequestMethod("GET");
				connection.setConnectTimeout(timeout);
				connection.connect();

				int code = connection.getResponseCode();

				logger.info("checkProxySettings,  URL : {}, code  : {}", connection.getURL(), connection.getResponseCode());

				// Any code other than 200 or 407, such as 403 or 502, counts as unreachable and
				// returns false rather than throwing.
				if (code == HttpURLConnection.HTTP_OK) {
					statusOK = true;
					logger.info("Connection success");
				} else if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
					logger.info("Proxy authentication required");
					throw new BadAuthenticationException("message.error.proxy.authentication");
				} else {
					logger.info("Unable to reach proxy server");
					statusOK = false;
				}
			} catch (MalformedURLException e) {
				logger.warn("Malformed URL");
				statusOK = false;
			} catch (IOException e) {
				logger.error("connection is KO : {}", e);
				// When the proxy refuses the request, HttpURLConnection can throw an IOException
				// instead of returning a code. So the exception message is searched for "407" to
				// report the authentication failure the same way.
				if (e.getMessage().toLowerCase().contains(ERROR_PROXY_AUTHENTIFICATION.toLowerCase())) {
					logger.error("Proxy authentication required");
					throw new BadAuthenticationException("message.error.proxy.authentication");
				} else {
					statusOK = false;
				}
			}
		} else {
			logger.debug("Proxy configuration is NULL");
			statusOK = false;
		}

		return statusOK;
	}


	@Override
	public Proxy getProxySystem(String urlToCheck) {

		logger.info("Detecting system proxies");
		// Sets a JVM-wide system property that stays set after this call.
		System.setProperty("java.net.useSystemProxies", "true");

		logger.info("Searching system proxy configuration using default strategy");
		// Builds a fresh search without the PAC cache settings used by setSystemProxySelector. The
		// result is only queried here, never installed as the default.
		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

		ProxySelector proxySelector = proxySearch.getProxySelector();

		if (proxySelector != null) {
			// URI.create throws IllegalArgumentException if urlToCheck is not a valid URI.
			List<Proxy> proxyList = proxySelector.select(URI.create(urlToCheck));
			// we return the first proxy
			if (proxyList != null && !proxyList.isEmpty()) {
				logger.info("Found {} proxy for {}", proxyList.size(), urlToCheck);
				logger.info("Using first");
				// Only the first proxy of the list is used, even when several are found for the
				// URL.
				return proxyList.get(0);

			} else {
				logger.info("No system proxy found for {}", urlToCheck);
				logger.info("Using DIRECT connection");
			}
		} else {
			logger.info("No system proxy found for {}", urlToCheck);
			logger.info("Using DIRECT connection");
		}

		// Reached when there is no selector or it returns an empty or null list.
		return Proxy.NO_PROXY;
	}


	@Override
	public String getLocalCachePath() {
		Preferences pref = getPreferencesNode();
		// Same as the private overload, including the first-run write of the default path and
		// creation of its folder.
		return getLocalCachePath(pref);
	}


	@Override
	public String getRBoxUrl() {
		Preferences pref = getPreferencesNode();
		String rBoxUrl = getrBoxUrlFromPreferences(pref);

		if(Context.getInstance().getBrand() == null){
			return rBoxUrl;
		}
		else if (Context.getInstance().getBrand().equals(OktaBrand.NISSAN) && !rBoxUrl.toLowerCase().endsWith("nissan/")) {
			rBoxUrl += "nissan/";
		} else if (Context.getInstance().getBrand().equals(OktaBrand.MITSUBISHI) && !rBoxUrl.toLowerCase().endsWith("mitsubishi/")) {
			rBoxUrl += "mitsubishi/";
		}

		return rBoxUrl;
	}

	private String getInstallationPath() {
		// The install folder is taken as the parent of the working directory, so the process must
		// be started from a subfolder of it; File.getParent returns null when the working
		// directory is a root.
		String programPath = System.getProperty("user.dir");
		File file = new File(programPath);

		return file.getParent();
	}

	@Override
	public Preferences getPreferencesNode() {

		// The node name is the app.name.registry property in lower case. On Windows the JDK stores
		// user preferences under the current user's registry hive, which matches the "persisted in
		// registry" log lines.
		String appName = getConfig().getProperty(APP_NAME_KEY).toLowerCase();

		return Preferences.userRoot().node(appName);

	}


	@Override
	public String verificationOnStartupToolBox() {

		// A null key means every check passed. Each check runs only while no earlier check has set
		// a key, so only the first failure is reported and an internet failure hides the cache
		// result.
		String keyMessageVerificationStartUp = null;

		keyMessageVerificationStartUp = verificationOnStartupInternetConnexion(keyMessageVerificationStartUp, getConfig().getProperty("vcps.base.url")); // connection Internet

		keyMessageVerificationStartUp = verificationOnStartupLocalcache(keyMessageVerificationStartUp);//local cache

		String rboxUrl = getRBoxUrl();
		final String descriptionLog = "RBOX URL configuration : " + rboxUrl;

		logger.info(descriptionLog);
		
		// The RBox URL, including any brand folder, is logged to the backend on every call,
		// whatever the result of the checks.
		sendLogbackEnd(LogTypeEnum.INFO, descriptionLog, TbxLogEventTypeEnum.SETTINGS, "msg.general.info", TbxComTagEnum.TBX_RBOX, "SettingsService.verificationOnStartupToolBox");

		return keyMessageVerificationStartUp;
	}


	@Override
	public void initProxySettings() {

		logger.info("Initialize proxy settings");
		// Read without a default. Unlike getProxyCredentials and
		// verificationOnStartupInternetConnexion, a missing or blank state is treated as AUTO
		// here.
		String proxyType = getPreferencesNode().get("com.callemex.toolbox.settings.proxy.state", null);
		logger.info("Proxy type from preferences is {}", proxyType);

		String proxyUsername = "";
		String proxyPassword = "";

		if (StringUtils.isBlank(proxyType) || ProxyConfigs.AUTO.getValue().equalsIgnoreCase(proxyType)) {

			logger.info("Setup for system proxy settings");

			proxyUsername = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.system.proxy.user", null));
			proxyPassword = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.system.proxy.pass", null));

			setSystemProxySelector();


		} else if (ProxyConfigs.MANUAL.getValue().equalsIgnoreCase(proxyType)) {

			logger.info("setup for manual proxy settings");

			// Manual credentials are read before the selector is built, so they are applied below
			// together with the manual host and port.
			proxyUsername = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.manual.proxy.user", null));
			proxyPassword = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.manual.proxy.pass", null));

			String httpHost = getPreferencesNode().get("com.callemex.toolbox.settings.http.proxy.host", null);
			int httpPort;

			try {
				// A missing port reaches parseInt as null, and the NumberFormatException falls
				// back to 80, the same fallback saveProxyParameters uses.
				httpPort = Integer.parseInt(getPreferencesNode().get("com.callemex.toolbox.settings.http.proxy.port", null));
			} catch (NumberFormatException e) {
				logger.error("Unable to parse HTTP proxy port from preferences : {})", e);
				logger.error("Default 80 value will be used");
				httpPort = 80;
			}

			setManualProxySelector(httpHost, httpPort);

		} else {

			// Any state other than blank, AUTO or MANUAL goes direct, and the credentials stay ""
			// so none are set below.
			setupDirectProxySelector();
		}

		// Called after every branch. With blank credentials it does nothing and leaves any earlier
		// Authenticator in place.
		setupProxyAuthentication(proxyUsername, proxyPassword);
	}


	@Override
	public Proxy getProxyFromConfiguration(URI urlToConnect) {

		logger.info("Detecting proxy for {}", urlToConnect);

		// Sets the same JVM-wide property as getProxySystem, but the lookup below uses whatever
		// default selector initProxySettings or saveProxyParameters installed.
		System.setProperty("java.net.useSystemProxies", "true");
		Proxy result = null;

		if (ProxySelector.getDefault() == null) {
			return Proxy.NO_PROXY;
		}

		// If the selector returns an empty list, result stays null and null is returned.
		// verificationOnStartupInternetConnexion then skips its connectivity test.
		List<Proxy> proxies = ProxySelector.getDefault().select(urlToConnect);

		if (!proxies.isEmpty()) {

			logger.info("Found matching proxy!");
			Proxy firstProxy = proxies.get(0);
			logger.info("proxy type : {}", firstProxy.type().toString());

			// A DIRECT entry has a null address and maps to NO_PROXY. Any other entry is rebuilt
			// as an HTTP proxy with the same address, whatever its original type.
			InetSocketAddress addr = (InetSocketAddress) firstProxy.address();

			if (addr == null) {
				logger.info("No proxy on system");
				result = Proxy.NO_PROXY;
			} else {
				logger.info("proxy hostname : {}", addr.getHostName());
				logger.info("proxy port : {}", addr.getPort());
				result = new Proxy(Proxy.Type.HTTP, addr);
			}


		}

		return result;
	}

	@Override
	public CredentialsProvider getProxyCredentials() {

		String userName = "";
		String password = "";
		String proxyState = getPreferencesNode().get("com.callemex.toolbox.settings.proxy.state", null);

		if (ProxyConfigs.MANUAL.getValue().equalsIgnoreCase(proxyState)) {

			userName = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.manual.proxy.user", null));
			password = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.manual.proxy.pass", null));

		} else if (ProxyConfigs.AUTO.getValue().equalsIgnoreCase(proxyState)) {
			userName = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.system.proxy.user", null));
			password = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.system.proxy.pass", null));
		}

		if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {

			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(userName, password));

			return credsProvider;
		}

		return null;
	}

	@Override
    public InstallUUIDBean setupInstllationIdentifier() {

        logger.info("Checking new installation ...");

        // The presence of this key decides whether this is a first run.
        String installationUUIDStr = getPreferencesNode().get("com.callemex.toolbox.installation.uuid", null);
        InstallUUIDBean installUUIDBean = new InstallUUIDBean();

        if (StringUtils.isBlank(installationUUIDStr)) {
            logger.info("New installation detected! Generate installation identifier ...");

            // Stored at once, so only the first call on a machine reports a new install; every
            // later call reuses the same UUID.
            installationUUIDStr = UUID.randomUUID().toString();

            logger.debug("/!\\ /!\\ DEBUG ONLY ! /!\\ /!\\ generated UUID : {}", installationUUIDStr);

            getPreferencesNode().put("com.callemex.toolbox.installation.uuid", installationUUIDStr);
            // It's a new install
            installUUIDBean.setInstall(true);
        } else {
            logger.info("Not new install");
        }

        // UUID.fromString throws IllegalArgumentException if the stored text is not in UUID form.
        installUUIDBean.setUuid(UUID.fromString(installationUUIDStr));

        return installUUIDBean;
    }

	/**
	 * If both values are non-blank, it installs a JVM-wide default Authenticator and sets the
	 * http.proxyUser and http.proxyPassword system properties. Otherwise nothing is changed or
	 * cleared.
	 */
	private void setupProxyAuthentication(final String userName, final String password) {

		if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {

			logger.info("Setup proxy authentication");

			Authenticator authenticator = new Authenticator() {

				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					return (new PasswordAuthentication(userName, password.toCharArray()));
				}
			};

			Authenticator.setDefault(authenticator);
			System.setProperty("http.proxyUser", userName);
			System.setProperty("http.proxyPassword", password);
		}
	}

	private void setSystemProxySelector() {

		logger.info("Searching system proxy configuration using default strategy");

		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

		logger.info("Setup proxy PAC caching settings ...");
		logger.info("Strategy : {}", BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST);
		// The PAC cache size comes from config and its lifetime is given in minutes and turned
		// into milliseconds, so 5 becomes 300000 ms. Cached results are kept per host.
		proxySearch.setPacCacheSettings(Integer.valueOf(getConfig().getProperty("proxy.pac.cache.max.entries")), 1000 * 60 * Long.valueOf(getConfig().getProperty("proxy.pac.cache.ttl.minutes")), BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST);
		logger.info("Proxy PAC caching configuration successful !");

		ProxySelector proxySelector = proxySearch.getProxySelector();

		logger.info("Installing proxy for all connections");
		// If system proxy is null ==> DIRECT
		if (proxySelector == null) {
			// If no system configuration is found, the JVM goes direct rather than keeping an
			// earlier selector.
			setupDirectProxySelector();
		} else {
			ProxySelector.setDefault(proxySelector);
		}
	}

	private void setManualProxySelector(final String httpHost, final int httpPort) {

		// Host and port are fixed when the selector is installed. The stored RBox URL and the
		// user's roles are read again on each select call, so later changes apply without
		// reinstalling.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				List<Proxy> result = new ArrayList<>();

				try {

					logger.info("Checking manual proxy configuration for {}", uri.getHost());

					if (getPreferencesNode().get("com.callemex.toolbox.settings.r.box.url", "").contains(uri.getHost()) && !permissionService.getCurrentUserListOfRoles().contains(OktaRole.DTB_CLOUD)) {

						logger.info("Trying to reach Rbox => no proxy needed");
						Proxy proxyToUse = Proxy.NO_PROXY;
						result.add(proxyToUse);

					} else {

						logger.info("Using {}:{} proxy", httpHost, httpPort);

						Proxy proxyToUse = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpHost, httpPort));

						result.add(proxyToUse);
					}

				} catch (NumberFormatException e) {
					// If this catch runs, the list is returned empty.
					logger.error("Invalid HTTP PORT : {}", e);
				}

				return result;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				logger.error("Connection to {} failed : {}", uri, ioe);
			}
		});
	}

	//region verificationOnStartupLocalcache
	private String verificationOnStartupLocalcache(String keyMessageVerificationStartUp) {
		// Skipped if an earlier check already set a key. getLocalCachePath may create the default
		// folder first, so on a fresh install this check normally passes.
		String keyMessage = keyMessageVerificationStartUp;
		if (StringUtils.isEmpty(keyMessageVerificationStartUp)) {
			String localCache = getLocalCachePath();
			// Fails both for an empty stored path and for a configured path that no longer exists.
			if (StringUtils.isEmpty(localCache) || !new File(localCache).exists()) {
				keyMessage = "screen.login.error.verification.startup.local.cache.0038";
			}
		}
		return keyMessage;
	}
	//endregion

	//region verificationOnStartupInternetConnexion
	private String verificationOnStartupInternetConnexion(String keyMessageVerificationStartUp, String urlToCheck) {
		String keyMessage = keyMessageVerificationStartUp;

		// Uses the currently installed selector for the vcps.base.url address, so the proxy
		// settings must be initialised before this runs.
		Proxy proxy = getProxyFromConfiguration(URI.create(urlToCheck));
		String username = "";
		String password = "";
		// Only an explicit MANUAL or AUTO state supplies credentials; a missing state tests with
		// blank ones.
		String proxyState = getPreferencesNode().get("com.callemex.toolbox.settings.proxy.state", null);

		if (ProxyConfigs.MANUAL.getValue().equalsIgnoreCase(proxyState)) {
			username = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.manual.proxy.user", null));
			password = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.manual.proxy.pass", null));
		} else if (ProxyConfigs.AUTO.getValue().equalsIgnoreCase(proxyState)) {
			username = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.system.proxy.user", null));
			password = Base64Utils.decode(getPreferencesNode().get("com.callemex.toolbox.settings.system.proxy.pass", null));
		}

		// When the selector gave no proxy, the test is skipped and the incoming key is returned
		// unchanged.
		if (proxy != null) {

			try {
				boolean isProxyOk = checkProxySettings(proxy, username, password);
				// Test connexion internet
				if (!isProxyOk) {
					keyMessage = "screen.login.error.verification.startup.internet.connexion.0035";
				}
			} catch (ToolboxException ex) {
				// A failed check and a ToolboxException both report the same internet connection
				// key.
				keyMessage = "screen.login.error.verification.startup.internet.connexion.0035";
				logger.error("Error on verification on startup toolbox : {}", ex);
			}
		}
		return keyMessage;
	}
	//endregion

	//region getListOfAvailableCountries
	@Override
	public List<FavouriteCountryModel> getListOfAvailableCountries(Properties messages) {
		List<FavouriteCountryModel> listOfFavouriteCountries = new ArrayList<>();
		// Works like getLanguages, but uses the country prefix: each comma-separated code becomes
		// a model named from its message, or null if there is no message.
		String[] listOfAlphaCodes = getConfig().getProperty(SETTINGS_REGIONALIZATION_COUNTRIES).split(",");
		for (String alphaCode : listOfAlphaCodes) {
			listOfFavouriteCountries.add(new FavouriteCountryModel(alphaCode,
					messages.getProperty(SCREEN_SETTINGS_REGIONALIZATION_COMBOBOX_COUNTRY_KEY_PREFIX + alphaCode)));
		}
		return listOfFavouriteCountries;
	}
	//endregion

	//region getFirstFavouriteCountry
	@Override
	public String getFirstFavouriteCountry() {
		// The registry default is computed on every call, even when a preference exists. The
		// Windows Geo "Name" value is read, with the locale country as its own fallback.
		String value = getPreferencesNode().get("com.callemex.toolbox.settings.first.prefered.country",
				registryService.readRegistryKey(WinReg.HKEY_CURRENT_USER, "Control Panel\\International\\Geo", "Name", Locale.getDefault().getCountry()));

		// A saved "" or a blank registry value also ends at the locale country; for example, with
		// "" saved and locale fr_FR the result is "FR".
		if (StringUtils.isBlank(value)) {
			value = Locale.getDefault().getCountry();
		}
		return value;
	}
	//endregion

	//region getSecondFavouriteCountry
	@Override
	public String getSecondFavouriteCountry() {
		// Returns null when never saved, whereas getRegionalizationParameters reads the same key
		// with a "" default.
		return getPreferencesNode().get("com.callemex.toolbox.settings.second.prefered.country", null);
	}
	//endregion
}
