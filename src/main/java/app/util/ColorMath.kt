package app.util

/**
 * ARGB colour arithmetic on packed ints. The blends work on the red, green and blue channels and
 * keep the alpha of the first colour.
 */
object ColorMath {
    private fun alpha(color: Int) = color ushr 24
    private fun red(color: Int) = (color shr 16) and 0xFF
    private fun green(color: Int) = (color shr 8) and 0xFF
    private fun blue(color: Int) = color and 0xFF

    private fun argb(a: Int, r: Int, g: Int, b: Int): Int = (a shl 24) or (r shl 16) or (g shl 8) or b

    /**
     * Replaces the alpha of the colour. For example, withAlpha(0x80FF0000, 0xFF) is 0xFFFF0000.
     */
    fun withAlpha(color: Int, alpha: Int): Int {
        return (color and 0x00FFFFFF) or ((alpha and 0xFF) shl 24)
    }

    /**
     * Screen blend: each channel becomes 255 - (255 - a) * (255 - b) / 255, so the result is never
     * darker than either colour.
     */
    fun screenColors(color1: Int, color2: Int): Int {
        fun screen(a: Int, b: Int) = 255 - (255 - a) * (255 - b) / 255
        return argb(alpha(color1),
                screen(red(color1), red(color2)),
                screen(green(color1), green(color2)),
                screen(blue(color1), blue(color2)))
    }

    /**
     * Multiply blend: each channel becomes a * b / 255, so the result is never lighter than either
     * colour.
     */
    fun multiplyColors(color1: Int, color2: Int): Int {
        fun multiply(a: Int, b: Int) = a * b / 255
        return argb(alpha(color1),
                multiply(red(color1), red(color2)),
                multiply(green(color1), green(color2)),
                multiply(blue(color1), blue(color2)))
    }

    /**
     * Dark when the perceived brightness (0.299 R + 0.587 G + 0.114 B) is below half. Alpha is
     * ignored.
     */
    fun isDarkColor(color: Int): Boolean {
        val brightness = 0.299 * red(color) + 0.587 * green(color) + 0.114 * blue(color)
        return brightness < 128
    }

    /**
     * Near black when no channel is above 0x20. Alpha is ignored.
     */
    fun isNearBlack(color: Int): Boolean {
        return red(color) <= 0x20 && green(color) <= 0x20 && blue(color) <= 0x20
    }
}
