package app.colorpicker

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import kotlin.math.abs

/**
 * The base colours of the picker and the shades shown for a chosen colour. All colours are opaque.
 */
object ColorPalette {
    private val BASE_COLORS = intArrayOf(
        0xFFF44336.toInt(), // red
        0xFFE91E63.toInt(), // pink
        0xFF9C27B0.toInt(), // purple
        0xFF673AB7.toInt(), // deep purple
        0xFF3F51B5.toInt(), // indigo
        0xFF2196F3.toInt(), // blue
        0xFF03A9F4.toInt(), // light blue
        0xFF00BCD4.toInt(), // cyan
        0xFF009688.toInt(), // teal
        0xFF4CAF50.toInt(), // green
        0xFF8BC34A.toInt(), // light green
        0xFFFFEB3B.toInt(), // yellow
        0xFFFFC107.toInt(), // amber
        0xFFFF9800.toInt(), // orange
        0xFFFF5722.toInt(), // deep orange
        0xFF795548.toInt(), // brown
        0xFF9E9E9E.toInt(), // grey
        0xFF607D8B.toInt(), // blue grey
        0xFF000000.toInt(), // black
        0xFFFFFFFF.toInt(), // white
    )

    /**
     * Lightness of each spectrum step, from light to dark.
     */
    private val SPECTRUM_LIGHTNESS = floatArrayOf(0.95f, 0.85f, 0.75f, 0.65f, 0.55f, 0.45f, 0.35f, 0.25f, 0.15f, 0.05f)

    /**
     * A new copy of the base palette, so callers may change it.
     */
    fun defaultColors(): IntArray = BASE_COLORS.copyOf()

    /**
     * The base colour closest to the colour in RGB, alpha ignored. Ties go to the earlier colour.
     */
    fun nearestColor(color: Int): Int {
        var nearest = BASE_COLORS[0]
        var best = Int.MAX_VALUE
        for (candidate in BASE_COLORS) {
            val dr = Color.red(candidate) - Color.red(color)
            val dg = Color.green(candidate) - Color.green(color)
            val db = Color.blue(candidate) - Color.blue(color)
            val distance = dr * dr + dg * dg + db * db
            if (distance < best) {
                best = distance
                nearest = candidate
            }
        }
        return nearest
    }

    /**
     * Ten shades of the colour's hue and saturation, from light to dark. The step nearest the
     * colour's own lightness is the colour itself made opaque, so the colour is always among its
     * shades.
     */
    fun spectrumColors(color: Int): IntArray {
        val opaque = color or 0xFF000000.toInt()
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(opaque, hsl)
        var own = 0
        for (i in SPECTRUM_LIGHTNESS.indices) {
            if (abs(SPECTRUM_LIGHTNESS[i] - hsl[2]) < abs(SPECTRUM_LIGHTNESS[own] - hsl[2])) own = i
        }
        return IntArray(SPECTRUM_LIGHTNESS.size) { i ->
            if (i == own) opaque else ColorUtils.HSLToColor(floatArrayOf(hsl[0], hsl[1], SPECTRUM_LIGHTNESS[i]))
        }
    }
}
