package com.callemex.toolbox.customer.controllers;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static com.callemex.toolbox.transverse.FxTestSupport.messages;
import static com.callemex.toolbox.transverse.FxTestSupport.onFx;
import static com.callemex.toolbox.transverse.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.callemex.toolbox.customer.entity.SettingsEntity;
import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.ProxyConfigs;
import com.callemex.toolbox.customer.service.ISettingsService;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import stubs.ProxyPart;

/**
 * The confirmation screen and the settings popup opened from it (language, direct,
 * system or manual proxy, test connection, apply, reset).
 */
class SettingsTest {

	private static final String CONFIRMATION_FXML = "com/callemex/toolbox/customer/fxml/Confirmation.fxml";

	private static ISettingsService settings;
	private static Properties messages;

	@BeforeAll
	static void setUp() throws Exception {
		backend();
		settings = GuiceInjector.getGlobalInjector().getInstance(ISettingsService.class);
		messages = messages();
	}

	@BeforeEach
	void defaults() {
		// Consent is set before the reset because the reset keeps consents, so each test starts
		// with consent false and default network settings.
		settings.setUserConsent(false);
		settings.resetSettings();
		// the proxy credentials a test gave stay installed for the JVM (reset doesn't remove them)
		Authenticator.setDefault(null);
	}

