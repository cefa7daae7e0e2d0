/*
 * Finds the software updates available for a vehicle, turns the server's campaign data into
 * display entities, and sends confirm or dismiss outcomes back to the server. A VIN search puts a
 * masked VIN in the shared Context and asks the regionalization service for campaigns. Each
 * campaign goes to a builder chosen by its id and CCS type. Availability is checked in the local
 * cache first and then on the R-Box, and both builders finish in buildUpdateDescription, which
 * sets warnings, sizes and the download URL. Confirm and dismiss each build an UpdateReport,
 * upload it, then drop the entity from Context's list of updates waiting for confirmation. An OTS
 * search sizes up to three packages on the R-Box without downloading them.
 */
package com.callemex.toolbox.dealer.service.updates.list;

import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootOtsEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListRootVinEntity;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.OtsBean;
import com.callemex.toolbox.dealer.model.UpdateReport;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IOtsService;
import com.callemex.toolbox.dealer.service.IRegionalizationService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.rbox.IRboxService;
import com.callemex.toolbox.dealer.utils.ValidPathUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.Campaign;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.avnext.Update;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javafx.scene.Scene;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

/**
 * Updates list main service
 *
 */
@Singleton
public class UpdatesListService extends AbstractService implements IUpdatesListService {

    /** The Constant MAX_OTS_DISPLAY. */
    private static final int MAX_OTS_DISPLAY = 2;

    /**
     * Path segment placed between the OTS repository and a package file name, with slashes on both
     * sides: a repository "ots" and file "p.zip" give "ots/FULL_PACKAGES/p.zip".
     */
    private static final String FULL_PACKAGES = "/FULL_PACKAGES/";

    /** The regionalization service. */
    private IRegionalizationService regionalizationService;

    /** The rbox service. */
    private IRboxService rboxService;

    /** The ots service. */
    private IOtsService otsService;

