/*
 * Shared download and session state, reached through getInstance. The download maps are concurrent
 * hash maps handed out as live references, so callers change the shared entries in place. Pause
 * state and download warnings are JavaFX properties that observers can bind to. The session and
 * installation UUIDs, preferred region and vin are plain fields that stay null until a caller sets
 * them.
 */
package com.callemex.toolbox.transverse.model;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CommonContext {
	
	/** Singleton */
	protected static final CommonContext instance = new CommonContext();
	
	/**
	 * Final and exposed only through a getter, so the map can never be replaced; callers can only
	 * change its entries.
	 */
	private final Map<String, String> downloadIdentifiers = new ConcurrentHashMap<>();

	/** Process Download Size */
	protected Map<String, Long> processDownloadSize = new ConcurrentHashMap<>();
	
	/** Total Download Size */
	protected Map<String, Long> totalDownloadSize = new ConcurrentHashMap<>();
	
	/** Process in pause */
	protected BooleanProperty processInPause = new SimpleBooleanProperty(false);
	
	/** Warning during download */
	protected StringProperty warningDuringDownload = new SimpleStringProperty("");
	
	/** User session Id **/
	protected UUID sessionIdentifier;
	
	/** Installation Id **/
	protected UUID installationIdentifier;
	

	private String preferredRegion;
	
	private String vin;

	/**
	 * 
	 * @return CommonContext
	 */
	public static CommonContext getInstance() {
		// Created eagerly in the static initializer, so every call returns the same object.
		return instance;
	}
	
	
	/**
	 * @return the processDownloadSize
	 */
	public Map<String, Long> getProcessDownloadSize() {
		// This is the live shared map. As a ConcurrentHashMap, it rejects null keys and null
		// values.
		return processDownloadSize;
	}


	/**
	 * @return the totalDownloadSize
	 */
	public Map<String, Long> getTotalDownloadSize() {
		return totalDownloadSize;
	}


	/**
	 * 
	 * @return sessionIdentifier
	 */
	public UUID getSessionIdentifier() {
		return sessionIdentifier;
	}


	/**
	 * 
	 * @param sessionIdentifier
	 */
	public void setSessionIdentifier(UUID sessionIdentifier) {
		this.sessionIdentifier = sessionIdentifier;
	}


	/**
	 * @return the installationIdentifier
	 */
	public UUID getInstallationIdentifier() {
		return installationIdentifier;
	}


	/**
	 * @param installationIdentifier the installationIdentifier to set
	 */
	public void setInstallationIdentifier(UUID installationIdentifier) {
		this.installationIdentifier = installationIdentifier;
	}


	/**
	 * Starts as false, and it is not consulted by isPauseSupported.
	 */
	public BooleanProperty processInPauseProperty() {
		return processInPause;
	}

	
	public Map<String, String> getDownloadIdentifiers() {
		return downloadIdentifiers;
	}

    public StringProperty warningDuringDownloadProperty() {
        return warningDuringDownload;
    }


    public boolean isPauseSupported() {
        // Always false, whatever the value of processInPause.
        return false;
    }


    public String getPreferredRegion() {
        return preferredRegion;
    }


    public void setPreferredRegion(String preferredRegion) {
        this.preferredRegion = preferredRegion;
    }


    public String getVin() {
        return vin;
    }


    public void setVin(String vin) {
        this.vin = vin;
    }

	
}
