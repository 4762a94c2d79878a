/*
 * Static wrappers storing a Size or SizeF, either possibly null, in a Bundle under key.
 */
package k0

import android.os.Bundle
import android.util.Size
import android.util.SizeF

internal object BundleSizeHelper {

	@JvmStatic
	fun putSize(bundle: Bundle, key: String, size: Size?) {
		bundle.putSize(key, size)
	}

	@JvmStatic
	fun putSizeF(bundle: Bundle, key: String, size: SizeF?) {
		bundle.putSizeF(key, size)
	}
}
