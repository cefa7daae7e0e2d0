/*
 * Turns a list of Update records into data for the download step. It finds a campaign by id in a
 * response, groups updates by the country id in their map specifics, and maps updates to
 * PackageToDownloadModel objects. It also totals the size and update time over those models. The
 * grouping and conversion methods read Update.getMapSpecifics and guard each access against null.
 */
package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.model.PackageType;
import com.callemex.toolbox.customer.model.maps.PackageToDownloadModel;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.avnext.Campaign;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.avnext.Update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateListeUtils {

	protected static final Logger logger = LoggerFactory.getLogger(UpdateListeUtils.class);

	private UpdateListeUtils() {
	}

	/**
	 * Matches ids without regard to case and returns the first match, or null when no campaign
	 * matches. A null response, or a null or empty campaign list, throws TechnicalException with
	 * code 1 rather than returning null.
	 */
	public static Campaign findCampaignById(final CampaignResponse campaignResponse, final String updateType)
			throws TechnicalException {
		if (campaignResponse != null && campaignResponse.getCampaigns() != null
				&& !campaignResponse.getCampaigns().isEmpty()) {

			for (final Campaign campaign : campaignResponse.getCampaigns()) {
				if (updateType.equalsIgnoreCase(campaign.getId())) {
					return campaign;
				}
			}
			return null;

		} else {
			logger.error("Invalid updateID for campaign");
			throw new TechnicalException(1);
		}
	}

	/**
	 * Returns a new HashMap in every case. A null or empty input gives an empty map and is logged
	 * as an error.
	 */
	public static Map<String, List<Update>> groupUpdateByCountry(final List<Update> updateList)
			throws TechnicalException {
		if (updateList != null && !updateList.isEmpty()) {

			final Map<String, List<Update>> groupUpdate = new HashMap<>();
			for (final Update update : updateList) {
				// Updates that lack map specifics or a non-blank country id are skipped silently,
				// so the map can be empty even for a non-empty list.
				addUpdateToMap(groupUpdate, update);
			}

			return groupUpdate;

		} else {
			logger.error("No campaign found");
			final Map<String, List<Update>> groupUpdate = new HashMap<>();
			return groupUpdate;
		}
	}

	private static void addUpdateToMap(final Map<String, List<Update>> groupUpdate, final Update update) {
		if (update != null && update.getMapSpecifics() != null
				&& StringUtils.isNotBlank(update.getMapSpecifics().getCountryId())) {
			// Within each country, updates keep the order of the input list. For example, [A(FR),
			// B(DE), C(FR)] gives FR→[A, C] and DE→[B].
			if (groupUpdate.containsKey(update.getMapSpecifics().getCountryId())) {
				groupUpdate.get(update.getMapSpecifics().getCountryId()).add(update);
			} else {
				final List<Update> newList = new ArrayList<>();
				newList.add(update);
				groupUpdate.put(update.getMapSpecifics().getCountryId(), newList);
			}
		}
	}

	/**
	 * Sums the size of every model and returns 0 for an empty list.
	 */
	public static long getTotalPackageSize(final List<PackageToDownloadModel> listOfPackageToDownload) {
		long totalSize = 0;
		for (final PackageToDownloadModel packageToDownloadModel : listOfPackageToDownload) {
			totalSize = (long) (totalSize + packageToDownloadModel.getSize());
		}
		return totalSize;
	}

	/**
	 * Models without an update time add nothing, so [30, null, 15] totals 45.
	 */
	public static Integer getTotalUpdatesTime(final List<PackageToDownloadModel> listOfPackageToDownload) {
		Integer totalTime = 0;
		for (final PackageToDownloadModel packageToDownloadModel : listOfPackageToDownload) {
			if (packageToDownloadModel.getUpdateTime() != null) {
				totalTime = totalTime + packageToDownloadModel.getUpdateTime();
			}
		}
		return totalTime;
	}

	public static List<PackageToDownloadModel> getPackageToDownload(final List<Update> updateList) {

		final List<PackageToDownloadModel> packageToDownloadsListModel = new ArrayList<>();

		for (final Update update : updateList) {

			final PackageToDownloadModel packageToDownloadModel = new PackageToDownloadModel();

			packageToDownloadModel.setUpdateID(update.getUpdateId());
			packageToDownloadModel.setSize(update.getSize());
			packageToDownloadModel.setUpdateTime(update.getUpdateTime());

			// The package type is set only when the action text equals the name of INSTALL or
			// UNINSTALL. Any other action leaves the type unset.
			if (update.getMapSpecifics() != null && PackageType.INSTALL.toString().equals(update.getMapSpecifics().getAction())) {
				packageToDownloadModel.setPackageType(PackageType.INSTALL);
			} else if (update.getMapSpecifics() != null
					&& PackageType.UNINSTALL.toString().equals(update.getMapSpecifics().getAction())) {
				packageToDownloadModel.setPackageType(PackageType.UNINSTALL);
			}

			// The size on the vehicle is copied only when present, so otherwise it keeps the
			// model's default.
			if (update.getMapSpecifics() != null && update.getMapSpecifics().getUpdateRegionSize() != null) {
				packageToDownloadModel.setSizeOnVehicle(update.getMapSpecifics().getUpdateRegionSize());
			}

			packageToDownloadsListModel.add(packageToDownloadModel);
		}

		return packageToDownloadsListModel;
	}

}
