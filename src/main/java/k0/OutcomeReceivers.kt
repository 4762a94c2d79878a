/*
 * Wraps this continuation so an OutcomeReceiver callback resumes it once.
 */
package k0

import android.os.OutcomeReceiver
import kotlin.coroutines.Continuation

fun <R : Any, E : Throwable> Continuation<R>.asOutcomeReceiver(): OutcomeReceiver<R, E> {
	return ContinuationOutcomeReceiver(this)
}
