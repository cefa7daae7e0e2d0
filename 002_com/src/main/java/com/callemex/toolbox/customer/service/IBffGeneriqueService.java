package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.exception.VinNotFoundException;
import com.callemex.toolbox.customer.model.RegionEnum;
import com.callemex.toolbox.customer.model.avnext.UpdateFile;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;

import java.util.List;

/**
 * Interface defining operations related to BFF (Backend For Frontend) services.
 * <p>
 * This interface provides methods for retrieving map updates from the BFF service
 * based on either Vehicle VIN or device fingerprint, and for requesting
 * map package downloads.
 * </p>
 */
public interface IBffGeneriqueService {

    /**
     * Retrieves map updates for a specific Vehicle VIN.
     *
     * @param vin      the Vehicle VIN
     * @param language the language for the response
     * @param region   the region associated with the VIN
     * @return a {@link CampaignResponse} containing available updates
     * @throws TechnicalException            if a technical error occurs
     * @throws ProxyAuthenticationException  if proxy authentication fails
     * @throws VinNotFoundException          if the VIN is not found
     * @throws BffException                  if an unexpected BFF service error occurs
     */
    CampaignResponse getUpdatesByVin(String vin, String language, RegionEnum region)
            throws TechnicalException, ProxyAuthenticationException, VinNotFoundException, BffException;

    /**
     * Retrieves map updates for a specific device fingerprint.
     *
     * @param fingerPrint the device fingerprint
     * @param language    the language for the response
     * @param region      the region associated with the fingerprint
     * @return a {@link CampaignResponse} containing available updates
     * @throws TechnicalException            if a technical error occurs
     * @throws ProxyAuthenticationException  if proxy authentication fails
     * @throws VinNotFoundException          if the fingerprint does not map to a VIN
     * @throws BffException                  if an unexpected BFF service error occurs
     */
    CampaignResponse getUpdatesByFingerPrint(String fingerPrint, String language, RegionEnum region)
            throws TechnicalException, ProxyAuthenticationException, VinNotFoundException, BffException;

    /**
     * Requests download URLs for the specified map packages for a given VIN and region.
     *
     * @param vin                   the Vehicle VIN
     * @param listOfPackageToUpdate list of package update IDs
     * @param region                the region associated with the VIN
     * @return a list of {@link UpdateFile} with download URLs
     * @throws TechnicalException            if a technical error occurs
     * @throws ProxyAuthenticationException  if proxy authentication fails
     * @throws BffException                  if an unexpected BFF service error occurs
     */
    List<UpdateFile> requestMapPackages(String vin, List<String> listOfPackageToUpdate, RegionEnum region)
            throws TechnicalException, ProxyAuthenticationException, BffException;

    /**
     * Checks if the BFF service is available.
     *
     * @return true if the service is available, false otherwise
     */
    boolean isServiceAvailable();

}
