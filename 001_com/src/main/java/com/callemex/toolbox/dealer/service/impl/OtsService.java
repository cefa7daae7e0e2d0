/*
 * Loads the OTS file list from a product catalog fetched through the rbox service, parses each
 * file name into an OtsBean and caches the still-valid ones in the Context singleton. Each lookup
 * method first calls buildOtsObjectContext, which fetches only while the cached list is empty,
 * then filters that cached list: criteria codes by OTS number, vehicle models by number and
 * criteria code, and full beans by all three, with the newest validity date first.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.OtsBean;
import com.callemex.toolbox.dealer.model.rbox.Catalog;
import com.callemex.toolbox.dealer.model.rbox.FileCatag;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IOtsService;
import com.callemex.toolbox.dealer.service.rbox.IRboxService;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class OtsService extends AbstractService implements IOtsService {

	/**
	 * Format of the last name segment: 20991231 parses as that day at midnight.
	 */
	private static final String PATTERN_DATE = "yyyyMMdd";

	/**
	 * File names must split on this into exactly four parts: number, criteria code, vehicle model
	 * and date.
	 */
	private static final String OTS_SEPARATOR = "_";
	private IRboxService rboxService;


	@Inject
	public OtsService(IRboxService rboxService) {
		this.rboxService = rboxService;
	}

	@Override
	public void buildOtsObjectContext() throws ToolboxException {
		// A never-loaded list and a list loaded with no valid files are both empty, so either case
		// fetches the catalog again.
		if (Context.getInstance().getLstCatalogOts().isEmpty()) {
			try {
				logger.info("[buildOtsObjectContext] Reload list OTS from protoductcatlog");
				Catalog catalog = rboxService.getProductCatalog(getConfig().getProperty("rbox.environment.repository.ots"));
				// Only a catalog with a product item and a file list replaces the cache; otherwise
				// the cache keeps its previous contents.
				if (catalog != null && catalog.getProductList().getProductItem() != null && catalog.getProductList().getProductItem().getFileList() != null) {
					Context.getInstance().setLstCatalogOts(extractedOts(catalog));
				}

			} catch (Exception e) {
				// Any failure, including an unparseable date segment from extractedOts, is logged
				// and rethrown as a ToolboxException carrying a message key.
				logger.error("[buildOtsObjectContext] Error when Reload list OTS from protoductcatlog : {} ", e);
				throw new ToolboxException("screen.updatelist.ots.error.productcatalog");
			}

		}
	}

	/**
	 * A name such as 123_AB_MODEL_20991231.zip gives number 123, criteria code AB, model MODEL,
	 * and a date parsed from 20991231 once .zip is stripped.
	 */
	private List<OtsBean> extractedOts(Catalog catalog) throws ParseException {
		DateFormat dateFormat = new SimpleDateFormat(PATTERN_DATE);
		// today holds the current time, and a file dated today parses to midnight, which is before
		// now, so only dates strictly after today are kept.
		Date today = new Date();
		List<OtsBean> lstCatalogOts = new ArrayList<>();
		for (FileCatag file : catalog.getProductList().getProductItem().getFileList().getFile()) {
			logger.info("[extractedOts] Extract OTS filename from productcalog. filename : {}", file.getFilename());
			if (StringUtils.isNotBlank(file.getFilename())) {
				String[] tabOts = file.getFilename().split(OTS_SEPARATOR);
				// Names with any other part count are skipped silently, but one bad date segment
				// throws and aborts the whole extraction.
				if (tabOts.length == 4) {
					Date validityDate = dateFormat.parse(tabOts[3].replace(".zip", ""));
					if (validityDate.after(today)) {
						OtsBean ots = new OtsBean();
						ots.setFilename(file.getFilename());
						ots.setNumOTS(tabOts[0]);
						ots.setVehicleModel(tabOts[2]);
						ots.setCriteriaCode(tabOts[1]);
						ots.setValidityDate(validityDate);
						lstCatalogOts.add(ots);
					}
				}
			}
		}
		logger.info("[extractedOts] list ots file size : {}", lstCatalogOts.size());
		return lstCatalogOts;
	}

	@Override
	public Set<String> getListCriteriaCode(String numOTS) throws ToolboxException {
		Set<String> criteriaCodes = new HashSet<>();
		buildOtsObjectContext();
		// The cache is loaded before this check, so a blank number still triggers a fetch and then
		// returns an empty set.
		if (StringUtils.isNoneBlank(numOTS)) {
			criteriaCodes = Context.getInstance().getLstCatalogOts().stream().filter(o -> numOTS.equals(o.getNumOTS())).map(OtsBean::getCriteriaCode)
					.collect(Collectors.toSet());
		}
		return criteriaCodes;
	}

	@Override
	public Set<String> getListVehicleModel(String numOTS, String criteriaCode) throws ToolboxException {
		Set<String> vehicleModel = new HashSet<>();
		buildOtsObjectContext();
		if (StringUtils.isNoneBlank(numOTS) && StringUtils.isNoneBlank(criteriaCode)) {
			// The OTS number must match exactly, while the criteria code is compared ignoring
			// case.
			vehicleModel = Context.getInstance().getLstCatalogOts().stream()
					.filter(o -> numOTS.equals(o.getNumOTS()) && criteriaCode.equalsIgnoreCase(o.getCriteriaCode())).map(OtsBean::getVehicleModel)
					.collect(Collectors.toSet());
		}
		return vehicleModel;
	}


	@Override
	public List<OtsBean> getListOts(String numOTS, String criteriaCode, String vehicleModel) throws ToolboxException {
		List<OtsBean> lstOts = new ArrayList<>();
		buildOtsObjectContext();
		if (StringUtils.isNoneBlank(numOTS) && StringUtils.isNoneBlank(criteriaCode) && StringUtils.isNoneBlank(vehicleModel)) {
			// The comparator puts o2 before o1, so the list is ordered latest validity date first.
			lstOts = Context.getInstance().getLstCatalogOts().stream()
					.filter(o -> numOTS.equals(o.getNumOTS()) && criteriaCode.equalsIgnoreCase(o.getCriteriaCode()) && vehicleModel.equalsIgnoreCase(o.getVehicleModel()))
					.sorted((o1, o2) -> o2.getValidityDate().compareTo(o1.getValidityDate())).collect(Collectors.toList());
		}
		return lstOts;
	}



}
