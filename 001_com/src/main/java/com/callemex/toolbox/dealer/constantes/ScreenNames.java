/*
 * Classpath locations of the FXML layouts for screens, dialogs and popups, held as string
 * constants in a class that cannot be instantiated.
 */
package com.callemex.toolbox.dealer.constantes;

/**
 * The Class ScreenNames.
 */
public class ScreenNames {

    /** The update list. */
    public static final String UPDATE_LIST = "com/callemex/toolbox/dealer/fxml/UpdatesList.fxml";

    /** The settings. */
    public static final String SETTINGS = "com/callemex/toolbox/dealer/fxml/Settings/Settings.fxml";

    /** The auth okta. */
    public static final String AUTH_OKTA = "com/callemex/toolbox/dealer/fxml/OktaAuthenticate.fxml";

    /** The splash screen. */
    public static final String SPLASH_SCREEN = "com/callemex/toolbox/dealer/fxml/SplashScreen.fxml";

    /** The login. */
    public static final String LOGIN = "com/callemex/toolbox/dealer/fxml/login.fxml";

    /** The update report popup. */
    public static final String POPUPUPDATEREPORT = "com/callemex/toolbox/dealer/fxml/PopupUpdateReport.fxml";


    /**
     * The USB formatting and settings layouts sit in their own subfolders under the fxml root.
     */
    public static final String FORMAT_USB =  "com/callemex/toolbox/dealer/fxml/FormatUsb/FormatUsb.fxml";
    
    public static final String HELP =  "com/callemex/toolbox/dealer/fxml/Help.fxml";

    /**
     * The popup and dialog layouts sit in nested subfolders, so these paths must change if those
     * folders move.
     */
    public static final String WARNING_POPUP = "com/callemex/toolbox/dealer/fxml/popup/warning/WarningPopup.fxml";

    
    public static final String OKTA_DIALOG = "com/callemex/toolbox/dealer/fxml/Dialog/TwinIPNsOkta.fxml";


    /**
     * Instantiates a new screen names.
     */
    private ScreenNames() {
        // Throwing, rather than only being private, also stops instantiation through reflection.
        throw new IllegalAccessError("Utility class");
    }
}
