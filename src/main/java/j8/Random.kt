package j8

import java.io.Serializable

abstract class Random {
	abstract fun nextInt(): Int
	abstract fun c(n: Int): Int

	/**
	 * Both methods pass straight to e, so Default draws from the same source as e.
	 */
	internal class a_2 : Random(), Serializable {
		override fun nextInt(): Int = e.nextInt()

		override fun c(n: Int): Int = e.c(n)
	}

	companion object {
		val Default: Random = a_2()
		val e: Random = a8.b_2.a.b()
	}
}
