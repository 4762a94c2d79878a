/*
 * Draws a color swatch as an anti-aliased filled circle with a thin outline, plus a white outer
 * ring when showRing is set. The constructor builds all three paints once, from the color and the
 * screen density, and draw sizes the circles from the current bounds on each call. Alpha and color
 * filters passed in are ignored.
 */
package app.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import app.util.ColorMath

internal class ColorCircleDrawable(context: Context, color: Int, private val showRing: Boolean) : Drawable() {
    val fillPaint: Paint
    val strokePaint: Paint
    val highlightPaint: Paint

    init {
        fillPaint = Paint().apply {
            this.color = color
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        strokePaint = Paint().apply {
            // With the ring shown, the outline is a fixed dark gray; otherwise it is the fill
            // color with alpha forced to 0xFF, and near-black colors are first passed through
            // screenColors with 0xFF333333.
            this.color =
                if (showRing)
                    0xFF222222.toInt()
                else when {
                    ColorMath.isNearBlack(color) ->
                        ColorMath.withAlpha(
                            ColorMath.screenColors(
                                color, 0xFF333333.toInt()
                            ),
                            0xFF
                        )
                    else ->
                        ColorMath.withAlpha(
                            color, 0xFF
                        )
                }
            style = Paint.Style.STROKE
            strokeWidth = context.resources.displayMetrics.density * 1.5f
            isAntiAlias = true
        }
        highlightPaint = Paint().apply {
            this.color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = context.resources.displayMetrics.density * 3.5f
            isAntiAlias = true
        }
    }

    override fun draw(canvas: Canvas) {
        val cx = bounds.centerX().toFloat()
        val cy = bounds.centerY().toFloat()
        // Worked example: 100x80 bounds at density 2 gives radius 40, a highlight width of 7 and
        // an outline width of 3, so fillRadius is 40 - 14 - 3 = 23. The ring is then centered at
        // 33, and its 7-pixel stroke reaches 36.5, inside the bounds.
        val radius = bounds.width().coerceAtMost(bounds.height()) shr 1
        // Leave room for the outer highlight ring and the stroke around the fill.
        val fillRadius = (radius - highlightPaint.strokeWidth * 2 - strokePaint.strokeWidth)
        canvas.drawCircle(cx, cy, fillRadius, fillPaint)
        canvas.drawCircle(cx, cy, fillRadius, strokePaint)
        if (showRing) {
            canvas.drawCircle(cx, cy, radius - highlightPaint.strokeWidth, highlightPaint)
        }
    }

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
