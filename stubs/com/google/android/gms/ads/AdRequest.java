// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): an ad request without targeting.
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code of a request that the network answered without an ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
