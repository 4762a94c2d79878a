/*
 * Holds a list of topics; equality and hashing ignore order by comparing the topics as sets.
 */
package app.topics2

import java.util.Objects

public class TopicsResponse(
    public val topics: List<Topic>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TopicsResponse) {
            return false
        }

        if (topics.size != other.topics.size) {
            return false
        }

        // Duplicates are lost in the sets: [a, a, b] equals [a, b, b] because the sizes match and
        // both sets are {a, b}.
        return HashSet(topics) == HashSet(other.topics)
    }

    override fun hashCode(): Int {
        return Objects.hash(HashSet(topics))
    }

    override fun toString(): String {
        return "Topics=$topics"
    }
}
