package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.model.maps.MapPackageModel;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;

/**
 * Service interface for retrieving map packages and their associated data
 * based on either a fingerprint or a VIN.
 *
 */
public interface IMapListService {

    /**
     * Retrieves a map package object based on a fingerprint and a corresponding campaign.
     *
     * @param fingerPrint the fingerprint of the device
     * @param campaign    the campaign containing data to populate the map package
     * @param language    the preferred language for the response
     * @return a {@link MapPackageModel} representing the map package data
     * @throws TechnicalException if a technical error occurs
     * @throws BffException       if a BFF (Backend for Frontend) service error occurs
     */
    MapPackageModel getAvailableMapsByFingerprint(String fingerPrint, CampaignResponse campaign, String language)
            throws TechnicalException, BffException;

    /**
     * Retrieves a map package object based on a Vehicle VIN and a corresponding campaign.
     *
     * @param vin      the Vehicle VIN of the vehicle
     * @param campaign the campaign containing data to populate the map package
     * @param language the preferred language for the response
     * @return a {@link MapPackageModel} representing the map package data
     * @throws TechnicalException if a technical error occurs
     * @throws BffException       if a BFF (Backend for Frontend) service error occurs
     */
    MapPackageModel getAvailableMapsByVin(String vin, CampaignResponse campaign, String language)
            throws TechnicalException, BffException;
}
