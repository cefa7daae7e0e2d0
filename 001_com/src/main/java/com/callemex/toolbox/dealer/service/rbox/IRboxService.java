/*
 * Declares the operations of an Rbox service: checking whether a service URL or a product file is
 * reachable, loading a product catalog and reading checksums from it, getting a file size without
 * downloading it, resolving cloud URLs, and reporting the cloud profile and credentials.
 */
package com.callemex.toolbox.dealer.service.rbox;

import com.callemex.toolbox.dealer.model.rbox.Catalog;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import org.apache.http.client.CredentialsProvider;

/**
 * The Interface IRboxService.
 *
 */
public interface IRboxService {


	boolean isFileAvailable(String urlFile,String product,boolean isRAServer) throws ToolboxException;
	
	boolean isServiceAvailable(final String rboxServiceUrl) throws ToolboxException;
	
	String getChecksumFromProductCatalog(final String fileToFind, final int i) throws ToolboxException;
	
	boolean isProfileDtbCloud();
	
	@Deprecated
	CredentialsProvider getRboxCredentials();
	
	Catalog getProductCatalog(final String product) throws ToolboxException;
	
	long getFileSizeWithoutDownload(final String urlFile) throws ToolboxException ;
	
	String getUrlFromRboxCloud(String locationUrl) throws ToolboxException ;
	
}
