package com.adobe.scc.api;

/**
 * Raised when an e-mail can't be mapped to a Creative Cloud user.
 */
public class UserNotFoundException extends SCException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String msg) {
        super(msg);
    }

}
