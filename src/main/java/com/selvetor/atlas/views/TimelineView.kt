/*
 * Draws a 24-hour ruler with labeled hour lines and quarter-hour ticks. It is inset by half the
 * display width on each side, so any hour, including 0 and 24, can be scrolled to the screen's
 * center. Colors come from theme attributes and the label format from the 24-hour preference.
 * TimelineScrollView reads scrollPadding to turn scroll offsets into times.
 */
package com.selvetor.atlas.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import app.settings.Preferences
import app.settings.TimeLabels
import com.selvetor.atlas.R

class TimelineView(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {
    private val is24Hour =
        Preferences.getInstance(context).uses24HourFormat(context)
    /**
     * There are 25 labels, 0 through 24, so the closing midnight gets its own label.
     */
    private val hourLabels = (0..24).map { formatHour(it) }
    private val hourPaint: Paint
    private val minutePaint: Paint
    private val labelPaint: Paint
    var scrollPadding: Int
        private set

    init {
        val ta = context.theme.obtainStyledAttributes(
            intArrayOf(R.attr.hourColor, R.attr.minuteColor)
        )
        // A missing theme attribute falls back to color 0.
        val hourColor = ta.getColor(0, 0)
        val minuteColor = ta.getColor(1, 0)
        ta.recycle()

        hourPaint = Paint().apply {
            color = hourColor
            strokeCap = Paint.Cap.SQUARE
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = Resources.getSystem().displayMetrics.density * 2
        }

        minutePaint = Paint(hourPaint).apply {
            color = minuteColor
            strokeWidth = Resources.getSystem().displayMetrics.density
        }
        labelPaint = Paint().apply {
            color = hourColor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            textSize = Resources.getSystem().displayMetrics.density * 12
            setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        }
        val size = Point()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getSize(size)
        // Half the display width in pixels.
        scrollPadding = size.x shr 1
    }

    /**
     * In 12-hour mode, 0 and 24 give 12 AM, 12 gives 12 PM, and 15 gives 3 PM. In 24-hour mode, 24
     * gives "24:00".
     */
    private fun formatHour(hour: Int) = when {
        is24Hour -> "$hour:00"
        hour % 24 == 0 -> "12 ${TimeLabels.amLabel}"
        hour == 12 -> "12 ${TimeLabels.pmLabel}"
        hour > 12 -> "${hour - 12} ${TimeLabels.pmLabel}"
        else -> "$hour ${TimeLabels.amLabel}"
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The drawable width excludes both paddings. With a width of 3480 and padding of 540 this
        // leaves 2400, or 100 px per hour.
        val w = width - scrollPadding - scrollPadding
        val hourWidth = w / 24f
        val quarterWidth = hourWidth * 0.25f
        val textHeight = labelPaint.textSize.toInt()
        // Hour lines start below the label text plus labelGap.
        val hourLineTop = textHeight + labelGap
        // Half-hour ticks start at mid-height and quarter-hour ticks three quarters down, so
        // half-hour ticks are longer.
        val halfTickTop = height shr 1
        val quarterTickTop = height * 3 shr 2
        val h = height

        canvas.drawLine(scrollPadding.toFloat(), hourLineTop.toFloat(), scrollPadding.toFloat(),
                h.toFloat(), hourPaint)

        canvas.drawText(hourLabels[0], scrollPadding.toFloat(), textHeight.toFloat(), labelPaint)

        for (i in 1..24) {
            val x = i * hourWidth + scrollPadding

            // Hour line and label, then quarter-hour ticks back towards the previous hour.
            canvas.drawLine(x, hourLineTop.toFloat(), x, h.toFloat(), hourPaint)
            canvas.drawText(hourLabels[i], x, textHeight.toFloat(), labelPaint)
            // Offsets of one, two and three quarter widths mark :45, :30 and :15 of the previous
            // hour.
            canvas.drawLine(x - quarterWidth, quarterTickTop.toFloat(), x - quarterWidth, h.toFloat(), minutePaint)

            canvas.drawLine(x - quarterWidth * 2, halfTickTop.toFloat(), x - quarterWidth * 2, h.toFloat(), minutePaint)
            canvas.drawLine(x - quarterWidth * 3, quarterTickTop.toFloat(), x - quarterWidth * 3, h.toFloat(), minutePaint)
        }
    }

    companion object {
        val labelGap = (Resources.getSystem().displayMetrics.density * 8).toInt()
    }
}
