/*
 * Contract for finding temporary directories, given a prefix or sub-directory and further path
 * elements.
 */
package com.callemex.toolbox.dealer.service;

import java.io.File;
import java.nio.file.Path;

public interface ISystemService {


  public File getTmpDirectory(String prefix, String... nameDirectories);

  public Path defaultAppDataTmpDirectory(String subDir, String... elements);
}
