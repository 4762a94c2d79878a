/*
 * Holds an ads SDK name and a flag for recording the observation, and bases equality, hashing and
 * text on both fields. The nested builder checks that a name was given, while the constructor
 * accepts an empty one.
 */
package app.topics2

public class TopicsRequest(
    public val adsSdkName: String = "",
    public val shouldRecordObservation: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TopicsRequest) {
            return false
        }
        return adsSdkName == other.adsSdkName &&
                shouldRecordObservation == other.shouldRecordObservation
    }

    override fun hashCode(): Int {
        // Example: for the same name, true and false hash one apart, because Boolean hashes to
        // 1231 or 1237.
        return 31 * adsSdkName.hashCode() + shouldRecordObservation.hashCode()
    }

    override fun toString(): String {
        return "GetTopicsRequest: " +
                "adsSdkName=" + adsSdkName +
                ", shouldRecordObservation=" + shouldRecordObservation
    }

    public class TopicsRequestBuilder {
        private var adsSdkName: String = ""
        /**
         * The builder records the observation by default, unlike the constructor, which defaults
         * to false.
         */
        private var shouldRecordObservation: Boolean = true

        public fun setAdsSdkName(adsSdkName: String): TopicsRequestBuilder {
            this.adsSdkName = adsSdkName
            return this
        }

        public fun setShouldRecordObservation(
            shouldRecordObservation: Boolean
        ): TopicsRequestBuilder {
            this.shouldRecordObservation = shouldRecordObservation
            return this
        }

        public fun build(): TopicsRequest {
            // build throws IllegalStateException when the name was never set or was set to empty.
            check(adsSdkName.isNotEmpty()) { "adsSdkName must be set" }
            return TopicsRequest(adsSdkName, shouldRecordObservation)
        }
    }
}
