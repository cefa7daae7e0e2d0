/*
 * Contract for reading archives whose format is given as a 7-Zip-JBinding ArchiveFormat: listing
 * entries, summing their sizes, and extracting all or one entry. Failures are reported as
 * ToolboxException, and the extraction methods take a ProcessProgression and Properties for
 * progress reporting.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.util.List;
import java.util.Properties;

import net.sf.sevenzipjbinding.ArchiveFormat;

public interface IArchiveService {

    public List<String> getArchiveListOfFiles(String archivePath, ArchiveFormat format) throws ToolboxException;

    public long getArchiveFilesTotalSize(String archivePath, ArchiveFormat format) throws ToolboxException;

    /**
     * Extracts the whole archive into destinationDirectory.
     */
    public void extractArchiveWithMonitoring(final String archivePath, final File destinationDirectory, final ArchiveFormat format,
                                             final ProcessProgression processProgression, final Properties properties) throws ToolboxException;

    /**
     * Unlike the other methods this takes no ArchiveFormat, and it extracts only the named entry
     * to destinationFile.
     */
    public void extractSpecificFileFromArchive(final String archivePath, final File destinationFile, final ProcessProgression processProgression, final Properties properties,
                                           final String fileNameToExtract) throws ToolboxException;
}