	@Test
	void settingsFromTheConfirmationScreen() throws Exception {
		Scene scene = onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Group(), 800, 570));
			stage.show();
			// The confirmation screen is drawn into the scene of a stage that is already showing.
			new ConfirmationManager(stage.getScene()).showConfirmationScreen("en");
			return stage.getScene();
		});
		assertTrue(waitFor(() -> scene.getRoot().lookup("#linkConfirmation") != null, Duration.ofSeconds(10)), "confirmation link shown");

		// CTRL+SHIFT click on the version: the settings popup, language and network sections
		Platform.runLater(() -> scene.getRoot().lookup("#appVersionLabel").fireEvent(click(true)));
		assertTrue(waitFor(() -> popup() != null && popup().isShowing(), Duration.ofSeconds(10)), "settings popup shown");
		Scene popup = onFx(() -> popup().getScene());
		onFx(() -> {
			((TreeView<?>) popup.getRoot().lookup("#settingsTreeView")).getRoot().getChildren().forEach(item -> item.setExpanded(true));
			return null;
		});
		assertTrue(waitFor(() -> popup.getRoot().lookup("#settingsManuelProxyRadioButtonId") != null
				&& popup.getRoot().lookup("#settingsLanguageComboboxId") != null, Duration.ofSeconds(10)));
		assertEquals("en", onFx(() -> ((ComboBox<com.callemex.toolbox.customer.model.Language>) popup.getRoot()
				.lookup("#settingsLanguageComboboxId")).getValue().getCode()));
		// After resetSettings the system proxy option is the one selected.
		assertTrue(onFx(() -> ((RadioButton) popup.getRoot().lookup("#settingsAutoDetectProxyRadioButtonId")).isSelected()));

		// manual proxy: the stand-in's proxy asks for credentials, then lets them through
		onFx(() -> {
			((RadioButton) popup.getRoot().lookup("#settingsManuelProxyRadioButtonId")).fire();
			field(popup, "#settingsProxyAddressTextfieldId").setText("127.0.0.1");
			// The backend's own port serves as the proxy. The first try carries no credentials, so
			// a 407 message is expected.
			field(popup, "#settingsProxyPortTextfieldId").setText(String.valueOf(backend().port()));
			((Button) popup.getRoot().lookup("#settingsTestConnectionProxyButtonId")).fire();
			return null;
		});
		assertTrue(waitFor(() -> notification(popup).equals(
				messages.getProperty("screen.settings.error.test.connection.proxy.manual.authentication.required")), Duration.ofSeconds(15)),
				"407 reported");
		onFx(() -> {
			field(popup, "#settingsLoginProxyManualTextfieldId").setText(ProxyPart.USER);
			field(popup, "#settingsPasswordProxyManualTextfieldId").setText(ProxyPart.PASSWORD);
			((Button) popup.getRoot().lookup("#settingsTestConnectionProxyButtonId")).fire();
			return null;
		});
		assertTrue(waitFor(() -> notification(popup).equals(messages.getProperty("screen.settings.test.connection.proxy.manual.succes")),
				Duration.ofSeconds(15)), "connection through the proxy");

		// apply: saved, the proxy installed, the confirmation screen shown again
		onFx(() -> {
			((Button) popup.getRoot().lookup("#settingsApplyButtonId")).fire();
			return null;
		});
		assertTrue(waitFor(() -> !popup.getWindow().isShowing(), Duration.ofSeconds(10)));
		SettingsEntity saved = settings.getSettings();
		assertEquals(ProxyConfigs.MANUAL, saved.getProxyType());
		assertEquals("127.0.0.1", saved.getHttpProxyHost());
		assertEquals(ProxyPart.USER, saved.getManualProxyUser());
		// Applying replaces the JVM-wide ProxySelector. Proxy.equals compares the type and the
		// address.
		assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", backend().port())),
				ProxySelector.getDefault().select(URI.create("http://example.org/")).get(0));
		assertTrue(waitFor(() -> scene.getRoot().lookup("#linkConfirmation") != null, Duration.ofSeconds(10)));

		// reset from the settings popup: back to the system proxy, no stored credentials
		Platform.runLater(() -> scene.getRoot().lookup("#appVersionLabel").fireEvent(click(true)));
		// The popup must be a new stage. Context may still hold the closed one from the first
		// opening.
		assertTrue(waitFor(() -> popup() != null && popup().isShowing() && popup().getScene() != popup, Duration.ofSeconds(10)));
		Scene second = onFx(() -> popup().getScene());
		onFx(() -> {
			((Button) second.getRoot().lookup("#settingsTrashButton")).fire();
			return null;
		});
		assertTrue(waitFor(() -> !second.getWindow().isShowing(), Duration.ofSeconds(10)));
		assertEquals(ProxyConfigs.AUTO, settings.getSettings().getProxyType());
		// After reset the stored user is an empty string, while the proxy host is null (see the
		// end of the next test).
		assertEquals("", settings.getSettings().getManualProxyUser());
	}

	@Test
	void proxyTypeSelectionAndCredentialRules() throws Exception {
		URL check = new URL(backend().baseUrl() + "/connectivity");
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", backend().port()));
		SettingsEntity entity = settings.getSettings();

		// direct connection
		entity.setProxyType(ProxyConfigs.NO_PROXY);
		settings.saveSettings(entity);
		// saveSettings takes effect at once: the default ProxySelector and
		// getProxyFromConfiguration both agree with the saved type.
		assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(check.toURI()).get(0));
		assertEquals(Proxy.NO_PROXY, settings.getProxyFromConfiguration(check.toURI()));
		assertNull(settings.getProxyCredentials());
		assertTrue(settings.checkProxySettings(Proxy.NO_PROXY, check, null, null));

		// manual proxy: a port that is not a number falls back to 80
		entity.setProxyType(ProxyConfigs.MANUAL);
		entity.setHttpProxyHost("127.0.0.1");
		entity.setHttpProxyPort("proxy");
		settings.saveSettings(entity);
		assertEquals(new InetSocketAddress("127.0.0.1", 80), ProxySelector.getDefault().select(check.toURI()).get(0).address());
		entity.setHttpProxyPort(String.valueOf(backend().port()));
		settings.saveSettings(entity);
		assertEquals(proxy, settings.getProxyFromConfiguration(check.toURI()));
		// No credentials exist until updateSelectedProxyCredentials is called.
		assertNull(settings.getProxyCredentials());

		// credentials of the popup: kept for the session only, or remembered (Base64 in the preferences)
		Preferences preferences = Preferences.userRoot().node("customertoolbox");
		// false keeps the user in Context only. Nothing is written under the preference key, yet
		// getProxyCredentials already returns the password.
		settings.updateSelectedProxyCredentials(ProxyPart.USER, ProxyPart.PASSWORD, false);
		assertEquals(ProxyPart.USER, Context.getInstance().getSessionManualProxyUser());
		assertNull(preferences.get("manual.proxy.user", null));
		assertEquals(ProxyPart.PASSWORD, settings.getProxyCredentials().getCredentials(org.apache.http.auth.AuthScope.ANY).getPassword());
		// true clears the session user and stores the user in the settings and the preferences.
		settings.updateSelectedProxyCredentials(ProxyPart.USER, ProxyPart.PASSWORD, true);
		assertNull(Context.getInstance().getSessionManualProxyUser());
		assertEquals(ProxyPart.USER, settings.getSettings().getManualProxyUser());
		// Only checks that the stored value is not the plain user name.
		assertFalse(ProxyPart.USER.equals(preferences.get("manual.proxy.user", null)), "stored encoded");

		// system proxy: the selector found on the machine (none here: direct)
		entity = settings.getSettings();
		entity.setProxyType(ProxyConfigs.AUTO);
		settings.saveSettings(entity);
		assertEquals(Proxy.Type.DIRECT, settings.getProxySystem(check.toString()).type());

		// reset keeps the consents, drops the network settings
		settings.setUserConsent(true);
		settings.resetSettings();
		assertTrue(settings.getUserConsent());
		assertEquals(ProxyConfigs.AUTO, settings.getSettings().getProxyType());
		assertNull(settings.getSettings().getHttpProxyHost());
	}

	private static Stage popup() {
		return Context.getInstance().getCurrentPopupStage();
	}

	private static TextInputControl field(Scene scene, String selector) {
		return (TextInputControl) scene.getRoot().lookup(selector);
	}

	/** The text of the popup's notification area; on the JavaFX thread. */
	private static String notification(Scene scene) {
		StringBuilder text = new StringBuilder();
		// Text and Label children are joined and then trimmed; any other node is skipped.
		for (Node node : ((TextFlow) scene.getRoot().lookup("#textFlowGenericNotificationIdText")).getChildren()) {
			if (node instanceof Text) {
				text.append(((Text) node).getText());
			} else if (node instanceof Label) {
				text.append(((Label) node).getText());
			}
		}
		return text.toString().trim();
	}

	private static MouseEvent click(boolean controlAndShift) {
		// In constructor order: one click, shiftDown and controlDown both set from the flag, every
		// other modifier and button flag false, stillSincePress true, and no pick result.
		return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, controlAndShift, controlAndShift, false, false,
				false, false, false, false, false, true, null);
	}
}
