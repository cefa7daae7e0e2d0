/*
 * Holds application-wide state in one lazily created shared instance. This covers
 * identity-provider tokens, the observable map of vehicle update lists, the selected updates,
 * running and pending downloads, popup and processing flags, and the OTS catalog. Most getters
 * return the live field rather than a copy, so a caller that changes a returned map, list or
 * property changes it for every other caller, and JavaFX listeners on the observable fields see
 * the change. modeConnexionOTS decides which entity subtype the selection list holds, so it must
 * be set before updates are added.
 */
package com.callemex.toolbox.dealer.model;

import com.google.common.collect.Sets;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootEntity;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.transverse.model.CommonContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.stage.Stage;

/**
 * Holds context of application. This class uses singleton
 * pattern
 *
 */
public class Context extends CommonContext {

	/**
	 * Only one instance.
	 */
	private volatile static Context instance = null;

	/**
	 * Auth token.
	 */
	private TokenAuth tokenAuth = null;

	/**
	 * Auth token idp
	 */
	private OktaTokenBean tokenIdp = null;

	/**
	 * Current downloaded listOfVehicles.
	 */
	private ObservableMap<String, UpdatesListRootEntity> listOfVehicles = FXCollections
			.observableMap(new HashMap<String, UpdatesListRootEntity>());

	/**
	 * Is application is processing.
	 */
	private SimpleBooleanProperty processing = new SimpleBooleanProperty(false);

	/**
	 * Selected elements in list.
	 */
	private List<UpdatesListDescriptionEntity> listSelectedUpdates = new CopyOnWriteArrayList<>();

	/**
	 * Coming from preloader ?
	 */
	private boolean comeFromPreloader;

	/**
	 * Warning message during updates process.
	 */
	private StringProperty processWarningMessage = new SimpleStringProperty();

	/**
	 * Map of Okta token
	 */
	private Map<String, OktaTokenModel> oktaTokenModelMap = new HashMap<>();

	/**
	 * Key message.
	 */
	private String keyMessageVerificationStartUp;

	/**
	 * enable modality
	 */
	private BooleanProperty enableModality = new SimpleBooleanProperty(false);

	/**
	 * runningDownloads
	 */
	private Map<UpdatesListDescriptionEntity, Set<Thread>> runningDownloads = new HashMap<>();

	/**
	 * Alias of current certificate.
	 */
	private String certicatAliase;

	private boolean popupAuthClose = true;

	private Map<UpdatesListDescriptionEntity, String> updatesInDownload = new HashMap<>();

	private Stage currentPopupStage = null;

	private Map<String, String> mapOfVinWithCountries = new HashMap<>();

	/**
	 * Null until its getter first runs and installs a concurrent set, so reach it through the
	 * getter rather than the field.
	 */
	private Set<UpdatesListDescriptionEntity> updatesWaitingForConfirmation;

	/**
	 * When true, the selection list is treated as holding OTS entities; when false, as VIN
	 * entities (see addSelectedUpdateInList).
	 */
	private boolean modeConnexionOTS;

	/**
	 * Null until first read; the getter then installs an empty list and keeps it.
	 */
	private List<OtsBean> lstCatalogOts;

	/**
	 * Block Instanciation from outside (singleton pattern).
	 */
	private Context() {
	}

