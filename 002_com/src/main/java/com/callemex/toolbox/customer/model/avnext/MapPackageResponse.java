package com.callemex.toolbox.customer.model.avnext;

import java.util.List;

/**
 * Answer of the BFF to a map packages request: the files to download.
 */
public class MapPackageResponse {

	/**
	 * Null until set; there is no empty default list.
	 */
	private List<UpdateFile> updateFiles;

	/**
	 * @return the updateFiles
	 */
	public List<UpdateFile> getUpdateFiles() {
		return updateFiles;
	}

	/**
	 * @param updateFiles the updateFiles to set
	 */
	public void setUpdateFiles(List<UpdateFile> updateFiles) {
		this.updateFiles = updateFiles;
	}

}
