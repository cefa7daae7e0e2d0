package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.customer.model.FileExtractionReport;
import com.callemex.toolbox.customer.model.ProcessProgression;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Functional interface for services that can extract archive files.
 * Implementations must provide a method to extract ISO archives recursively,
 * with progress monitoring and a set of files to extract.
 *
 */
@FunctionalInterface
public interface IArchiveService {

    /**
     * Extracts an ISO archive recursively, with progress monitoring and filtering.
     *
     * @param isoFile            the ISO file to extract
     * @param destinationPath    the output directory for extraction
     * @param progress           the process progression handler for UI updates
     * @param properties         additional extraction options
     * @param fileNamesToExtract set of file names to extract
     * @return a list of FileExtractionReport describing the extraction results
     * @throws TechnicalException if extraction fails
     */
    List<FileExtractionReport> extractIsoRecursivelyWithMonitoring(File isoFile, String destinationPath, ProcessProgression progress, Properties properties, Set<String> fileNamesToExtract) throws TechnicalException;
}
