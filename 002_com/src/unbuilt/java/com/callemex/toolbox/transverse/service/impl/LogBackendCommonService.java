/*
 * Turns an application log payload into a backend log event and sends it through the injected
 * event hub service without blocking the caller. Each sendLog call starts a thread that runs
 * sendlogTask. That method builds a PAR header from configuration properties and the session
 * context, and a VAR body from the payload. It then wraps both in a PayloadBackendLog and passes
 * it, with the proxy settings, to eventHubBackendService.sendLog.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.model.CommonContext;
import com.callemex.toolbox.transverse.model.ProxyConfiguration;
import com.callemex.toolbox.transverse.model.backendhub.PAR;
import com.callemex.toolbox.transverse.model.backendhub.PayloadBackendLog;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;
import com.callemex.toolbox.transverse.model.backendhub.VAR;
import com.callemex.toolbox.transverse.service.IEventHubBackendService;
import com.callemex.toolbox.transverse.service.ILogBackendCommonService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

/**
 * Common services available for backend logs
 */
@Singleton
public class LogBackendCommonService extends AbstractCommonService implements ILogBackendCommonService {

	private IEventHubBackendService eventHubBackendService;
	
	@Inject
	public LogBackendCommonService(IEventHubBackendService eventHubBackendService) {
		this.eventHubBackendService = eventHubBackendService;
	}
	
	@Override
	public void sendLog(PayloadLog payload, String tbxType, ProxyConfiguration proxyConfig, CommonContext instance) {
		
		// Each call gets its own new thread, so sendLog returns at once and any exception raised
		// while building or sending stays in that thread instead of reaching the caller.
		Thread thread = new Thread("SendLogEventHubBackend") {
			@Override
			public void run() {
				sendlogTask(payload, tbxType, proxyConfig, instance);
			}
		};
		
		thread.start();
	}
	
	/**
	 * A log will be sent to the event hub
	 * @param payload	the content of the log
	 * @param tbxType the toolbox type
	 * @param proxyConfig the proxy configuration
	 * @param instance the common context instance
	 */
	private void sendlogTask(PayloadLog payload, String tbxType, ProxyConfiguration proxyConfig, CommonContext instance) {
		PAR pAR = new PAR(getConfig().getProperty("tbx.brand.enum"), tbxType, getConfig().getProperty("app.version"),
				StringUtils.upperCase(instance.getPreferredRegion()), 
				instance.getInstallationIdentifier().toString(),
				instance.getSessionIdentifier().toString(),
				instance.getVin());

		VAR vAR = new VAR();
		vAR.setLogDescription(payload.getLogDescription());
		vAR.setLogEventType(payload.getLogEventType().getValue());
		vAR.setLogEventSubType(payload.getLogEventSubType());

		// LogMetricUnit & LogMetricValue could be blank
		String logMetricUnit = payload.getLogMetricUnit();
		// Blank or null metric strings are stored as null, so the VAR never holds an empty unit or
		// value.
		if (StringUtils.isNotBlank(logMetricUnit)) {			
			vAR.setLogMetricUnit(logMetricUnit);
		} else {
			vAR.setLogMetricUnit(null);
		}
		String logMetricValue = payload.getLogMetricValue();
		if (StringUtils.isNotBlank(logMetricValue)) {
			// A non-blank value must be a whole decimal number; "12.5" makes Long.valueOf throw
			// NumberFormatException and ends the worker thread before anything is sent.
			vAR.setLogMetricValue(Long.valueOf(logMetricValue));
		} else {
			vAR.setLogMetricValue(null);
		}
		
		vAR.setLogType(payload.getLogType().getValue());
		vAR.setLogService(payload.getService());

		// The event name joins getLogEventType() in string form, a hyphen and the subtype, while
		// the VAR stores getLogEventType().getValue().
		PayloadBackendLog payloadIn = new PayloadBackendLog(payload.getLogType().getValue(), getConfig().getProperty("app.name"), payload.getTbxComTag().getValue(), payload.getLogEventType() + "-" + payload.getLogEventSubType(), pAR, vAR);
		eventHubBackendService.sendLog(payloadIn, proxyConfig);
	}
}
