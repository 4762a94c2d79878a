/*
 * Paints a background color, an optional scrolling grid, a map drawable and a point that pulses at
 * a place. The map is shifted sideways so the place's longitude lands at the center, and a second
 * copy fills any gap this leaves. onBoundsChange fits the map to the padded bounds and works out
 * the pixels-per-degree scales that createPoint and draw use. run drives the animation: advance
 * moves the grid and grows the point, and run reschedules itself every 10 ms while either is still
 * active.
 */
package com.selvetor.atlas.views

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.SystemClock
import app.place.Place
import app.util.ColorMath

class MapDrawable(val map: Drawable, val backgroundColor: Int) : Drawable(), Runnable {
    var position: Place? = null
    var padding = intArrayOf(0, 0, 0, 0)
    var animatedPoint: AnimatedPoint? = null

    private var gridSpacing = 0f
    private var gridOffsetX = 0f

    private var gridOffsetY = 0f
    /**
     * Both scales stay at -1 until bounds are set, and draw skips the horizontal shift while
     * either one is not positive.
     */
    private var scaleY = -1f

    var scaleX = -1f
        private set
    private val gridPaint: Paint
    /**
     * The grid moves a third of a density pixel per frame.
     */
    private val scrollStep = Resources.getSystem().displayMetrics.density / 3
    private var gridScrolling = true

    init {
        gridPaint = Paint()
        gridPaint.color = ColorMath
            .screenColors(backgroundColor, -0xfbfbfc)
        gridPaint.style = Paint.Style.STROKE
        gridPaint.strokeWidth = Resources.getSystem().displayMetrics.density

    }

    /**
     * Returns true while the grid scrolls or a point exists. The frame in which the point finishes
     * still counts as animating, so one more frame gets scheduled.
     */
    private fun advance(): Boolean {
        var animating = false
        if (gridScrolling) {
            gridOffsetX += scrollStep
            gridOffsetY -= scrollStep
            animating = true
        }
        if (animatedPoint != null) {
            animating = true
            if (!animatedPoint!!.grow()) {
                animatedPoint = null
            }
        }
        return animating
    }

    /**
     * Starts at the center of the padded area, adds longitude times scaleX, and subtracts latitude
     * times scaleY because screen y grows downward.
     */
    fun createPoint(place: Place): AnimatedPoint {
        return AnimatedPoint(
            ((bounds.width() - padding[0] - padding[2] shr 1) + padding[0]
                    + place.longitude * scaleX),
            ((bounds.height() - padding[1] - padding[3] shr 1) + padding[1]
                    - place.latitude * scaleY)
        )
    }


    override fun draw(canvas: Canvas) {
        canvas.drawColor(backgroundColor)
        val width = bounds.width()
        val height = bounds.height()
        if (gridScrolling) {
            // Kotlin's % keeps the sign, so adding one spacing keeps the first line on screen:
            // offsetY -25 with spacing 10 gives -5 + 10 = 5.
            var x = gridOffsetX % gridSpacing + gridSpacing
            var y = gridOffsetY % gridSpacing + gridSpacing
            while (x < width) {
                canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
                x += gridSpacing
            }
            while (y < height) {
                canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
                y += gridSpacing
            }
        }
        var x = 0f
        // Shifts the canvas so the place's longitude falls on the horizontal center.
        if (scaleY > 0 && scaleX > 0 && position != null) {
            x = -position!!.longitude * scaleX
            canvas.translate(x, 0f)
        }
        map.draw(canvas)
        if (animatedPoint != null) {
            animatedPoint!!.draw(canvas)
        }
        // After undoing the shift, the map is drawn again one map width to the right if its right
        // edge stops short of the view, or one map width to the left if its left edge starts
        // inside it. The point is drawn only with the first copy.
        if (x != 0f) {
            canvas.translate(-x, 0f)
            if ((map.bounds.right) + x < width) {
                canvas.translate(x + map.bounds.width(), 0f)
                map.draw(canvas)
                canvas.translate(-x - map.bounds.width(), 0f)
            } else if ((map.bounds.left) + x > 0) {
                canvas.translate(x + -map.bounds.width(), 0f)
                map.draw(canvas)
                canvas.translate(-x + map.bounds.width(), 0f)
            }
        }
    }

    fun showLocation(place: Place?) {
        // A place whose latitude or longitude is exactly zero is ignored.
        if (place != null && place.latitude != 0f && place.longitude != 0f) {
            this.position = place
            this.animatedPoint = createPoint(place)
            run()
        }
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = intArrayOf(left, top, right, bottom)
        onBoundsChange(bounds)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val mapBounds = Rect(bounds)
        mapBounds.left += padding[0]
        mapBounds.top += padding[1]
        mapBounds.right -= padding[2]
        mapBounds.bottom -= padding[3]
        // Integer division, so a padded width of 305 gives a spacing of 30.
        gridSpacing = (mapBounds.width() / 10).toFloat()
        // The map keeps its aspect ratio at the padded height, and the extra width is split evenly
        // between both sides. Example: ratio 2 with a padded area of 300x200 gives a width of 400
        // and an overflow of 100, so the map reaches 50 px past each side.
        val ratio = map.intrinsicWidth / map.intrinsicHeight.toFloat()
        val widthOverflow = ratio * mapBounds.height() - mapBounds.width()
        val halfOverflow = widthOverflow * 0.5f
        map.setBounds(
            (mapBounds.left - halfOverflow).toInt(), mapBounds.top,
            (mapBounds.right + halfOverflow).toInt(), mapBounds.bottom
        )
        // Pixels per degree: latitude covers 180 degrees and longitude covers 360.
        scaleY = map.bounds.height() / 180f
        scaleX = map.bounds.width() / 360f
        invalidateSelf()
    }

    /**
     * Unscheduling first leaves at most one pending callback. Invalidating on every call also
     * draws the last frame.
     */
    override fun run() {
        if (advance()) {
            unscheduleSelf(this)
            scheduleSelf(this, SystemClock.uptimeMillis() + 10)
        }
        invalidateSelf()
    }

    /**
     * Returns this so the call can be chained.
     */
    fun stopScrolling() = apply { gridScrolling = false }

    fun refreshPoint() {
        showLocation(position)
    }

    /**
     * Grows the radius by growStep up to maxRadius, then fades alpha by 9 per step.
     */
    class AnimatedPoint(startX: Float, startY: Float) : PointF(startX, startY) {
        var radius = 0f
        var alpha = 255

        /**
         * Returns false once alpha reaches zero. Starting from 255, 28 steps leave 3, and the 29th
         * clamps to 0 and returns false.
         */
        fun grow(): Boolean {
            if (radius < maxRadius) {
                radius += growStep
            } else if (alpha > 0) {
                alpha -= 9
                if (alpha <= 0) {
                    alpha = 0
                    return false
                }
            }
            return true
        }

        fun draw(canvas: Canvas) {
            if (alpha > 0) {
                // The paint is shared by every point, so alpha is set again before each draw.
                paint.alpha = alpha
                canvas.drawCircle(x, y, radius, paint)
            }
        }

        companion object {
            val maxRadius = Resources.getSystem().displayMetrics.density * 3.5f
            val growStep = Resources.getSystem().displayMetrics.density * 0.25f
            val paint = Paint().apply {
                isAntiAlias = true
                color = ColorMath.screenColors(0xff162e4f.toInt(), 0xff666666.toInt())
                alpha = 155
                style = Paint.Style.FILL
            }

        }
    }

    /**
     * Alpha and color filters are ignored, and the opacity is always reported as translucent.
     */
    override fun setAlpha(alpha: Int) {}
    override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
