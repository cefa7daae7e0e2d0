/*
 * Runs the interactive Okta sign-in on the given JavaFX scene through the injected Okta service,
 * then turns the returned token bean into an OktaTokenModel. It stores the bean's certificate
 * alias and that token in the shared Context singleton, where later calls read them. The token is
 * keyed by the first favourite country from the settings service.
 */
package com.callemex.toolbox.dealer.service.impl;

import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.OktaTokenBean;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.IAuthenticationOktaService;
import com.callemex.toolbox.dealer.service.IAuthenticationService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import javafx.scene.Scene;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationService extends AbstractService implements IAuthenticationService {

	private IAuthenticationOktaService oktaAuthenticationService;

	/**
	 * The settingsService field assigned here is inherited from AbstractService; storing it is
	 * what makes the call to getFirstFavouriteCountry work later.
	 */
	@Inject
	public AuthenticationService(IAuthenticationOktaService oktaAuthenticationService,ISettingsService settingsService) {
		this.oktaAuthenticationService = oktaAuthenticationService;
		this.settingsService = settingsService;
	}

	@Override
	public OktaTokenModel oktaAndVcpsAuthenticate(Scene primaryScene, String countryCode) throws ToolboxException {
		logger.info("Starting authentication ...");
		logger.info("Requestion access_token on IDP");
		logger.info("[STEP 1/1] Requesting IDP code, then token ..");
		
		// Any ToolboxException from the Okta flow propagates before anything is written to
		// Context, so a failed sign-in leaves the stored token and alias as they were.
		OktaTokenBean oktaTokenBean = oktaAuthenticationService.performOktaAuthentication(primaryScene);
		logger.info("[STEP 2/2] Save token that will be used by VCPS");
		
		// Only the access token, its expiration time and its type are kept in the returned model;
		// the other fields of the bean, apart from the certificate alias, are not carried over.
		OktaTokenModel accessToken = new OktaTokenModel(oktaTokenBean.getIdpAccessToken(),oktaTokenBean.getExpirationTime(), oktaTokenBean.getTokenType());
		
		// Keep the certificate alias from the token bean in the context
		Context.getInstance().setCerticatAliase(oktaTokenBean.getCertAliase());
		
		// The token is stored under the first favourite country
		Context.getInstance().addOktaTokenModel(settingsService.getFirstFavouriteCountry(), accessToken);

		logger.info("Authentication success !");
		return accessToken;
	}
}