    /**
     * Instantiates a new updates list service.
     *
     * @param settingsService
     *            the settings service
     * @param rboxService
     *            the rbox service
     * @param logBackendService
     *            the log backend service
     * @param regionalizationService
     *            the regionalization service
     * @param otsService
     *            the ots service
     */
    @Inject
    public UpdatesListService(final ISettingsService settingsService, final IRboxService rboxService, final ILogBackendService logBackendService,
            IRegionalizationService regionalizationService, IOtsService otsService) {
        // settingsService and logBackendService are not declared in this class, so they are fields
        // inherited from AbstractService, as are logger, getConfig and sendLogbackEnd.
        this.settingsService = settingsService;
        this.rboxService = rboxService;
        this.logBackendService = logBackendService;
        this.regionalizationService = regionalizationService;
        this.otsService = otsService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdatesListRootVinEntity searchUpdatesForVin(final String vin, final String languageCode, Scene primaryScene) throws ToolboxException, ProxyAuthenticationException {

        logger.info("Calling accessVcpsService.getUpdatesForVIN ... with following parameters : VIN: {}", vin);

        StringBuilder stringBuilder = new StringBuilder(vin);
        // Keeps the first six and last three characters of a 17-character VIN: "ABCDEF12345678XYZ"
        // is stored as "ABCDEFxxxxxxxxXYZ". StringBuilder.replace throws if the VIN is shorter
        // than six characters and masks up to the end if it is shorter than fourteen. Only the
        // Context copy is masked; the service call below gets the full VIN.
        Context.getInstance().setVin(stringBuilder.replace(6, 14, "xxxxxxxx").toString());

        CampaignResponse vehicle = regionalizationService.updatesList(vin, primaryScene);

        logger.info("GetUpdatesForVin request finished");

        // If response contain err nb and label don't process
        if (vehicle != null && !StringUtils.isBlank(vehicle.getVin())) {
            UpdatesListRootVinEntity updatesListRootEntity = new UpdatesListRootVinEntity();
            updatesListRootEntity.setVehicleVinNumber(vehicle.getVin());

            // Position of the first row; processVehicleCampaigns advances its own copy of this
            // value for each entity it adds.
            int idx = 0;
            // Verify the availability of campaign information
            if (vehicle.getCampaigns() != null && !vehicle.getCampaigns().isEmpty()) {

                logger.info("Found campaign. Processing ...");

                processVehicleCampaigns(vehicle, updatesListRootEntity, idx);

                return updatesListRootEntity;
            } else {
                logger.info("No new update available");
                // The missing-campaign case is logged to the backend before the exception, so the
                // caller only sees the message key.
                sendLogbackEnd(LogTypeEnum.ERROR, "No new update available", TbxLogEventTypeEnum.UPDATE_LIST, "error.kmr.303001014", TbxComTagEnum.TBX_KMR,
                        "UpdatesListService.searchUpdatesForVin");

                throw new ToolboxException("message.error.cvc.303001014");
            }
        } else {
            logger.info("Vehicle is null or invalid ! Vin not found");

            sendLogbackEnd(LogTypeEnum.ERROR, "Sorry, the VIN number has not been recognised", TbxLogEventTypeEnum.UPDATE_LIST, "error.vin.not.recognized", TbxComTagEnum.TBX_KMR,
                    "UpdatesListService.searchUpdatesForVin");

            // The message key is carried by the exception so the caller can show it.
            throw new ToolboxException("msg.error.vin.notfound");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void confirmUpdateDownload(UpdatesListDescriptionVinEntity updateToConfirm, Scene primaryScene) throws ToolboxException {

        logger.info("Confirm the update download");

        UpdateReport uploadReport = buildUpdateReport(true, updateToConfirm);

        // The report is uploaded before the entity leaves the waiting list, so if the upload
        // throws, the entity stays there waiting for confirmation.
        regionalizationService.uploadReport(updateToConfirm.getVinNumber(), uploadReport, primaryScene);

        // The contains and remove checks rely on the entity's equals method; an entity that is not
        // in the list is left alone without error.
        if (Context.getInstance().getUpdatesWaitingForConfirmation().contains(updateToConfirm)) {
            logger.info("Removing {} update from list of updates waiting for confirmation", updateToConfirm.getUpdateType());
            Context.getInstance().getUpdatesWaitingForConfirmation().remove(updateToConfirm);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dismissUpdateDownload(UpdatesListDescriptionVinEntity updateToDismiss, Scene primaryScene) throws ToolboxException {

        logger.info("Dismiss update installation");

        // Same flow as confirmation, except that the report carries status code "999" instead of
        // "0".
        UpdateReport updateReport = buildUpdateReport(false, updateToDismiss);

        regionalizationService.uploadReport(updateToDismiss.getVinNumber(), updateReport, primaryScene);

        if (Context.getInstance().getUpdatesWaitingForConfirmation().contains(updateToDismiss)) {
            logger.info("Removing {} update from list of updates waiting for confirmation", updateToDismiss.getUpdateType());
            Context.getInstance().getUpdatesWaitingForConfirmation().remove(updateToDismiss);
        }
    }

    /**
     * Iterate through campaigns contained in the vehicle response.<br>
     * Fill the updates list root entity object with possible information relative to campaigns.
     *
     * @param vehicle
     *            the vehicle
     * @param updatesListRootEntity
     *            the updates list root entity
     * @param idx
     *            the idx
     * @throws ToolboxException
     *             the toolbox exception
     */
    private void processVehicleCampaigns(CampaignResponse vehicle, UpdatesListRootVinEntity updatesListRootEntity, int idx) throws ToolboxException {

        for (Campaign cmp : vehicle.getCampaigns()) {

            UpdatesListDescriptionVinEntity updateDescription;

            // IVI, MAP and any CCS2 campaign go through the LAST / LAST BUT ONE availability
            // check; every other campaign is treated as IVC, and that builder returns null when
            // the campaign has no updates.
            if (isIviOrMapCampaign(cmp) || cmp.getCcsType() == 2) {
                updateDescription = buildDescriptionEntityForCCS2IviAndMapCampaign(cmp, idx, updatesListRootEntity);
            } else {
                updateDescription = buildDescriptionEntityForIvcCampaign(cmp, idx, updatesListRootEntity);
            }

            // A null description means the campaign is skipped, so no row is added and the
            // position is not advanced. Positions stay consecutive: campaigns A (empty IVC), B and
            // C get positions 0 and 1 for B and C.
            if (updateDescription != null) {
                updateDescription.setVinNumber(vehicle.getVin());
                updateDescription.setCampaignId(cmp.getId());

                // CCS type 2 comes before the id check, so a CCS2 campaign with id "FULL MAP
                // UPDATE" is typed CCS2, not MAP.
                if (cmp.getCcsType() == 2) {
                    updateDescription.setUpdateType(UpdatesType.CCS2);
                } else {
                    switch (cmp.getId()) {
                        case "FULL MAP UPDATE":
                            updateDescription.setUpdateType(UpdatesType.MAP);
                            break;
                        case "IVI FULL SW UPDATE":
                            updateDescription.setUpdateType(UpdatesType.IVI);
                            break;
                        default:
                            updateDescription.setUpdateType(UpdatesType.IVC);
                            break;
                    }
                }

                updatesListRootEntity.getUpdatesList().add(updateDescription);
                idx++;
            }
        }
    }

    /**
     * Build campaign entity for CCS2 / IVI / MAP campaign.
     *
     * @param cmp
     *            the cmp
     * @param idx
     *            the idx
     * @param parent
     *            the parent
     * @return the updates list description vin entity
     * @throws ToolboxException
     *             the toolbox exception
     */
    private UpdatesListDescriptionVinEntity buildDescriptionEntityForCCS2IviAndMapCampaign(final Campaign cmp, final int idx, final UpdatesListRootVinEntity parent)
            throws ToolboxException {
        // Priorities are matched exactly and are case-sensitive; either lookup may return null.
        Update lastUpdate = getUpdateByPriority(cmp.getUpdates(), "LAST");
        Update lastButOneUpdate = getUpdateByPriority(cmp.getUpdates(), "LAST BUT ONE");

        // A row with update data is built only when at least one of the two updates has a
        // non-blank id; otherwise an empty placeholder row is returned.
        if ((lastUpdate != null && !StringUtils.isBlank(lastUpdate.getUpdateId())) || (lastButOneUpdate != null && !StringUtils.isBlank(lastButOneUpdate.getUpdateId()))) {
            Update updateToUse = null;

            // LAST is checked first; if it is available, the || below skips the LAST BUT ONE check
            // and the R-Box call it would make.
            boolean existLastUpdate = (lastUpdate != null ? checkForUpdateAvailability(lastUpdate, cmp) : false);
            boolean existUpdate = existLastUpdate || (lastButOneUpdate != null ? checkForUpdateAvailability(lastButOneUpdate, cmp) : false);

            // LAST BUT ONE is used whenever LAST is unavailable, even if LAST BUT ONE is not
            // available either; existUpdate then stays false and the row gets the "noupdate"
            // warning. For example, LAST missing everywhere and LAST BUT ONE on the R-Box gives
            // existUpdate true and existLastUpdate false, so the row shows the "lastbutone"
            // warning.
            if (!existLastUpdate && lastButOneUpdate != null) {
                updateToUse = lastButOneUpdate;
            } else {
                updateToUse = lastUpdate;
            }

            return buildUpdateDescription(idx, existUpdate, existLastUpdate, updateToUse, cmp, parent);
        }

        return buildEmptyUpdateDescription(idx, cmp, parent);
    }

    /**
     * Builds the empty update description relative to CCS2 / IVI / MAP campaign.
     *
     * @param idx
     *            the idx
     * @param cmp
     *            the cmp
     * @param parent
     *            the parent
     * @return the updates list description vin entity
     */
    private UpdatesListDescriptionVinEntity buildEmptyUpdateDescription(final int idx, final Campaign cmp, final UpdatesListRootVinEntity parent) {
        // Placeholder for a campaign with no usable update ids. It is always marked unavailable,
        // and the caller still adds the VIN, campaign id and type.
        UpdatesListDescriptionVinEntity updateDescription = new UpdatesListDescriptionVinEntity();
        updateDescription.setUpdateAvailable(false);
        String warningMessage;
        switch (cmp.getId()) {
            case "IVI FULL SW UPDATE":
                warningMessage = "screen.updateslist.search.noupdate.ivi";
                break;
            case "FULL MAP UPDATE":
                warningMessage = "screen.updateslist.search.noupdate.map";
                break;
            // Other ids, such as a CCS2 campaign with a different id, get an empty warning and no
            // backend log.
            default:
                warningMessage = "";
                break;
        }

        if (StringUtils.isNotBlank(warningMessage)) {
            sendLogbackEnd(LogTypeEnum.WARNING, warningMessage, TbxLogEventTypeEnum.UPDATE_LIST, "warning.no.update.found.0018.0019", TbxComTagEnum.TBX_KMR,
                    "UpdatesListService.buildEmptyUpdateDescription");
        }

        updateDescription.setWarningMessage(warningMessage);
        updateDescription.setPosition(idx);
        updateDescription.setUpdateName(getCampaignLabel(cmp.getId()));
        updateDescription.setUpdateDescription("");
        updateDescription.setInstallTime("N/A");
        updateDescription.setFileSize("N/A");
        updateDescription.setDownloadURL("");
        updateDescription.setFileName("");
        updateDescription.setParent(parent);

        return updateDescription;
    }

    /**
     * Fill the IVC campaign description
     * 
     * @param cmp
     * @param idx
     * @param parent
     * @return
     */
    private UpdatesListDescriptionVinEntity buildDescriptionEntityForIvcCampaign(final Campaign cmp, final int idx, final UpdatesListRootVinEntity parent) {
        // Only the first update of an IVC campaign is used, and it is passed as both available and
        // latest, so only the R-Box checks in buildUpdateDescription can mark it unavailable.
        if (cmp.getUpdates() != null && !cmp.getUpdates().isEmpty()) {
            Update updateToUse = cmp.getUpdates().get(0);
            return buildUpdateDescription(idx, true, true, updateToUse, cmp, parent);
        }

        return null;
    }

    /**
     * Check for update availability.
     *
     * @param update
     *            the update
     * @param cmp
     *            the cmp
     * @return true, if successful
     * @throws ToolboxException
     *             the toolbox exception
     */
    private boolean checkForUpdateAvailability(final Update update, final Campaign cmp) throws ToolboxException {

        boolean fileInCache;
        boolean fileInRBox = false;

        String fileName = update.getRboxPath();

        // An update with a blank R-Box path skips the cache lookup but is still looked up on the
        // R-Box.
        fileInCache = StringUtils.isNotBlank(fileName) && isFilePresentInCache(fileName);

        if (!fileInCache) {
            logger.info("Filename {} is missing in local cache", fileName);

            // The R-Box is queried only for CCS2, IVI and MAP campaigns; getRboxURL throws
            // ToolboxException when no R-Box URL is set, and this propagates out of
            // searchUpdatesForVin.
            if (cmp.getCcsType() == 2) {
                fileInRBox = rboxService.isFileAvailable(getRboxURL(), fileName, false);
            } else {
                switch (cmp.getId()) {
                    case "IVI FULL SW UPDATE":
                    case "FULL MAP UPDATE":
                        fileInRBox = rboxService.isFileAvailable(getRboxURL(), fileName, false);
                        break;
                    default:
                        break;
                }
            }
        } else {
            logger.info("File is present in local cache");
        }

        return fileInCache || fileInRBox;
    }

    /**
     * Returns true if file is present in local cache, false otherwise.
     *
     * @param fileName The file name
     * @return true if file is present in local cache, false otherwise
     */
    private boolean isFilePresentInCache(final String fileName) {
        String cachePath = settingsService.getLocalCachePath();
        String pathString = ValidPathUtils.convertToFileSystemPath(fileName);

        logger.info("Checking if {} exists in local cache", pathString);

        try {
            // The file name is converted to a file-system path and resolved under the cache
            // directory. Only a regular file counts, not a directory, and an unparsable path
            // counts as absent.
            Path path = Paths.get(cachePath, pathString);
            return Files.exists(path) && !Files.isDirectory(path);
        } catch (InvalidPathException e) {
            logger.error("Path parse error {}", e);
        }

        return false;
    }

    /**
     * Returns the update by priority from the specified list.
     *
     * @param list Update list
     * @param priority Desired priority
     * @return Update with desired priority
     */
    private Update getUpdateByPriority(List<Update> list, final String priority) {
        // Returns the first update whose priority matches. The list must not be null.
        for (Update update : list) {
            if (priority.equals(update.getPriority())) {
                return update;
            }
        }
        return null;
    }

    /**
     * Fills the entity object relative to any campaign overall update with server response information.
     *
     * @param idx
     *            the idx
     * @param existUpdate
     *            the exist update
     * @param existLastUpdate
     *            the exist last update
     * @param update
     *            the update
     * @param cmp
     *            the cmp
     * @param parent
     *            the parent
     * @return the updates list description vin entity
     */
    private UpdatesListDescriptionVinEntity buildUpdateDescription(final int idx, final boolean existUpdate, final boolean existLastUpdate, final Update update, final Campaign cmp,
            final UpdatesListRootVinEntity parent) {

        String logDescription;
        UpdatesListDescriptionVinEntity updateDescription = new UpdatesListDescriptionVinEntity();
        // A null update gives an entity with only default values: no position, name or parent.
        if (update == null) {
            return updateDescription;
        }

        updateDescription.setUpdateAvailable(existUpdate);
        updateDescription.setCcsType(cmp.getCcsType());

        try {
            // Checks are tried in order and the first that matches sets the warning. A cloud
            // profile skips both R-Box checks. The connection check also skips non-CCS2 campaigns
            // with id "IVC FULL SW UPDATE". A null R-Box URL makes getRboxURL throw, and the catch
            // below logs error 0036 while leaving availability as passed in.
            boolean isProfileDtbCloud = rboxService.isProfileDtbCloud();

            if (!isProfileDtbCloud && "".equals(getRboxURL()) && cmp.getCcsType() == 2) {
                logger.info("Rbox url not defined");
                updateDescription.setWarningMessage("screen.updateslist.warnings.norboxurldefined");
                updateDescription.setUpdateAvailable(false);
            } else if (!isProfileDtbCloud && !rboxService.isServiceAvailable(getRboxURL()) && (!cmp.getId().equals("IVC FULL SW UPDATE") || cmp.getCcsType() == 2)) {
                logger.info("No connection to the Rbox");
                updateDescription.setWarningMessage("screen.updateslist.warnings.norboxconnection");
                updateDescription.setUpdateAvailable(false);
            } else if (!existUpdate) {
                logger.info("No update was found for {} campaign", cmp.getId());
                logDescription = "Sorry, the latest version is not yet available on your R-Box. Please retry later if the problem persists";
                sendLogbackEnd(LogTypeEnum.WARNING, logDescription, TbxLogEventTypeEnum.UPDATE_LIST, "warning.no.update.available", TbxComTagEnum.TBX_RBOX,
                        "UpdatesListService.buildUpdateDescription");
                updateDescription.setWarningMessage("screen.updateslist.warnings.noupdate");
            } else if (!existLastUpdate) {
                updateDescription.setWarningMessage("screen.updateslist.warnings.lastbutone");
                updateDescription.setLastButOneWarning(true);
            }

        } catch (ToolboxException e) {
            logger.debug("R-Box url invalid :  {}", e);
            logDescription = "R-Box not available. Please go to the Dealer Settings section and define the R-Box address. (0036)";
            sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.UPDATE_LIST, "error.rbox.url.0036", TbxComTagEnum.TBX_RBOX,
                    "UpdatesListService.buildUpdateDescription");
        }

        updateDescription.setPosition(idx);
        updateDescription.setUpdateName(getCampaignLabel(cmp.getId()));
        // The version comes from the campaign's first update, which may differ from the update
        // chosen for this row.
        updateDescription.setVersionNumber(buildVersionNumber(cmp.getUpdates()));
        updateDescription.setUpdateDescription(update.getReleaseNote());

        // A zero or negative install time or size shows as "N/A". For a size, the byte count is
        // then left unset.
        if (update.getUpdateTime() > 0) {

            updateDescription.setInstallTime(Integer.toString(update.getUpdateTime()));
        } else {
            updateDescription.setInstallTime("N/A");
        }

        if (update.getSize() > 0) {
            updateDescription.setFileSize(Long.toString(update.getSize()));
            updateDescription.setFileSizeBytes(update.getSize());
        } else {
            updateDescription.setFileSize("N/A");
        }

        // IVI, MAP and CCS2 rows get a real download location. A cloud profile resolves the R-Box
        // path through the cloud service; if that fails, the error is logged and the URL stays
        // unset. Otherwise the path is joined to the configured R-Box URL. IVC rows store the
        // campaign id in the URL field instead.
        if (isIviOrMapCampaign(cmp) || cmp.getCcsType() == 2) {

            boolean isProfileDtbCloud = rboxService.isProfileDtbCloud();

            if (isProfileDtbCloud) {
                try {
                    final String downloadUrl = rboxService.getUrlFromRboxCloud(update.getRboxPath());
                    updateDescription.setDownloadURL(downloadUrl);
                } catch (ToolboxException e) {
                    logger.debug("R-Box cloud url invalid :  {}", e);
                    logDescription = "R-Box Cloud not available.(00XX)";
                    sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.UPDATE_LIST, "error.rbox.url.0036", TbxComTagEnum.TBX_RBOX,
                            "UpdatesListService.buildUpdateDescription");
                }
            } else {
                updateDescription.setDownloadURL(ValidPathUtils.concatToValidURL(settingsService.getRBoxUrl(), update.getRboxPath()));
            }
        } else {
            updateDescription.setDownloadURL(cmp.getId());
        }
        // The file name is the part of the update id after the last '/': "a/b/pkg.zip" gives
        // "pkg.zip". An id ending in '/' or with no slash is used whole.
        if (StringUtils.isNotBlank(update.getUpdateId())) {
            String filename = update.getUpdateId();
            int lastIndex = update.getUpdateId().lastIndexOf('/');
            if (lastIndex >= 0 && lastIndex < update.getUpdateId().length() - 1) {
                filename = update.getUpdateId().substring(lastIndex + 1);
            }

            updateDescription.setFileName(filename);
        }
        updateDescription.setParent(parent);

        return updateDescription;
    }

    /**
     * Checks if is ivi or map campaign.
     *
     * @param cmp
     *            the cmp
     * @return true, if is ivi or map campaign
     */
    private boolean isIviOrMapCampaign(final Campaign cmp) {
        return "IVI FULL SW UPDATE".equals(cmp.getId()) || "FULL MAP UPDATE".equals(cmp.getId());
    }

    /**
     * Gets the rbox url from where to retrieve updates
     *
     * @return the rbox url
     * @throws ToolboxException
     *             the toolbox exception
     */
    private String getRboxURL() throws ToolboxException {
        // An empty string is returned as is, and buildUpdateDescription checks for it separately;
        // only null is an error.
        String rboxURL = settingsService.getRBoxUrl();
        if (rboxURL != null) {
            return rboxURL;
        } else {
            throw new ToolboxException("message.error.settings.rbox.url.empty");
        }
    }

    /**
     * Returns campaign update label.
     *
     * @param campId the campaign id
     * @return label
     */
    private String getCampaignLabel(final String campId) {
        switch (campId) {
        case "IVI FULL SW UPDATE":
            return "labels.updates.types.ivi.full";

        case "FULL MAP UPDATE":
            return "labels.updates.types.map.full";

        case "ASSETS FULL SW UPDATE":
            return "labels.updates.types.assets.full";

        // Any unlisted id, including IVC ids, gets the IVC label.
        default:
            return "labels.updates.types.ivc.full";
        }
    }

    /**
     * Extract the version number from the update name.
     *
     * @param updates
     *            the updates
     * @return the string
     */
    private String buildVersionNumber(List<Update> updates) {
        String version = "";
        // Verify the availability of update list and its content
        if (!updates.isEmpty() && updates.get(0).getName() != null) {
            // The version is the fourth '_'-separated part of the first update's name:
            // "a_b_c_v2_d" gives "v2". Names with fewer than four parts give "", and an empty list
            // gives "" too.
            String[] parts = updates.get(0).getName().split("_");
            // Extract the version number from update label
            if (parts != null && parts.length >= 4) {
                version = parts[3];
            }
        }

        return version;
    }

    /**
     * Records update status for the given update.
     *
     * @param isConfirmation
     *            is the confirmation of the update or not
     * @param entity
     *            the update description
     * @return the update report
     */
    private UpdateReport buildUpdateReport(final boolean isConfirmation, UpdatesListDescriptionVinEntity entity) {
        // Build the Update status report
        logger.info("Building upload report for {} update", entity.getUpdateType());
        UpdateReport updateReport = new UpdateReport();
        updateReport.setVin(entity.getVinNumber());
        updateReport.setReportSource("SIMU");
        updateReport.setID(entity.getCampaignId());
        updateReport.setBLOBFromUSB("String describing what happened");
        // Timestamp in the local time zone with a numeric offset such as "+0100", taken when the
        // report is built.
        updateReport.setReportDateTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(Calendar.getInstance().getTime()));

        if (isConfirmation) {
            updateReport.setStatusCode("0");
            updateReport.setReportDetail("All good");
        } else {
            updateReport.setStatusCode("999");
            updateReport.setReportDetail("Content not compatible");
        }

        // IVC reports use the file name. IVI and MAP reports use the download URL with the
        // configured R-Box URL removed, which is the relative R-Box path set in
        // buildUpdateDescription. CCS2 and other types get no update id.
        if (UpdatesType.IVC.equals(entity.getUpdateType())) {
            updateReport.setUpdateId(entity.getFileName());
        } else if (UpdatesType.IVI.equals(entity.getUpdateType()) || UpdatesType.MAP.equals(entity.getUpdateType())) {
            updateReport.setUpdateId(entity.getDownloadURL().replace(settingsService.getRBoxUrl(), ""));
        }

        return updateReport;
    }

    /**
     * Lists OTS packages for the given OTS number, criteria and model. The repository, R-Box URL
     * and cloud flag are read once and shared by every row.
     */
    @Override
    public UpdatesListRootOtsEntity searchUpdatesForOts(String ots, String criteria, String model) throws ToolboxException {
        logger.info("Search update OTS for  Num OTS : {}  Criteria : {} ....", ots, criteria);
        List<OtsBean> otsBeans = otsService.getListOts(ots, criteria, model);

        UpdatesListRootOtsEntity entity = new UpdatesListRootOtsEntity();
        entity.setVehicleOtsNumber(ots);
        String otsRepo = getConfig().getProperty("rbox.environment.repository.ots");
        String urlRbox = settingsService.getRBoxUrl();

        boolean isProfileDtbCloud = rboxService.isProfileDtbCloud();

        for (int postion = 0; postion < otsBeans.size(); postion++) {
            OtsBean o = otsBeans.get(postion);
            String urlfile = otsRepo.concat(FULL_PACKAGES).concat(o.getFilename());

            processVehiculeOts(entity, postion, o, urlfile, urlRbox, isProfileDtbCloud);

            // The loop stops after the row whose index equals MAX_OTS_DISPLAY, so at most three
            // rows (0, 1 and 2) are added.
            if (postion == MAX_OTS_DISPLAY) {
                break;
            }
        }

        return entity;
    }

    /**
     * Process vehicule ots.
     *
     * @param entity
     *            the entity
     * @param postion
     *            the postion
     * @param o
     *            the o
     * @param urlfile
     *            the urlfile
     * @param urlRbox
     *            the url rbox
     * @param isProfileDtbCloud
     *            the is profile dtb cloud
     * @throws ToolboxException
     *             the toolbox exception
     */
    private void processVehiculeOts(UpdatesListRootOtsEntity entity, int postion, OtsBean o, String urlfile, String urlRbox, boolean isProfileDtbCloud) throws ToolboxException {

        UpdatesListDescriptionOtsEntity upDesc = new UpdatesListDescriptionOtsEntity();
        try {
            // A failed size lookup does not abort the search: the row is marked unavailable and
            // the exception message becomes its warning.
            long size = rboxService.getFileSizeWithoutDownload(urlfile);
            upDesc.setFileSize(Long.toString(size));
            upDesc.setFileSizeBytes(size);
            upDesc.setUpdateAvailable(true);
        } catch (ToolboxException e) {
            logger.debug("Unknown file size", e);
            upDesc.setFileSize("N/A");
            upDesc.setUpdateAvailable(false);
            upDesc.setWarningMessage(e.getMessage());
        }

        upDesc.setOtsNumber(o.getNumOTS());
        upDesc.setPosition(postion);
        // The display name joins the OTS number, criteria code and vehicle model with '_'.
        upDesc.setUpdateName(o.getNumOTS().concat("_").concat(o.getCriteriaCode()).concat("_").concat(o.getVehicleModel()));
        upDesc.setValidityDate(new SimpleDateFormat("dd/MM/yyyy").format(o.getValidityDate()));

        // A cloud URL lookup that fails throws out of searchUpdatesForOts and ends the whole
        // search.
        if (isProfileDtbCloud) {
            upDesc.setDownloadURL(rboxService.getUrlFromRboxCloud(urlfile));
        } else {
            upDesc.setDownloadURL(ValidPathUtils.concatToValidURL(urlRbox, urlfile));
        }

        upDesc.setParent(entity);
        upDesc.setUpdateType(UpdatesType.OTS);
        entity.getUpdatesList().add(upDesc);
    }

}
