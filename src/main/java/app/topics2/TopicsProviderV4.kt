/*
 * Version 4 provider. It passes the system TopicsManager to TopicsProviderBase and overrides
 * nothing.
 */
package app.topics2

import android.adservices.topics.TopicsManager
import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("NewApi", "ClassVerificationFailure")
internal class TopicsProviderV4(
    context: Context,
) : TopicsProviderBase(
    context.getSystemService(TopicsManager::class.java)
)
