package com.callemex.toolbox.customer.service.impl;

import static com.callemex.toolbox.customer.constants.SettingsConstants.COM_RETAIL_TOOLBOX_CUSTOMER_INSTALLATION_UUID;
import static com.callemex.toolbox.customer.constants.SettingsConstants.COM_RETAIL_TOOLBOX_CUSTOMER_INSTALLATION_VERSION;
import static com.callemex.toolbox.customer.constants.SettingsConstants.COM_RETAIL_TOOLBOX_CUSTOMER_TERMS_AND_CONDITIONS_CONSENT;
import static com.callemex.toolbox.customer.constants.SettingsConstants.COM_RETAIL_TOOLBOX_CUSTOMER_USER_CONSENT;
import static com.callemex.toolbox.customer.constants.SettingsConstants.LANGUAGE_CODE;
import static com.callemex.toolbox.customer.constants.SettingsConstants.MANUAL_PROXY_PASS;
import static com.callemex.toolbox.customer.constants.SettingsConstants.MANUAL_PROXY_USER;
import static com.callemex.toolbox.customer.constants.SettingsConstants.PROXY_HOST;
import static com.callemex.toolbox.customer.constants.SettingsConstants.PROXY_PORT;
import static com.callemex.toolbox.customer.constants.SettingsConstants.PROXY_TYPE;
import static com.callemex.toolbox.customer.constants.SettingsConstants.SYSTEM_PROXY_PASS;
import static com.callemex.toolbox.customer.constants.SettingsConstants.SYSTEM_PROXY_USER;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.callemex.toolbox.customer.entity.SettingsEntity;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.Language;
import com.callemex.toolbox.customer.model.ProxyConfigs;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.model.InstallUUIDBean;
import com.callemex.toolbox.transverse.utils.Base64Utils;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.prefs.Preferences;

import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Settings of the application, kept in the user preferences (java.util.prefs): language, proxy
 * configuration and its credentials (stored Base64), installation identifier and consents.
 * Proxy credentials given without "remember" are kept in the {@link Context} for the session only.
 *
 */
@Singleton
public class SettingsService extends AbstractService implements ISettingsService {

	//region key parameters
	private static final String APP_NAME_KEY = "app.name";
	private static final String APP_VERSION_KEY = "app.version";
	/** Comma separated list of the language codes offered, e.g. "en,fr" **/
	private static final String AVAILABLE_LANGUAGES_KEY = "availableLocalesProperty";
	private static final String LANGUAGE_LABEL_KEY_PREFIX = "screen.settings.language.";
	private static final String DEFAULT_LANGUAGE = "en";

	//error code
	private static final String ERROR_PROXY_AUTHENTIFICATION = "407";
	//endregion

	/**
	 * The languages of the config list whose messages_&lt;code&gt;.properties file exists, each with its
	 * name read from the given messages.
	 */
	@Override
	public List<Language> getLanguages(Properties messages) {
		List<Language> languages = new ArrayList<>();
		// A missing property gives "en" only; codes are trimmed, so "en, fr" gives en and fr.
		for (String languageCode : getConfig().getProperty(AVAILABLE_LANGUAGES_KEY, DEFAULT_LANGUAGE).split(",")) {
			String code = languageCode.trim();
			// Only codes with a messages file on the classpath are offered, so the list can be
			// shorter than the property.
			if (getClass().getClassLoader().getResource("messages_" + code + ".properties") != null) {
				// The label is null when the messages have no screen.settings.language.<code> key.
				languages.add(new Language(code, messages.getProperty(LANGUAGE_LABEL_KEY_PREFIX + code)));
			} else {
				logger.warn("No messages file for language {} : not offered", code);
			}
		}
		return languages;
	}

	@Override
	public String getUserLanguage() {
		return getPreferencesNode().get(LANGUAGE_CODE, DEFAULT_LANGUAGE);
	}

