/*
 * Collects the classpath locations of the FXML layouts for the application's screens, popups and
 * list or settings cells, so loaders refer to a constant instead of repeating the path.
 */
package com.callemex.toolbox.customer.constantes;

public class ScreenNames {

    public static final String SPLASH_SCREEN = "com/callemex/toolbox/customer/fxml/SplashScreen.fxml";
    public static final String CAR_IDENTIFICATION = "com/callemex/toolbox/customer/fxml/CarIdentification.fxml";
    public static final String INPUT_VIN = "com/callemex/toolbox/customer/fxml/InputVin.fxml";
    public static final String FINGER_PRINT = "com/callemex/toolbox/customer/fxml/FingerPrint.fxml";
    public static final String DISPLAY_MAP = "com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMap.fxml";
    public static final String CONFIRMATION = "com/callemex/toolbox/customer/fxml/Confirmation.fxml";
    public static final String SETTINGS = "com/callemex/toolbox/customer/fxml/Settings/Settings.fxml";
    /**
     * This and the other cell paths begin with a slash, while the screen paths do not.
     * Class.getResource reads a leading slash as the classpath root and resolves a path without
     * one against the calling class's package. ClassLoader.getResource expects no leading slash,
     * so moving a path between the two groups means changing how it is looked up.
     */
    public static final String DISPLAY_MAP_ROOT = "/com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMapListRoot.fxml";
    public static final String DISPLAY_MAP_LEAF = "/com/callemex/toolbox/customer/fxml/DisplayMap/DisplayMapListLeaf.fxml";
    public static final String MAP_LIST_LEAF = "/com/callemex/toolbox/customer/fxml/DisplayMap/ManageCountriesListLeaf.fxml";
    public static final String DISPLAY_POPUP_WARNING = "com/callemex/toolbox/customer/fxml/DisplayMap/PopupWarningSelection.fxml";
    public static final String POPUP_DISCARD_CHANGES = "com/callemex/toolbox/customer/fxml/DisplayMap/PopupDiscardChanges.fxml";
    public static final String FORMAT_USB = "com/callemex/toolbox/customer/fxml/FormatUsb/FormatUsb.fxml";
    public static final String PROXY_AUTHENTICATION = "com/callemex/toolbox/customer/fxml/ProxyAuthentication/ProxyAuthentication.fxml";
    public static final String WARNING_POPUP = "com/callemex/toolbox/customer/fxml/popup/warning/WarningPopup.fxml";
    public static final String USER_CONSENT_POPUP = "com/callemex/toolbox/customer/fxml/popup/userConsent/UserConsentPopup.fxml";
    public static final String TERMS_AND_CONDITIONS_POPUP = "com/callemex/toolbox/customer/fxml/popup/termsandconditions/TermsAndConditionsPopup.fxml";
    public static final String SETTINGS_GENERAL_CELL = "/com/callemex/toolbox/customer/fxml/Settings/SettingsGeneralCell.fxml";
    public static final String SETTINGS_NETWORK_CELL = "/com/callemex/toolbox/customer/fxml/Settings/SettingsNetworkCell.fxml";
    public static final String SETTINGS_ROOT_CELL = "/com/callemex/toolbox/customer/fxml/Settings/SettingsRootCell.fxml";


    /**
     * Throwing, rather than only being private, also stops instantiation through reflection,
     * because the constructor body runs whenever an instance is made.
     */
    private ScreenNames() {
        throw new IllegalAccessError("Utility class");
    }
}
