/*
 * Resolves which backend region to use for a vehicle's update requests, then delegates the request
 * to the BFF service with that region. For a VIN, a region stored in the VIN history is used
 * directly with a single call. Otherwise both lookup methods try the preferred regions for the
 * system country in order until one returns a non-null response, then record that region in the
 * VIN history and in the shared Context map. requestMapPackages reads the region back from that
 * Context map, so it depends on an earlier updates lookup having stored a region for the same VIN.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.exception.BffException;
import com.callemex.toolbox.customer.exception.VinNotFoundException;
import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.model.RegionEnum;
import com.callemex.toolbox.customer.model.avnext.UpdateFile;
import com.callemex.toolbox.customer.service.IBffGeneriqueService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.utils.RegionalizationUtils;
import com.callemex.toolbox.customer.utils.SystemUtils;
import com.callemex.toolbox.transverse.exception.ProxyAuthenticationException;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.avnext.CampaignResponse;
import com.callemex.toolbox.transverse.model.xml.VinHistoryModel;
import com.callemex.toolbox.transverse.service.IVinHistoryService;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

@Singleton
public class RegionalizationGeneriqueService extends AbstractService implements IRegionalizationGeneriqueService{
	
	/**
	 * Performs the region-specific backend calls; this class only decides which region to pass.
	 */
	private IBffGeneriqueService bffGeneriqueService;
	/**
	 * Read to find an already known region for a VIN, and written after a probe succeeds so later
	 * lookups need only one call.
	 */
	private IVinHistoryService vinHistoryService;
	
	/**
	 * Computed once when the class loads and upper-cased with the English locale, so the result
	 * does not depend on the default locale. Both probing methods use it to pick the preferred
	 * region list.
	 */
	private static final String USER_SYSTEM_COUNTRY_CODE = StringUtils.upperCase(SystemUtils.getSystemCountryCode(), Locale.ENGLISH);
	
	@Inject
	public RegionalizationGeneriqueService(IBffGeneriqueService bffGeneriqueService,
			IVinHistoryService vinHistoryService) {
		
		this.bffGeneriqueService = bffGeneriqueService;
		this.vinHistoryService = vinHistoryService;
	}
	

	/**
	 * With a known region, a VinNotFoundException becomes a TechnicalException with code 1 and no
	 * other region is tried. Without one, the regions are probed in order; if all return null, or
	 * the list is empty, nothing is recorded and null is returned.
	 */
	@Override
	public CampaignResponse getUpdatesByVin(String vin, String languageCode) throws TechnicalException, ProxyAuthenticationException, BffException {
		logger.info("Requesting updates by VIN");
		
		CampaignResponse response;
		
		//Get region from VIN History
		RegionEnum regionFromHistory = getRegionFromVinHistory(vin);
		
		//If the VIN Region is known and recorded, only one request is needed
		if(regionFromHistory != null) {
			logger.info("Found region from history");
			
			try {
				//Save VIN in context
				Context.getInstance().getMapOfVinWithRegion().put(vin, regionFromHistory);
				response = bffGeneriqueService.getUpdatesByVin(vin, languageCode, regionFromHistory);
				
				return response;
			} catch(VinNotFoundException e) {
				String logMsg = "Vin Unknown exception " + e.getMessage();
				logger.error(logMsg);
				throw new TechnicalException(1, e.getMessage());
			}
		}
		
		//If we don't know the region
		int index = 0;
		boolean success = false;
		
		//Get list of regions to check (based on user's location)
		List<RegionEnum> listOfPreferredRegion = RegionalizationUtils.getListOfPreferredRegionForCountryCode(USER_SYSTEM_COUNTRY_CODE);
		logger.debug("List of preferred region size : {}", listOfPreferredRegion.size());
		
		//Start with null response
		response = null;
		RegionEnum regionToCheck = null;
		
		// A null response counts as a failure without an exception and moves on to the next
		// region; the first non-null response ends the loop.
		while(!success && index < listOfPreferredRegion.size()) {
			try {
				logger.info("New request attempt ({}/{}) ...", index+1, listOfPreferredRegion.size());
				
				//Set region from preferred region list
				regionToCheck = listOfPreferredRegion.get(index);
				logger.debug("Trying with {} region", regionToCheck);
				
				//Get response
				response = bffGeneriqueService.getUpdatesByVin(vin, languageCode, regionToCheck);
				success = (response != null);
				logger.debug("Request response : {}", success);
				
			} catch (VinNotFoundException e) {
				logger.error("VIN not found ! : ", e);
				
				//If all requests have been sent, throw exception to caller
				if(index >= listOfPreferredRegion.size()-1)
				throw new TechnicalException(1, e.getMessage(), null);
			}
			finally {
				// Runs even when the exception above is thrown, so each attempt, failed or not,
				// advances to the next region.
				index++;
			}
		}
		
		//If response is OK, save region in VIN history
		if(success) {
			logger.debug("Response was successfull on {} region. Saving.", regionToCheck);
			// The region is stored as regionToCheck.toString() and later read back with
			// RegionEnum.valueOf, so this round trip relies on toString giving the constant's
			// name.
			VinHistoryModel vinToUpdate = new VinHistoryModel(vin, regionToCheck.toString());
			vinHistoryService.updateVin(vinToUpdate);	
			
			//Save VIN in context
			Context.getInstance().getMapOfVinWithRegion().put(vin, regionToCheck);
		}
		
		return response;
	}

	/**
	 * Probes the regions the same way as the VIN path but skips the history lookup, since the
	 * history is matched by VIN and only a fingerprint is known here.
	 */
	@Override
	public CampaignResponse getUpdatesByFingerPrint(String fingerPrint, String languageCode)
			throws TechnicalException, ProxyAuthenticationException, BffException {
		
		logger.info("Requesting updates by fingerprint");
		
		int index = 0;
		boolean success = false;
		
		//Get list of regions to check (based on user's location)
		List<RegionEnum> listOfPreferredRegion = RegionalizationUtils.getListOfPreferredRegionForCountryCode(USER_SYSTEM_COUNTRY_CODE);
		logger.debug("List of preferred region size : {}", listOfPreferredRegion.size());
		
		//Start with null response
		CampaignResponse response = null;
		RegionEnum regionToCheck = null;
		
		while(!success && index < listOfPreferredRegion.size()) {
			try {
				logger.info("New request attempt ({}/{}) ...", index+1, listOfPreferredRegion.size());
				
				//Set region from preferred region list
				regionToCheck = listOfPreferredRegion.get(index);
				logger.debug("Trying with {} region", regionToCheck);
				
				//Get response
				response = bffGeneriqueService.getUpdatesByFingerPrint(fingerPrint, languageCode, regionToCheck);
				success = (response != null);
				logger.debug("Request response : {}", success);
				
			} catch (VinNotFoundException e) {
				logger.error("VIN not found : ", e);
				
				//If all requests have been sent, throw exception to caller
				if(index >= listOfPreferredRegion.size()-1)
				throw new TechnicalException(1, e.getMessage(), null);
			}
			finally {
				index++;
			}
		}
		
		//If response is OK, save region in VIN history
		if(success) {
			logger.debug("Response was successfull on {} region. Saving.", regionToCheck);
			// The history entry is keyed by the VIN taken from the response, because the
			// fingerprint alone does not give the VIN.
			VinHistoryModel vinToUpdate = new VinHistoryModel(response.getVin(), regionToCheck.toString());
			vinHistoryService.updateVin(vinToUpdate);
			
			//Save VIN in context
			Context.getInstance().getMapOfVinWithRegion().put(response.getVin(), regionToCheck);
			// The region is stored under both the response VIN and the fingerprint, so later
			// context lookups by either key find it.
			Context.getInstance().getMapOfVinWithRegion().put(fingerPrint, regionToCheck);
		}
		
		return response;
	}

	
	/**
	 * Sends no probe of its own: it passes whatever region the Context map holds for this VIN, as
	 * stored by an earlier updates lookup.
	 */
	@Override
	public List<UpdateFile> requestMapPackages(String vin, List<String> updatesIds)
			throws TechnicalException, ProxyAuthenticationException, BffException {
		logger.info("Requesting map packages");
		logger.debug("Using saved region for {} : {}", vin, Context.getInstance().getMapOfVinWithRegion().get(vin));
		return bffGeneriqueService.requestMapPackages(vin, updatesIds, Context.getInstance().getMapOfVinWithRegion().get(vin));
	}
	

	/**
	 * Scans the whole history list and returns the first entry whose VIN matches ignoring case and
	 * whose country code is not blank; entries with a blank code are skipped. An empty list or no
	 * match gives null, and a stored code that is not a RegionEnum constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	private RegionEnum getRegionFromVinHistory(String vin) {
		List<VinHistoryModel> vinHistoryList = vinHistoryService.getListOfVin();
		
		if(!vinHistoryList.isEmpty()) {
			logger.debug("VIN history list is not empty");
			
			for(VinHistoryModel vinHistoryModel : vinHistoryList) {
				if(vinHistoryModel.getVin().equalsIgnoreCase(vin) && StringUtils.isNotBlank(vinHistoryModel.getCountryCode())) {
					logger.debug("{} is present in VIN history. Using associated region code : {}", vin, vinHistoryModel.getCountryCode());
					return RegionEnum.valueOf(StringUtils.upperCase(vinHistoryModel.getCountryCode(), Locale.ENGLISH));
				}
			}
		}
		return null;
	}
}
