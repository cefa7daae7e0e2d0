package com.callemex.toolbox.dealer.tray;

public class StormHandler {

	/**
	 * Os name from system properties
	 */
	private static final String OS_NAME = System.getProperty ("os.name");

	/**
	 * Check for windows OS
	 * @return true = if os name contains windows
	 */
	public static boolean isWindows() {
		// The match is case-sensitive, so the os.name value must contain the exact text "Windows".
		return OS_NAME.contains("Windows");
	}

}
