/*
 * Contract for OTS lookups: build the OTS context, then search criteria codes, vehicle models and
 * OtsBean entries by search strings. Each method may throw ToolboxException.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.OtsBean;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.util.List;
import java.util.Set;

public interface IOtsService {
	
	void buildOtsObjectContext() throws ToolboxException;
	
	Set<String> getListCriteriaCode(String searchCriteriaCode) throws ToolboxException;
	
	Set<String> getListVehicleModel(String searchVehicleModel, String searchCriteriaCode) throws ToolboxException;
	
	List<OtsBean> getListOts(String searchVehicleSeries, String searchCriteriaCode, String searchOtsCode) throws ToolboxException;

}
