package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.customer.model.ChecksumFileKey;
import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.util.Pair;

/**
 * Service interface for computing checksums of files or byte arrays
 * and for handling checksum MD5 files.
 * <p>
 * Provides methods to compute checksums and to load/write checksum files.
 * </p>
 *
 */
public interface IChecksumService {

    /**
     * Computes the checksum of a file using the specified algorithm.
     *
     * @param file         the file to checksum
     * @param algorithm    the checksum algorithm to use
     * @return the checksum
     * @throws IOException if an I/O error occurs
     */
    String getChecksumOfFile(File file, ChecksumAlgorithm algorithm) throws IOException;

    /**
     * Computes the checksum of a byte array using the specified algorithm.
     *
     * @param bytes      the byte array to checksum
     * @param algorithm  the checksum algorithm to use
     * @return the checksum
     */
    String getChecksumOfBytes(byte[] bytes, ChecksumAlgorithm algorithm);

    /**
     * Loads a checksum MD5 file and returns the list of checksum entries.
     *
     * @param folder      the folder containing the checksum file
     * @param type        the checksum file key
     * @return a list of pairs of checksum entries
     * @throws IOException        if an I/O error occurs
     * @throws TechnicalException if a technical error occurs
     */
    List<Pair<String, String>> loadChecksumMD5File(File folder, ChecksumFileKey type) throws IOException, TechnicalException;

    /**
     * Writes a list of checksum entries to a checksum MD5 file.
     *
     * @param listCheckSumMD5 list of pairs of checksum entries
     * @param folder          the folder where the checksum file will be written
     * @param type            the checksum file key
     * @throws TechnicalException if a technical error occurs
     */
    void writeChecksumMD5File(List<Pair<String, String>> listCheckSumMD5, File folder, ChecksumFileKey type) throws TechnicalException;
}
