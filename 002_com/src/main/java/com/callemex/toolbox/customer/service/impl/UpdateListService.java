/*
 * Turns a CampaignResponse from the GetUpdates web service into an UpdateModel tree. The root
 * holds the full-map campaign, or a placeholder when that campaign has no updates. Each
 * partial-map country group that qualifies becomes a child of the root. The VIN and fingerprint
 * entry points each decide whether partial maps apply, then share buildUpdateModel, which fills
 * the root, asks buildUpdateVersion for its version and, when requested, calls
 * buildPartialUpdateModel. A TechnicalException raised by the UpdateListeUtils helpers is logged
 * and rethrown as a ToolboxException carrying a message key.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.model.PackageType;
import com.callemex.toolbox.customer.model.maps.PackageToDownloadModel;
import com.callemex.toolbox.customer.model.updates.UpdateModel;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IUpdateListService;
import com.callemex.toolbox.customer.utils.ExceptionConstantes;
import com.callemex.toolbox.customer.utils.UpdateListeUtils;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.Campaign;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.avnext.Update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

/**
 * {@link IUpdateListService} implementation
 *
 *
 */
@Singleton
public class UpdateListService extends AbstractService implements IUpdateListService {

	/**
	 * {@link UpdateListService}
	 * 
	 * @param logBackendService
	 */
	@Inject
	public UpdateListService(ILogBackendService logBackendService) {
		super();
		this.logBackendService = logBackendService;

	}

	@Override
	public UpdateModel getAvailableUpdatesByVin(CampaignResponse getUpdatesWs, String applicationLanguage,
			Properties messageProperties) throws ToolboxException {
		try {
			// A missing response is reported with its own message key, before any campaign lookup
			// would dereference it.
			if (getUpdatesWs == null) {
				throw new ToolboxException("error.ws.avnext.vin.fingerprint.not.recognized.1");
			}

			// campaign partial update
			Campaign partialMapCampaign = UpdateListeUtils.findCampaignById(getUpdatesWs, "PARTIAL MAP UPDATE");
			// A partial campaign that exists but has a null or empty update list counts the same
			// as no campaign, so no children are built.
			boolean withPartialMaps = partialMapCampaign != null && partialMapCampaign.getUpdates() != null
					&& !partialMapCampaign.getUpdates().isEmpty();
			UpdateModel fullUpdateModel = this.buildUpdateModel(getUpdatesWs, withPartialMaps);
			return fullUpdateModel;

		} catch (TechnicalException e) {
			// This path passes the TechnicalException's own user message on, whereas the
			// fingerprint path and the partial builder use the generic technical key.
			logger.error("A technical exception has occured when calling GetUpdates avnext WS : ", e);
			throw new ToolboxException(e.getUserMessage());
		}
	}

	/**
	 * Build the update model (full + partial updates if any)
	 * 
	 * @param getUpdatesWs
	 * @return
	 * @throws ToolboxException
	 * @throws TechnicalException
	 */
	private UpdateModel buildUpdateModel(CampaignResponse getUpdatesWs, boolean withPartialMaps)
			throws ToolboxException, TechnicalException {

		// full update model
		UpdateModel fullUpdateModel = null;
		// full update campaign
		Campaign fullMapCampaign = UpdateListeUtils.findCampaignById(getUpdatesWs, "FULL MAP UPDATE");

		// Only the first update of the full campaign supplies the size, time, checksum and
		// version. The download package list is still built from the campaign's whole update list.
		if (fullMapCampaign != null && fullMapCampaign.getUpdates() != null && !fullMapCampaign.getUpdates().isEmpty()) {

			logger.debug("Found FULL MAP campaign !");
			Update fullUpdate = fullMapCampaign.getUpdates().get(0);// just one full update item in 'updates'
																	// array

			fullUpdateModel = new UpdateModel("labels.updates.types.map.full", fullUpdate.getSize(),
					Integer.valueOf(fullUpdate.getUpdateTime()));
			fullUpdateModel.setChecksum(fullUpdate.getChecksum());
			fullUpdateModel.setAvailableVehicleMapSize(getUpdatesWs.getAvailableMapSize());
			// get list of packages
			List<PackageToDownloadModel> fullUpdatePackage = UpdateListeUtils
					.getPackageToDownload(fullMapCampaign.getUpdates());
			fullUpdateModel.setListOfPackgeToDownload(fullUpdatePackage);
			fullUpdateModel.setIsMapFullUpdate(true);
			fullUpdateModel.setVersion(this.buildUpdateVersion(fullUpdate));

		} else {
			// no full update
			fullUpdateModel = new UpdateModel("labels.updates.types.no.map.full", 0d, 0);
			fullUpdateModel.setIsMapFullUpdate(false);
		}

		if (withPartialMaps) {
			this.buildPartialUpdateModel(getUpdatesWs, fullUpdateModel);
		} else {
			logger.info("No PARTIAL maps requested");
		}
		return fullUpdateModel;

	}

