package com.callemex.toolbox.dealer.model.okta;

/**
 * @summary The OktaTokenModel is a model class for Okta access token response
 * model.
 * 
 */
public class OktaTokenModel {

    private String accessToken;
    private long expirationTime;
    private long startValidTime;
    private String tokenType;

    /**
     * Constructor of OktaTokenModel class.
     * 
     * @param accessToken
     *            the access token string
     * @param expirationTimeSeconds
     *            the time in second before expiring of the access token
     * @param tokenType
     *            the token type of the access token
     * 
     */
    public OktaTokenModel(String accessToken, long expirationTimeSeconds, String tokenType) {
        this.accessToken = accessToken;
        // Stored in milliseconds: 3600 seconds becomes 3600000 ms, matching
        // System.currentTimeMillis in isAlive.
        this.expirationTime = expirationTimeSeconds * 1000;
        // Validity starts at construction, not at token issue, so network delay is not subtracted.
        this.startValidTime = System.currentTimeMillis();
        this.tokenType = tokenType;
    }

    /**
     * Resetting the start time extends the token's life by the same expiration span.
     */
    public void setStartValidTime(long startValidTime) {
        this.startValidTime = startValidTime;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Returns milliseconds, not the seconds passed to the constructor.
     */
    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * True only strictly before start plus expiration; at the exact boundary it counts as expired.
     */
    public boolean isAlive() {
        long currentTime = System.currentTimeMillis();
        return startValidTime + expirationTime > currentTime;
    }
}
