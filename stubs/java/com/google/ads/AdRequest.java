// Stand-in for the Google ads library: a request for one ad.
package com.google.ads;

/**
 * ErrorCode here lacks the library's NO_FILL, NETWORK_ERROR and INTERNAL_ERROR.
 */
public class AdRequest {

    /** Why a load failed. */
    public enum ErrorCode {
        /** The request or the ad unit id was missing. */
        INVALID_REQUEST
    }

    private boolean testing;

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    boolean isTesting() {
        return testing;
    }
}