	/**
	 * @param getUpdatesWs
	 * @param fullUpdateModel
	 * @throws ToolboxException
	 */
	private void buildPartialUpdateModel(CampaignResponse getUpdatesWs, UpdateModel fullUpdateModel)
			throws ToolboxException {
		logger.info("Building partial MAPS");
		try {
			// The campaign is looked up and checked again, so this method does not rely on the
			// caller's earlier check.
			Campaign partialMapCampaign = UpdateListeUtils.findCampaignById(getUpdatesWs, "PARTIAL MAP UPDATE");

			if (partialMapCampaign != null && partialMapCampaign.getUpdates() != null
					&& !partialMapCampaign.getUpdates().isEmpty()) {
				// partial updates
				Map<String, List<Update>> updatesGroupedByCountryID = UpdateListeUtils
						.groupUpdateByCountry(partialMapCampaign.getUpdates());

				for (Map.Entry<String, List<Update>> entry : updatesGroupedByCountryID.entrySet()) {

					// <Country: List<UpdatesByCountry>>

					// packages
					List<PackageToDownloadModel> partialUpdatePackages = UpdateListeUtils
							.getPackageToDownload(entry.getValue());

					// keep installpackages
					List<PackageToDownloadModel> partialUpdateToKeep = new ArrayList<>();
					// Only INSTALL packages are kept, so the child's download list, total size and
					// total time ignore every other package type in the country group.
					for (PackageToDownloadModel pack : partialUpdatePackages) {
						if (PackageType.INSTALL.equals(pack.getPackageType())) {
							partialUpdateToKeep.add(pack);
						}
					}

					// no mapspecific no partial
					if (entry.getValue().get(0).getMapSpecifics() == null) {
						// Only the first update of each group is inspected. If it lacks map
						// specifics or a region set name, the whole country is skipped, even when
						// install packages were found.
						continue;
					}

					String regionLabel = entry.getValue().get(0).getMapSpecifics().getRegionSetName();

					// no regionLabel no partial map to manage
					if (StringUtils.isBlank(regionLabel)) {
						continue;
					}

					// The child is labelled with the region set name, and its country ID also
					// comes from the group's first update.
					UpdateModel childModel = new UpdateModel(fullUpdateModel,
							entry.getValue().get(0).getMapSpecifics().getRegionSetName(),
							UpdateListeUtils.getTotalPackageSize(partialUpdateToKeep),
							UpdateListeUtils.getTotalUpdatesTime(partialUpdateToKeep));
					childModel.setListOfPackgeToDownload(partialUpdateToKeep);
					childModel.setAvailableVehicleMapSize(getUpdatesWs.getAvailableMapSize());
					childModel.setCountryID(entry.getValue().get(0).getMapSpecifics().getCountryId());

					fullUpdateModel.addChild(childModel);

				}
			} else {
				logger.info("PARTIAL MAP CAMPAIGN has not updates !");
			}
		} catch (TechnicalException e) {
			logger.error("A technical exception has occured when grouping updates by country : ", e);
			throw new ToolboxException(ExceptionConstantes.MSG_ERROR_TECHNICAL);
		}
	}

	/**
	 * Remove from the grouped updates the countries having a region not to show
	 * 
	 * @param updatesGroupedByCountryID
	 * @param regionNotToShow
	 */
	@Deprecated
	private void removeUpdateNotToShow(Map<String, List<Update>> updatesGroupedByCountryID,
			List<String> regionNotToShow) {

		// Keys are gathered first and removed after the loop, because removing from the map while
		// iterating its entry set would fail. A country is dropped if any one of its updates has a
		// listed region name.
		List<String> toRemove = new ArrayList<>();

		for (Map.Entry<String, List<Update>> entry : updatesGroupedByCountryID.entrySet()) {
			for (Update update : entry.getValue()) {
				if (regionNotToShow.contains(update.getMapSpecifics().getRegionName())) {
					toRemove.add(entry.getKey());
				}
			}
		}

		updatesGroupedByCountryID.keySet().removeAll(toRemove);
	}

