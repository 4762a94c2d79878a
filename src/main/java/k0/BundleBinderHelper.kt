/*
 * Static wrapper storing a binder, possibly null, in a Bundle.
 */
package k0

import android.os.Bundle
import android.os.IBinder

internal object BundleBinderHelper {

	@JvmStatic
	fun putBinder(bundle: Bundle, key: String, binder: IBinder?) {
		bundle.putBinder(key, binder)
	}
}
