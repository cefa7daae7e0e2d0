package com.callemex.toolbox.dealer.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.VersionJar;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;

import stubs.BackendStub;
import stubs.CommonPart;

/**
 * Auto-update: the signed build information says the program is up to date, that a newer version is there (whose
 * signed jar is then fetched and checked), or that the running version is below the minimum and must be locked.
 */
class AutoUpdateTest {

	/**
	 * The three checks share one backend stub and run in this order; the minimum is raised last
	 * because it stays raised and would lock the two checks before it.
	 */
	@Test
	void upToDateNewerVersionAndMinimumVersionLock() throws Exception {
		BackendStub backend = DealerSignIn.backend();
		Properties config = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/config/config.properties")) {
			config.load(in);
		}
		String blob = config.getProperty("http.backend.auto.update.blob");
		Proxy proxy = DealerSignIn.injector().getInstance(ISettingsService.class).getProxyFromConfiguration(URI.create(blob));
		IAutoUpdateService autoUpdate = DealerSignIn.injector().getInstance(IAutoUpdateService.class);
		// The running version comes from the bundled config.properties, so the first two checks
		// only hold while that version is at least 1.0.0 and below 9.0.0.
		VersionJar current = new VersionJar(config.getProperty("version"), null);
		CommonPart versions = backend.part(CommonPart.class);

		versions.setRemoteVersion("dealer", "1.0.0");
		versions.setMinVersion("dealer", "1.0.0");
		BuildInfo upToDate = autoUpdate.getRemoteInfosUpdate(current, proxy);
		assertFalse(upToDate.isAvailableNewVersion());
		assertFalse(upToDate.isInvalidCurrentVersion());

		versions.setRemoteVersion("dealer", "9.0.0");
		BuildInfo newer = autoUpdate.getRemoteInfosUpdate(current, proxy);
		assertTrue(newer.isAvailableNewVersion());
		assertFalse(newer.isInvalidCurrentVersion());
		assertEquals("9.0.0", newer.getRemoteVersion().getVersion());
		assertEquals("dealer-9.0.0.jar", newer.getJarName());
		// The name and checksum handed to the download are the ones the build information
		// announced.
		autoUpdate.downloadJar(newer.getJarName(), newer.getCheckSumjar(), proxy);
		// on Linux the install folder is the working folder
		try (JarFile jar = new JarFile(new File(System.getProperty("user.dir"), "dealer-9.0.0.jar"))) {
			assertEquals("9.0.0", jar.getManifest().getMainAttributes().getValue("Implementation-Version"));
		}

		// With the minimum at 9.0.0, the configured version is now below it.
		versions.setMinVersion("dealer", "9.0.0");
		assertTrue(autoUpdate.getRemoteInfosUpdate(current, proxy).isInvalidCurrentVersion(), "running version below the minimum");
	}
}
