/*
 * Contract for one call that runs Okta and VCPS authentication for a sub-path, using a JavaFX
 * Scene.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import javafx.scene.Scene;

public interface IAuthenticationService {

    OktaTokenModel oktaAndVcpsAuthenticate(Scene mainScene, String subPath) throws ToolboxException;
}
