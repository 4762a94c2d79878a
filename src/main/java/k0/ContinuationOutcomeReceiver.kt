/*
 * Lets an OutcomeReceiver callback resume a coroutine Continuation. The inherited AtomicBoolean
 * flips only once through compareAndSet, so just the first onResult or onError resumes it and
 * later calls are ignored, since a continuation may be resumed only once.
 */
package k0

import android.os.OutcomeReceiver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class ContinuationOutcomeReceiver<R : Any, E : Throwable>(
	private val continuation: Continuation<R>
) : AtomicBoolean(false), OutcomeReceiver<R, E> {

	override fun onError(error: E) {
		if (compareAndSet(false, true)) {
			continuation.resumeWithException(error)
		}
	}

	override fun onResult(result: R) {
		if (compareAndSet(false, true)) {
			continuation.resume(result)
		}
	}

	override fun toString(): String = "ContinuationOutcomeReceiver(outcomeReceived = ${get()})"
}
