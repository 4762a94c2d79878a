// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads): why a request got no ad.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: this build has no ad network");
    }

    @Override
    public String toString() {
        return "LoadAdError{" + code + ", " + message + "}";
    }
}
