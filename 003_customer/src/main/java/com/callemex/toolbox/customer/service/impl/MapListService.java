package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.model.PackageType;
import com.callemex.toolbox.customer.model.maps.CountryPackageModel;
import com.callemex.toolbox.customer.model.maps.MapPackageModel;
import com.callemex.toolbox.customer.model.maps.PackageToDownloadModel;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IMapListService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.utils.UpdateListeUtils;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.avnext.Campaign;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.avnext.Update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of IMapListService that builds the map package tree from the AVNEXT campaign updates
 *
 */
@Singleton
public class MapListService extends AbstractService implements IMapListService {

	/**
	 * Creates a <code>MapListService</code> instance
	 *
	 * @param settingsService
	 * @param logBackendService
	 */
	@Inject
	public MapListService(ISettingsService settingsService, ILogBackendService logBackendService) {
		this.settingsService = settingsService;
		this.logBackendService = logBackendService;
	}

	@Override
	public MapPackageModel getAvailableMapsByFingerprint(String fingerPrint, CampaignResponse campaignResponse, String languageCode)
			throws TechnicalException, BffException {

		return getMapPackageModel(fingerPrint, campaignResponse);
	}

	@Override
	public MapPackageModel getAvailableMapsByVin(String vin, CampaignResponse campaignResponse, String languageCode)
			throws TechnicalException, BffException {

		// A VIN lookup has no fingerprint, so the tree is built with an empty one.
		return getMapPackageModel("", campaignResponse);
	}

	/**
	 * build all model map tree
	 *
	 * @param fingerPrint
	 * @param campaignResponse
	 * @return the full map parent with its country children
	 * @throws TechnicalException
	 */
	private MapPackageModel getMapPackageModel(String fingerPrint, CampaignResponse campaignResponse) throws TechnicalException {
		Campaign campaignFull;
		Campaign campaignPartial;
		MapPackageModel parent;
		// A null response or one without campaigns is a TechnicalException, so callers never get a
		// null tree.
		if ((campaignResponse != null) && (campaignResponse.getCampaigns() != null) && !campaignResponse.getCampaigns().isEmpty()) {
			// we must have two updates, full map and partial map
			campaignFull = UpdateListeUtils.findCampaignById(campaignResponse, "FULL MAP UPDATE");
			campaignPartial = UpdateListeUtils.findCampaignById(campaignResponse, "PARTIAL MAP UPDATE");
			if ((campaignFull != null) && (campaignFull.getUpdates() != null) && !campaignFull.getUpdates().isEmpty()) {
				// The first full-map update names the parent; a blank name is rejected instead of
				// building an unnamed tree.
				if (!StringUtils.isNotBlank(campaignFull.getUpdates().get(0).getName())) {
					logger.error("RegionName is empty or null");
					throw new TechnicalException(1);
				} else {
					parent = new MapPackageModel(campaignFull.getUpdates().get(0).getName());
					parent.setSize(campaignFull.getUpdates().get(0).getSize());
					parent.setUpdateTime(campaignFull.getUpdates().get(0).getUpdateTime());
				}
			} else {
				// Without a full-map update the parent still exists with an empty name and update
				// time 0, so partial countries can be attached.
				parent = new MapPackageModel("");
				parent.setUpdateTime(0);
			}
			// fill parent
			parent.setAvailableVehiculeSize(campaignResponse.getAvailableMapSize());
			parent.setFingerPrint(fingerPrint);
			// Without the partial map campaign the parent is returned with no countries.
			if (campaignPartial != null) {
				Map<String, List<Update>> mapPartialGroupByCountry = UpdateListeUtils.groupUpdateByCountry(campaignPartial.getUpdates());
				Map<String, List<Integer>> countryIdRegionSetId = groupByCountryIDandSetRegionID(mapPartialGroupByCountry);

				buildCountryPackageModel(parent, mapPartialGroupByCountry, countryIdRegionSetId);
			}

		} else {
			logger.error("No update found for this fingerprint!");
			throw new TechnicalException(1);
		}
		return parent;
	}