	@Override
	public SettingsEntity getSettings() {
		Preferences pref = getPreferencesNode();
		SettingsEntity settings = new SettingsEntity();
		settings.setLanguageCode(getUserLanguage());
		settings.setProxyType(getProxyType());
		settings.setHttpProxyHost(pref.get(PROXY_HOST, null));
		settings.setHttpProxyPort(pref.get(PROXY_PORT, null));
		settings.setManualProxyUser(Base64Utils.decode(pref.get(MANUAL_PROXY_USER, null)));
		settings.setManualProxyPassword(Base64Utils.decode(pref.get(MANUAL_PROXY_PASS, null)));
		settings.setSystemProxyUser(Base64Utils.decode(pref.get(SYSTEM_PROXY_USER, null)));
		settings.setSystemProxyPassword(Base64Utils.decode(pref.get(SYSTEM_PROXY_PASS, null)));
		return settings;
	}

	/**
	 * Persists the settings, then installs the proxy configuration they describe.
	 */
	@Override
	public void saveSettings(SettingsEntity settings) {
		Preferences pref = getPreferencesNode();

		putOrRemove(pref, LANGUAGE_CODE, settings.getLanguageCode());
		// The stored text is read back with ProxyConfigs.valueOf, so getValue must give the
		// constant's name.
		putOrRemove(pref, PROXY_TYPE, settings.getProxyType() == null ? null : settings.getProxyType().getValue());
		putOrRemove(pref, PROXY_HOST, settings.getHttpProxyHost());
		putOrRemove(pref, PROXY_PORT, settings.getHttpProxyPort());
		putOrRemoveEncoded(pref, MANUAL_PROXY_USER, settings.getManualProxyUser());
		putOrRemoveEncoded(pref, MANUAL_PROXY_PASS, settings.getManualProxyPassword());
		putOrRemoveEncoded(pref, SYSTEM_PROXY_USER, settings.getSystemProxyUser());
		putOrRemoveEncoded(pref, SYSTEM_PROXY_PASS, settings.getSystemProxyPassword());
		logger.info("Settings persisted in preferences");

		// the saved credentials replace those given for the session only
		clearSessionProxyCredentials();
		initProxySettings();
	}

	/**
	 * Resets the language and the network settings to their defaults. The installation identifier
	 * and the consents are kept.
	 */
	@Override
	public void resetSettings() {
		Preferences pref = getPreferencesNode();
		for (String key : new String[] { LANGUAGE_CODE, PROXY_TYPE, PROXY_HOST, PROXY_PORT, MANUAL_PROXY_USER,
				MANUAL_PROXY_PASS, SYSTEM_PROXY_USER, SYSTEM_PROXY_PASS }) {
			// With PROXY_TYPE removed, getProxyType returns AUTO, so after a reset the system
			// proxy is searched.
			pref.remove(key);
		}
		logger.info("Settings reset");
		clearSessionProxyCredentials();
		initProxySettings();
	}

	@Override
	public void initProxySettings() {

		ProxyConfigs proxyType = getProxyType();
		logger.info("Initialize proxy settings. Proxy type from preferences is {}", proxyType);

		if (ProxyConfigs.AUTO.equals(proxyType)) {

			logger.info("Setup for system proxy settings");
			setSystemProxySelector();

		} else if (ProxyConfigs.MANUAL.equals(proxyType)) {

			logger.info("setup for manual proxy settings");
			String httpHost = getPreferencesNode().get(PROXY_HOST, null);
			int httpPort;

			try {
				// A missing port is null, and Integer.parseInt(null) also throws
				// NumberFormatException, so it too ends up as 80.
				httpPort = Integer.parseInt(getPreferencesNode().get(PROXY_PORT, null));
			} catch (NumberFormatException e) {
				logger.error("Unable to parse HTTP proxy port from preferences : {})", e);
				logger.error("Default 80 value will be used");
				httpPort = 80;
			}
			setManualProxySelector(httpHost, httpPort);

		} else {
			setupDirectProxySelector();
		}

		// Applied after the selector is installed. Blank credentials install nothing, so an
		// Authenticator set earlier stays in place.
		String[] credentials = getSelectedProxyCredentials();
		setupProxyAuthentication(credentials[0], credentials[1]);
	}

