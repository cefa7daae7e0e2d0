package com.callemex.toolbox.dealer.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.entity.settings.SettingsEntity;
import com.callemex.toolbox.dealer.exception.BadAuthenticationException;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.FavouriteCountryModel;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.FxTestSupport;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import stubs.BackendStub;
import stubs.CommonPart;
import stubs.ProxyPart;

/**
 * Settings: an administrator sees the general, network and toolbox sections, a user only the general one; the
 * toolbox section's test checks the R-Box, the sign-in server and the VCPS ping and shows one icon for each; the
 * network section's test reaches the connectivity check directly or through a proxy that wants credentials; Apply
 * saves the changes, closes the window and sends the settings event.
 */
class SettingsTest {

	/**
	 * Preference keys are read and written directly, so the test can check what Apply stored
	 * without going through the window.
	 */
	private static final String SECOND_COUNTRY = "com.callemex.toolbox.settings.second.prefered.country";
	private static final String RBOX_URL = "com.callemex.toolbox.settings.r.box.url";
	private static final String CACHE_PATH = "com.callemex.toolbox.settings.local.cache.path";

	/**
	 * Ids of the three connectivity icons, in the order R-Box, sign-in server, VCPS; ICONS[0] is
	 * the only one a wrong R-Box URL may change.
	 */
	private static final String[] ICONS = { "rboxConnectivityImageView", "idpOktaConnectivityImageView", "vcpsConnectivityImageView" };

