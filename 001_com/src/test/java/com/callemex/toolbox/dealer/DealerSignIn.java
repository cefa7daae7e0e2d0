package com.callemex.toolbox.dealer;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.guice.GuiceInjector;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.IAuthenticationService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.FxTestSupport;
import com.callemex.toolbox.transverse.service.IVinHistoryService;
import com.google.inject.Injector;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import stubs.BackendStub;

/**
 * Test support for the dealer's jobs that need a signed-in user: the stand-in, the program's own {@code init()} (its
 * injector, logback and log folder), the preferences the dealer's start command seeds (R-Box URL, first favourite
 * country), the installation and session identifiers its start sets, a window and one sign-in through the program's
 * own Okta device flow against the sign-in stand-in (its verification page approves by itself), after which the VIN
 * history is opened as the updates list screen does.
 */
public final class DealerSignIn {

	/**
	 * One window per JVM, shared by every test's managers as their owner.
	 */
	private static Scene scene;

	private static boolean signedIn;

	/**
	 * Both flags are read and set only inside synchronized methods, so init and sign-in run once
	 * even when tests overlap.
	 */
	private static boolean initialized;

	private DealerSignIn() {
	}

	/**
	 * @return the running stand-in, with the dealer's preferences set
	 * @throws Exception when the stand-in or the program's init can't start
	 */
	public static synchronized BackendStub backend() throws Exception {
		BackendStub backend = FxTestSupport.backend();
		if (!initialized) {
			// what the launcher runs before any screen, once the JavaFX toolkit is up: it makes %APPDATA%/DealerToolbox,
			// which the cache folder needs
			FxTestSupport.startFx();
			// Guarded by initialized, so init runs once per JVM and only after the toolkit has
			// started.
			new MainApplication().init();
			initialized = true;
		}
		ISettingsService settings = injector().getInstance(ISettingsService.class);
		// Written on every call, so a test that changed them gets them back; the URL follows the
		// backend's base URL.
		settings.getPreferencesNode().put("com.callemex.toolbox.settings.r.box.url", backend.baseUrl() + "/rbox/");
		settings.getPreferencesNode().put("com.callemex.toolbox.settings.first.prefered.country", "FR");
		// The ids are set once per JVM; later calls keep the session id the telemetry already
		// carries.
		if (Context.getInstance().getInstallationIdentifier() == null) {
			// as the program's start does, before any telemetry
			Context.getInstance().setInstallationIdentifier(settings.setupInstllationIdentifier().getUuid());
			Context.getInstance().setSessionIdentifier(UUID.randomUUID());
			Context.getInstance().setPreferredRegion(settings.getFirstFavouriteCountry());
		}
		return backend;
	}

	/**
	 * @return the program's injector, made by its own GuiceModule
	 */
	public static Injector injector() {
		return GuiceInjector.getGlobalInjector();
	}

	/**
	 * Signs in once (Okta device flow through {@code AuthenticationService}) and picks the given role, as the role
	 * picker does.
	 *
	 * @param role the role the user picks
	 * @return the scene of the window owning the sign-in dialog
	 * @throws Exception when the sign-in fails
	 */
	public static synchronized Scene signIn(OktaRole role) throws Exception {
		backend();
		if (!signedIn) {
			// Runs once. Later calls only switch the role on the token already held.
			injector().getInstance(IAuthenticationService.class).oktaAndVcpsAuthenticate(window(), "FR");
			// Waits up to 30 seconds for a token under FR, the region passed to the sign-in above.
			FxTestSupport.waitFor(() -> Context.getInstance().getOktaTokenModelMap().containsKey("FR"), Duration.ofSeconds(30));
			// the VIN history, as the updates list screen opens it before any search
			injector().getInstance(IVinHistoryService.class).initializeObservableListVins(
					new File(injector().getInstance(ILocalCacheService.class).getFolderFromCache(CacheFolder.datas), "app-history"), "app-history");
			signedIn = true;
		}
		// Runs on every call, so each test picks its own role on the same signed-in token.
		Context.getInstance().currentTokenIdp().setSelectedRole(role);
		return window();
	}

	/**
	 * @return the scene of a shown window standing for the program's main window (once per JVM)
	 * @throws Exception when the JavaFX toolkit fails
	 */
	public static synchronized Scene window() throws Exception {
		if (scene == null) {
			// A Stage has to be made on the JavaFX thread, hence onFx; 1040 x 680 is only its
			// first size.
			scene = FxTestSupport.onFx(() -> {
				Stage stage = new Stage();
				Scene owner = new Scene(new StackPane(), 1040, 680);
				stage.setScene(owner);
				stage.show();
				return owner;
			});
		}
		return scene;
	}

	/**
	 * @return a click in the main window, as the managers take it to find their owner window
	 * @throws Exception when the JavaFX toolkit fails
	 */
	public static ActionEvent click() throws Exception {
		// the root of the window: screens the program shows in it may replace it
		Node root = window().getRoot();
		// The source and target are both the root, so a manager reading the source reaches this
		// window through its scene.
		return new ActionEvent(root, root);
	}

	/**
	 * Looks a node up by its fx:id in the shown windows, on the JavaFX thread.
	 *
	 * @param id the fx:id
	 * @param <T> the node type
	 * @return the node, or null when no shown window holds it
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T find(String id) {
		for (Window window : Window.getWindows()) {
			// Hidden windows are skipped, so the nodes of a closed popup are no longer found; the
			// first match wins.
			Node node = window.isShowing() && window.getScene() != null ? window.getScene().lookup("#" + id) : null;
			if (node != null) {
				return (T) node;
			}
		}
		return null;
	}
}
