/*
 * Turns a campaign response into a tree of map packages. The parent MapPackageModel describes the
 * full map update, with one CountryPackageModel child for each country in the partial update. Both
 * public entry points feed getMapPackageModel; the fingerprint one passes the fingerprint and the
 * VIN one passes an empty string. Partial updates are grouped by country, and their region set ids
 * are collected per country. Each group then becomes a child carrying its download list, size and
 * time totals, install flag and region ids.
 */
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
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

@Singleton
public class MapListService extends AbstractService implements IMapListService {

	@Inject
	public MapListService(ISettingsService settingsService, ILogBackendService logBackendService) {
		super();
		this.settingsService = settingsService;
		this.logBackendService = logBackendService;
	}

	@Override
	public MapPackageModel getAvailableMapsByFingerprint(String fingerPrint, CampaignResponse campaignResponse,
			String languageCode) throws TechnicalException, BffException {
		return getMapPackageModel(fingerPrint, campaignResponse);
	}

	@Override
	public MapPackageModel getAvailableMapsByVin(String vin, CampaignResponse campaignResponse, String languageCode)
			throws TechnicalException, BffException {
		// The model built here carries an empty fingerprint, so the campaign contents alone decide
		// the result.
		return getMapPackageModel("", campaignResponse);
	}

	private MapPackageModel getMapPackageModel(String fingerPrint, CampaignResponse campaignResponse)
			throws TechnicalException {
		Campaign campaignFull = null;
		Campaign campaignPartial = null;
		MapPackageModel parent;
		MapPackageModel result = null;
		// A null response, a null campaign list or an empty list fails with TechnicalException(1)
		// in the else branch.
		if (campaignResponse != null && campaignResponse.getCampaigns() != null
				&& !campaignResponse.getCampaigns().isEmpty()) {

			campaignFull = UpdateListeUtils.findCampaignById(campaignResponse, "FULL MAP UPDATE");
			campaignPartial = UpdateListeUtils.findCampaignById(campaignResponse, "PARTIAL MAP UPDATE");

			if (campaignFull != null && campaignFull.getUpdates() != null && !campaignFull.getUpdates().isEmpty()) {


				// The first update of the full campaign supplies the parent's name, size and time;
				// later updates in that campaign are not read.
				if (StringUtils.isNotBlank(campaignFull.getUpdates().get(0).getName())) {
					parent = new MapPackageModel(campaignFull.getUpdates().get(0).getName());
					parent.setSize(campaignFull.getUpdates().get(0).getSize());
					parent.setUpdateTime(campaignFull.getUpdates().get(0).getUpdateTime());
				} else {
					logger.error("RegionName is empty or null");
					throw new TechnicalException(1);

				}
			} else {
				// With no full-map updates the parent is a placeholder with an empty name and zero
				// update time, so a partial-only campaign still yields a tree.
				parent = new MapPackageModel("");
				parent.setUpdateTime(0);
			}
			parent.setAvailableVehiculeSize(campaignResponse.getAvailableMapSize());
			parent.setFingerPrint(fingerPrint);

			// Without a partial campaign the parent is returned with no children.
			if (campaignPartial != null) {
				Map<String, List<Update>> mapPartialGroupByCountry = UpdateListeUtils.groupUpdateByCountry(campaignPartial.getUpdates());
				buildCountryPackageModel(parent, mapPartialGroupByCountry, groupByCountryIDandSetRegionID(mapPartialGroupByCountry));
			}
			result = parent;
		} else {
			logger.error("No update found for this fingerprint!");
			throw new TechnicalException(1);
		}
		return result;
	}

	/**
	 * For each country key, parses every non-blank region set id with Integer.valueOf, so ids must
	 * be numeric text, and every update must have map specifics. Example: '12', ' ' and '7' give
	 * [12, 7]; a country with no ids gets an empty list.
	 */
	private Map<String, List<Integer>> groupByCountryIDandSetRegionID(Map<String, List<Update>> mapPartialGroupByCountry) {
		Map<String, List<Integer>> updateRegionIds = new HashMap<>();
		for (Entry<String, List<Update>> entry : mapPartialGroupByCountry.entrySet()) {
			List<Integer> regionSetIdList = new ArrayList<>();
			for (Update update : entry.getValue()) {
				if (StringUtils.isNotBlank(update.getMapSpecifics().getRegionSetId())) {
					regionSetIdList.add(Integer.valueOf(update.getMapSpecifics().getRegionSetId()));
				}
			}
			updateRegionIds.put(entry.getKey(), regionSetIdList);
		}
		return updateRegionIds;
	}

	private void buildCountryPackageModel(MapPackageModel parent, Map<String, List<Update>> mapPartialGroupByCountry,
			Map<String, List<Integer>> countryIdRegionSetId) {
		for (Entry<String, List<Update>> entry : mapPartialGroupByCountry.entrySet()) {
			List<PackageToDownloadModel> packList = UpdateListeUtils.getPackageToDownload(entry.getValue());
			// The group's first update supplies the country id and region set name. A group whose
			// first update lacks map specifics or a region set name produces no child.
			if (entry.getValue().get(0).getMapSpecifics() != null
					&& StringUtils.isNotBlank(entry.getValue().get(0).getMapSpecifics().getRegionSetName())) {
				CountryPackageModel childCountry = new CountryPackageModel(parent,
						entry.getValue().get(0).getMapSpecifics().getCountryId(),
						entry.getValue().get(0).getMapSpecifics().getRegionSetName(),
						UpdateListeUtils.getTotalPackageSize(packList), UpdateListeUtils.getTotalUpdatesTime(packList));
				childCountry.setInstalledOnCar(isInstalledOnCar(entry.getValue()));
				childCountry.setUpdateRegionIds(getRegionIdForSetFavorite(countryIdRegionSetId, childCountry.getCountryID()));
				childCountry.setListOfPackageToDownloadModel(packList);
				parent.addChild(childCountry);
			}
		}
	}


	/**
	 * Returns true when any update's action equals PackageType.UNINSTALL's string form. Example:
	 * INSTALL plus UNINSTALL gives true; INSTALL alone gives false.
	 */
	private boolean isInstalledOnCar(List<Update> listOfUpdates) {
		boolean existPackageUninstall = false;
		for (Update update : listOfUpdates) {
			if (PackageType.UNINSTALL.toString().equals(update.getMapSpecifics().getAction())) {
				existPackageUninstall = true;
			}
		}
		return existPackageUninstall;
	}

	/**
	 * Matches the child's country id against the grouping keys. With no match, including a null
	 * id, it returns a new empty list; otherwise it returns the list stored in the map itself.
	 */
	private List<Integer> getRegionIdForSetFavorite(Map<String, List<Integer>> countryIdRegionSetId, String countryID) {
		List<Integer> result = new ArrayList<>();
		for (Entry<String, List<Integer>> entry : countryIdRegionSetId.entrySet()) {
			if (entry.getKey().equals(countryID)) {
				result = entry.getValue();
			}
		}
		return result;
	}

}
