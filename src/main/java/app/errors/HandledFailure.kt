/*
 * Wraps a Throwable together with a flag that moves once, atomically, from not handled to handled,
 * so that concurrent callers agree on which of them handled it.
 */
package app.errors

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

@Suppress("unused")
public class HandledFailure(
	public val cause: Throwable,
	handled: Boolean = false
) {
	// Updated atomically through handledUpdater, which looks this field up by name.
	@Volatile
	private var _handled: Int = if (handled) HANDLED else NOT_HANDLED
	@Suppress("ConstPropertyName")
	companion object {
		private const val HANDLED = 1
		private const val NOT_HANDLED = 0
		private val handledUpdater = AtomicIntegerFieldUpdater.newUpdater(
			HandledFailure::class.java, "_handled"
		)
	}

	val isHandled: Boolean get() = handledUpdater.get(this) != NOT_HANDLED
	/**
	 * Returns true only for the one call that flips the flag. Every later call, and every call on
	 * an instance built with handled = true, returns false.
	 */
	fun markHandled(): Boolean = handledUpdater.compareAndSet(this, NOT_HANDLED, HANDLED)

	override fun toString(): String {
		return "${this::class.java.simpleName}[$cause]"
	}
}
