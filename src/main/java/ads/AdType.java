/*
 * Lists the ad formats that a click report can name.
 */
package ads;

public enum AdType {
    Native, NativeBanner, Banner, SquareBanner, Interstitial, Inhouse;

    public static AdType[] getAll() {
        return new AdType[] { Native, NativeBanner, Banner, SquareBanner, Interstitial, Inhouse };
    }
}
