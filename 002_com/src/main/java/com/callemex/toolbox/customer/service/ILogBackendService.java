package com.callemex.toolbox.customer.service;

import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;

/**
 * Service interface for sending log entries to the backend server.
 *
 */
@FunctionalInterface
public interface ILogBackendService {

    /**
     * Sends a single log entry to the backend server.
     *
     * @param log the log entry to send
     */
    void sendLog(PayloadLog log);
}