	@Override
	public Proxy getProxyFromConfiguration(URI urlToConnect) {

		logger.info("Detecting proxy for {}", urlToConnect);

		// Set as a JVM-wide property, before the default selector is asked.
		System.setProperty("java.net.useSystemProxies", "true");
		Proxy result = null;

		if (ProxySelector.getDefault() == null) {
			return Proxy.NO_PROXY;
		}

		// Asks whichever selector initProxySettings installed last.
		List<Proxy> proxies = ProxySelector.getDefault().select(urlToConnect);

		if (!proxies.isEmpty()) {

			logger.info("Found matching proxy!");
			Proxy firstProxy = proxies.get(0);
			logger.info("proxy type : {}", firstProxy.type());

			// DIRECT entries such as Proxy.NO_PROXY have a null address. Any other entry is
			// rebuilt as an HTTP proxy, whatever its own type.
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

		// Null, not NO_PROXY, when the selector returns an empty list; callers must handle both.
		return result;
	}

	/**
	 * Sends a GET to the given URL through the given proxy: true on 200.
	 *
	 * @throws ProxyAuthenticationException when the proxy answers 407
	 */
	@Override
	public boolean checkProxySettings(Proxy proxy, URL url, final String userName, final String password)
			throws ProxyAuthenticationException {

		boolean statusOK;

		// A null proxy is reported as a failed check, never as an exception.
		if (proxy != null) {

			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);

				// The authenticator is set on this connection only, and only when both values are
				// non-blank.
				if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
					connection.setAuthenticator(new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(userName, password.toCharArray());
						}
					});
				}

				// milliseconds, as for the other HTTP calls of the application
				int timeout = Integer.parseInt(getConfig().getProperty("http.timeout.connexion"));

				connection.setRequestMethod("GET");
				// Only the connect time is bounded; the response is read with no timeout of its
				// own.
				connection.setConnectTimeout(timeout);
				connection.connect();

				int code = connection.getResponseCode();

				logger.info("checkProxySettings,  URL : {}, code  : {}", connection.getURL(), code);

				if (code == HttpURLConnection.HTTP_OK) {
					statusOK = true;
					logger.info("Connection success");
				} else if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
					logger.info("Proxy authentication required");
					throw new ProxyAuthenticationException();
				} else {
					logger.info("Unable to reach proxy server");
					statusOK = false;
				}
			} catch (IOException e) {
				logger.error("connection is KO : {}", e.getMessage());
				// Through an HTTPS tunnel the proxy's 407 comes as an IOException, not as a
				// response code, so the message is searched. Any message containing "407" counts.
				if (e.getMessage() != null && e.getMessage().contains(ERROR_PROXY_AUTHENTIFICATION)) {
					logger.error("Proxy authentication required");
					throw new ProxyAuthenticationException();
				}
				statusOK = false;
			}
		} else {
			logger.debug("Proxy configuration is NULL");
			statusOK = false;
		}

		return statusOK;
	}

	/**
	 * Stores the credentials of the selected proxy type (manual, else system). Remembered ones go to
	 * the preferences; the others are kept for this session only and the stored ones are cleared.
	 *
	 * @param remember whether the credentials are stored in the preferences
	 */
	@Override
	public void updateSelectedProxyCredentials(String username, String password, boolean remember) {
		// Both AUTO and DIRECT store under the system keys; only MANUAL uses the manual ones.
		boolean manual = ProxyConfigs.MANUAL.equals(getProxyType());
		String userKey = manual ? MANUAL_PROXY_USER : SYSTEM_PROXY_USER;
		String passwordKey = manual ? MANUAL_PROXY_PASS : SYSTEM_PROXY_PASS;
		Preferences pref = getPreferencesNode();
		Context context = Context.getInstance();

		// Cleared first so the new values are held in one place only: either the session or the
		// preferences.
		clearSessionProxyCredentials();
		if (remember) {
			putOrRemoveEncoded(pref, userKey, username);
			putOrRemoveEncoded(pref, passwordKey, password);
		} else {
			// Not remembered: the stored pair is removed so that an old stored pair is not used in
			// a later session.
			pref.remove(userKey);
			pref.remove(passwordKey);
			if (manual) {
				context.setSessionManualProxyUser(username);
				context.setSessionManualProxyPassword(password);
			} else {
				context.setSessionSystemProxyUser(username);
				context.setSessionSystemProxyPassword(password);
			}
		}
		logger.info("Proxy credentials updated (remembered : {})", remember);
		// Applied at once; blank values leave the current Authenticator unchanged.
		setupProxyAuthentication(username, password);
	}

	@Override
	public Proxy getProxySystem(String urlToCheck) {

		logger.info("Detecting system proxies");
		System.setProperty("java.net.useSystemProxies", "true");

		logger.info("Searching system proxy configuration using default strategy");
		// Ignores the proxy type in the preferences and always searches the system configuration.
		ProxySelector proxySelector = ProxySearch.getDefaultProxySearch().getProxySelector();

		if (proxySelector != null) {
			// URI.create throws IllegalArgumentException on a malformed URL.
			List<Proxy> proxyList = proxySelector.select(URI.create(urlToCheck));
			// we return the first proxy
			if (proxyList != null && !proxyList.isEmpty()) {
				logger.info("Found {} proxy for {}. Using first", proxyList.size(), urlToCheck);
				// The first entry is returned even when it is DIRECT.
				return proxyList.get(0);
			}
		}
		logger.info("No system proxy found for {}. Using DIRECT connection", urlToCheck);

		return Proxy.NO_PROXY;
	}

	/**
	 * The credentials of the selected proxy type, those of the session first, for
	 * {@link AuthScope#ANY}; null when there are none or no proxy is used.
	 */
	@Override
	public CredentialsProvider getProxyCredentials() {

		String[] credentials = getSelectedProxyCredentials();

		// Both must be non-blank; a user without a password gives null.
		if (StringUtils.isNotBlank(credentials[0]) && StringUtils.isNotBlank(credentials[1])) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// AuthScope.ANY: the pair is offered to any host and port that asks.
			credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(credentials[0], credentials[1]));
			return credsProvider;
		}

		return null;
	}

	@Override
	public InstallUUIDBean setupInstallationIdentifier() {

		logger.info("Checking new installation ...");

		Preferences pref = getPreferencesNode();
		String installationUUIDStr = pref.get(COM_RETAIL_TOOLBOX_CUSTOMER_INSTALLATION_UUID, null);
		InstallUUIDBean installUUIDBean = new InstallUUIDBean();

		// The identifier is generated only once and kept across runs; resetSettings does not
		// remove it.
		if (StringUtils.isBlank(installationUUIDStr)) {
			logger.info("New installation detected! Generate installation identifier ...");
			installationUUIDStr = UUID.randomUUID().toString();
			pref.put(COM_RETAIL_TOOLBOX_CUSTOMER_INSTALLATION_UUID, installationUUIDStr);
			// It's a new install
			installUUIDBean.setInstall(true);
		} else {
			logger.info("Not new install");
		}
		// Rewritten on every start; removed when app.version is missing from the config.
		putOrRemove(pref, COM_RETAIL_TOOLBOX_CUSTOMER_INSTALLATION_VERSION, getConfig().getProperty(APP_VERSION_KEY));

		// A stored value that is not a UUID makes UUID.fromString throw IllegalArgumentException.
		installUUIDBean.setUuid(UUID.fromString(installationUUIDStr));

		return installUUIDBean;
	}

	@Override
	public boolean getTermsAndConditionsConsent() {
		// False until the user has given consent.
		return getPreferencesNode().getBoolean(COM_RETAIL_TOOLBOX_CUSTOMER_TERMS_AND_CONDITIONS_CONSENT, false);
	}

	@Override
	public void setTermsAndConditionsConsent(boolean flag) {
		getPreferencesNode().putBoolean(COM_RETAIL_TOOLBOX_CUSTOMER_TERMS_AND_CONDITIONS_CONSENT, flag);
	}

	@Override
	public boolean getUserConsent() {
		return getPreferencesNode().getBoolean(COM_RETAIL_TOOLBOX_CUSTOMER_USER_CONSENT, false);
	}

	@Override
	public void setUserConsent(boolean flag) {
		getPreferencesNode().putBoolean(COM_RETAIL_TOOLBOX_CUSTOMER_USER_CONSENT, flag);
	}

	private Preferences getPreferencesNode() {
		// Locale.ENGLISH keeps the node name the same whatever the default locale; for instance,
		// Turkish lowercasing would change "I". A missing app.name throws NullPointerException.
		return Preferences.userRoot().node(getConfig().getProperty(APP_NAME_KEY).toLowerCase(Locale.ENGLISH));
	}

	/**
	 * The stored proxy type, AUTO when none is stored.
	 */
	private ProxyConfigs getProxyType() {
		String proxyType = getPreferencesNode().get(PROXY_TYPE, null);
		// An unknown stored value makes valueOf throw IllegalArgumentException.
		return StringUtils.isBlank(proxyType) ? ProxyConfigs.AUTO : ProxyConfigs.valueOf(proxyType);
	}

	/**
	 * User and password of the selected proxy type: those of the session if given, else the stored
	 * ones; empty for a direct connection.
	 */
	private String[] getSelectedProxyCredentials() {
		ProxyConfigs proxyType = getProxyType();
		Context context = Context.getInstance();
		if (ProxyConfigs.MANUAL.equals(proxyType)) {
			// The session pair is used whenever its user is non-null, even if its password is
			// null.
			if (context.getSessionManualProxyUser() != null) {
				return new String[] { context.getSessionManualProxyUser(), context.getSessionManualProxyPassword() };
			}
			return new String[] { Base64Utils.decode(getPreferencesNode().get(MANUAL_PROXY_USER, null)),
					Base64Utils.decode(getPreferencesNode().get(MANUAL_PROXY_PASS, null)) };
		} else if (ProxyConfigs.AUTO.equals(proxyType)) {
			if (context.getSessionSystemProxyUser() != null) {
				return new String[] { context.getSessionSystemProxyUser(), context.getSessionSystemProxyPassword() };
			}
			return new String[] { Base64Utils.decode(getPreferencesNode().get(SYSTEM_PROXY_USER, null)),
					Base64Utils.decode(getPreferencesNode().get(SYSTEM_PROXY_PASS, null)) };
		}
		// For a direct connection the blank pair means no proxy authentication is installed and
		// getProxyCredentials returns null.
		return new String[] { "", "" };
	}

	private void clearSessionProxyCredentials() {
		Context context = Context.getInstance();
		context.setSessionManualProxyUser(null);
		context.setSessionManualProxyPassword(null);
		context.setSessionSystemProxyUser(null);
		context.setSessionSystemProxyPassword(null);
	}

	private void putOrRemove(Preferences pref, String key, String value) {
		// Preferences.put rejects a null value, so null is stored as an absent key.
		if (value != null) {
			pref.put(key, value);
		} else {
			pref.remove(key);
		}
	}

	private void putOrRemoveEncoded(Preferences pref, String key, String value) {
		putOrRemove(pref, key, value == null ? null : Base64Utils.encode(value));
	}

	private void setupProxyAuthentication(final String userName, final String password) {

		if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {

			logger.info("Setup proxy authentication");

			// JVM-wide: it replaces any default Authenticator and serves every connection that
			// uses the default.
			Authenticator.setDefault(new Authenticator() {
				@Override
				public PasswordAuthentication getPasswordAuthentication() {
					// Answers only proxy challenges, so the proxy credentials are never sent to
					// the servers themselves.
					if (getRequestorType() != Authenticator.RequestorType.PROXY) {
						return null;
					}
					return new PasswordAuthentication(userName, password.toCharArray());
				}
			});
			// These properties stay set until overwritten; clearing the credentials does not
			// remove them.
			System.setProperty("http.proxyUser", userName);
			System.setProperty("http.proxyPassword", password);
		}
	}

	private void setSystemProxySelector() {

		logger.info("Searching system proxy configuration using default strategy");
		ProxySelector proxySelector = ProxySearch.getDefaultProxySearch().getProxySelector();

		logger.info("Installing proxy for all connections");
		// If system proxy is null ==> DIRECT
		if (proxySelector == null) {
			setupDirectProxySelector();
		} else {
			ProxySelector.setDefault(proxySelector);
		}
	}

	private void setManualProxySelector(final String httpHost, final int httpPort) {

		// Every URI, local hosts included, goes through this one proxy. connectFailed only logs
		// and sets no fallback.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				List<Proxy> result = new ArrayList<>();
				logger.info("Using {}:{} proxy for {}", httpHost, httpPort, uri.getHost());
				result.add(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpHost, httpPort)));
				return result;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				logger.error("Connection to {} failed : {}", uri, ioe);
			}
		});
	}

	private void setupDirectProxySelector() {

		// Every URI gets a direct connection.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// We setup proxy to no proxy
				List<Proxy> list = new ArrayList<>();
				list.add(Proxy.NO_PROXY);
				return list;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				logger.error("Connection to {} failed ! {}", uri, ioe);
			}
		});
	}
}
