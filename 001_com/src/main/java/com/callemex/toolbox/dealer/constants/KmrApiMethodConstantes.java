/*
 * Holds six static string constants naming Kmr API methods, for use without ever creating an
 * instance of the class.
 */
package com.callemex.toolbox.dealer.constants;

public class KmrApiMethodConstantes {

	public static final String GET_UPDATES_FOR_VIN ="GetUpdatesForVIN";
	public static final String REQ_VEHICULE_PKG_GEN ="RequestVehiclePackageGeneration";
	public static final String GET_VEHICULE_PACKAGE ="GetVehiclePackage";
	public static final String TBX_ASK_AV_NEXT="Tbx_AskAvNext";
	public static final String TBX_ACCESS_TOKEN="Tbx_AccessToken";
	public static final String GET_UPDATE_REPORT = "GetUpdateReport";
	

	private KmrApiMethodConstantes() {
		// Throwing, not just being private, also fails any reflective call that makes this
		// constructor accessible, so no instance can exist.
		throw new IllegalAccessError("Utility class");
	}
}
