package com.callemex.toolbox.dealer.service.vcps;

import com.callemex.toolbox.dealer.exception.CcsTypeNotSupportedException;
import com.callemex.toolbox.dealer.exception.VinNotFoundException;
import com.callemex.toolbox.dealer.model.UpdateGenerationModel;
import com.callemex.toolbox.dealer.model.UpdateReport;
import com.callemex.toolbox.dealer.model.VehiclePackageModel;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;

/**
 * VCPS web service to retrieve updates
 */
public interface IAccessVcpsService {

    /**
     * Retrieve compatible software list packages
     *
     * @param vin              vin number of user's vehicle
     * @param oktaTokenAccess the access token to authorize vcps connection
     * @param ccsType         ccs type of medias info need
     * @return compatible software list packages in the vehicle
     * @throws VinNotFoundException if the vin is not found
     */
    public CampaignResponse updatesList(String vin, OktaTokenModel oktaTokenAccess, String ccsType) throws ToolboxException, VinNotFoundException, CcsTypeNotSupportedException;

    /**
     * Report the update result to vcps
     *
     * @param dealerCode   dealer code
     * @param oktaTokenAccess Okta token access
     */
    void uploadReport(String dealerCode, OktaTokenModel oktaTokenAccess, UpdateReport report, String vin) throws ToolboxException;

    /**
     * Retrieve update files to download
     */
    UpdateGenerationModel updateGeneration(String vin, String updateId, OktaTokenModel oktaTokenAccess, String storageAccess) throws ToolboxException;

    /**
     * Retrieve compatible vehicle packages
     *
     * @param vin    vin number of user's vehicle
     * @param oktaTokenAccess the access token to authorize vcps connection
     * @return compatible Vehicle packages in the vehicle
     * */
    VehiclePackageModel vehiclePackages(String vin, OktaTokenModel oktaTokenAccess, String storageAccess) throws ToolboxException;

    /**
     * Reports whether the VCPS service can be reached with the given Okta token. Unlike the other
     * methods, it declares no checked exception, so failures surface through the boolean result.
     */
    public boolean isServiceAvailable(OktaTokenModel oktaTokenAccess);

}
