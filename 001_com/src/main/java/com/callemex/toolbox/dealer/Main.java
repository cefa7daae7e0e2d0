package com.callemex.toolbox.dealer;

import com.callemex.toolbox.transverse.model.UpdateFX;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Dealer toolbox launcher: bootstraps the update framework, which then calls
 * {@link MainApplication#realMain(String[])}.
 */
public class Main {

	/**
	 * Main entry point.
	 *
	 * @param args arguments.
	 * @throws URISyntaxException when the URI form of the code location is bad.
	 */
	public static void main(String[] args) throws URISyntaxException {
		// Bootstrap
		Path path = Paths.get(MainApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The folder or jar holding MainApplication, read through a URI so that escapes such as
		// %20 in the path are decoded.
		UpdateFX.bootstrap(MainApplication.class, path, args);
	}

}
