/*
 * Holds one IMS access token as it was issued: its type, token string and expiry instant, plus a
 * user id that is filled in later through setUserId. The Authorization header value, the expiry
 * check and the expiry Calendar are all derived from these fields on each call.
 */
package com.adobe.scc.impl;

import com.adobe.scc.spi.IMSToken;

import java.util.Calendar;

/**
 * An IMS access token
 */
public class IMSTokenImpl implements IMSToken {

    private final TokenType tokenType;
    private final String accessToken;
    private final long expirationTimeMs;
    /**
     * This is the only mutable field. It stays null until setUserId is called, because the
     * constructor does not take a user id.
     */
    private String userId;

    /**
     * Constructor
     *
     * @param tokenType token type
     * @param accessToken access token
     * @param expirationTimeMs expiration time in ms since the epoch
     */
    public IMSTokenImpl(TokenType tokenType, String accessToken,
            long expirationTimeMs) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.expirationTimeMs = expirationTimeMs;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public TokenType getTokenType() {
        return tokenType;
    }

    @Override
    public Calendar getExpirationDate() {
        // A new Calendar is built on each call, so a caller that changes the returned object does
        // not affect the token.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(expirationTimeMs);
        return cal;
    }

    @Override
    public boolean hasExpired() {
        // Expiry is inclusive: with expirationTimeMs 1000 and a current time of 1000, the token
        // already counts as expired.
        return System.currentTimeMillis() >= expirationTimeMs;
    }

    @Override
    public String getAuthorizationHeaderValue() {
        // The value is the type string, one space, then the token; a type whose getType() is
        // "Bearer" with token "abc" gives "Bearer abc".
        return tokenType.getType() + " " + accessToken;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
