package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.model.FileExtractionReport;
import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Interface for services that handle the uncompressing/extraction of archive files.
 */
public interface IUncompressService {

    /**
     * Extracts a specific file from a tar archive to a destination directory.
     *
     * @param fileNameToExtract the name of the file to extract
     * @param TarFileToUncompress the tar archive file
     * @param destinationDirectory the directory to extract the file to
     * @return the extracted file
     * @throws FileNotFoundException if the file is not found
     * @throws TechnicalException if extraction fails
     */
    File extractSpecificFileFromTar(String fileNameToExtract, File TarFileToUncompress, File destinationDirectory) throws FileNotFoundException, TechnicalException;

    /**
     * Uncompresses a tar file to a destination directory, with progress updates.
     *
     * @param TarFileToUncompress the tar archive file
     * @param destinationDirectory the directory to extract contents to
     * @param progress process progression handler for UI updates
     * @param properties additional uncompression options
     * @return the path of the extracted content
     * @throws FileNotFoundException if the file is not found
     * @throws TechnicalException if uncompression fails
     */
    String uncompressTarFile(File TarFileToUncompress, String destinationDirectory, ProcessProgression progress, Properties properties) throws FileNotFoundException, TechnicalException;

    /**
     * Uncompresses an ISO file to a destination directory.
     *
     * @param isoFileToUncompress the ISO archive file
     * @param destinationDirectory the directory to extract contents to
     * @param progress process progression handler for UI updates
     * @param properties additional uncompression options
     * @param fileNamesToExtract set of file names to extract
     * @return list of file extraction reports
     * @throws TechnicalException if uncompression fails
     */
    List<FileExtractionReport> uncompressIsoFile(File isoFileToUncompress, String destinationDirectory, ProcessProgression progress, Properties properties, Set<String> fileNamesToExtract) throws TechnicalException;
}
