/*
 * Turns payloads from the vehicle update service into toolbox models. vcpsDataToCampaignResponse
 * checks the payload, loads the shared configuration once, rejects unsupported CCS types, then
 * maps each campaign and each of its updates, passing the CCS type down so every update gets a
 * path chosen for that type. The CCS2 path is built from a configuration property, so the
 * configuration must be loaded before any update is mapped; vcpsDataToCampaignResponse loads it
 * before it maps anything. The other two public methods apply the same null checks and copy one
 * response record into a model.
 */
package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.dealer.exception.CcsTypeNotSupportedException;
import com.callemex.toolbox.dealer.model.UpdateGenerationModel;
import com.callemex.toolbox.dealer.model.VehiclePackageModel;
import com.callemex.toolbox.dealer.model.vcps.response.updategeneration.UpdateGenerationResponsePayload;
import com.callemex.toolbox.dealer.model.vcps.response.updateslist.UpdatesListResponseAttributes;
import com.callemex.toolbox.dealer.model.vcps.response.updateslist.UpdatesListResponseCampaign;
import com.callemex.toolbox.dealer.model.vcps.response.updateslist.UpdatesListResponsePayload;
import com.callemex.toolbox.dealer.model.vcps.response.updateslist.UpdatesListResponseUpdate;
import com.callemex.toolbox.dealer.model.vcps.response.vehiclepackages.VehiclePackagesResponsePayload;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.avnext.Campaign;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.avnext.Update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Vcps utils.
 */
public class VcpsUtils {

	private static final Logger logger = LoggerFactory.getLogger(VcpsUtils.class);
	/**
	 * Stays null until the first load and is then reused by every later call; after an IOException
	 * the empty object remains, so the load is not retried and property lookups return null.
	 */
	private static Properties configProperties = null;
	
	// Pattern values for CCS "full" packages:
	// Use full path for ccs2
	// Use fix update path for ccs1
	private static String FULL_SW = "FULL_SW"; 
	/**
	 * Appended to the update id to form the archive name in CCS2 paths.
	 */
	private static String ZIP_EXTENSION = ".zip";
	
	/**
	 * CCS types above this value are rejected; 1 and 2 pass, but only 2 gets a path built here.
	 */
	private static final int MAX_SUPPORTED_CCSTYPE = 2;
	
	/**
	 * Instantiates a new Vcps utils.
	 */
	private VcpsUtils() {
		// Throwing, rather than only being private, means no instance is ever created, even
		// through reflection.
		throw new UnsupportedOperationException();
	}

	private static void loadConfigProperties() {
		// The null check makes the load happen once; later calls keep the already loaded
		// properties.
		if (configProperties == null) {
			configProperties = new Properties();
			try {
				configProperties.load(VcpsUtils.class.getClassLoader().getResourceAsStream("config/config.properties"));
			} catch (IOException e) {
				logger.error("Unable to open configuration file ex : {}", e);
			}
		}
	}
	
	/**
	 * Vcps data to campaign response.
	 *
	 * @param vcpsPayload the vcps payload
	 * @return the campaign response
	 * @throws TechnicalException the technical exception
	 * @throws CcsTypeNotSupportedException if the ccs type is above the supported maximum
	 */
	public static CampaignResponse vcpsDataToCampaignResponse(UpdatesListResponsePayload vcpsPayload) throws TechnicalException, CcsTypeNotSupportedException  {
		
		// A missing data block or attributes block is reported as a TechnicalException with code
		// 0.
		if(vcpsPayload.getData() == null || vcpsPayload.getData().getAttributes() == null) {
			logger.error("null response attributes");
			throw new TechnicalException(0);
		}
		
		// Must run before the campaign mapping below, because rboxPathByCcsType reads
		// configProperties.
		loadConfigProperties();
		
		UpdatesListResponseAttributes vcpsAttributesUpdateListResponse = vcpsPayload.getData().getAttributes();
		
		int ccsType = vcpsAttributesUpdateListResponse.getCcsType();
		
		// For example, ccsType 3 throws, with 3 recorded on the exception; ccsType 2 continues.
		if(vcpsAttributesUpdateListResponse.getCcsType() > MAX_SUPPORTED_CCSTYPE) {
			CcsTypeNotSupportedException exception = new CcsTypeNotSupportedException();
			exception.setCcsType(vcpsAttributesUpdateListResponse.getCcsType());
			throw exception;
		}
		
		CampaignResponse result = new CampaignResponse();
		result.setVin(vcpsAttributesUpdateListResponse.getVin());
		
		List<Campaign> listOfCampaign = new ArrayList<>();
		
		// When the service sends no campaign list, setCampaigns is never called, so the campaigns
		// stay at whatever CampaignResponse holds by default rather than an empty list.
		if (vcpsAttributesUpdateListResponse.getUpdateCampaigns() != null) {
			vcpsAttributesUpdateListResponse.getUpdateCampaigns().forEach(campaign -> listOfCampaign.add(vcpsUpdateCampaignToCampaign(campaign, ccsType)));
			result.setCampaigns(listOfCampaign);
		}
		
		return result;
	}
	
