/*
 * Declares read access to an access token: its type, expiry date, expiry check, owning user id and
 * a ready value for an Authorization header.
 */
package com.adobe.scc.spi;

import java.util.Calendar;

public interface IMSToken {

    enum TokenType {
        BEARER("Bearer");

        String type;

        TokenType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    String getAccessToken();

    TokenType getTokenType();

    Calendar getExpirationDate();

    boolean hasExpired();

    String getAuthorizationHeaderValue();

    String getUserId();

}
