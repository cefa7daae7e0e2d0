package com.callemex.toolbox.dealer.controllers;

import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.OktaTokenBean;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.IAuthenticationOktaService;
import com.callemex.toolbox.dealer.service.IAuthenticationService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.okta.OktaBrand;
import com.callemex.toolbox.transverse.utils.Utf8ResourceBundleControl;
import com.fasterxml.jackson.databind.JsonNode;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import stubs.BackendStub;
import stubs.CommonPart;
import stubs.DealerPart;

/**
 * The sign-in: the Okta screen's device flow in VIN and OTS mode, the role pick, the USB token check and its re-check.
 */
class SignInTest {

	/**
	 * Sign-in steps pass through several web pages and the update checks, so their waits allow 90
	 * s.
	 */
	private static final Duration LONG = Duration.ofSeconds(90);
	private static final String ISSUER = "CN=Toolbox Token Stand-in CA, O=Toolbox stand-in";
	/**
	 * System property holding the path of the PKCS12 file read as the USB token. Tests repoint it,
	 * and the after-each hook restores it.
	 */
	private static final String TOKEN_PROPERTY = "stubs.token.keystore";

	private static BackendStub backend;
	/**
	 * The token path configured at start, kept so it can be plugged back after each test.
	 */
	private static String standInToken;
	private static Stage stage;
	private static Scene scene;
	/** Every location the sign-in web views loaded. */
	private static final List<String> webLocations = new CopyOnWriteArrayList<>();
	private static IAuthenticationOktaService oktaService;
	/**
	 * Starts from the clock and goes up by one per certificate, so certificates made in one run
	 * never share a serial number.
	 */
	private static long serial = System.currentTimeMillis();

	@BeforeAll
	static void setUp() throws Exception {
		backend = DealerSignIn.backend();
		standInToken = System.getProperty(TOKEN_PROPERTY);
		oktaService = DealerSignIn.injector().getInstance(IAuthenticationOktaService.class);
		onFx(() -> {
			// The listener must be added on the FX thread. It catches every sign-in web view
			// window as it opens, including ones the service opens by itself.
			Window.getWindows().addListener((ListChangeListener<Window>) change -> {
				while (change.next()) {
					for (Window window : change.getAddedSubList()) {
						if (window.getScene() != null && window.getScene().getRoot() instanceof WebView) {
							WebView view = (WebView) window.getScene().getRoot();
							// the page is already loading when the dialog shows
							webLocations.add(String.valueOf(view.getEngine().getLocation()));
							// Later navigations are appended from the FX thread while tests read
							// the list from theirs, hence the CopyOnWriteArrayList.
							view.getEngine().locationProperty().addListener((o, old, location) -> webLocations.add(location));
						}
					}
				}
			});
			return null;
		});
		// the main window, with the style sheet MainApplication.start gives it
		scene = DealerSignIn.window();
		stage = (Stage) scene.getWindow();
		// Scene changes are made on the FX thread.
		onFx(() -> scene.getStylesheets().add(SignInTest.class.getResource("/com/callemex/toolbox/dealer/css/application.css").toExternalForm()));
	}

	@AfterEach
	void plugStandInToken() {
		// Runs after every test, so a token swapped by useToken, or a path to a missing file, does
		// not carry into the next test.
		System.setProperty(TOKEN_PROPERTY, standInToken);
	}

