package com.adobe.scc.api;

/**
 * Raised when Creative Cloud or IMS can't do what was asked, carrying the
 * HTTP status where there is one.
 */
public class SCException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public SCException(int status, String msg) {
        super(msg);
        this.status = status;
    }

    public SCException(String msg) {
        this(0, msg);
    }

    public SCException(String msg, Throwable cause) {
        super(msg, cause);
        this.status = 0;
    }

    /**
     * Wraps an exception, handing back an SCException as it is.
     *
     * @param e exception to wrap
     * @return the SCException
     */
    public static SCException wrap(Exception e) {
        if (e instanceof SCException) {
            return (SCException) e;
        }
        return new SCException(e.getMessage(), e);
    }

    /**
     * @return HTTP status of the failed request, 0 if none
     */
    public int getStatus() {
        return status;
    }

}
