/*
 * Holds application-wide state in one instance, created when the class loads and shared through
 * getInstance; it extends CommonContext. JavaFX properties (processing, progression value and
 * message, warning message, modality, processing without progression, application disabled) are
 * handed out so UI code can bind to them or listen to them. Plain fields hold the current screen,
 * the popup stage, a tab-change cancellation flag, session proxy credentials, a counter, a
 * VIN-to-region map and a set of download threads. The map and the set are returned directly, so
 * callers change the shared HashMap and HashSet in place. None of the accessors here use locking.
 */
package com.callemex.toolbox.customer.model;

import com.callemex.toolbox.transverse.model.CommonContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.stage.Stage;

public class Context extends CommonContext {

    //Singleton
    private static final Context instance = new Context();

    /**
     * Every caller gets the same object, so any value set through it is seen everywhere.
     */
    public static Context getInstance() {
        return instance;
    }


    /**
     * Starts false; the accessor exposes the concrete SimpleBooleanProperty type rather than the
     * BooleanProperty interface.
     */
    private SimpleBooleanProperty processing = new SimpleBooleanProperty(false);
    /**
     * Starts at 0.0, the SimpleDoubleProperty default.
     */
    private DoubleProperty processProgression = new SimpleDoubleProperty();
    private StringProperty processProgressionMessage = new SimpleStringProperty();
    private StringProperty processWarningMessage = new SimpleStringProperty();

    // context to description in which screen the application is currently.
    private String currentScreen;
    // Processing state without a progression value.
    private BooleanProperty processingWithoutProgression = new SimpleBooleanProperty();
    private BooleanProperty enableModality = new SimpleBooleanProperty(false);
    /**
     * Callers add and remove threads directly on this set through getRunningDownloads.
     */
    private Set<Thread> runningDownloads = new HashSet<>();
    private boolean tabChangeCancelled = false;
    /**
     * These four session credentials live only in memory on this object; nothing in this class
     * stores them anywhere else.
     */
    private String sessionManualProxyUser;
    private String sessionManualProxyPassword;
    private String sessionSystemProxyUser;
    private String sessionSystemProxyPassword;

    /**
     * Rugosity counter, incremented through counterForRugosityIncrementation().
     */
    private long counterForRugosity;

    private Stage currentPopupStage = null;

    /**
     * Keyed by VIN; callers fill and read the map in place through getMapOfVinWithRegion.
     */
    private Map<String, RegionEnum> mapOfVinWithRegion = new HashMap<>();

    // application disabled flag, created lazily.
    private BooleanProperty applicationDisabled;

    public Map<String, RegionEnum> getMapOfVinWithRegion() {
        return mapOfVinWithRegion;
    }

    public Set<Thread> getRunningDownloads() {
        return runningDownloads;
    }

    /**
     * @return the processProgression
     */
    public DoubleProperty processProgressionProperty() {
        return processProgression;
    }


    /**
     * @return the processProgressionMessage
     */
    public StringProperty processProgressionMessageProperty() {
        return processProgressionMessage;
    }

    public StringProperty processWarningMessageProperty() {
        return processWarningMessage;
    }

    public SimpleBooleanProperty processingProperty() {
        return processing;
    }

    public BooleanProperty enableModalityProperty() {
        return enableModality;
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    public void setCurrentScreen(String currentScreen) {
        this.currentScreen = currentScreen;
    }

    public BooleanProperty processingWithoutProgressionProperty() {
        return processingWithoutProgression;
    }

    /**
     * Overrides CommonContext and returns true unconditionally.
     */
    @Override
    public boolean isPauseSupported() {
        return true;
    }


    public boolean isTabChangeCancelled() {
        return tabChangeCancelled;
    }

    public void setTabChangeCancelled(boolean tabChangeCancelled) {
        this.tabChangeCancelled = tabChangeCancelled;
    }

    public String getSessionManualProxyUser() {
        return sessionManualProxyUser;
    }

    public void setSessionManualProxyUser(String sessionManualProxyUser) {
        this.sessionManualProxyUser = sessionManualProxyUser;
    }

    public String getSessionManualProxyPassword() {
        return sessionManualProxyPassword;
    }

    public void setSessionManualProxyPassword(String sessionManualProxyPassword) {
        this.sessionManualProxyPassword = sessionManualProxyPassword;
    }

    public String getSessionSystemProxyUser() {
        return sessionSystemProxyUser;
    }

    public void setSessionSystemProxyUser(String sessionSystemProxyUser) {
        this.sessionSystemProxyUser = sessionSystemProxyUser;
    }

    public String getSessionSystemProxyPassword() {
        return sessionSystemProxyPassword;
    }

    public void setSessionSystemProxyPassword(String sessionSystemProxyPassword) {
        this.sessionSystemProxyPassword = sessionSystemProxyPassword;
    }

    public long getCounterForRugosity() {
        return counterForRugosity;
    }

    public void setCounterForRugosity(long counterForRugosity) {
        this.counterForRugosity = counterForRugosity;
    }

    public Stage getCurrentPopupStage() {
        return currentPopupStage;
    }

    public void setCurrentPopupStage(Stage currentPopupStage) {
        this.currentPopupStage = currentPopupStage;
    }

    /**
     * Adds one each call, e.g. 41 becomes 42; past Long.MAX_VALUE the value wraps to
     * Long.MIN_VALUE.
     */
    public void counterForRugosityIncrementation() {
        this.counterForRugosity = counterForRugosity + 1;
    }

    /**
     * Goes through the property accessor, so the first call creates the property with false
     * instead of reading a null field.
     */
    public boolean isApplicationDisabled() {
        return applicationDisabledProperty().get();
    }

    /**
     * The property is created on first access, and later calls return the same object, so bindings
     * made after that first call keep tracking it.
     */
    public BooleanProperty applicationDisabledProperty() {
        if (applicationDisabled == null) {
            this.applicationDisabled = new SimpleBooleanProperty(false);
        }
        return applicationDisabled;
    }

    /**
     * If the property already exists, its value is set in place, so listeners already attached to
     * it are notified. If it does not exist yet, it is created holding the given value.
     */
    public void setApplicationDisabled(boolean applicationDisabled) {
        if (this.applicationDisabled == null) {
            this.applicationDisabled = new SimpleBooleanProperty(applicationDisabled);
        } else {
            this.applicationDisabled.set(applicationDisabled);
        }
    }

}
