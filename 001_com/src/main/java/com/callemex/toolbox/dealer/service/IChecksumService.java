/*
 * Contract for computing file checksums as strings, plain or with progress reporting, and for a
 * checksum over an in-memory byte array.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.ProcessProgression;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public interface IChecksumService {
    String getChecksumOfFile(final File file) throws IOException;
    String getChecksumOfFileWithProcessProgression(final File file, final ProcessProgression processProgression, final Properties properties) throws IOException;

    /**
     * Works on a byte array already in memory rather than on a File, and declares no checked
     * exception.
     */
    String getIsoFileChecksum(final byte[] dbcSw);
}
