/*
 * Lists the purchasable products with their store SKUs and converts between them, purchase
 * records, and the encrypted string kept in preferences. encodeProducts joins enum names with
 * commas, encrypts the UTF-8 bytes with AES under a 16-character key built from the device name,
 * and Base64-encodes the result; decodeProducts reverses each step. Because the key depends on
 * Build.DEVICE, a stored value decodes only on a device reporting the same name. extractProducts
 * turns completed purchases into products by matching each SKU.
 */
package app.premium

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import com.android.billingclient.api.Purchase
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

enum class ProductType {
    PREMIUM,
    PREMIUM_SALE;

    fun getSku(): String {
        return when (this) {
            PREMIUM -> "premium"
            PREMIUM_SALE -> "premium_sale"
        }
    }

    companion object {
        /**
         * Matches by exact SKU string; a null or unknown SKU returns null.
         */
        fun fromSku(sku: String?): ProductType? {
            for (t in ProductType.values()) {
                if (TextUtils.equals(t.getSku(), sku)) {
                    return t
                }
            }
            return null
        }

        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        /**
         * For example, [PREMIUM, PREMIUM_SALE] becomes the text PREMIUM,PREMIUM_SALE before
         * encryption, with a comma only between entries.
         */
        fun encodeProducts(pkgs: List<ProductType>): String {
            val builder = StringBuilder()
            var hasData = false
            for (pro in pkgs) {
                if (hasData) {
                    builder.append(',')
                } else {
                    hasData = true
                }
                builder.append(pro.name)
            }
            val data = builder.toString().toByteArray(charset("UTF-8"))
            val rawTxt = padKey("JOHN." + Build.DEVICE + ".DOE").toByteArray(charset("UTF-8"))
            return Base64.encodeToString(aesEncrypt(rawTxt, data), Base64.NO_WRAP)
        }

        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        fun decodeProducts(content: String?): MutableList<ProductType> {
            val rawKey = padKey("JOHN." + Build.DEVICE + ".DOE").toByteArray(charset("UTF-8"))
            val clear = aesDecrypt(rawKey, Base64.decode(content, Base64.NO_WRAP))
            // Every name must match a constant exactly, or valueOf throws
            // IllegalArgumentException; loadPurchases catches that and falls back to an empty
            // list.
            val names = String(clear, charset("UTF-8")).split(",").toTypedArray()
            val results: MutableList<ProductType> = ArrayList()
            for (n in names) {
                results.add(valueOf(n))
            }
            return results
        }

        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        private fun aesDecrypt(keyData: ByteArray, encrypted: ByteArray): ByteArray {
            val key = SecretKeySpec(keyData, "AES")
            // Cipher.getInstance("AES") uses the provider's default mode and padding, so
            // encryption and decryption must use this same transformation string to stay
            // compatible.
            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.DECRYPT_MODE, key)
            return cipher.doFinal(encrypted)
        }

        @Throws(
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        private fun aesEncrypt(keyData: ByteArray, clear: ByteArray): ByteArray {
            val key = SecretKeySpec(keyData, "AES")
            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return cipher.doFinal(clear)
        }

        private fun padKey(raw: String): String {
            val KEY_SIZE = 16
            var out = raw
            // Gives a 16-character key, which is 16 bytes for AES-128 when the text is ASCII.
            // Longer input is cut to 16 characters and shorter input is padded with "c"; for
            // example, 12 characters get four "c" appended.
            if (out.length > KEY_SIZE) {
                out = out.substring(0, KEY_SIZE)
            } else {
                //pad key
                while (out.length < KEY_SIZE) {
                    out += "c"
                }
            }
            return out
        }

        fun extractProducts(context: Context, purchases: List<Purchase>): Array<ProductType> {
            val result: MutableList<ProductType> = ArrayList()
            for (purchase in purchases) {
                // Pending and other non-purchased states are skipped. A purchase with several SKUs
                // can add several products, and duplicates are kept, so callers must skip products
                // already present.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }
                val skus = purchase.skus
                for (sku in skus) {
                    val pro = fromSku(sku)
                    if (pro != null) {
                        result.add(pro)
                    }
                }
            }
            return result.toTypedArray()
        }
    }
}
