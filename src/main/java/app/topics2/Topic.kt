/*
 * A value type for one topic: a taxonomy version, a model version and a topic id, with equality
 * and hashing over all three.
 */
package app.topics2

import java.util.Objects

public class Topic(
    public val taxonomyVersion: Long,
    public val modelVersion: Long,
    public val topicId: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Topic) {
            return false
        }
        return taxonomyVersion == other.taxonomyVersion &&
                modelVersion == other.modelVersion &&
                topicId == other.topicId
    }

    /**
     * Hashes the same three fields that equals compares, so equal topics always give equal hashes.
     */
    override fun hashCode(): Int {
        return Objects.hash(taxonomyVersion, modelVersion, topicId)
    }

    override fun toString(): String {
        // The id is printed under the label TopicCode.
        return "TaxonomyVersion=$taxonomyVersion, ModelVersion=$modelVersion, TopicCode=$topicId"
    }
}
