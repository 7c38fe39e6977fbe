// Stand-in for Facebook Audience Network, which no registry here serves: only the members this app calls.
package com.facebook.ads;

/**
 * This stub has only a constructor and toString, unlike Audience Network's AdError, which also
 * offers getErrorCode() and getErrorMessage().
 */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