	@Test
	void vinSignInThroughOktaScreenPicksRoleAndOpensUpdatesList() throws Exception {
		// The OTS flag lives in the shared Context, so it is reset in case a previous test left it
		// set.
		Context.getInstance().setModeConnexionOTS(false);
		signInOnOktaScreen("VIN");
		pickRole(OktaRole.DTB_ADMIN);
		assertTrue(waitFor(() -> scene.lookup("#updateListVinEditor") != null, LONG), "the updates list replaces the Okta screen");

		// The verification page carries the user code in its URL; the done page carries a code and
		// a state.
		assertTrue(webLocations.stream().anyMatch(l -> l.startsWith(backend.baseUrl() + "/idp/verify?user_code=")), "verification page: " + webLocations);
		assertTrue(webLocations.stream().anyMatch(l -> l.contains("/idp/verify/done?code=") && l.contains("&state=")), "signed in: " + webLocations);
		OktaTokenBean token = Context.getInstance().currentTokenIdp();
		// The roles are listed in the token's order; the pick is recorded separately as the
		// selected role.
		assertEquals(List.of(OktaRole.DTB_ADMIN, OktaRole.DTB_USER, OktaRole.DTB_CLOUD), token.getListOfRoles());
		assertEquals(OktaRole.DTB_ADMIN, token.getSelectedRole());
		JsonNode user = backend.part(DealerPart.class).idp().user(Context.getInstance().getOktaTokenModelMap().get("FR").getAccessToken());
		assertEquals("dealer.admin", user.get("login").asText(), "the token kept for the first favourite country is the signed-in user's");
		// The alias joins the key alias with the certificate UID, and the re-check must build the
		// identical string.
		assertTrue(Context.getInstance().getCerticatAliase().startsWith("alias=toolbox-token&uid=dealer.admin&"), Context.getInstance().getCerticatAliase());
		assertEquals(Context.getInstance().getCerticatAliase(), oktaService.getPhysicalTokenCertificatAliase(), "the re-check sees the same token");
		assertEquals("dealer.admin", Context.getInstance().getTokenUsbIpn());
		assertEquals("FR-000123", Context.getInstance().getEntityIdentifier());
		assertEquals(OktaBrand.RENAULT, Context.getInstance().getBrand());
		assertFalse(Context.getInstance().isModeConnexionOTS());
		assertFalse(onFx(() -> scene.lookup("#hboxHeadDisplaySearchOTS").isVisible()), "VIN search header");
		// Event bodies are parsed as JSON. A body that is not JSON becomes an empty node, so
		// path() gives empty text instead of failing.
		assertTrue(waitFor(() -> backend.part(CommonPart.class).events().stream().map(SignInTest::json)
				.anyMatch(e -> e.path("STP_TAG").asText().startsWith("TBX_AUTH") && "FR-000123".equals(e.path("PAR").path("entityIdentifier").asText())
						&& "dealer.admin".equals(e.path("PAR").path("tokenUsbIpn").asText())), LONG), "sign-in telemetry");
	}

	@Test
	void otsSignInThroughOktaScreenOpensUpdatesListInOtsMode() throws Exception {
		Context.getInstance().setModeConnexionOTS(false);
		signInOnOktaScreen("OTS");
		pickRole(OktaRole.DTB_USER);
		assertTrue(waitFor(() -> scene.lookup("#updateListOtsEditor") != null, LONG), "the updates list replaces the Okta screen");
		assertTrue(Context.getInstance().isModeConnexionOTS());
		assertEquals(OktaRole.DTB_USER, Context.getInstance().currentTokenIdp().getSelectedRole());
		assertNotNull(backend.part(DealerPart.class).idp().user(Context.getInstance().currentTokenIdp().getIdpAccessToken()));
		assertTrue(onFx(() -> scene.lookup("#hboxHeadDisplaySearchOTS").isVisible()), "OTS search header");
		assertFalse(onFx(() -> scene.lookup("#hboxHeadDisplayMap").isVisible()), "no VIN header");
	}

