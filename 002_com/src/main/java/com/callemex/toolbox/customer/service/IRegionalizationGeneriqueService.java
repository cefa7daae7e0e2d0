package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.model.avnext.UpdateFile;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;

import java.util.List;

/**
 * Interface defining operations related to Regionalization services.
 * <p>
 * This interface provides methods for retrieving map updates from the Regionalization service
 * based on either Vehicle VIN or device fingerprint, and for requesting
 * map package downloads.
 * </p>
 */
public interface IRegionalizationGeneriqueService {

    /**
     * Retrieves map updates for a specific Vehicle VIN.
     *
     * @param vin      the Vehicle VIN
     * @param language the language for the response
     * @return a {@link CampaignResponse} containing available updates
     * @throws TechnicalException          if a technical error occurs
     * @throws ProxyAuthenticationException if proxy authentication fails
     * @throws BffException                if an unexpected Regionalization service error occurs
     */
    CampaignResponse getUpdatesByVin(String vin, String language)
            throws TechnicalException, ProxyAuthenticationException, BffException;

    /**
     * Retrieves map updates for a specific device fingerprint.
     *
     * @param fingerPrint the device fingerprint
     * @param language    the language for the response
     * @return a {@link CampaignResponse} containing available updates
     * @throws TechnicalException          if a technical error occurs
     * @throws ProxyAuthenticationException if proxy authentication fails
     * @throws BffException                if an unexpected Regionalization service error occurs
     */
    CampaignResponse getUpdatesByFingerPrint(String fingerPrint, String language)
            throws TechnicalException, ProxyAuthenticationException, BffException;

    /**
     * Requests download URLs for the specified map packages for a given VIN.
     *
     * @param vin                   the Vehicle VIN
     * @param listOfPackageToUpdate list of package update IDs
     * @return a list of {@link UpdateFile} with download URLs
     * @throws TechnicalException          if a technical error occurs
     * @throws ProxyAuthenticationException if proxy authentication fails
     * @throws BffException                if an unexpected Regionalization service error occurs
     */
    List<UpdateFile> requestMapPackages(String vin, List<String> listOfPackageToUpdate)
            throws TechnicalException, ProxyAuthenticationException, BffException;
}
