package com.callemex.toolbox.transverse.model;

import com.callemex.toolbox.transverse.model.okta.OktaBrand;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Context class for shared information during updates download and copy to USB
 */
public class CommonContext {

	/**
	 * These concurrent maps can be read and written from download threads while the UI reads them;
	 * they reject null keys and null values.
	 */
	private final Map<String, String> downloadIdentifiers = new ConcurrentHashMap<>();

	/**
	 * Holds the bytes processed so far for each key, alongside totalDownloadSize; progress is
	 * computed as processed over total, so a missing or zero total needs a guard.
	 */
	protected Map<String, Long> processDownloadSize = new ConcurrentHashMap<>();

	protected Map<String, Long> totalDownloadSize = new ConcurrentHashMap<>();

	/**
	 * This is a JavaFX property, so listeners fire on whichever thread calls set; callers must
	 * move any UI work onto the FX thread themselves.
	 */
	protected BooleanProperty processInPause = new SimpleBooleanProperty(false);

	protected StringProperty warningDuringDownload = new SimpleStringProperty("");

	/**
	 * Declared volatile so an identifier set on one thread is seen by the others without locking;
	 * only the reference is atomic, not a read-then-set sequence.
	 */
	protected volatile UUID sessionIdentifier;

	protected volatile UUID installationIdentifier;

	/**
	 * Unlike the identifiers, these fields are neither volatile nor synchronized, so they should
	 * be set before other threads read them.
	 */
	private String preferredRegion;

	protected String entityIdentifier;

	protected String tokenUsbIpn;

	protected String vin;

	protected OktaBrand brand;

	/**
	 * Gets the process download size.
	 *
	 * @return the process download size
	 */
	public Map<String, Long> getProcessDownloadSize() {
		return processDownloadSize;
	}

	/**
	 * Gets the total download size.
	 *
	 * @return the total download size
	 */
	public Map<String, Long> getTotalDownloadSize() {
		return totalDownloadSize;
	}

	/**
	 * Gets the session identifier.
	 *
	 * @return the session identifier
	 */
	public UUID getSessionIdentifier() {
		return sessionIdentifier;
	}

	/**
	 * Sets the session identifier.
	 *
	 * @param sessionIdentifier
	 *            the new session identifier
	 */
	public void setSessionIdentifier(UUID sessionIdentifier) {
		this.sessionIdentifier = sessionIdentifier;
	}

	/**
	 * Gets the installation identifier.
	 *
	 * @return the installation identifier
	 */
	public UUID getInstallationIdentifier() {
		return installationIdentifier;
	}

	/**
	 * Sets the installation identifier.
	 *
	 * @param installationIdentifier
	 *            the new installation identifier
	 */
	public void setInstallationIdentifier(UUID installationIdentifier) {
		this.installationIdentifier = installationIdentifier;
	}

	/**
	 * Process in pause property.
	 *
	 * @return the boolean property
	 */
	public BooleanProperty processInPauseProperty() {
		return processInPause;
	}

	/**
	 * Gets the download identifiers.
	 *
	 * @return the download identifiers
	 */
	public Map<String, String> getDownloadIdentifiers() {
		return downloadIdentifiers;
	}

	/**
	 * Warning during download property.
	 *
	 * @return the string property
	 */
	public StringProperty warningDuringDownloadProperty() {
		return warningDuringDownload;
	}

	/**
	 * Checks if is pause supported.
	 *
	 * @return true, if is pause supported
	 */
	public boolean isPauseSupported() {
		// Always false here; subclasses override this to allow pausing, and processInPause matters
		// only when it returns true.
		return false;
	}

	/**
	 * Gets the preferred region.
	 *
	 * @return the preferred region
	 */
	public String getPreferredRegion() {
		return preferredRegion;
	}

	/**
	 * Sets the preferred region.
	 *
	 * @param preferredRegion
	 *            the new preferred region
	 */
	public void setPreferredRegion(String preferredRegion) {
		this.preferredRegion = preferredRegion;
	}

	/**
	 * Gets the entity identifier.
	 *
	 * @return the entity identifier
	 */
	public String getEntityIdentifier() {
		return entityIdentifier;
	}

	/**
	 * Sets the entity identifier.
	 *
	 * @param entityIdentifier
	 *            the new entity identifier
	 */
	public void setEntityIdentifier(String entityIdentifier) {
		this.entityIdentifier = entityIdentifier;
	}

	/**
	 * Gets the token usb ipn.
	 *
	 * @return the token usb ipn
	 */
	public String getTokenUsbIpn() {
		return tokenUsbIpn;
	}

	/**
	 * Sets the token usb ipn.
	 *
	 * @param tokenUsbIpn
	 *            the new token usb ipn
	 */
	public void setTokenUsbIpn(String tokenUsbIpn) {
		this.tokenUsbIpn = tokenUsbIpn;
	}

	/**
	 * Gets the vin.
	 *
	 * @return the vin
	 */
	public String getVin() {
		return vin;
	}

	/**
	 * Sets the vin.
	 *
	 * @param vin
	 *            the new vin
	 */
	public void setVin(String vin) {
		this.vin = vin;
	}

	/**
	 * Gets the brand.
	 *
	 * @return the brand
	 */
	public OktaBrand getBrand() {
		return brand;
	}

	/**
	 * Sets the brand.
	 *
	 * @param brand
	 *            the new brand
	 */
	public void setBrand(OktaBrand brand) {
		this.brand = brand;
	}
}
