/*
 * Provider for version 5 and above. It takes the system TopicsManager and overrides buildRequest
 * so that both the SDK name and the record-observation flag reach the platform GetTopicsRequest.
 */
package app.topics2

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.TopicsManager
import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("NewApi", "ClassVerificationFailure")
internal class TopicsProviderV5(
    context: Context,
) : TopicsProviderBase(
    context.getSystemService(TopicsManager::class.java)
) {
    override fun buildRequest(request: TopicsRequest): GetTopicsRequest {
        return GetTopicsRequest.Builder()
            .setAdsSdkName(request.adsSdkName)
            .setShouldRecordObservation(request.shouldRecordObservation)
            .build()
    }
}
