/*
 * Turns a caller's PayloadLog, together with configuration values and session context, into a
 * backend log payload and passes it to the event hub service on a separate thread. sendLog starts
 * a new thread on each call and returns at once. sendlogTask builds the PAR and VAR parts and the
 * PayloadBackendLog, then calls eventHubBackendService.sendLog with the proxy configuration.
 * Exceptions raised while building or sending stay in that thread and do not reach the caller.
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

@Singleton
public class LogBackendCommonService extends AbstractCommonService implements ILogBackendCommonService {

	private IEventHubBackendService eventHubBackendService;

	@Inject
	public LogBackendCommonService(IEventHubBackendService eventHubBackendService) {
		this.eventHubBackendService = eventHubBackendService;
	}

	@Override
	public void sendLog(PayloadLog payload, String tbxType, ProxyConfiguration proxyConfig, CommonContext context) {
		// A new, unpooled thread is created for every log, and the name identifies it in thread
		// dumps.
		Thread thread = new Thread("SendLogEventHubBackend") {
			@Override
			public void run() {
				sendlogTask(payload, tbxType, proxyConfig, context);
			}
		};

		thread.start();
	}

	private void sendlogTask(PayloadLog payload, String tbxType, ProxyConfiguration proxyConfig, CommonContext context) {
		// The region goes through StringUtils.upperCase, which passes null through, while toString
		// is called on the installation and session identifiers, so those must not be null.
		PAR pAR = new PAR(getConfig().getProperty("tbx.brand.enum"), tbxType, getConfig().getProperty("app.version"), StringUtils.upperCase(context.getPreferredRegion()), context.getInstallationIdentifier().toString(), context.getSessionIdentifier().toString(), context.getEntityIdentifier(), context.getTokenUsbIpn(), context.getVin());
		VAR vAR = new VAR();
		vAR.setLogDescription(payload.getLogDescription());
		vAR.setLogEventType(payload.getLogEventType().getValue());
		vAR.setLogEventSubType(payload.getLogEventSubType());

		final String logMetricUnit = payload.getLogMetricUnit();
		// A unit that is null, empty or whitespace-only is sent as null.
		if (StringUtils.isNotBlank(logMetricUnit)) {
			vAR.setLogMetricUnit(logMetricUnit);
		} else {
			vAR.setLogMetricUnit(null);
		}

		final String logMetricValue = payload.getLogMetricValue();
		if (StringUtils.isNotBlank(logMetricValue)) {
			// The value is parsed as a double and rounded to the nearest long, e.g. "12.5" gives
			// 13 and "-2.5" gives -2; non-numeric text throws NumberFormatException inside the
			// worker thread.
			vAR.setLogMetricValue(Math.round(Double.parseDouble(logMetricValue)));
		} else {
			vAR.setLogMetricValue(null);
		}

		vAR.setLogType(payload.getLogType().getValue());
		vAR.setLogService(payload.getService());

		// The event name joins the event type's string form, not the getValue() used for VAR, with
		// the subtype and a hyphen.
		PayloadBackendLog payloadIn = new PayloadBackendLog(payload.getLogType().getValue(), getConfig().getProperty("app.name"), payload.getTbxComTag().getValue(), payload.getLogEventType() + "-" + payload.getLogEventSubType(), pAR, vAR);
		eventHubBackendService.sendLog(payloadIn, proxyConfig);
	}
}
