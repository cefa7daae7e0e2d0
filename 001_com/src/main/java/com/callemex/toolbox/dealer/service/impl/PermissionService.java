/*
 * Reports the current user's roles as a one-element list holding the role selected on the current
 * identity-provider token held by the Context singleton.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IPermissionService;
import com.callemex.toolbox.dealer.service.ISettingsService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PermissionService extends AbstractService implements IPermissionService {


	@Inject
	public PermissionService(ISettingsService settingsService) {
		this.settingsService = settingsService;
	}



	@Override
	public List<OktaRole> getCurrentUserListOfRoles() {
		logger.info("Requesting selected role for current user");
		List<OktaRole> listOfRoles = new ArrayList<>();
		// The list holds only the selected role; if getSelectedRole returns null, the list holds a
		// single null.
		OktaRole oktaRole = Context.getInstance().currentTokenIdp().getSelectedRole();
		logger.info("User has {} role", oktaRole);
		listOfRoles.add(oktaRole);
		return listOfRoles;
	}


}
