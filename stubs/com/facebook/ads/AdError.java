// Stand-in for Meta Audience Network's AdError (com.facebook.ads): why a request got no ad.
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    static AdError noFill() {
        return new AdError(NO_FILL_ERROR_CODE, "No fill: this build has no ad network");
    }

    @Override
    public String toString() {
        return "AdError{" + errorCode + ", " + errorMessage + "}";
    }
}
