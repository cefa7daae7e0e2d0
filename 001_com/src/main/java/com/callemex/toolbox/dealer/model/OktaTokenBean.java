/*
 * Holds the identity provider's tokens together with a certificate alias, a token type and a
 * lifetime measured from when the bean was built. The full constructor decodes the ID token's
 * payload and turns its "roles" array into OktaRole values, from which a selected role can later
 * be set. The empty constructor leaves every field unset, with no roles.
 */
package com.callemex.toolbox.dealer.model;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.callemex.toolbox.dealer.model.okta.OktaRole;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaTokenBean {

	private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	private String idpAccessToken;

	private String idpIdToken;

	private long expirationTime;

	private long startValidTime;

	private String certAliase;

	private String tokenType;

	private List<OktaRole> listOfRoles = new ArrayList<>();
	
	private OktaRole selectedRole = null;

	/**
	 * idpIdToken must be a well-formed JWT, because initializeRoles runs immediately; a token that
	 * cannot be decoded makes construction throw.
	 */
	public OktaTokenBean(String idpAccessToken, String certAliase, long expirationTime, String tokenType, String idpIdToken) {
		super();
		this.idpAccessToken = idpAccessToken;
		this.certAliase = certAliase;
		this.tokenType = tokenType;
		this.expirationTime = expirationTime;
		this.idpIdToken = idpIdToken;
		// The lifetime clock starts here, not from any time carried inside the token.
		startValidTime = System.currentTimeMillis();

		initializeRoles();
	}

	public OktaTokenBean() {
	}

	private void initializeRoles() {
		JsonNode jsonNode = decodeToken().get("roles");
		if (jsonNode != null && jsonNode.isArray()) {
			for (JsonNode node : jsonNode) {
				// Each entry is upper-cased and kept only if it names an OktaRole constant: "abc"
				// becomes "ABC" and is added only if such a constant exists. Unknown names are
				// skipped, and a name repeated in the claim is added twice.
				if (Arrays.stream(OktaRole.values()).anyMatch(role -> role.name().equals(StringUtils.upperCase(node.asText())))) {
					OktaRole role = OktaRole.valueOf(StringUtils.upperCase(node.asText()));
					listOfRoles.add(role);
					logger.info("Add {} to available roles", role);
				}
			}
		} else {
			logger.warn("No role found in authentication token !");
		}

	}

	private JsonNode decodeToken() {
		// Décoder le token
		DecodedJWT decodedIdToken = JWT.decode(idpIdToken);

		// Récupérer le contenu du payload (la seconde partie du token JWT)
		String base64Payload = decodedIdToken.getPayload();
		// The JWT payload is base64url-encoded, which is why the URL decoder is used rather than
		// the basic one.
		byte[] decodedBytes = Base64.getUrlDecoder().decode(base64Payload);
		String decodedPayload = new String(decodedBytes);

		// Désérialiser le payload en objet JSON
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			JsonNode jsonNode = objectMapper.readTree(decodedPayload);
			return jsonNode;
		} catch (IOException e) {
			logger.error("Error while reading decoded payload", e);
			// A payload that is not valid JSON is rethrown unchecked, so the constructor fails
			// instead of producing a bean without roles.
			throw new RuntimeException(e);
		}

	}

	public String getIdpAccessToken() {
		return idpAccessToken;
	}

	public void setIdpAccessToken(String idpAccessToken) {
		this.idpAccessToken = idpAccessToken;
	}

	public String getCertAliase() {
		return certAliase;
	}

	public void setCertAliase(String certAliase) {
		this.certAliase = certAliase;
	}

	public List<OktaRole> getListOfRoles() {
		return listOfRoles;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public long getStartValidTime() {
		return startValidTime;
	}

	public void setStartValidTime(long startValidTime) {
		this.startValidTime = startValidTime;
	}

	public boolean isAlive() {
		long currentTime = System.currentTimeMillis();

		// expirationTime is a duration in milliseconds added to startValidTime. A bean built at
		// 1,000,000 with 3,600,000 stays alive until just before 4,600,000; an empty-constructed
		// bean has both values at 0 and is never alive.
		return startValidTime + expirationTime > currentTime;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public OktaRole getSelectedRole() {
		return selectedRole;
	}

	public void setSelectedRole(OktaRole selectedRole) {
		this.selectedRole = selectedRole;
	}

	public String getIdpIdToken() {
		return idpIdToken;
	}

	public void setIdpIdToken(String idpIdToken) {
		this.idpIdToken = idpIdToken;
	}

}
