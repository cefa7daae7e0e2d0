package com.callemex.toolbox.transverse.service.impl;

import static com.callemex.toolbox.transverse.FxTestSupport.backend;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callemex.toolbox.customer.guice.GuiceInjector;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.BuildInfo;
import com.callemex.toolbox.transverse.model.VersionJar;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;

import java.io.File;
import java.net.Proxy;

import org.junit.jupiter.api.Test;

import stubs.CommonPart;

/**
 * Start: the auto-update decision of the customer toolbox against the signed BuildInfo of the stand-in
 * (newer version, same version, minimum-version lock) and the refusal of a jar whose checksum differs.
 */
class AutoUpdateTest {

	/**
	 * The injector's real bindings and configuration are used, so the service talks to the backend
	 * on the port that the configuration names.
	 */
	private final IAutoUpdateService service = GuiceInjector.getGlobalInjector().getInstance(IAutoUpdateService.class);

	@Test
	void remoteVersionsAreComparedNumberByNumber() throws Exception {
		// The backend is shared by every test, so values set here remain for later tests.
		CommonPart versions = backend().part(CommonPart.class);
		versions.setMinVersion("customer", "1.0.0");

		// 1.10.0 is newer than 1.9.3 (not a text comparison)
		versions.setRemoteVersion("customer", "1.10.0");
		BuildInfo info = service.getRemoteInfosUpdate(new VersionJar("1.9.3", null), Proxy.NO_PROXY);
		assertTrue(info.isAvailableNewVersion());
		assertFalse(info.isInvalidCurrentVersion());
		// The jar name is built as "<program>-<version>.jar".
		assertEquals("customer-1.10.0.jar", info.getJarName());

		// the same version written shorter is no update
		info = service.getRemoteInfosUpdate(new VersionJar("1.10", null), Proxy.NO_PROXY);
		// Missing trailing parts count as zero: "1.10" equals the remote "1.10.0".
		assertFalse(info.isAvailableNewVersion());

		// below the lowest version still allowed: locked, whatever the remote version
		versions.setMinVersion("customer", "1.10.0");
		info = service.getRemoteInfosUpdate(new VersionJar("1.9.3", null), Proxy.NO_PROXY);
		// 1.9.3 is below the minimum of 1.10.0, so it is locked even though the remote 1.10.0 is
		// newer.
		assertTrue(info.isInvalidCurrentVersion());
		// A version equal to the minimum is still allowed, so the bound is inclusive.
		assertFalse(service.getRemoteInfosUpdate(new VersionJar("1.10.0", null), Proxy.NO_PROXY).isInvalidCurrentVersion());
	}

	@Test
	void aJarWhoseChecksumDiffersIsNotInstalled() throws Exception {
		// Only the remote version is set here. The minimum may be left over from another test,
		// which is why only isAvailableNewVersion is asserted.
		backend().part(CommonPart.class).setRemoteVersion("customer", "9.0.1");
		BuildInfo info = service.getRemoteInfosUpdate(new VersionJar("1.0.0", null), Proxy.NO_PROXY);
		assertTrue(info.isAvailableNewVersion());

		// The checksum passed is a fixed value that does not match the served jar, so downloadJar
		// must throw instead of installing it.
		assertThrows(TechnicalException.class, () -> service.downloadJar(info.getJarName(), "0123456789abcdef0123456789abcdef", Proxy.NO_PROXY));
		// on Linux the installation path is "" (the jar would go to /)
		assertFalse(new File("/", info.getJarName()).exists());
	}
}
