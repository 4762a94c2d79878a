/*
 * Adds the banner, native and interstitial unit ids that network providers read, with chainable
 * setters that return this provider.
 */
package ads;

public abstract class IdAdProvider extends AdProvider {

    /**
     * Stays null until it is set; subclasses throw when it is empty.
     */
    public String bannerId;
    public String nativeId;
    public String interstitialId;

    public IdAdProvider setBannerId(String bannerId) {
        this.bannerId = bannerId;
        return this;
    }

    public IdAdProvider setInterstitialId(String interstitialId) {
        this.interstitialId = interstitialId;
        return this;
    }

    public IdAdProvider setNativeId(String nativeId) {
        this.nativeId = nativeId;
        return this;
    }

}
