/*
 * Turns an AVNEXT campaign response into an UpdateModel tree. The parent is built from the full
 * map campaign, with one child per country from the partial map campaign. Both public entry points
 * call buildUpdateModel with partial maps enabled; it fills the parent and then hands it to
 * buildPartialUpdateModel to add the children. A whole country is dropped when any of its updates
 * belongs to a region that lacks either an install or an uninstall action. Each remaining child
 * counts only its INSTALL packages. A TechnicalException is rethrown as a ToolboxException that
 * carries a message key.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.model.PackageType;
import com.callemex.toolbox.customer.model.maps.PackageToDownloadModel;
import com.callemex.toolbox.customer.model.updates.UpdateModel;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IUpdateListService;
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
 * Service building the update model from AVNEXT campaign updates
 *
 */
@Singleton
public class UpdateListService extends AbstractService implements IUpdateListService {

	/**
	 * Creates a <code>UpdateListService</code> instance
	 *
	 * @param logBackendService
	 */
	@Inject
	public UpdateListService(ILogBackendService logBackendService) {
		this.logBackendService = logBackendService;
	}

	@Override
	public UpdateModel getAvailableUpdatesByVin(CampaignResponse campaignResponse, String applicationLanguage, Properties messageProperties)
			throws ToolboxException {
		try {
			// A missing response gets its own message key before any model is built. The
			// fingerprint entry point has no such check.
			if (campaignResponse == null) {
				throw new ToolboxException("error.ws.avnext.vin.fingerprint.not.recognized.1");
			}

			final UpdateModel fullUpdateModel = buildUpdateModel(campaignResponse, true);
			return fullUpdateModel;

		} catch (TechnicalException e) {
			logger.error("A technical exception has occured when calling GetUpdates avnext WS : ", e);
			throw new ToolboxException(e.getUserMessage());
		}
	}

	private UpdateModel buildUpdateModel(CampaignResponse campaignResponse, boolean withPartialMaps)
			throws ToolboxException, TechnicalException {
		UpdateModel fullUpdateModel;
		// we must have two updates, full map and partial map
		Campaign fullMapCampaign = UpdateListeUtils.findCampaignById(campaignResponse, "FULL MAP UPDATE");

		// Size, update time, checksum and version come from the first update of the full campaign
		// only, while every one of its updates becomes a download package.
		if ((fullMapCampaign != null) && (fullMapCampaign.getUpdates() != null) && !fullMapCampaign.getUpdates().isEmpty()) {
			// FULL map details
			logger.debug("Found FULL MAP campaign !");

			Update fullUpdate = fullMapCampaign.getUpdates().get(0);
			fullUpdateModel = new UpdateModel("labels.updates.types.map.full", fullUpdate.getSize(), fullUpdate.getUpdateTime());
			fullUpdateModel.setChecksum(fullUpdate.getChecksum());

			// set vehicle size
			fullUpdateModel.setAvailableVehicleMapSize(campaignResponse.getAvailableMapSize());

			// build FULL map package download list
			List<PackageToDownloadModel> fullUpdatePackage = UpdateListeUtils.getPackageToDownload(fullMapCampaign.getUpdates());
			fullUpdateModel.setListOfPackgeToDownload(fullUpdatePackage);
			fullUpdateModel.setIsMapFullUpdate(true);
			fullUpdateModel.setVersion(buildUpdateVersion(fullUpdate));
		} else {
			// if no full map updates
			fullUpdateModel = new UpdateModel("labels.updates.types.no.map.full", 0D, 0);
			// The placeholder parent has zero size and time and no available vehicle size.
			// Children from the partial campaign can still be added below it.
			fullUpdateModel.setIsMapFullUpdate(false);

		}
		// Build partial map details
		if (withPartialMaps) {
			buildPartialUpdateModel(campaignResponse, fullUpdateModel);
		} else {
			logger.info("No PARTIAL maps requested");
		}

		return fullUpdateModel;
	}