	@Test
	void sectionsByRoleAndToolboxConnectivityTests() throws Exception {
		BackendStub backend = DealerSignIn.backend();
		DealerSignIn.signIn(OktaRole.DTB_ADMIN);
		TreeView<SettingsEntity> tree = open();
		// The child order is relied on below: showSection uses index 0 for general and 2 for
		// toolbox.
		assertEquals(3, FxTestSupport.onFx(() -> tree.getRoot().getChildren().size()), "general, network, toolbox");
		showSection(tree, 2, "settingsTestConnectionRBoxButtonId");
		// The field shows the R-Box URL with a closing slash.
		assertEquals(backend.baseUrl() + "/rbox/", FxTestSupport.onFx(() -> DealerSignIn.<TextField>find("settingsRboxUrlId").getText()));

		test();
		for (String icon : ICONS) {
			// A fit width of 40 marks success. The result arrives after the button press returns,
			// so each icon is polled for up to 20 s.
			assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.<ImageView>find(icon).getFitWidth() == 40, Duration.ofSeconds(20)),
					icon + " shows success");
		}

		// a wrong R-Box URL: only the R-Box icon shows the failure
		FxTestSupport.onFx(() -> {
			DealerSignIn.<TextField>find("settingsRboxUrlId").setText(backend.baseUrl() + "/no-rbox/");
			return null;
		});
		test();
		// A width of 33 marks the failure. The other two must still read 40, so their checks do
		// not depend on the R-Box URL.
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.<ImageView>find(ICONS[0]).getFitWidth() == 33, Duration.ofSeconds(20)),
				"R-Box failure shown");
		assertEquals(40.0, FxTestSupport.onFx(() -> DealerSignIn.<ImageView>find(ICONS[1]).getFitWidth()));
		assertEquals(40.0, FxTestSupport.onFx(() -> DealerSignIn.<ImageView>find(ICONS[2]).getFitWidth()));
		close();

		DealerSignIn.signIn(OktaRole.DTB_USER);
		TreeView<SettingsEntity> userTree = open();
		assertEquals(1, FxTestSupport.onFx(() -> userTree.getRoot().getChildren().size()), "general only");
		close();
	}

	@Test
	void applyByAdministratorSavesTheChangesAndClosesWindow() throws Exception {
		BackendStub backend = DealerSignIn.backend();
		DealerSignIn.signIn(OktaRole.DTB_ADMIN);
		Preferences prefs = DealerSignIn.injector().getInstance(ISettingsService.class).getPreferencesNode();
		// Records the three preferences, with null for an absent key, so the finally block can put
		// them back. The Preferences node outlives the test.
		Map<String, String> before = new HashMap<>();
		for (String key : List.of(SECOND_COUNTRY, RBOX_URL, CACHE_PATH)) {
			before.put(key, prefs.get(key, null));
		}
		// Removed so that a DE stored by an earlier run cannot pass the assertion without Apply
		// saving anything.
		prefs.remove(SECOND_COUNTRY);
		String cache = Files.createTempDirectory("cache").toString();
		try {
			TreeView<SettingsEntity> tree = open();
			showSection(tree, 0, "secondFavouriteCountry");
			FxTestSupport.onFx(() -> {
				ComboBox<FavouriteCountryModel> second = DealerSignIn.find("secondFavouriteCountry");
				// get() throws when the list has no DE entry, which fails the test here.
				second.setValue(second.getItems().stream().filter(country -> "DE".equals(country.getCode())).findFirst().get());
				return null;
			});
			showSection(tree, 2, "settingsRboxUrlId");
			FxTestSupport.onFx(() -> {
				// Entered without a closing slash; the assertion after Apply expects it saved with
				// one.
				DealerSignIn.<TextField>find("settingsRboxUrlId").setText(backend.baseUrl() + "/other-rbox");
				DealerSignIn.<TextField>find("settingsLocalCachePathId").setText(cache);
				DealerSignIn.<Button>find("settingsApplyButtonId").fire();
				return null;
			});
			// launch on startup is unticked: the registry key is deleted, which this machine has no registry for
			assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find("settingsTreeView") == null, Duration.ofSeconds(20)), "settings closed");
			assertEquals("DE", prefs.get(SECOND_COUNTRY, null));
			assertEquals(backend.baseUrl() + "/other-rbox/", prefs.get(RBOX_URL, null), "saved with the closing slash");
			assertEquals(cache, prefs.get(CACHE_PATH, null));
			// The event may reach the backend after the window is gone, so it is polled for.
			assertTrue(FxTestSupport.waitFor(() -> backend.part(CommonPart.class).events().stream()
					.anyMatch(body -> body.contains("Save global configuration")), Duration.ofSeconds(20)), "settings event sent");
		} finally {
			// Runs even when an assertion failed. It puts back each earlier value and removes the
			// keys that were absent before.
			before.forEach((key, value) -> {
				if (value == null) {
					prefs.remove(key);
				} else {
					prefs.put(key, value);
				}
			});
		}
	}

	@Test
	void networkTestDirectAndThroughProxyNeedingCredentials() throws Exception {
		BackendStub backend = DealerSignIn.backend();
		ISettingsService settings = DealerSignIn.injector().getInstance(ISettingsService.class);
		// NO_PROXY with empty credentials goes straight to the connectivity check.
		assertTrue(settings.checkProxySettings(Proxy.NO_PROXY, "", ""), "direct connection");
		// The backend's own port serves as the proxy, and it demands credentials.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", backend.port()));
		assertEquals("message.error.proxy.authentication",
				assertThrows(BadAuthenticationException.class, () -> settings.checkProxySettings(proxy, "", "")).getMessage());
		assertTrue(settings.checkProxySettings(proxy, ProxyPart.USER, ProxyPart.PASSWORD), "through the proxy with its credentials");
		// A null proxy answers false instead of throwing.
		assertFalse(settings.checkProxySettings(null, "", ""), "no proxy configuration");
	}

	private static TreeView<SettingsEntity> open() throws Exception {
		SettingsManager manager = new SettingsManager(DealerSignIn.window());
		// Posted with runLater, not onFx: the window call waits until the window closes, so onFx
		// would not return before then.
		ActionEvent click = DealerSignIn.click();
		// the settings window waits until it closes
		Platform.runLater(() -> manager.showSettingsView("en", click, "com/callemex/toolbox/dealer/fxml/UpdatesList.fxml",
				new SimpleBooleanProperty(true)));
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find("settingsTreeView") != null, Duration.ofSeconds(20)), "settings shown");
		return FxTestSupport.onFx(() -> DealerSignIn.find("settingsTreeView"));
	}

	/**
	 * Opens one section of an administrator's settings (they start collapsed), the others closed, and waits until the
	 * given field of it is drawn.
	 */
	private static void showSection(TreeView<SettingsEntity> tree, int section, String fieldId) throws Exception {
		FxTestSupport.onFx(() -> {
			// Collapsing the other sections first means that only this section's field can satisfy
			// the wait below.
			tree.getRoot().getChildren().forEach(item -> item.setExpanded(false));
			tree.getRoot().getChildren().get(section).setExpanded(true);
			return null;
		});
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find(fieldId) != null, Duration.ofSeconds(20)), fieldId + " shown");
	}

	/**
	 * Resets every icon width to 0 before the press, so a width left from the previous run cannot
	 * satisfy the wait for 40 or 33.
	 */
	private static void test() throws Exception {
		FxTestSupport.onFx(() -> {
			for (String icon : ICONS) {
				DealerSignIn.<ImageView>find(icon).setFitWidth(0);
			}
			DealerSignIn.<Button>find("settingsTestConnectionRBoxButtonId").fire();
			return null;
		});
	}

	private static void close() throws Exception {
		FxTestSupport.onFx(() -> {
			// Closing the stage ends the showSettingsView call that open() left waiting.
			Context.getInstance().getCurrentPopupStage().close();
			return null;
		});
		assertTrue(FxTestSupport.waitFor(() -> DealerSignIn.find("settingsTreeView") == null, Duration.ofSeconds(10)), "settings closed");
	}
}
