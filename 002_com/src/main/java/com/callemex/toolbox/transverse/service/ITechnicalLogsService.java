package com.callemex.toolbox.transverse.service;

import java.io.File;

/**
 * Interface of TechnicalLogsService.
 *
 */
@FunctionalInterface
public interface ITechnicalLogsService {

    /**
     * Purge logs.
     *
     * @param logsDirectory
     *            the logs directory
     * @param purgeRetentionPeriodDays
     *            the purge retention period in Days.
     */
    void purgeLogs(File logsDirectory, long purgeRetentionPeriodDays);

}