	@Test
	void tokenCheckKeepsExactlyOneValidCertificateOfTheTrustedIssuer() throws Exception {
		// One CA key pair signs both certificates, so both carry ISSUER as their issuer.
		KeyPair ca = keyPair();
		// an expired certificate beside a valid one: the valid one is used
		useToken(entry("expired", "UID=old.user, CN=Old, O=Toolbox stand-in", ca, -400, -30),
				entry("current", "UID=new.user, CN=New, O=Toolbox stand-in", ca, -1, 365));
		String alias = oktaService.getPhysicalTokenCertificatAliase();
		// The alias prefix shows the current entry was chosen; the suffix carries the issuer name.
		assertTrue(alias.startsWith("alias=current&uid=new.user&serial="), alias);
		assertTrue(alias.endsWith("&issuer=" + ISSUER), alias);

		// two valid certificates: refused, for the sign-in with its message
		useToken(entry("first", "UID=a.user, CN=A, O=Toolbox stand-in", ca, -1, 365),
				entry("second", "UID=b.user, CN=B, O=Toolbox stand-in", ca, -1, 365));
		// With two valid certificates the re-check returns null, while the sign-in throws with a
		// message key.
		assertNull(oktaService.getPhysicalTokenCertificatAliase());
		ToolboxException refused = assertThrows(ToolboxException.class, () -> oktaService.performOktaAuthentication(scene));
		assertEquals("screen.authentificationokta.error.more.valid.certificate", refused.getMessage());

		// a certificate of another issuer only: no alias
		useToken(entry("foreign", "UID=c.user, CN=Foreign, O=Elsewhere", null, -1, 365));
		assertNull(oktaService.getPhysicalTokenCertificatAliase());

		// no token at all: technical error
		System.setProperty(TOKEN_PROPERTY, new File("no-such-token.p12").getAbsolutePath());
		ToolboxException unplugged = assertThrows(ToolboxException.class, () -> oktaService.getPhysicalTokenCertificatAliase());
		assertEquals("toolbox.technical.error", unplugged.getMessage());
	}

	@Test
	void changedTokenShowsSessionExpiredPopupWhoseSignInTakesTheNewToken() throws Exception {
		Context.getInstance().setModeConnexionOTS(false);
		IAuthenticationService authentication = GuiceInjector.getGlobalInjector().getInstance(IAuthenticationService.class);
		// Runs on a pool thread with a 120 s bound. call() rethrows checked exceptions unchecked,
		// so they can pass through supplyAsync.
		CompletableFuture.supplyAsync(() -> call(() -> authentication.oktaAndVcpsAuthenticate(scene, "FR"))).get(120, TimeUnit.SECONDS);
		String before = Context.getInstance().getCerticatAliase();
		assertEquals(before, oktaService.getPhysicalTokenCertificatAliase());

		// A fresh CA key still issues under the ISSUER name, so the certificate is accepted but
		// yields a different alias.
		useToken(entry("replacement", "UID=other.user, CN=Other, O=Toolbox stand-in", keyPair(), -1, 365));
		String after = oktaService.getPhysicalTokenCertificatAliase();
		assertNotEquals(before, after, "the re-check sees another token");

		// what MainApplication.checkKauthToken opens when the alias changed
		Platform.runLater(() -> new AuthentificationOktaManager(scene).showAuthentificationOktaPopup("en", stage));
		assertTrue(waitFor(() -> Context.getInstance().getCurrentPopupStage() != null && Context.getInstance().getCurrentPopupStage().isShowing(), LONG));
		Stage popup = Context.getInstance().getCurrentPopupStage();
		Parent popupRoot = popup.getScene().getRoot();
		// The expected text comes from the English bundle read as UTF-8, so the test follows
		// wording changes.
		String expired = ResourceBundle.getBundle("messages", Locale.ENGLISH, new Utf8ResourceBundleControl())
				.getString("screen.authentificationrnet.usb.token.unplugged.session.expired");
		assertTrue(waitFor(() -> expired.equals(text(popupRoot.lookup("#textFlowGenericNotificationIdText"))), LONG));
		// Stays false until the sign-in from the popup completes.
		assertFalse(Context.getInstance().isPopupAuthClose());

		Button login = (Button) popupRoot.lookup("#authentificateOktaButton");
		assertTrue(waitFor(() -> !login.isDisabled(), LONG));
		onFx(() -> {
			login.fire();
			return null;
		});
		// This user has several roles, so the role dialog opens again.
		pickRole(OktaRole.DTB_USER);
		assertTrue(waitFor(() -> !popup.isShowing(), LONG), "the popup closes after the sign-in");
		assertTrue(waitFor(() -> Context.getInstance().isPopupAuthClose(), LONG));
		assertEquals(after, Context.getInstance().getCerticatAliase());
	}

