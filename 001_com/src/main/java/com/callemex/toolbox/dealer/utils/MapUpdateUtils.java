package com.callemex.toolbox.dealer.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapUpdateUtils {

  private static final Logger logger = LoggerFactory.getLogger(MapUpdateUtils.class.getName());

  private MapUpdateUtils() {

  }

  /**
   * Add update name prefix to the list of file to check
   * <p>
   * The Map update files are inside folder TomTomNDSFull/UPDATE_NAME/..<br />
   * The UPDATE_NAME depends on the name of the full update archive.<br />
   * 
   * @param listOfFiles List of files contained inside DETAILS_REPORT node of map update file
   * @param fullMapUpdateFile Full map update archive downloaded file
   * @return List of files to check
   */
  public static List<String> addUpdateNamePrefixToListOfFiles(List<String> listOfFiles, File fullMapUpdateFile) {

    List<String> result = new ArrayList<>();

    // The base name drops both the folder and the extension, so /x/map_v1.tar gives map_v1.
    String fullMapUpdateFilename = FilenameUtils.getBaseName(fullMapUpdateFile.getAbsolutePath());
    logger.debug("Full map update filename : {}", fullMapUpdateFilename);
    for (String filePath : listOfFiles) {
      // For example, a.nds with archive map_v1.tar becomes TomTomNDSFull/map_v1/a.nds. The
      // separators are always forward slashes.
      String fullPath = String.format("TomTomNDSFull/%s/%s", fullMapUpdateFilename, filePath);
      logger.debug("Adding {} to list of file", fullPath);
      result.add(fullPath);
    }

    return result;
  }
}
