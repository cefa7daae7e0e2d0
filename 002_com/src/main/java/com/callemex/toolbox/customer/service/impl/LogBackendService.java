/*
 * Forwards log payloads to the shared backend log service, tagged as customer logs and sent with
 * the current proxy configuration and Context. Sending happens only while the user has given
 * consent.
 */
package com.callemex.toolbox.customer.service.impl;

import com.callemex.toolbox.customer.model.Context;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.transverse.enumeration.TbxTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;
import com.callemex.toolbox.transverse.service.ILogBackendCommonService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LogBackendService extends AbstractService implements ILogBackendService {

	private ILogBackendCommonService logBackendCommonService;

	@Inject
	public LogBackendService(ISettingsService settingsService, ILogBackendCommonService logBackendCommonService) {
		this.settingsService = settingsService;
		this.logBackendCommonService = logBackendCommonService;
	}

	@Override
	public void sendLog(PayloadLog payload) {	    
		try {
			// Consent is read again on every call, so a change in settings applies from the next
			// log onward.
			if (settingsService.getUserConsent()) {			
			logBackendCommonService.sendLog(payload,
					TbxTypeEnum.CUSTOMER.getValue(),
					this.getProxyConfig(),
					Context.getInstance());
			}
		} catch (TechnicalException e) {
			// A failure is logged locally and swallowed, so sending a log never makes the caller's
			// operation fail through a TechnicalException.
			logger.error("Error sending logs to the  event hub backend. Exception", e);
		}
	}
}
