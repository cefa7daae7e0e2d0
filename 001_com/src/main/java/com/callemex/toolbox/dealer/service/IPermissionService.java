/*
 * Single-method contract that returns the Okta roles of the current user.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.okta.OktaRole;

import java.util.List;

@FunctionalInterface
public interface IPermissionService {

  List<OktaRole> getCurrentUserListOfRoles();

}