	@Test
	void brandComesFromUserContextAndSingleRoleIsTakenWithoutDialog() throws Exception {
		OktaTokenBean nissan = signInAs("nissan.user");
		assertEquals(OktaBrand.NISSAN, Context.getInstance().getBrand());
		ISettingsService settings = GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class);
		assertEquals(backend.baseUrl() + "/rbox/nissan/", settings.getRBoxUrl());
		assertEquals("GB-000200", Context.getInstance().getEntityIdentifier());
		int windows = onFx(() -> Window.getWindows().size());
		onFx(() -> {
			// Called on the FX thread with a single-role user. It must take that role and open no
			// window, which the window count before and after shows.
			new SelectTwinIpnManager(scene).showChangeIpnScreenIfMultipleRole("en", scene, Context.getInstance().enableModalityProperty());
			return null;
		});
		assertEquals(OktaRole.DTB_USER, nissan.getSelectedRole(), "the only role is taken");
		assertEquals(windows, (int) onFx(() -> Window.getWindows().size()), "no role dialog");

		signInAs("dealer.user");
		assertEquals(OktaBrand.RENAULT, Context.getInstance().getBrand(), "empty userContext");
		// Without a brand in the userContext the R-Box URL has no brand segment; for Nissan it
		// ends in /nissan/.
		assertEquals(backend.baseUrl() + "/rbox/", settings.getRBoxUrl());
	}

	/** Shows the Okta screen as the start does, picks the mode and presses the login button. */
	private static void signInOnOktaScreen(String mode) throws Exception {
		onFx(() -> {
			new AuthentificationOktaManager(scene).showAuthentificationOktaScreen("en", stage);
			return null;
		});
		Button login = (Button) scene.lookup("#authentificateOktaButton");
		// the language and application update checks hold the button until they end
		assertTrue(waitFor(() -> !login.isDisabled(), LONG), "login button enabled");
		onFx(() -> {
			scene.getRoot().lookupAll(".radio-button").stream().map(RadioButton.class::cast)
					.filter(radio -> mode.equals(radio.getText())).findFirst().orElseThrow().setSelected(true);
			login.fire();
			return null;
		});
	}

	/** Picks a role in the role dialog the sign-in opens for a user with several roles. */
	@SuppressWarnings("unchecked")
	private static void pickRole(OktaRole role) throws Exception {
		// The dialog is searched among the showing windows other than the main stage.
		assertTrue(waitFor(() -> dialogRoot("#tabTwinIpn") != null, LONG), "role dialog");
		onFx(() -> {
			Parent root = dialogRoot("#tabTwinIpn");
			TableView<String[]> table = (TableView<String[]>) root.lookup("#tabTwinIpn");
			List<String> roles = table.getItems().stream().map(row -> row[0]).collect(Collectors.toList());
			// The first column of each row holds the role name.
			table.getSelectionModel().select(roles.indexOf(role.name()));
			((Button) root.lookup("#authentificateOktaButton")).fire();
			return null;
		});
	}

	/** Signs in through the service, choosing the user on the stand-in's verification page. */
	private static OktaTokenBean signInAs(String login) throws Exception {
		// Only locations added after this point count, so an earlier sign-in's verification page
		// cannot satisfy the wait.
		int seen = webLocations.size();
		CompletableFuture<OktaTokenBean> signIn = CompletableFuture.supplyAsync(() -> call(() -> oktaService.performOktaAuthentication(scene)));
		// engineReady is also required, so the form exists before the script fills it in.
		assertTrue(waitFor(() -> webLocations.subList(seen, webLocations.size()).stream().anyMatch(l -> l.contains("/idp/verify?user_code=")) && engineReady(), LONG));
		// Fills in the user field of the first form and submits; the login chosen there decides
		// who signs in.
		onFx(() -> webView().getEngine().executeScript("document.forms[0].user.value='" + login + "';document.forms[0].submit();"));
		return signIn.get(120, TimeUnit.SECONDS);
	}

	private static boolean engineReady() {
		WebView view = webView();
		// SUCCEEDED alone is not enough: the document must also contain a form.
		return view != null && view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
				&& view.getEngine().getDocument() != null && view.getEngine().getDocument().getElementsByTagName("form").getLength() > 0;
	}

	private static WebView webView() {
		// The first showing window whose root is a WebView, or null when there is none.
		return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(WebView.class::isInstance).map(WebView.class::cast).findFirst().orElse(null);
	}

	private static Parent dialogRoot(String selector) {
		return Window.getWindows().stream().filter(w -> w.isShowing() && w != stage).map(w -> w.getScene().getRoot())
				.filter(root -> root.lookup(selector) != null).findFirst().orElse(null);
	}

	private static String text(Node flow) {
		// A missing node gives "", so a wait comparing the text simply keeps polling.
		return flow == null ? "" : ((TextFlow) flow).getChildren().stream().filter(Text.class::isInstance).map(t -> ((Text) t).getText())
				.collect(Collectors.joining());
	}

	private static JsonNode json(String body) {
		try {
			return BackendStub.JSON.readTree(body);
		} catch (Exception e) {
			return BackendStub.JSON.createObjectNode();
		}
	}

	private interface Call<T> {
		T call() throws Exception;
	}

	/**
	 * Wraps checked exceptions in IllegalStateException so lambdas passed to supplyAsync can throw
	 * them.
	 */
	private static <T> T call(Call<T> call) {
		try {
			return call.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- USB token contents

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A key entry whose certificate is issued in the stand-in CA's name (signed by {@code ca}), or self-signed when ca is null. */
	private static Object[] entry(String alias, String subject, KeyPair ca, int fromDays, int toDays) throws Exception {
		KeyPair key = keyPair();
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serial++));
		// With a ca the issuer is ISSUER and the ca key signs; without one the certificate is
		// signed by its own key.
		generator.setIssuerDN(new X500Principal(ca == null ? subject : ISSUER));
		generator.setSubjectDN(new X500Principal(subject));
		long day = TimeUnit.DAYS.toMillis(1);
		// fromDays and toDays are day offsets from now: -400 and -30 give a certificate that
		// expired 30 days ago, -1 and 365 one valid for the next year. int times long is long, so
		// there is no overflow.
		generator.setNotBefore(new Date(System.currentTimeMillis() + fromDays * day));
		generator.setNotAfter(new Date(System.currentTimeMillis() + toDays * day));
		generator.setPublicKey(key.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		byte[] encoded = generator.generate(ca == null ? key.getPrivate() : ca.getPrivate()).getEncoded();
		Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		return new Object[] { alias, key, certificate };
	}

	/** Plugs a token holding the given entries. */
	private static void useToken(Object[]... entries) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty store.
		store.load(null, null);
		List<String> aliases = new ArrayList<>();
		for (Object[] entry : entries) {
			// The entries and the file use the same password, "changeit".
			store.setKeyEntry((String) entry[0], ((KeyPair) entry[1]).getPrivate(), "changeit".toCharArray(), new Certificate[] { (Certificate) entry[2] });
			aliases.add((String) entry[0]);
		}
		// The file name carries the aliases; the file is deleted when the JVM exits.
		File file = File.createTempFile("token-" + String.join("-", aliases), ".p12");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, "changeit".toCharArray());
		}
		System.setProperty(TOKEN_PROPERTY, file.getAbsolutePath());
	}
}
