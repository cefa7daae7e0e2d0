/*
 * Contract for tar and ISO extraction with progress reporting; failures are reported as
 * TechnicalException.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;

public interface IUncompressService {

  /**
   * Extracts one named entry from the archive passed as rarFile and writes it to destinationFile.
   */
  public File extractSpecificFileFromTar(final String fileNameToExtract, final File rarFile, final File destinationFile)
      throws FileNotFoundException, TechnicalException;

  /**
   * Returns a map of strings built while unpacking the ISO, which is checked against the given MD5
   * checksum.
   */
  public Map<String, String> uncompressIsoFile(final File inputFile, final String isoMd5Checksum,
      final ProcessProgression processProgression, final Properties properties) throws TechnicalException;

  public String uncompressTarFile(final File inputFile, final String tarMd5Checksum, final ProcessProgression processProgression, final Properties properties)
      throws TechnicalException;

  /**
   * Takes a map of strings named part along with source and destination files, and returns a File.
   */
  public File uncompressTarFileOptimized(final File tarFileSource, final File destinationFile, final Map<String, String> part,
      final ProcessProgression processProgression, final Properties config) throws FileNotFoundException, TechnicalException;

}
