package j8

import java.io.Serializable

abstract class Random {
	abstract fun nextInt(): Int
	abstract fun nextInt(n: Int): Int

	/**
	 * Both methods pass straight to defaultRandom, so Default draws from the same source.
	 */
	internal class DefaultRandom : Random(), Serializable {
		override fun nextInt(): Int = defaultRandom.nextInt()

		override fun nextInt(n: Int): Int = defaultRandom.nextInt(n)
	}

	companion object {
		val Default: Random = DefaultRandom()
		val defaultRandom: Random = a8.RandomSource.instance.defaultRandom()
	}
}
