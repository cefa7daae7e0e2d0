/*
 * Forwards dealer-side log payloads to the shared log backend service, tagging each with the
 * dealer toolbox type, the proxy settings for logs and the current Context. A TechnicalException
 * from sending is logged and swallowed, so a failed send does not reach the caller.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.vcps.impl.AbstractWs;
import com.callemex.toolbox.transverse.enumeration.TbxTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.model.backendhub.PayloadLog;
import com.callemex.toolbox.transverse.service.ILogBackendCommonService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LogBackendService extends AbstractWs implements ILogBackendService {

	private ILogBackendCommonService logBackendCommonService;


	@Inject
	public LogBackendService(ISettingsService settingsService, ILogBackendCommonService logBackendCommonService) {
		this.settingsService = settingsService;
		this.logBackendCommonService = logBackendCommonService;
	}


	@Override
	public void sendLog(PayloadLog payload, String region) {
		try {
			// The payload goes on with the DEALER type value, proxy settings asked for on each
			// call, and the Context singleton.
			logBackendCommonService.sendLog(payload, TbxTypeEnum.DEALER.getValue(), getProxyConfigForLogs(), Context.getInstance());
		} catch (TechnicalException e) {
			// Only TechnicalException is swallowed here; any other exception type still propagates
			// to the caller.
			logger.error("Error sending logs to the  event hub backend. Exception : {}", e);
		}
	}

}
