package com.callemex.toolbox.dealer.constants;

/**
 * The Class VcpsApiMethodConstantes.
 */
public class VcpsApiMethodConstantes {

	/**
	 * Instantiates a new vcps api method constantes.
	 */
	private VcpsApiMethodConstantes() {
		throw new IllegalAccessError("Utility class");
	}

	/** The Constant GET_UPDATES_FOR_VIN. */
	public static final String GET_UPDATES_FOR_VIN = "GetUpdatesForVIN";

	/** The Constant REQ_VEHICULE_PKG_GEN. */
	public static final String REQ_VEHICULE_PKG_GEN = "RequestVehiclePackageGeneration";

	/** The Constant GET_VEHICULE_PACKAGE. */
	public static final String GET_VEHICULE_PACKAGE = "GetVehiclePackage";

	/** The Constant TBX_ASK_CVC. */
	public static final String TBX_ASK_CVC = "Tbx_AskCVC";

	/** The Constant TBX_ACCESS_TOKEN. */
	public static final String TBX_ACCESS_TOKEN = "Tbx_AccessToken";

	/** The Constant GET_UPDATE_REPORT. */
	public static final String GET_UPDATE_REPORT = "GetUpdateReport";

}
