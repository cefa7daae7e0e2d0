/*
 * Contract for the region-dependent backend calls, each addressed by a sub-path and given a JavaFX
 * Scene. They fetch the update list, upload an UpdateReport, request update generation and fetch
 * vehicle packages.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.UpdateGenerationModel;
import com.callemex.toolbox.dealer.model.UpdateReport;
import com.callemex.toolbox.dealer.model.VehiclePackageModel;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;

import javafx.scene.Scene;

public interface IRegionalizationService {

    CampaignResponse updatesList(String subPath, Scene mainScene) throws ToolboxException;

    /**
     * Returns nothing, so a failed upload can only surface as a ToolboxException.
     */
    void uploadReport(String subPath, UpdateReport payload, Scene mainScene) throws ToolboxException;

    UpdateGenerationModel updateGeneration(String subPath, String payload, Scene mainScene) throws ToolboxException;

    VehiclePackageModel vehiclePackages(String subPath, String payload, Scene mainScene) throws ToolboxException;
}