	/**
	 * Same null checks as above; the id comes from the data level, the other values from its
	 * attributes.
	 */
	public static UpdateGenerationModel vcpsDataToUpdateGenerationModel(UpdateGenerationResponsePayload payload) throws TechnicalException {
		
		if (payload.getData() == null || payload.getData().getAttributes() == null) {
            logger.error("null response attributes");
            throw new TechnicalException(0);
        }
		
		return new UpdateGenerationModel(
                payload.getData().getAttributes().getVin(),
                payload.getData().getAttributes().getCallerType(),
                payload.getData().getId(),
                payload.getData().getAttributes().getGenerationTime()
        );
		
	}
	
	/**
	 * Copies the VIN, download URL and message from the attributes after the same null checks.
	 */
	public static VehiclePackageModel vcpsDataToVehiclePackageModel(VehiclePackagesResponsePayload payload) throws TechnicalException {
		
		if (payload.getData() == null || payload.getData().getAttributes() == null) {
            logger.error("null response attributes");
            throw new TechnicalException(0);
        }
		
		return new VehiclePackageModel(
                payload.getData().getAttributes().getVin(),
                payload.getData().getAttributes().getDownloadUrl(),
                payload.getData().getAttributes().getMessage()
        );
		
	}
	
	private static Campaign vcpsUpdateCampaignToCampaign(UpdatesListResponseCampaign vcpsUpdateCampaign, int ccsType) {
		Campaign result = new Campaign();
		
		result.setId(vcpsUpdateCampaign.getCampaignId());
		result.setName(vcpsUpdateCampaign.getCampaignName());
		result.setCcsType(ccsType);
		
		List<Update> listOfUpdate = new ArrayList<>();
		
		// As with campaigns, a null update list leaves the updates unset instead of empty.
		if (vcpsUpdateCampaign.getUpdates() != null) {
			vcpsUpdateCampaign.getUpdates().forEach(vcpsUpdate -> listOfUpdate.add(vcpsUpdateToUpdate(vcpsUpdate, ccsType)));
			result.setUpdates(listOfUpdate);
		}
		return result;
	}
	
	private static Update vcpsUpdateToUpdate(UpdatesListResponseUpdate vcpsUpdate, int ccsType) {
		Update response = new Update();
		response.setUpdateId(vcpsUpdate.getUpdateId());
		response.setName(vcpsUpdate.getUpdateName());
		response.setReleaseNote(vcpsUpdate.getUpdateReleaseNote());
		response.setReleaseDate(vcpsUpdate.getUpdateReleaseDate());
		response.setSize(vcpsUpdate.getUpdateSize());
		response.setPriority(vcpsUpdate.getUpdatePriority());
		response.setUpdateTime(vcpsUpdate.getUpdateInstallationTime());

		response.setRboxPath(rboxPathByCcsType(vcpsUpdate, ccsType));

		return response;
	}

	private static String rboxPathByCcsType(UpdatesListResponseUpdate vcpsUpdate, int ccsType) {
		// For CCS2 the path is rebuilt from configuration: property value "repo" and update id
		// "U1" give "repo/FULL_SW/U1.zip". Any other type keeps the path the service sent.
		if(ccsType == 2) {
			String rboxPath = configProperties.getProperty("rbox.environment.repository.ccs2");
			rboxPath = rboxPath + "/" + FULL_SW + "/" + vcpsUpdate.getUpdateId() + ZIP_EXTENSION;

			logger.debug("CCS2 rboxPath : " + rboxPath);

			return rboxPath;
		}
		return vcpsUpdate.getUpdatePath();
	}
}
