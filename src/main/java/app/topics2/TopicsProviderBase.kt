/*
 * Fetches topics from the platform TopicsManager and maps them into the app's own Topic and
 * TopicsResponse types. fetchTopics builds a GetTopicsRequest from the TopicsRequest, suspends
 * until the manager answers through an outcome receiver, then copies each returned topic.
 * Subclasses can override buildRequest to set more request fields.
 */
package app.topics2

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager
import android.annotation.SuppressLint
import k0.asOutcomeReceiver
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Asks the platform TopicsManager for topics and turns its answer into a TopicsResponse.
 */
@SuppressLint("NewApi", "ClassVerificationFailure")
internal open class TopicsProviderBase(
    private val mTopicsManager: TopicsManager
) : TopicsProvider() {

    override suspend fun fetchTopics(request: TopicsRequest): TopicsResponse {
        val response = getTopicsAsync(buildRequest(request))
        return convertResponse(response)
    }

    /**
     * Passes only the SDK name; the observation flag needs extension version 5 (TopicsProviderV5).
     */
    internal open fun buildRequest(request: TopicsRequest): GetTopicsRequest {
        return GetTopicsRequest.Builder()
            .setAdsSdkName(request.adsSdkName)
            .build()
    }

    /**
     * Runnable::run as the executor runs the receiver's callback directly on the thread the
     * manager calls it from.
     */
    private suspend fun getTopicsAsync(request: GetTopicsRequest): GetTopicsResponse =
        suspendCancellableCoroutine { continuation ->
            mTopicsManager.getTopics(request, Runnable::run, continuation.asOutcomeReceiver())
        }

    internal fun convertResponse(response: GetTopicsResponse): TopicsResponse {
        val topics = mutableListOf<Topic>()
        // Keeps the order of the platform's topics; an empty response gives an empty list.
        for (topic in response.topics) {
            topics.add(Topic(topic.taxonomyVersion, topic.modelVersion, topic.topicId))
        }
        return TopicsResponse(topics)
    }
}
