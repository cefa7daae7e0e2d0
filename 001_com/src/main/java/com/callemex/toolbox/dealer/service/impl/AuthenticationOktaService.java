package com.callemex.toolbox.dealer.service.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.inject.name.Named;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.OktaTokenBean;
import com.callemex.toolbox.dealer.model.okta.AliasSelectorKeyManager;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IAuthenticationOktaService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.utils.HttpRequestUtils;
import com.callemex.toolbox.dealer.utils.OktaUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.okta.OktaBrand;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationOktaService extends AbstractService implements IAuthenticationOktaService {

	private KeyStore ks = null;

	// SSLContext utilisé pour toutes les boucles appels Web
	private SSLContext sslContext = null;

	private String deviceCode = null;

	@Inject
	public AuthenticationOktaService(ISettingsService settingsService, ILogBackendService logBackendService,
			@Named("windowsMyKeyStore") KeyStore windowsMyKeyStore) {
		this.settingsService = settingsService;
		this.logBackendService = logBackendService;
		this.ks = windowsMyKeyStore;
	}

	@Override
	public OktaTokenBean performOktaAuthentication(Scene primaryScene) throws ToolboxException {
		// 1- initialize token keystore
		try {
			windowsMyKeystoreInit();
		} catch (NoSuchAlgorithmException | CertificateException | IOException e) {
			logger.error("An exception has occured when init keyStore : {}", e);
			sendLogbackEnd(LogTypeEnum.ERROR, "You need SafeNet Driver to allow the application to acces to your Northwind.net USB token. Please check it has been installed properly(0004)",
					TbxLogEventTypeEnum.TBX_AUTH, "error.renault.net.installed.0004",
					TbxComTagEnum.TBX_TBX, "AuthenticationOktaService.performOktaAuthentication");
			throw new ToolboxException("toolbox.technical.error");
		}

		// 2 - call first web service for IDP authentication

		try {
			String certAliase = initSslContextForAlias();
			// 3- perform idp authentication
			OktaTokenBean oktaTokenBean = getAccessTokenTroughWebView(primaryScene, certAliase);

			Context.getInstance().setCurrentTokenIdp(oktaTokenBean);

			// 4 - put entity identifiant in application context
			DecodedJWT decodedIdpIdToken = JWT.decode(oktaTokenBean.getIdpIdToken());
			logger.info("decodedIdpIdToken : {}", decodedIdpIdToken.getPayload());

			Claim claimIdentifiers = decodedIdpIdToken.getClaim("entity_identifiers");
			if (claimIdentifiers != null && claimIdentifiers.asString() != null) {
				// The claim may be serialised as a bracketed list, so the brackets are stripped
				// and the inner text, commas included, is kept as one identifier string.
				String entityIdentifier = claimIdentifiers.asString().replace("[", "").replace("]", "");
				Context.getInstance().setEntityIdentifier(entityIdentifier);
			}

			// 5 - put brand in application context
			// look at userContext field to determine which brand
			// - only Nissan for Nissan
			// - Nissan and Mitsubishi for Nissan and Mitsubishi
			// - Only Mitsubishi for Mitsubishi
			// - Any other combination for Renault
			// - Or null (without userContext)
			Claim claimBrand = decodedIdpIdToken.getClaim("userContext");
			// A missing or empty userContext claim means RENAULT; isNull is checked first so
			// asList is never called on a null claim.
			if (claimBrand.isNull() || claimBrand.asList(String.class).isEmpty()) {
				Context.getInstance().setBrand(OktaBrand.RENAULT);
			} else {
				List<String> userContexts = claimBrand.asList(String.class);
				Set<String> brandList = new HashSet<>();
				for (String userContext: userContexts) {
					// Each userContext entry must contain ':' and the brand sits between the first
					// ':' and the next ';'; an entry without ':' throws
					// ArrayIndexOutOfBoundsException, which is not caught by this method.
					userContext = userContext.split(":")[1].split(";")[0];
					brandList.add(userContext.toUpperCase());
				}
				// Brand rule: only NISSAN, or exactly NISSAN and MITSUBISHI, gives NISSAN; only
				// MITSUBISHI gives MITSUBISHI; every other set, including any third brand
				// alongside these two, falls back to RENAULT.
				if ((brandList.size() == 1 && brandList.contains(OktaBrand.NISSAN.toString())) ||
					(brandList.size() == 2 && brandList.contains(OktaBrand.NISSAN.toString()) && brandList.contains(OktaBrand.MITSUBISHI.toString()))) {
					Context.getInstance().setBrand(OktaBrand.NISSAN);
				} else if (brandList.size() == 1 && brandList.contains(OktaBrand.MITSUBISHI.toString())) {
					Context.getInstance().setBrand(OktaBrand.MITSUBISHI);
				} else {
					Context.getInstance().setBrand(OktaBrand.RENAULT);
				}
			}
			logger.info("Brand detected after Okta authentication : {}", Context.getInstance().getBrand().toString());

			return oktaTokenBean;

		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException e) {
			logger.error("Unable to load ssl context : {}", e);
			String description = "Unable to load ssl context : " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.TBX_AUTH, "toolbox.technical.exception",
					TbxComTagEnum.TBX_IDP, "AuthenticationOktaService.performOktaAuthentication");
			throw new ToolboxException("toolbox.technical.error");
		}

	}

	private void windowsMyKeystoreInit() throws NoSuchAlgorithmException, CertificateException, IOException {
		// Loading with null stream and password reads the platform store; it must run before
		// aliases or key managers are read.
		ks.load(null, null);
	}

	private String initSslContextForAlias() throws KeyStoreException, ToolboxException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		// - Treatment of sslContext

		// 1 - obtain alias of only certificate valid
		List<String> aliases = getCertAliases(Arrays.asList(getConfig().getProperty("okta.issuers.principal").split("===")));

		// 2 - Key Manager
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		// A null password is passed because the key store is read from the platform store, which
		// does not take one here.
		kmf.init(ks, null);
		KeyManager km[] = kmf.getKeyManagers();

		// 3- init trust manager through the SSL context
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		sslContext = SSLContext.getInstance("TLS");
		// The context is first built with the default key managers so it exists even when no valid
		// certificate is found and null is returned.
		sslContext.init(km, tmf.getTrustManagers(), null);

		if (aliases != null && !aliases.isEmpty()) {
			// if one cert valid only is detected => we can fix the context so that one alias is used ...
			if (aliases.size() != 1) {
				logger.error("There is {} certificate(s) found valid", aliases.size());
				// Display error to user at UI level
				throw new ToolboxException("screen.authentificationokta.error.more.valid.certificate");
			}

			String selected = aliases.get(0);
			// The alias entry is built by getCertAliases as "alias=<alias>&uid=...", so index 6
			// skips the "alias=" prefix and the first '&' ends the alias; an alias containing '&'
			// would be cut short here.
			String aliasSelected = selected.substring(6, selected.indexOf('&'));

			for (int i = 0; i < km.length; i++) {
				if (km[i] instanceof X509KeyManager) {
					AliasSelectorKeyManager aliasS = new AliasSelectorKeyManager((X509KeyManager) km[i], aliasSelected);
					km[i] = aliasS;
				}
			}
			// on refait l'init avec nos KeyManager
			sslContext.init(km, tmf.getTrustManagers(), null);
			SSLContext.setDefault(sslContext);
			return selected;
		}
		// No matching certificate: sslContext keeps the default key managers and the default
		// SSLContext is not replaced.
		return null;
	}

	private List<String> getCertAliases(List<String> issuersPrincipal) throws KeyStoreException {
		// 1- for each alias, check if certificate has been issued by trusted issuer
		// 2 - for each certificate trusted, check if it's in validity period
		String sAliases = "";
		Enumeration<String> en = ks.aliases();
		while (en.hasMoreElements()) {
			String alias = en.nextElement();
			Certificate certificate = ks.getCertificate(alias);

			// Assumes every entry holds an X509 certificate; a key-only or other entry fails with
			// a cast or null pointer exception.
			X509Certificate x509Certificate = (X509Certificate) certificate;
			String sCertSn = x509Certificate.getSerialNumber().toString(16);
			Date certEndDate = x509Certificate.getNotAfter();
			String sCertEndDate = OktaUtils.yyyyddmmhhnnss(certEndDate);
			String sCertIssuerPrincipal = x509Certificate.getIssuerX500Principal().toString();

			// Check if the certificate has been issued by a trusted issuer
			boolean isCertByIssuers = false;

			// An empty issuer list accepts every issuer; note that splitting an empty property
			// yields one empty string, not an empty list, so that case matches nothing.
			if (issuersPrincipal.isEmpty()) {
				isCertByIssuers = true; // Accept any issuer if no issuers are specified
			} else {
				for (String sIssuer : issuersPrincipal) {
					isCertByIssuers = isCertByIssuers || sCertIssuerPrincipal.equals(sIssuer);
				}
			}

			if (!isCertByIssuers) {
				// Continue to the next certificate
				continue;
			}

			// Called only for certificates from an accepted issuer; each expired one also sends an
			// error log.
			boolean isCertValid = checkValidityCertificat(alias, x509Certificate);

			String sUserSubjectPrincipal = x509Certificate.getSubjectX500Principal().toString().trim().toLowerCase();
			String sFindUid = "uid=";
			String sUid = "notFound";
			int posUid = sUserSubjectPrincipal.indexOf(sFindUid);
			// Repeats the same search, so it never finds anything new.
			if (posUid == -1) {
				posUid = sUserSubjectPrincipal.indexOf(sFindUid);
			}
			if (posUid > -1) {
				// On note la position de fin du uid
				int posFinUid = sUserSubjectPrincipal.indexOf(',', posUid);
				if (posFinUid == -1) {
					posFinUid = sUserSubjectPrincipal.length();
				}
				// On note le uid
				sUid = sUserSubjectPrincipal.substring(posUid + sFindUid.length(), posFinUid);
			}


			String sAliasData = "alias=" + alias;
			sAliasData = sAliasData + "&uid=" + sUid;
			sAliasData = sAliasData + "&serial=" + sCertSn;
			sAliasData = sAliasData + "&expiry=" + sCertEndDate;
			sAliasData = sAliasData + "&issuer=" + sCertIssuerPrincipal;

			// If the certificate is both issued by a trusted issuer and is still in the validity period, it is added to the aliases list
			if (isCertByIssuers && isCertValid) {
				// Entries are joined with '|' and split again below, so an alias or issuer
				// containing '|' would produce broken entries.
				if (sAliases.length() == 0) {
					sAliases = sAliasData;
				} else {
					sAliases = sAliases + "|" + sAliasData;
				}
			}

			// Store the token uid in the application context
			Context.getInstance().setTokenUsbIpn(sUid);
		}

		if (sAliases.length() == 0) {
			return new ArrayList<String>();
		}
		return Lists.newArrayList(sAliases.split("\\|"));
	}

	private boolean checkValidityCertificat(String alias, X509Certificate x) {
		boolean isCertValid = false;
		try {
			x.checkValidity();
			isCertValid = true;
		} catch (Exception eCertNotValid) {
			logger.error("Certificate Exception : {}", eCertNotValid);
			logger.error("Certificate {} is not valid", alias);
			sendLogbackEnd(LogTypeEnum.ERROR, "Please insert a USB token to access the application (0005)", TbxLogEventTypeEnum.TBX_AUTH, "error.renault.net.installed.0005",
					TbxComTagEnum.TBX_TBX, "AuthenticationOktaService.checkValidityCertificat");
		}
		return isCertValid;
	}

	// Opens a webview on the IDP verification URL, waits for it to close, then exchanges the device code for tokens
	private OktaTokenBean getAccessTokenTroughWebView(Scene primaryScene, String certAliase) throws ToolboxException {
		SimpleStringProperty accessCode = new SimpleStringProperty("");
		SimpleStringProperty accessState = new SimpleStringProperty("");

		// On positionne le SSLContext global
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		URI idpVerificationURI = buildIdpVerificationUri();
		logger.info("IDP verification URL : {}", idpVerificationURI.toString());

		CountDownLatch latch = new CountDownLatch(1);
		String idpAuthenticationURIString = idpVerificationURI.toString();

		Platform.runLater(() -> {
			if (primaryScene != null) {
				Stage primaryStage = (Stage) primaryScene.getWindow();

				WebView browser = new WebView();
				WebEngine webEngine = browser.getEngine();

				// Register the cache for WebEngine
				webEngine.setUserDataDirectory(new File(settingsService.getLocalCachePath(), CacheFolder.datas.toString()));

				Stage dialog = new Stage();
				dialog.initModality(Modality.APPLICATION_MODAL);
				dialog.initOwner(primaryStage);
				Scene scene = new Scene(browser, 400, reajusteHeightWindow(704));

				webEngine.locationProperty().addListener((observable, oldLocationn, newLocation) -> {
					// Idp new login page behavior
					logger.debug("Location of IDP webview has changed from {} to {}", oldLocationn, newLocation);
					// The login page is stretched to the bounds of the main window; any other
					// non-blank location is scanned for code and state query parameters.
					if (StringUtils.isNotBlank(newLocation) && Strings.CI.contains(newLocation, "/app/login")) {
						logger.info(
								"Detected IDP login page. Maximizing webview ..");

						dialog.setWidth(primaryStage.getWidth());
						dialog.setHeight(primaryStage.getHeight());
						dialog.setX(primaryStage.getX());
						dialog.setY(primaryStage.getY());
					} else if (StringUtils.isNotBlank(newLocation)) {
						URI uri = URI.create(newLocation);
						String query = uri.getQuery();

						// Split the query string to extract parameters
						String[] pairs = query == null ? new String[0] : query.split("&");
						logger.debug("got following parameters");
						for (String pair : pairs) {
							// Values are taken raw, without URL decoding, and a value containing
							// '=' keeps only the part before the second '='.
							String[] keyValue = pair.split("=");
							String key = keyValue[0];
							String value = keyValue.length > 1 ? keyValue[1] : "";

							// Access the key and value here
							if (key.equals("code")) {
								logger.debug("Access code received");
								accessCode.set(value);
							}
							if (key.equals("state")) {
								logger.debug("State is {}", value);
								accessState.set(value);
							}
						}
					}
				});
				// Close the dialog shortly after the page carrying code and state has loaded
				webEngine.getLoadWorker().stateProperty().addListener(
						new ChangeListener<Worker.State>() {
							@Override
							public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
								// The dialog closes only when both code and state have been seen
								// in a location and a page load succeeded; the 1.5 s pause leaves
								// the final page visible before closing.
								if (newState.equals(Worker.State.SUCCEEDED) && !accessCode.get().isEmpty() && !accessState.get().isEmpty()) {
									PauseTransition delay = new PauseTransition(Duration.millis(1500));
									delay.setOnFinished(event -> dialog.close());
									delay.play();
								}
							}
						});

				// Load the IDP verification page
				webEngine.load(idpAuthenticationURIString);
				dialog.setScene(scene);
				dialog.showAndWait();
				// Only reached after showAndWait returns, so the latch is released when the dialog
				// closes; with a null scene the latch is never released and the caller waits the
				// full timeout.
				latch.countDown();
			}
		});


		// Attente de fermeture de la webview, avec un timeout
		try {
			// If the timeout expires while the dialog is still open, the device code is not
			// exchanged; a missing or non-numeric timeout property throws
			// NumberFormatException here.
			if (!latch.await(Long.valueOf(getConfig().getProperty("okta.authentication.timeout.seconds")), TimeUnit.SECONDS)) {
				logger.error("IDP authentication has not been completed before timeout !");
				throw new ToolboxException("toolbox.technical.error");
			}
		} catch (InterruptedException e) {
			logger.error("Interrupted countdown latch : {}", e);
			Thread.currentThread().interrupt();
			throw new ToolboxException("toolbox.technical.error");
		}


		// deviceCode is set by buildIdpVerificationUri before the webview opens, not by the
		// webview; the code and state captured in the dialog are only used to decide when to close
		// it.
		if(StringUtils.isBlank(deviceCode)) {
			logger.error("access_code has not been retrieved from IDP !");
			throw new ToolboxException("toolbox.technical.error");
		}
		String responseBody = getIdpTokenResponse(deviceCode);
		logger.info("IDP Token response received");
		String tokenType;
		Long expireIn;
		String accessToken;
		String idToken;
		try {
			JSONObject jsonObject = new JSONObject(responseBody);

			tokenType = jsonObject.getString("token_type");
			expireIn = jsonObject.getLong("expires_in");
			accessToken = jsonObject.getString("access_token");
			idToken = jsonObject.getString("id_token");
		} catch (JSONException e) {
			logger.error("IDP token response could not be read : {}", e);
			throw new ToolboxException("toolbox.technical.error");
		}
		// getString throws JSONException when the key is missing, so these null checks only catch
		// present but empty values.
		if (accessToken == null || accessToken.isEmpty()) {
			logger.error("access_token has not been retrieved from IDP !");
			throw new ToolboxException("toolbox.technical.error");
		}
		// getLong throws if expires_in is absent, so this check only rejects an explicit zero.
		if (expireIn == 0L) {
			logger.error("expirationTime has not been retrieved from IDP !");
			throw new ToolboxException("toolbox.technical.error");
		}
		if (tokenType == null || tokenType.isEmpty()) {
			logger.error("token_type has not been retrieved from IDP !");
			throw new ToolboxException("toolbox.technical.error");
		}
		return new OktaTokenBean(accessToken, certAliase, expireIn, tokenType, idToken);
	}

	/**
	 * Scales the default height by DPI/96 and, if it would exceed screen height minus 130, returns
	 * the largest logical height that fits. Example: 704 at 144 DPI is 1056 physical; on a 1080
	 * screen the limit is 950, giving round(950 / 1.5) = 633.
	 */
	private double reajusteHeightWindow(int hauteurParDefaut) {
		int valeurParDefaut = hauteurParDefaut; // Valeur par défaut que vous voulez définir
		int marge = 130; // Marge de sécurité pour éviter les débordements
		// Obtenir la résolution logique de l'écran
		int hauteurEcran = Toolkit.getDefaultToolkit().getScreenSize().height;
		// Obtenir le DPI de l'écran
		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();

		// Calculer le facteur d'échelle (le DPI standard est souvent 96)
		float facteurEchelle = dpi / 96.0f;

		// Calculer la taille physique de la fenêtre en pixels en tenant compte du facteur d'échelle
		int taillePhysique = Math.round(valeurParDefaut * facteurEchelle);

		// Vérifier si la taille physique dépasse l'écran et ajuster la valeur finale
		int seuilMax = hauteurEcran - marge;
		double valeurFinale  = valeurParDefaut;

		if (taillePhysique > seuilMax) {
			valeurFinale = Math.round(seuilMax / facteurEchelle);
		}
		return valeurFinale;
	}

	private String getResponseIdpAuth() {
		try {

			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

			HttpPost httpPost = new HttpPost(getConfig().getProperty("idp.base.url"));
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

			// Corps de la requête au format x-www-form-urlencoded
			String requestBody = "client_id=" + getConfig().getProperty("idp.authentication.client.id") + "&scope=" + getConfig().getProperty("idp.authentication.scope");

			// Définir le corps de la requête avec StringEntity
			HttpEntity requestEntity = new StringEntity(requestBody, ContentType.APPLICATION_FORM_URLENCODED);
			httpPost.setEntity(requestEntity);
			setupRequestViaProxy(httpPost, httpClientBuilder);
			HttpClient httpClient = httpClientBuilder.build();

			// Logs only the entity object, not the form body.
			logger.debug("1: POST OKTA: " + httpPost.getMethod() + " " + httpPost.getURI() + " " + httpPost.getEntity().toString());
			if (httpPost.getConfig() != null) {
				logger.debug("1: httpPost.getConfig(): " + httpPost.getConfig().toString());
			} else {
				logger.debug("1: httpPost.getConfig(): request config is null");
			}

			// Exécuter la requête
			HttpResponse response = httpClient.execute(httpPost);

			// Obtenir le corps de la réponse en tant que chaîne
			return EntityUtils.toString(response.getEntity());

		} catch (IOException e) {
			// Gestion de l'erreur
			logger.error("An error occurred while executing the HTTP request: " + e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	private URI buildIdpVerificationUri() throws ToolboxException {
		try {

			String response = getResponseIdpAuth();

			// Parsez la réponse JSON
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode jsonNode = objectMapper.readTree(response);

			// Récupérez les informations dont vous avez besoin depuis la réponse JSON
			String deviceCode = jsonNode.get("device_code").asText();
			jsonNode.get("user_code").asText();
			jsonNode.get("verification_uri").asText();
			String verificationUriComplete = jsonNode.get("verification_uri_complete").asText();
			jsonNode.get("expires_in").asInt();
			jsonNode.get("interval").asInt();
			// Stored on the singleton, so a concurrent authentication would overwrite the device
			// code used by another.
			this.deviceCode = deviceCode;

			// Construisez l'URI à partir de verification_uri_complete
			URIBuilder idpVerification = new URIBuilder(verificationUriComplete);

			return idpVerification.build();


		} catch (URISyntaxException | IOException e) {
			logger.error("Error when building IDP URI : {}", e);
			String description = "Error when building IDP URI : " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.TBX_AUTH, "toolbox.technical.exception",
					TbxComTagEnum.TBX_IDP, "AuthenticationOktaService.getAccessTokenTroughWebView");
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	@Override
	public String getPhysicalTokenCertificatAliase() throws ToolboxException {
		try {
			// Steps to get token info
			windowsMyKeystoreInit();
			return initSslContextForAlias();
		} catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			logger.error("Unable to load ssl context : {}", e);
			String description = "Unable to load ssl context : " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.TBX_AUTH,
					"toolbox.technical.exception", TbxComTagEnum.TBX_TBX,
					"AuthenticationOktaService.getPhysicalTokenCertificatAliase");
			throw new ToolboxException("toolbox.technical.error");
		} catch (ToolboxException e) {
			logger.error(" Error when getPhysicalTokenCertificatAliase : {}", e);
			return null;
		}
	}

	@Override
	public boolean isServiceAvailable() {

		try {
			URIBuilder idpAuthenticationURIBuilder = new URIBuilder(getConfig().getProperty("idp.base.url"));
			URI idpAuthenticationUri = idpAuthenticationURIBuilder.build();
			int timeout = Integer.parseInt(getConfig().getProperty("http.head.timeout.connexion"));
			return HttpRequestUtils.isServiceAvailable(this, idpAuthenticationUri.toString(), timeout);
		} catch (Exception e) {
			logger.error(" Error getting availability of Idp/Okta services", e);
			return false;
		}
	}

	private String getIdpTokenResponse(String deviceCode) {

		try {
			// Créer l'URIBuilder
			URIBuilder idpTokenURIBuilder = new URIBuilder(getConfig().getProperty("idp.token.url"));

			// Construire l'URI
			URI uri = idpTokenURIBuilder.build();

			// Créer le client HTTP
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

			// Créer la requête POST
			HttpPost httpPost = new HttpPost(uri);

			// Définir les en-têtes de la requête
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

			// Définir le corps de la requête
			String requestBody = "client_id=" + getConfig().getProperty("idp.authentication.client.id") + "&grant_type=" + getConfig().getProperty("idp.token.grant.type") + "&device_code=" + deviceCode;

			// Définir le corps de la requête avec StringEntity
			HttpEntity requestEntity = new StringEntity(requestBody, ContentType.APPLICATION_FORM_URLENCODED);
			httpPost.setEntity(requestEntity);
			setupRequestViaProxy(httpPost, httpClientBuilder);
			// Construire le client HTTP
			HttpClient httpClient = httpClientBuilder.build();

			// Envoyer la requête et obtenir la réponse
			HttpResponse response = httpClient.execute(httpPost);

			// Obtenir le corps de la réponse
			return EntityUtils.toString(response.getEntity());

		} catch (IOException | URISyntaxException e) {
			logger.error("Error when building IDP TOKEN URI : {}", e);
			String description = "Error when building IDP TOKEN URI : " + e.getMessage();
			sendLogbackEnd(LogTypeEnum.ERROR, description, TbxLogEventTypeEnum.TBX_AUTH, "toolbox.technical.exception",
					TbxComTagEnum.TBX_IDP, "AuthenticationOktaService.getAccessTokenTroughWebView");
			// Wrapped in an unchecked exception, so callers receive a RuntimeException rather than
			// a ToolboxException.
			throw new RuntimeException(e);
		}
	}
}