	/**
	 * Adds one child model per country of the partial map campaign to the full update model
	 *
	 * @param campaignResponse
	 * @param fullUpdateModel
	 * @throws ToolboxException
	 */
	private void buildPartialUpdateModel(CampaignResponse campaignResponse, UpdateModel fullUpdateModel) throws ToolboxException {
		logger.info("Building partial MAPS");

		try {
			Campaign partialMapCampaign = UpdateListeUtils.findCampaignById(campaignResponse, "PARTIAL MAP UPDATE");
			if ((partialMapCampaign != null) && (partialMapCampaign.getUpdates() != null) && !partialMapCampaign.getUpdates().isEmpty()) {
				// if Partial map available exist ! add all details
				Map<String, List<Update>> updatesGroupedByCountryID = UpdateListeUtils.groupUpdateByCountry(partialMapCampaign.getUpdates());
				// Hidden regions are computed from the whole campaign before grouping by country
				// removes anything.
				List<String> regionNotToShow = getRegionToNotShowOnDownloadUpdateScreen(partialMapCampaign.getUpdates());
				// Whole countries are dropped, not single updates, so a country with one hidden
				// region loses all of its packages.
				removeUpdateNotToShow(updatesGroupedByCountryID, regionNotToShow);
				for (Map.Entry<String, List<Update>> entry : updatesGroupedByCountryID.entrySet()) {
					final List<PackageToDownloadModel> partialUpdatePackages = UpdateListeUtils.getPackageToDownload(entry.getValue());
					List<PackageToDownloadModel> partialUpdateToKeep = new ArrayList<>();
					// filter only install packages in UpdateScreen
					for (PackageToDownloadModel pack : partialUpdatePackages) {
						// Only INSTALL packages are kept, and the child's size and time below are
						// the totals of these kept packages.
						if (PackageType.INSTALL.equals(pack.getPackageType())) {
							partialUpdateToKeep.add(pack);
						}
					}
					// The first update of the group decides whether the country gets a child. With
					// no map specifics or a blank region set name, the group is skipped without
					// logging.
					if ((entry.getValue().get(0).getMapSpecifics() != null)
							&& StringUtils.isNotBlank(entry.getValue().get(0).getMapSpecifics().getRegionSetName())) {
						// build update model for this package of update of one specific country
						UpdateModel childModel = new UpdateModel(fullUpdateModel,
								entry.getValue().get(0).getMapSpecifics().getRegionSetName(),
								UpdateListeUtils.getTotalPackageSize(partialUpdateToKeep),
								UpdateListeUtils.getTotalUpdatesTime(partialUpdateToKeep));
						childModel.setListOfPackgeToDownload(partialUpdateToKeep);
						childModel.setAvailableVehicleMapSize(campaignResponse.getAvailableMapSize());
						childModel.setCountryID(entry.getValue().get(0).getMapSpecifics().getCountryId());
						fullUpdateModel.addChild(childModel);

					}

				}
			} else {
				logger.info("PARTIAL MAP CAMPAIGN has not updates !");
			}

		} catch (TechnicalException e) {
			// A grouping failure surfaces only as the generic technical error key; the cause goes
			// to the log.
			logger.error("A technical exception has occured when grouping updates by country : ", e);
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	/**
	 * Collects the country keys whose updates include a hidden region name, then removes them from
	 * the map in place. A key collected twice is harmless to removeAll. Updates with a blank
	 * region name never match, because groupByRegionName leaves them out of the hidden list.
	 */
	private void removeUpdateNotToShow(Map<String, List<Update>> updatesGroupedByCountryID, List<String> regionNotToShow) {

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
	public UpdateModel getAvailableUpdatesByFingerprint(CampaignResponse campaignResponse, final Properties messageProperties)
			throws ToolboxException {

		try {

			final UpdateModel fullUpdateModel = buildUpdateModel(campaignResponse, true);
			// buildUpdateModel sets this only when a full map campaign exists, so setting it here
			// also covers the placeholder parent.
			fullUpdateModel.setAvailableVehicleMapSize(campaignResponse.getAvailableMapSize());
			return fullUpdateModel;

		} catch (TechnicalException e) {
			logger.error("A technical exception has occured when calling GetUpdates avnext WS : ", e);
			throw new ToolboxException("toolbox.technical.error");
		}
	}

	/**
	 * In case of Select portion of country, certains updates have install and uninstall package, but, uninstall is not
	 * show in UpdateScreen
	 *
	 * @param updateList
	 *            availables updates
	 * @return List of region name to remove of UpadteScreen display
	 */
	private List<String> getRegionToNotShowOnDownloadUpdateScreen(List<Update> updateList) {
		List<String> toRemove = new ArrayList<>();
		Map<String, List<Update>> groupByRegionName = groupByRegionName(updateList);
		for (Map.Entry<String, List<Update>> entry : groupByRegionName.entrySet()) {
			// A region is kept only when its updates include both an INSTALL and an UNINSTALL
			// action. For example, a region with one of each is kept, while a region with two
			// INSTALL updates, or only UNINSTALL ones, is returned for removal.
			boolean isInstall = false;
			boolean isUninstall = false;
			for (Update update : entry.getValue()) {

				if (PackageType.INSTALL.toString().equals(update.getMapSpecifics().getAction())) {
					isInstall = true;
				} else if (PackageType.UNINSTALL.toString().equals(update.getMapSpecifics().getAction())) {
					isUninstall = true;
				}
			}
			if (isInstall && isUninstall) {
				// a region with both install and uninstall packages is displayed
				logger.info("Region to display in download updates : {}", entry.getKey());
			} else {
				// any other region is not displayed
				toRemove.add(entry.getKey());
			}
		}
		return toRemove;
	}

	/**
	 * group all update by RegionName
	 *
	 * @param updateList
	 */
	private Map<String, List<Update>> groupByRegionName(List<Update> updateList) {

		// Within each region, updates keep their input order. Updates with a blank region name are
		// left out entirely.
		Map<String, List<Update>> groupByRegionName = new HashMap<>();

		for (Update update : updateList) {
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

	private String buildUpdateVersion(Update update) {
		// For a name "a_b_c_d_e" the parts are a, b, c, d and e, and the version is "d". A name
		// with fewer than four parts yields the empty default.
		String[] parts = update.getName().split("_");
		String version = "";
		// the version is the fourth "_" separated part of the name
		if (parts.length > 3) {
			version = parts[3];
		}
		return version;
	}

}
