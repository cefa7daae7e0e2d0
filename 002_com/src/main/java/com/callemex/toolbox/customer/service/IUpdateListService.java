package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.model.updates.UpdateModel;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;

import java.util.Properties;

/**
 * Service interface for retrieving available map updates based on either
 * a Vehicle VIN or a USB device fingerprint.
 * <p>
 * Implementations of this interface return a hierarchical {@link UpdateModel}
 * containing the available updates and sub-updates.
 * </p>
 *
 */
public interface IUpdateListService {

    /**
     * Retrieves the available map updates as a hierarchical {@link UpdateModel}
     * for a given Vehicle VIN.
     *
     * @param campaignResponse the campaign response containing update details from the server
     * @param countryName     the selected countries for which updates are requested
     * @param language        the language properties
     * @return a {@link UpdateModel} representing the hierarchical structure of available updates
     * @throws ToolboxException if a general error occurs during retrieval
     */
    UpdateModel getAvailableUpdatesByVin(CampaignResponse campaignResponse, String countryName, Properties language) throws ToolboxException;

    /**
     * Retrieves the available map updates as a hierarchical {@link UpdateModel}
     * for a given USB device fingerprint.
     */
    UpdateModel getAvailableUpdatesByFingerprint(CampaignResponse campaignResponse, Properties language)
            throws ToolboxException;
}
