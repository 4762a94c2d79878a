/*
 * Chooses a topics implementation by SdkVersion.version: 5 or above gets TopicsProviderV5, exactly
 * 4 gets TopicsProviderV4, and lower versions get null, which callers must handle.
 */
package app.topics2

import android.annotation.SuppressLint
import android.content.Context
import app.adservices.SdkVersion

public abstract class TopicsProvider {
    public companion object TopicsProviderFactory {
        @SuppressLint("NewApi", "ClassVerificationFailure")
        public fun create(context: Context): TopicsProvider? =
            if (SdkVersion.version >= 5) {
                TopicsProviderV5(context)
            } else if (SdkVersion.version == 4) {
                TopicsProviderV4(context)
            } else {
                null
            }
    }

    abstract suspend fun fetchTopics(request: TopicsRequest): TopicsResponse
}