	@Override
	public UpdateModel getAvailableUpdatesByFingerprint(CampaignResponse getUpdatesWs, Properties messageProperties)
			throws ToolboxException {
		try {
			boolean withPartialMaps = false;
			if (getUpdatesWs.getCampaigns() != null && !getUpdatesWs.getCampaigns().isEmpty()) {
				// With a null or empty campaign list the flag stays false. Otherwise it is true
				// when some campaign has the exact id "PARTIAL MAP UPDATE" and at least one
				// update.
				withPartialMaps = getUpdatesWs.getCampaigns().stream().anyMatch(
						c -> StringUtils.equals(c.getId(), "PARTIAL MAP UPDATE") && c.getUpdates() != null && !c.getUpdates().isEmpty());
			} 


            UpdateModel fullUpdateModel = buildUpdateModel(getUpdatesWs, withPartialMaps);
			// The available map size is set again here, so the no-full-update placeholder gets it
			// too. The VIN path leaves the placeholder without it.
			fullUpdateModel.setAvailableVehicleMapSize(getUpdatesWs.getAvailableMapSize());

			return fullUpdateModel;

		} catch (TechnicalException e) {
			logger.error("A technical exception has occured when calling GetUpdates avnext WS : ", e);
			throw new ToolboxException(ExceptionConstantes.MSG_ERROR_TECHNICAL);
		}
	}

	/**
	 * From partial Update list get the region names to not show on download
	 * screen
	 * 
	 * A region is shown only if its updates have both an "action" INSTALL and an
	 * "action" UNINSTALL
	 * 
	 * @param updateList list of updates
	 */
	@Deprecated
	private List<String> getRegionToNotShowOnDownloadUpdateScreen(List<Update> updateList) {

		List<String> toRemove = new ArrayList<>();

		Map<String, List<Update>> groupByRegionName = this.groupByRegionName(updateList);

		for (Map.Entry<String, List<Update>> entry : groupByRegionName.entrySet()) {
			boolean isInstall = false;
			boolean isUninstall = false;

			for (Update update : entry.getValue()) {

				if (PackageType.INSTALL.toString().equals(update.getMapSpecifics().getAction())) {
					isInstall = true;
				} else if (PackageType.UNINSTALL.toString().equals(update.getMapSpecifics().getAction())) {
					isUninstall = true;
				}
			}

			// Example: a region whose updates are all INSTALL has isUninstall false, so its name
			// goes into the returned list.
			if (isInstall && isUninstall) {
				logger.info("Region to display in download updates : {}", entry.getKey());
			} else {
				toRemove.add(entry.getKey());
			}
		}

		return toRemove;
	}

	/**
	 * Group the list of update by their region name
	 * 
	 * @param updateList
	 * @return
	 */
	private Map<String, List<Update>> groupByRegionName(List<Update> updateList) {
		Map<String, List<Update>> groupByRegionName = new HashMap<>();
		for (Update update : updateList) {
			// Updates with a blank region name fall into no group. Because the map is a HashMap,
			// the order of the groups is unspecified.
			if (StringUtils.isNotBlank(update.getMapSpecifics().getRegionName())) {
				if (groupByRegionName.containsKey(update.getMapSpecifics().getRegionName())) {
					groupByRegionName.get(update.getMapSpecifics().getRegionName()).add(update);
				} else {
					List<Update> newList = new ArrayList<>();
					newList.add(update);
					groupByRegionName.put(update.getMapSpecifics().getRegionName(), newList);
				}
			}
		}
		return groupByRegionName;
	}

	/***
	 * Build update version
	 * 
	 * @param update
	 * @return version as String
	 * 
	 * The version is the fourth part of the name. E.g : if the name is "FRA_TV8.1_MAP_R3.5.4_BT_EX_BE" the version is "R3.5.4"
	 */
	private String buildUpdateVersion(Update update) {
		String version = StringUtils.EMPTY;

		String[] parts = update.getName().split("_");
		// Names with fewer than four underscore-separated parts yield an empty version, e.g.
		// "A_B_C" gives "".
		if (parts.length > 3) {
			version = parts[3];

		}
		return version;

	}
}
