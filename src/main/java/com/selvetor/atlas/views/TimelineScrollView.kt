/*
 * Scrolls a TimelineView sideways, turns the scroll offset into a time of day and reports scroll
 * start, progress and end to a listener. Each scroll change reposts snapRunnable, so it runs 50 ms
 * after scrolling goes quiet, or 20 ms after the finger lifts. It then ends the settle phase,
 * reports the end, and for scrolls the user started smooth-scrolls to the nearest interval minute.
 * animateToTime runs a ValueAnimator that mutes callbacks until a quiet period after it stops. On
 * the first pre-draw the view jumps to the current time.
 */
package com.selvetor.atlas.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.text.format.Time
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import app.settings.Preferences
import util.AnimatorAdapter
import app.util.TimeUtils
import com.selvetor.atlas.R
import kotlin.math.roundToInt

class TimelineScrollView(context: Context?, attrs: AttributeSet?) :
    HorizontalScrollView(context, attrs) {

    private var hourWidth = 0f
    private var minuteWidth = 0f
    private var touching = false
    private var settling = false
    private var animator: Animator? = null
    /**
     * This one Time object is reused by every scrollXToTime call, so listeners get the same
     * instance and it is overwritten on the next conversion.
     */
    private val time = TimeUtils.instance.now()
    private val handler = Handler()
    var listener: ScrollListener? = null
    private var userScrolled = false
    /**
     * -1 makes the first non-negative offset count as a change.
     */
    private var lastScrollX = -1
    private var callbacksEnabled = true
    /**
     * -1 means no animation target.
     */
    private var targetScrollX = -1

    private val snapRunnable = Runnable {
        settling = false
        // While an animation has muted callbacks, they come back only once it is no longer
        // running, and that pass reports nothing.
        if (!callbacksEnabled) {
            if (animator != null) {
                if (!animator!!.isRunning) {
                    callbacksEnabled = true
                }
            } else {
                callbacksEnabled = true
            }
        } else notifyScrollEnd()

        // Snapping happens only for scrolls begun by touch, after the finger is up.
        if (userScrolled && !touching) {
            userScrolled = false
            var scrollInterval = 5
            try {
                scrollInterval = Preferences.getInstance(this.context).getScrollingInterval().toInt()
            } catch (t: Throwable) {
                // Keep the default interval.
            }
            val newTime = scrollXToTime(scrollX)
            val min = newTime.minute
            // Snaps to the nearest multiple of the interval. Example with 5: minute 42 becomes 40,
            // and 43 becomes 45.
            if (min % scrollInterval != 0) {
                var m = min % scrollInterval
                if (m * 2 >= scrollInterval) {
                    m = min - m + scrollInterval
                } else {
                    m = min - m
                }
                // A minute rounded up to 60 stays as 60. timeToScrollX adds it as 60 minute
                // widths, which is the same as the next hour.
                if (m == 0 && min > 60 - scrollInterval) newTime.hour++
                newTime.minute = m
                scrollToTime(true, newTime)
            }
        }
    }

    init {
        // Runs once, after layout gives the timeline its width, then removes itself. Returning
        // false cancels that draw pass.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewTreeObserver.removeOnPreDrawListener(this)
                scrollToTime(false, TimeUtils.instance.now())
                return false
            }
        })
    }

    /**
     * Computed once from the child timeline's width minus both paddings. Example: 3480 - 2*540 =
     * 2400 gives 100 px per hour and about 1.67 px per minute.
     */
    private fun updateScale() {
        if (hourWidth == 0f) {
            val timeline = findViewById<TimelineView>(R.id.timeline)
            val timelineWidth = (timeline.width - (timeline.scrollPadding shl 1)).toFloat()
            hourWidth = timelineWidth / 24
            minuteWidth = timelineWidth / 1440
        }
    }

    private fun timeToScrollX(time: Time?): Int {
        updateScale()
        // With 100 px per hour, 14:30 gives 1400 + 50 = 1450.
        return (hourWidth * time!!.hour + minuteWidth * time.minute).roundToInt()
    }

    private fun scrollXToTime(x: Int): Time {
        updateScale()
        // Converts to total minutes, then splits them into the hour and the minute within it.
        val minutes = (x / minuteWidth).roundToInt()
        // x 1450 becomes 870 minutes, which is 14:30.
        time.hour = minutes / 60
        time.minute = minutes % 60
        return time
    }

    /**
     * Reposting acts as a debounce. The start is reported once per settle phase, and negative
     * offsets are ignored.
     */
    private fun trackScroll() {
        handler.removeCallbacks(snapRunnable)
        handler.postDelayed(snapRunnable, 50)
        val newScrollX = scrollX
        if (lastScrollX != newScrollX && newScrollX >= 0) {
            if (!settling) {
                settling = true
                notifyScrollStart()
            }
            lastScrollX = newScrollX
            notifyScrolling()
        }
    }

    private fun scrollToTime(smooth: Boolean, time: Time) {
        if (smooth) smoothScrollTo(timeToScrollX(time), 0)
        else scrollTo(timeToScrollX(time), 0)
    }

    fun animateToTime(time: Time) {
        val targetX = timeToScrollX(time)
        // Skips the call if the view is already at the target or an animation is already heading
        // there. Both animation callbacks reset the target to -1.
        if (targetX == targetScrollX || targetX == scrollX) return
        targetScrollX = targetX
        val animator = ValueAnimator.ofInt(scrollX, targetX)
        val animatorListener = object : AnimatorAdapter() {
            // A new animation cancels the old one if it is still running, and mutes listener
            // callbacks so scrolls made by code are not reported.
            override fun onAnimationStart(animation: Animator) {
                val current = this@TimelineScrollView.animator
                if (current != null && current != animation) {
                    if (current.isRunning) current.cancel()
                }
                this@TimelineScrollView.animator = animation
                callbacksEnabled = false
            }

            override fun onAnimationUpdate(animation: ValueAnimator) {
                scrollX = animation.animatedValue as Int
            }

            override fun onAnimationCancel(animation: Animator) {
                targetScrollX = -1
            }

            override fun onAnimationEnd(animation: Animator) {
                targetScrollX = -1
            }
        }
        animator.addUpdateListener(animatorListener)
        animator.addListener(animatorListener)
        animator.duration = 300
        animator.startDelay = 50
        animator.start()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        trackScroll()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            // ACTION_DOWN marks the scroll as the user's. Up or cancel reposts the snap with a
            // shorter delay.
            MotionEvent.ACTION_DOWN -> {
                touching = true
                userScrolled = true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                touching = false
                handler.removeCallbacks(snapRunnable)
                handler.postDelayed(snapRunnable, 20)
            }
        }
        return super.onTouchEvent(ev)
    }

    interface ScrollListener {
        fun onScrollStart(time: Time)
        fun onScrolling(time: Time)
        fun onScrollEnd(time: Time)
    }

    private fun notifyScrollStart() {
        if (!callbacksEnabled) return
        listener?.onScrollStart(scrollXToTime(scrollX))
    }

    private fun notifyScrollEnd() {
        // The end is not reported while a finger is still down.
        if (!callbacksEnabled || touching) return
        listener?.onScrollEnd(scrollXToTime(scrollX))
    }

    private fun notifyScrolling() {
        if (!callbacksEnabled) return
        // Uses lastScrollX, which trackScroll has just set.
        listener?.onScrolling(scrollXToTime(lastScrollX))
    }

    open class ScrollListenerAdapter : ScrollListener {
        override fun onScrollStart(time: Time) {}
        override fun onScrolling(time: Time) {}
        override fun onScrollEnd(time: Time) {}
    }
}
