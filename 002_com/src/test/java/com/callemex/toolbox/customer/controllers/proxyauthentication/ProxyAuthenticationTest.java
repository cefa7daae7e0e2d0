package com.callemex.toolbox.customer.controllers.proxyauthentication;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.callemex.toolbox.customer.controllers.CarIdentificationManager;
import com.callemex.toolbox.customer.entity.SettingsEntity;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.ProxyConfigs;
import com.callemex.toolbox.customer.service.IHttpResourcesService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.google.inject.Injector;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import stubs.ProxyPart;

/**
 * The proxy-authentication popup shown when the proxy answers 407, and the retry with
 * the credentials it takes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProxyAuthenticationTest {

	private static Injector injector;
	private static ISettingsService settings;

	@BeforeAll
	static void setUp() throws Exception {
		backend();
		// no stick plugged in: one would switch the home screen to the fingerprint search
		FileUtils.deleteDirectory(new File(System.getenv("TOOLBOX_USB_DIR")));
		injector = GuiceInjector.getGlobalInjector();
		settings = injector.getInstance(ISettingsService.class);
		settings.setUserConsent(false);
		settings.setTermsAndConditionsConsent(true);
		settings.resetSettings();
		// every call goes through the stand-in's proxy, which demands credentials
		SettingsEntity entity = settings.getSettings();
		entity.setProxyType(ProxyConfigs.MANUAL);
		entity.setHttpProxyHost("127.0.0.1");
		// The proxy is the backend's own port, so every request meets its credential check.
		entity.setHttpProxyPort(String.valueOf(backend().port()));
		settings.saveSettings(entity);
	}

	/** Runs first: no credentials have been given in this JVM yet. */
	@Test
	@Order(1)
	void withoutCredentialsEveryCallStopsAt407() throws Exception {
		// This relies on running first: no credentials have been entered or remembered yet.
		assertNull(settings.getProxyCredentials());
		Proxy proxy = settings.getProxyFromConfiguration(new URL(backend().baseUrl()).toURI());
		assertEquals(new InetSocketAddress("127.0.0.1", backend().port()), proxy.address());
		URL connectivity = new URL(backend().baseUrl() + "/connectivity");
		// connectivity check (JDK connection), BFF (HttpClient) and package HEAD each report it their own way
		assertThrows(ProxyAuthenticationException.class, () -> settings.checkProxySettings(proxy, connectivity, "", ""));
		assertThrows(ProxyAuthenticationException.class, () -> settings.checkProxySettings(proxy, connectivity, ProxyPart.USER, "wrong"));
		assertThrows(ProxyAuthenticationException.class,
				() -> injector.getInstance(IRegionalizationGeneriqueService.class).getUpdatesByVin("VF1RFB00X56123456", "en"));
		// The resource check reports the 407 as a ToolboxException carrying the message key, not
		// as a ProxyAuthenticationException.
		ToolboxException head = assertThrows(ToolboxException.class,
				() -> injector.getInstance(IHttpResourcesService.class).checkResource(connectivity));
		assertEquals("msg.error.proxy.authentication", head.getMessage());
		// with them the same calls go through
		assertTrue(settings.checkProxySettings(proxy, connectivity, ProxyPart.USER, ProxyPart.PASSWORD));
	}

	@Test
	@Order(2)
	void popupTakesCredentialsAndTheCheckIsRetried() throws Exception {
		Scene scene = onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Group(), 800, 570));
			stage.show();
			// Showing this screen starts the connectivity check that meets the 407 and opens the
			// popup.
			new CarIdentificationManager(stage.getScene()).showCarIdentificationScreen("en");
			return stage.getScene();
		});
		// the start-up connectivity check meets the 407: the popup
		assertTrue(waitFor(() -> popup() != null && popup().isShowing()
				&& popup().getScene().getRoot().lookup("#proxyAuthenticationApplyButton") != null, Duration.ofSeconds(20)), "proxy popup shown");
		Scene popup = onFx(() -> popup().getScene());
		onFx(() -> {
			((TextInputControl) popup.getRoot().lookup("#proxyAuthenticationUsernameField")).setText(ProxyPart.USER);
			((TextInputControl) popup.getRoot().lookup("#proxyAuthenticationPasswordField")).setText(ProxyPart.PASSWORD);
			((CheckBox) popup.getRoot().lookup("#proxyAuthenticationRememberCheckbox")).setSelected(false);
			((Button) popup.getRoot().lookup("#proxyAuthenticationApplyButton")).fire();
			return null;
		});
		assertTrue(waitFor(() -> !popup.getWindow().isShowing(), Duration.ofSeconds(10)));
		// credentials for this session only
		assertEquals(ProxyPart.USER, Context.getInstance().getSessionManualProxyUser());
		// The saved user stays an empty string, not null.
		assertEquals("", settings.getSettings().getManualProxyUser());
		// the retried check passes: the connectivity icon is set and, once the start-up steps after it are done, the
		// identification buttons are enabled
		assertTrue(waitFor(() -> ((ImageView) scene.getRoot().lookup("#connectivityImageView")).getImage() != null
				&& !scene.getRoot().lookup("#vinIdentificationButton").isDisabled(), Duration.ofSeconds(30)));
		// Credentials are now available for later calls even though they were not remembered.
		assertNotNull(settings.getProxyCredentials());
	}

	private static Stage popup() {
		return Context.getInstance().getCurrentPopupStage();
	}
}
