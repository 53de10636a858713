package com.adobe.scc.osgi;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * A bearer token of three base64url parts, header.payload.signature, whose
 * payload is JSON.
 */
class CryptoToken {

    private final String payload;

    private CryptoToken(String payload) {
        this.payload = payload;
    }

    /**
     * Decodes a bearer token.
     *
     * @param token access token
     * @return the token
     * @throws IllegalArgumentException if not of the form header.payload.signature
     */
    static CryptoToken fromBearerToken(String token)
            throws UnsupportedEncodingException {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a bearer token: " + token);
        }
        return new CryptoToken(
                new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8"));
    }

    /**
     * @return the payload's JSON text
     */
    String getPayload() {
        return payload;
    }
}
