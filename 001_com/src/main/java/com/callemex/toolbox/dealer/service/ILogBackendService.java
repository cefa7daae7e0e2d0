/*
 * Single-method contract for sending a PayloadLog to a named region; AbstractService passes the
 * preferred region from Context.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;

@FunctionalInterface
public interface ILogBackendService {

	public void sendLog(PayloadLog payloadLog, String region);
}
