/*
 * Forwards ad load results to an optional wrapped callback; when that callback is null, both
 * events are ignored.
 */
package app.premium

import ads.AdProvider
import ads.LoadedAd

class AdCallbackDelegate constructor(private val delegate: AdProvider.AdCallback<LoadedAd>?) :
    AdProvider.AdCallback<LoadedAd> {
    override fun onLoaded(result: LoadedAd) {
        delegate?.onLoaded(result)
    }

    override fun onFailed() {
        delegate?.onFailed()
    }
}
