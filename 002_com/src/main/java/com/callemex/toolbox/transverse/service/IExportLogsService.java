package com.callemex.toolbox.transverse.service;

import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.File;
import java.util.UUID;

/**
 * Service interface for exporting logs <br>
 *
 */
@FunctionalInterface
public interface IExportLogsService {

    /**
     * Export Logs files.<br>
     * For each file:<br>
     * - Copy (or copy/compress based on compress parameter) the files in a temporary folder located in workspace
     * directory of the usb device.<br>
     *
     * @param logsDirectory
     *            directory where are located the logs
     * @param targetPathDir
     *            Path of the directory where the compressed archive must be exported
     * @param fileName
     *            File name (without extension) of the archive that contains the exported logs. Ex: File name =
     *            ToolboxLogs-5000002265 > 5000002265 = vehicle VWIN
     * @param jobUid
     *            The unique identifier of the current job
     * @param compressed
     *            true if log archive shall be compressed
     * @param password
     *            - only for compression. Password to secure the archive
     * @return the archive file
     * @throws TechnicalException
     *             when error occurs when creating archive export it self
     */
    File export(File logsDirectory, File targetPathDir, String fileName, UUID jobUid, Boolean compressed,
            String password) throws TechnicalException;

}
