/*
 * Routes VCPS requests for a vehicle to a country region and keeps one OKTA/VCPS token per country
 * in the Context singleton. updatesList takes the region from the VIN history or from the
 * favourite-country settings, may retry once with the second favourite, then records the region
 * used in the Context's VIN-to-country map. uploadReport, updateGeneration and vehiclePackages
 * read that map, so updatesList must have run for the VIN first and a token must be cached for its
 * country; each refreshes an expired token before calling the VCPS service.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.exception.CcsTypeNotSupportedException;
import com.callemex.toolbox.dealer.exception.VinNotFoundException;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.UpdateGenerationModel;
import com.callemex.toolbox.dealer.model.UpdateReport;
import com.callemex.toolbox.dealer.model.VehiclePackageModel;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IAuthenticationService;
import com.callemex.toolbox.dealer.service.IRegionalizationService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.vcps.IAccessVcpsService;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;
import com.callemex.toolbox.transverse.service.IVinHistoryService;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Scene;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class RegionalizationService extends AbstractService implements IRegionalizationService {

	private IVinHistoryService vinHistoryService;
	private IAuthenticationService authenticationService;

	private IAccessVcpsService accessVcpsService;

	@Inject
	public RegionalizationService(IVinHistoryService vinHistoryService, IAuthenticationService authenticationService, ISettingsService settingsService,
			IAccessVcpsService accessVcpsService) {
		this.vinHistoryService = vinHistoryService;
		this.authenticationService = authenticationService;
		this.settingsService = settingsService;
		this.accessVcpsService = accessVcpsService;
	}


	@Override
	public CampaignResponse updatesList(String vin, Scene primaryScene) throws ToolboxException {
		// if VIN is referenced in history and country code is not blank, use the associated country code
		// otherwise, use first region from settings
		String countryCode = settingsService.getFirstFavouriteCountry();
		List<VinHistoryModel> vinHistoryList = vinHistoryService.getListOfVin();

		// Decides the attempt budget: one attempt for a region from history, two for a region from
		// settings.
		boolean isCountryCodeFromHistory = false;
		if (!vinHistoryList.isEmpty()) {
			logger.debug("VIN history list is not empty");
			// The loop does not stop at the first match, so if the VIN appears more than once the
			// last entry with a non-blank country code wins; VIN matching ignores case.
			for (VinHistoryModel vinHistoryModel : vinHistoryList) {
				if (vinHistoryModel.getVin().equalsIgnoreCase(vin) && StringUtils.isNotBlank(vinHistoryModel.getCountryCode())) {
					logger.debug("{} is present in VIN history. Using associated country code", vin);
					countryCode = vinHistoryModel.getCountryCode();
					isCountryCodeFromHistory = true;
				}
			}
		}

		// A mutable property lets performUpdatesListRequest switch regions and lets this method
		// read back the region that answered.
		StringProperty countryCodeProperty = new SimpleStringProperty(countryCode);
		// If this throws, the VIN-to-country map keeps any previous entry for this VIN.
		CampaignResponse campaignResponse = performUpdatesListRequest(isCountryCodeFromHistory, countryCodeProperty, vin, primaryScene);
		// save associated country code to current VIN
		Context.getInstance().getMapOfVinWithCountries().put(vin, countryCodeProperty.get());
		return campaignResponse;
	}

	@Override
	public void uploadReport(String vin, UpdateReport updateReport, Scene primaryScene) throws ToolboxException {
		logger.info("Upload report request");
		// Requires a country stored by updatesList for this VIN and a token already cached for
		// that country.
		String countryCode = Context.getInstance().getMapOfVinWithCountries().get(vin);
		logger.debug("Using {} region", countryCode);
		OktaTokenModel kauthTokenToUse = getExistingTokenWithExpirationCheck(countryCode, primaryScene);
		accessVcpsService.uploadReport(vin, kauthTokenToUse, updateReport, countryCode);
	}

	@Override
	public UpdateGenerationModel updateGeneration(String updateId, String vin, Scene primaryScene) throws ToolboxException {
		// Same region and token lookup as uploadReport; the model comes straight from the VCPS
		// service.
		String countryCode = Context.getInstance().getMapOfVinWithCountries().get(vin);
		logger.debug("Using {} region", countryCode);
		OktaTokenModel kauthTokenToUse = getExistingTokenWithExpirationCheck(countryCode, primaryScene);
		return accessVcpsService.updateGeneration(updateId, vin, kauthTokenToUse, countryCode);
	}

	@Override
	public VehiclePackageModel vehiclePackages(String updateGenerationId, String vin, Scene primaryScene) throws ToolboxException {
		String countryCode = Context.getInstance().getMapOfVinWithCountries().get(vin);
		logger.debug("Using {} region", countryCode);
		OktaTokenModel kauthTokenToUse = getExistingTokenWithExpirationCheck(countryCode, primaryScene);
		return accessVcpsService.vehiclePackages(updateGenerationId, kauthTokenToUse, countryCode);
	}

	/**
	 * Both loop conditions are computed once at entry, so the loop ends only by returning a
	 * response or by a catch block throwing once the attempt budget is used.
	 */
	private CampaignResponse performUpdatesListRequest(boolean isCountryCodeFromHistory, StringProperty countryCodeProperty, String vin, Scene primaryScene)
			throws ToolboxException {
		// current number of attempts
		int nbOfAttempts = 1;
		// max number of attempts (1 with history, 2 without)
		boolean conditionWithHistory = isCountryCodeFromHistory && nbOfAttempts <= 1;
		boolean conditionWithoutHistory = !isCountryCodeFromHistory && nbOfAttempts <= 2;

		while (conditionWithHistory || conditionWithoutHistory) {
			// On attempt 2 the second favourite replaces the region if one is set; if it is blank,
			// the first favourite is tried again.
			if (nbOfAttempts == 2 && StringUtils.isNotBlank(settingsService.getSecondFavouriteCountry())) {
				logger.debug("Second attempt. Trying second favourite region ");
				countryCodeProperty.set(settingsService.getSecondFavouriteCountry());
			}

			logger.debug("Starting new Vcps request. isCountryCodeFromHistory = {} ; nbOfAttempts = {}", isCountryCodeFromHistory, nbOfAttempts);
			try {

				// Uses or obtains a token for the region of this attempt, so a switched region may
				// prompt a new authentication.
				OktaTokenModel vcpsTokenModel = performAuthenticationChecksBeforeQuery(primaryScene, countryCodeProperty.get());

				CampaignResponse response = accessVcpsService.updatesList(vin, vcpsTokenModel, countryCodeProperty.get());

				logger.info("Request completed successfully");

				// update association in VIN history
				logger.info("Saving associated country code to current VIN : {}", countryCodeProperty.get());
				// Storing the region that answered means a later updatesList for this VIN uses it
				// with a one-attempt budget.
				VinHistoryModel vinToUpdate = new VinHistoryModel(vin, countryCodeProperty.get());
				vinHistoryService.updateVin(vinToUpdate);

				return response;

			} catch (ToolboxException e) {
				logger.error("An error has occurred during Vcps request : {}", e);
				// Authentication and other ToolboxException failures stop at once, with no retry
				// on another region.
				throw new ToolboxException(e.getMessage());
			} catch (VinNotFoundException e) {
				logger.error("Vehicle not found on {} region !", countryCodeProperty.get(), e);
				// With a history region the first failure throws; without one, attempt 1 falls
				// through to attempt 2, and a failure there throws this 404 message key.
				if ((isCountryCodeFromHistory && nbOfAttempts >= 1) || (!isCountryCodeFromHistory && nbOfAttempts >= 2)) {
					throw new ToolboxException("screen.error.message.generic.vehicle.status.code.404");
				}
			} catch (CcsTypeNotSupportedException e) {
				logger.error("CCSType {} not supported", e.getCcsType(), e);
				// Same budget rule as the vehicle-not-found case, with an unsupported-CCS-type
				// message key.
				if ((isCountryCodeFromHistory && nbOfAttempts >= 1) || (!isCountryCodeFromHistory && nbOfAttempts >= 2)) {
					throw new ToolboxException("screen.error.message.ccstype.not.supported");
				}
			}
			nbOfAttempts++;
		}

		throw new ToolboxException("msg.error.updateslist.emptylist");
	}

	/**
	 * Reuses the country's cached token, refreshed if expired, or authenticates and caches a new
	 * one; a failed new authentication is reported under a session-expired message key.
	 */
	private OktaTokenModel performAuthenticationChecksBeforeQuery(Scene primaryScene, String countryCode) throws ToolboxException {
		OktaTokenModel vcpsTokenModel;
		logger.debug("Checking if exists KauthToken for {} country code", countryCode);

		if (Context.getInstance().getOktaTokenModelMap().containsKey(countryCode)) {
			logger.debug("KauthToken is present ! Checking expiration ...");
			vcpsTokenModel = getExistingTokenWithExpirationCheck(countryCode, primaryScene);
		} else {
			logger.info("Not authenticated for {} country. Performing authentication ...", countryCode);
			try {
				// authenticate and save to context
				vcpsTokenModel = authenticationService.oktaAndVcpsAuthenticate(primaryScene, countryCode);
				Context.getInstance().addOktaTokenModel(countryCode, vcpsTokenModel);
			} catch (ToolboxException e) {
				logger.error("An error has occurred during authentication on {} country : {}", countryCode, e);
				throw new ToolboxException("screen.authentificationrnet.usb.token.unplugged.session.expired");
			}

		}
		return vcpsTokenModel;
	}


	/**
	 * Requires a token already cached for the country; an expired one is replaced by a fresh
	 * authentication and stored, and errors from that authentication propagate unchanged.
	 */
	private OktaTokenModel getExistingTokenWithExpirationCheck(String countryCode, Scene primaryScene) throws ToolboxException {
		OktaTokenModel vcpsTokenModel = Context.getInstance().getOktaTokenModelMap().get(countryCode);
		if (!vcpsTokenModel.isAlive()) {
			logger.info("KauthToken is expired for {} country code !", countryCode);
			vcpsTokenModel = authenticationService.oktaAndVcpsAuthenticate(primaryScene, countryCode);
			Context.getInstance().addOktaTokenModel(countryCode, vcpsTokenModel);
		}
		return vcpsTokenModel;
	}

}
