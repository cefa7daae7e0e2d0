/*
 * Contract for the Okta login driven from a JavaFX Scene, which returns an OktaTokenBean. It also
 * gives a physical token certificate alias and an availability check.
 */
package com.callemex.toolbox.dealer.service;

import com.callemex.toolbox.dealer.model.OktaTokenBean;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import javafx.scene.Scene;

public interface IAuthenticationOktaService {

    OktaTokenBean performOktaAuthentication(Scene mainScene) throws ToolboxException;

    String getPhysicalTokenCertificatAliase() throws ToolboxException;

    boolean isServiceAvailable();
}