	/**
	 * Build Map <CountryId + list of regionset ID>
	 *
	 * @param mapPartialGroupByCountry
	 * @return region set IDs grouped by country ID
	 */
	private Map<String, List<Integer>> groupByCountryIDandSetRegionID(Map<String, List<Update>> mapPartialGroupByCountry) {

		Map<String, List<Integer>> updateRegionIds = new HashMap<>();

		for (Map.Entry<String, List<Update>> entry : mapPartialGroupByCountry.entrySet()) {
			List<Integer> regionSetIdList = new ArrayList<>();
			for (Update update : entry.getValue()) {

				if (StringUtils.isNotBlank(update.getMapSpecifics().getRegionSetId())) {
					// Region set IDs must be numeric; Integer.valueOf throws NumberFormatException
					// on any other non-blank text.
					regionSetIdList.add(Integer.valueOf(update.getMapSpecifics().getRegionSetId()));
				}
			}
			updateRegionIds.put(entry.getKey(), regionSetIdList);
		}
		return updateRegionIds;
	}

	/**
	 * build country package model
	 *
	 * @param parent
	 *            Full map parent
	 * @param mapPartialGroupByCountry
	 *            childs list
	 * @param countryIdRegionSetId
	 */
	private void buildCountryPackageModel(MapPackageModel parent, Map<String, List<Update>> mapPartialGroupByCountry,
			Map<String, List<Integer>> countryIdRegionSetId) {
		CountryPackageModel childCountry;
		List<PackageToDownloadModel> packList;
		for (Map.Entry<String, List<Update>> entry : mapPartialGroupByCountry.entrySet()) {
			packList = UpdateListeUtils.getPackageToDownload(entry.getValue());
			// Only the first update of a country is checked for its name; a country whose first
			// update has no region set name is left out of the tree.
			if ((entry.getValue().get(0).getMapSpecifics() != null)
					&& StringUtils.isNotBlank(entry.getValue().get(0).getMapSpecifics().getRegionSetName())) {
				// build childCountry with total size and total update time
				childCountry = new CountryPackageModel(parent, entry.getValue().get(0).getMapSpecifics().getCountryId(),
						entry.getValue().get(0).getMapSpecifics().getRegionSetName(), UpdateListeUtils.getTotalPackageSize(packList),
						UpdateListeUtils.getTotalUpdatesTime(packList));
				childCountry.setInstalledOnCar(isInstalledOnCar(entry.getValue()));
				childCountry.setUpdateRegionIds(getRegionIdForSetFavorite(countryIdRegionSetId, childCountry.getCountryID()));
				childCountry.setListOfPackageToDownloadModel(packList);
				parent.addChild(childCountry);
			}

		}
	}

	private boolean isInstalledOnCar(List<Update> listOfUpdates) {
		boolean existPackageUninstall = false;
		for (Update update : listOfUpdates) {
			// Marks a country as installed when any of its updates is an uninstall action, meaning
			// there is something on the vehicle to remove.
			if (PackageType.UNINSTALL.toString().equals(update.getMapSpecifics().getAction())) {
				existPackageUninstall = true;
			}
		}

		return existPackageUninstall;
	}

	/**
	 * In case select a portion of country, retrieve region Ids to set as favorite on vehicle
	 *
	 * @param countryIdRegionSetId
	 * @param countryID
	 * @return region set IDs of the given country, empty if none
	 */
	private List<Integer> getRegionIdForSetFavorite(Map<String, List<Integer>> countryIdRegionSetId, String countryID) {

		List<Integer> result = new ArrayList<>();

		for (Map.Entry<String, List<Integer>> entry : countryIdRegionSetId.entrySet()) {
			if (entry.getKey().equals(countryID)) {
				// The returned list is the one stored in the map, not a copy; an unknown country
				// yields a new empty list.
				result = entry.getValue();
			}
		}

		return result;

	}
}
