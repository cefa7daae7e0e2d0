package com.callemex.toolbox.transverse.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network interfaces of the machine, for the system information of the exported logs.
 */
public class NetworkInterfaceUtils {

	private NetworkInterfaceUtils() {
		// tools class
	}

	/**
	 * Lists the network interfaces in use: those that are up and are not the loopback.
	 *
	 * @return the interfaces in use, empty when there is none
	 * @throws SocketException when the interfaces cannot be read
	 */
	public static List<NetworkInterface> getNetworkInterfaceUsed() throws SocketException {
		// A new list on every call, in the order the system enumerates the interfaces.
		List<NetworkInterface> used = new ArrayList<>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// isUp and isLoopback each query the system and may throw SocketException, which ends
			// the whole listing.
			if (networkInterface.isUp() && !networkInterface.isLoopback()) {
				used.add(networkInterface);
			}
		}
		return used;
	}

}