	/**
	 *
	 * @return instance.
	 */
	public static Context getInstance() {
		// Double-checked locking. The unsynchronised test skips the lock once the instance exists.
		// The second test inside the lock stops two threads that both saw null from each creating
		// an instance. The volatile field makes the fully built instance visible to other threads.
		if (instance == null) {
			synchronized (Context.class) {
				if (instance == null) {
					instance = new Context();
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces null with an empty concurrent set on first access; that set accepts adds and
	 * removals from several threads and can be iterated without ConcurrentModificationException.
	 */
	public Set<UpdatesListDescriptionEntity> getUpdatesWaitingForConfirmation() {
		if (updatesWaitingForConfirmation == null) {
			updatesWaitingForConfirmation = Sets.newConcurrentHashSet();
		}
		return updatesWaitingForConfirmation;
	}

	/**
	 * Returns the plain HashMap itself, so callers add and remove running downloads directly in
	 * this shared map.
	 */
	public Map<UpdatesListDescriptionEntity, Set<Thread>> getRunningDownloads() {
		return runningDownloads;
	}

	public Map<UpdatesListDescriptionEntity, String> getUpdatesInDownload() {
		return updatesInDownload;
	}

	public BooleanProperty enableModalityProperty() {
		return enableModality;
	}

	/**
	 * Never returns null: an empty TokenAuth is created on first access and kept for later calls.
	 */
	public TokenAuth currentTokenAuth() {
		if (tokenAuth == null) {
			tokenAuth = new TokenAuth();
		}
		return tokenAuth;
	}

	/**
	 * When no token was set, an empty OktaTokenBean is created; it holds no roles, and with start
	 * time and duration both zero its isAlive reports false.
	 */
	public OktaTokenBean currentTokenIdp() {
		if (tokenIdp == null) {
			tokenIdp = new OktaTokenBean();
		}
		return tokenIdp;
	}

	public void setCurrentTokenIdp(OktaTokenBean tokenIdp) {
		this.tokenIdp = tokenIdp;
	}

	public ObservableMap<String, UpdatesListRootEntity> currentListOfVehicles() {
		return listOfVehicles;
	}

	public SimpleBooleanProperty processing() {
		return processing;
	}

	public List<UpdatesListDescriptionEntity> getListSelectedUpdates() {
		return listSelectedUpdates;
	}

	/**
	 * The given list replaces the CopyOnWriteArrayList default and is used as is by the add and
	 * remove methods.
	 */
	public void setListSelectedUpdates(List<UpdatesListDescriptionEntity> listSelectedUpdates) {
		this.listSelectedUpdates = listSelectedUpdates;
	}

	/**
	 * Add selected update in list.
	 * 
	 * @param update to add.
	 */
	public void addSelectedUpdateInList(UpdatesListDescriptionEntity update) {
		// Linear scan over the selected entries. modeConnexionOTS picks the cast, so every entry
		// and the argument must be UpdatesListDescriptionOtsEntity in OTS mode and
		// UpdatesListDescriptionVinEntity otherwise, or the cast throws ClassCastException.
		boolean isPresent = false;
		for (UpdatesListDescriptionEntity entity : listSelectedUpdates) {
			if (modeConnexionOTS) {
				// In OTS mode an entry is a duplicate when its OTS number equals the new one
				// exactly, case included; a null number on the stored entry throws
				// NullPointerException.
				isPresent = ((UpdatesListDescriptionOtsEntity) entity).getOtsNumber()
						.equals(((UpdatesListDescriptionOtsEntity) update).getOtsNumber());
			} else {
				// In VIN mode both the VIN and the campaign id must match, ignoring case. VIN
				// "vf1abc" with campaign "C1" matches a stored "VF1ABC"/"c1" and is not added,
				// while the same VIN with campaign "C2" is added.
				isPresent = (((UpdatesListDescriptionVinEntity) entity).getVinNumber()
						.equalsIgnoreCase(((UpdatesListDescriptionVinEntity) update).getVinNumber()))
						&& (((UpdatesListDescriptionVinEntity) entity).getCampaignId()
								.equalsIgnoreCase(((UpdatesListDescriptionVinEntity) update).getCampaignId()));
			}
			// Stops at the first match so isPresent stays true; without the break, a later
			// non-matching entry would reset it to false and the duplicate would be added.
			if (isPresent) {
				break;
			}
		}
		if (!isPresent) {
			listSelectedUpdates.add(update);
		}
	}

	/**
	 * Remove selected update.
	 * 
	 * @param update
	 */
	public void removeSelectedUpdateInList(UpdatesListDescriptionEntity update) {
		// Removes the first element equal to the argument by its equals method, not by the OTS or
		// VIN keys used when adding; if no element matches, the list is unchanged.
		listSelectedUpdates.remove(update);
	}

	public StringProperty processWarningMessage() {
		return processWarningMessage;
	}

	public String getKeyMessageVerificationStartUp() {
		return keyMessageVerificationStartUp;
	}

	public void setKeyMessageVerificationStartUp(String keyMessageVerificationStartUp) {
		this.keyMessageVerificationStartUp = keyMessageVerificationStartUp;
	}

	public boolean isComeFromPreloader() {
		return comeFromPreloader;
	}

	public void setComeFromPreloader(boolean comeFromPreloader) {
		this.comeFromPreloader = comeFromPreloader;
	}

	public Map<String, OktaTokenModel> getOktaTokenModelMap() {
		return oktaTokenModelMap;
	}

	/**
	 * A second token for the same country code replaces the first.
	 */
	public void addOktaTokenModel(String countryCode, OktaTokenModel oktaTokenModel) {
		oktaTokenModelMap.put(countryCode, oktaTokenModel);
	}

	public String getCerticatAliase() {
		return certicatAliase;
	}

	public void setCerticatAliase(String certicatAliase) {
		this.certicatAliase = certicatAliase;
	}

	public boolean isPopupAuthClose() {
		return popupAuthClose;
	}

	public void setPopupAuthClose(boolean popupAuthClose) {
		this.popupAuthClose = popupAuthClose;
	}

	public Stage getCurrentPopupStage() {
		return currentPopupStage;
	}

	public void setCurrentPopupStage(Stage currentPopupStage) {
		this.currentPopupStage = currentPopupStage;
	}

	public Map<String, String> getMapOfVinWithCountries() {
		return mapOfVinWithCountries;
	}

	/**
	 * Pausing is always reported as unsupported for this context.
	 */
	@Override
	public boolean isPauseSupported() {
		return false;
	}

	public boolean isModeConnexionOTS() {
		return modeConnexionOTS;
	}

	public void setModeConnexionOTS(boolean modeConnectionOfferCatalog) {
		this.modeConnexionOTS = modeConnectionOfferCatalog;
	}

	public List<OtsBean> getLstCatalogOts() {
		if(lstCatalogOts == null) {
			lstCatalogOts = new ArrayList<>();
		}
		return lstCatalogOts;
	}

	public void setLstCatalogOts(List<OtsBean> lstCatalogOts) {
		this.lstCatalogOts = lstCatalogOts;
	}

}
