/*
 * Shows the contact screen as four buttons that slide and fade in one after another, and slide and
 * fade out in order before the activity closes. PreDrawListener runs once, just before the first
 * frame, so the buttons start hidden and offset, and it gives each one a press-scale touch effect.
 * onClick hands each button to an IntentUtils call, and a tap on the root layout counts as a
 * close. finish() and onBackPressed both run the exit animation, and the real close happens only
 * in the end action of the last button.
 */
package com.selvetor.atlas.activity

import android.annotation.SuppressLint
import android.content.res.Resources
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import app.util.IntentUtils
import com.selvetor.atlas.R

class ContactActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Animates the entrance of the buttons under the given root view; it is registered on that
     * root's tree observer in onCreate.
     */
    class PreDrawListener(private val view: View) : ViewTreeObserver.OnPreDrawListener {
        companion object {
            /**
             * Shrinks the target to 90% on press and restores it on release or cancel. It returns
             * false so the event still reaches the view and its click listener fires.
             */
            private fun scaleOnTouch(target: View, v: View, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        target.scaleX = 0.9f
                        target.scaleY = 0.9f
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        target.scaleX = 1f
                        target.scaleY = 1f
                    }
                }
                return false
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onPreDraw(): Boolean {
            // Unregisters first so the entrance setup runs only on the first pre-draw pass and not
            // before every frame.
            view.viewTreeObserver.removeOnPreDrawListener(this)
            val ids = intArrayOf(
                    R.id.btn_contact_mail,
                    R.id.btn_contact_rate,
                    R.id.btn_contact_facebook,
                    R.id.btn_contact_twitter)
            var offset = 0
            for (id in ids) {
                // A missing button is skipped, and it does not use up a delay slot.
                val button = view.findViewById<View>(id) ?: continue
                // The buttons start almost fully transparent and 32dp lower, with the dp converted
                // through the system display density, and each then animates back to full opacity
                // and its layout position.
                button.alpha = 0.001f
                button.translationY = 32f * Resources.getSystem().displayMetrics.density
                button.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration((100 + 40 + 40).toLong())
                        .setStartDelay((offset * 30 * 2).toLong())
                        .setInterpolator(AccelerateDecelerateInterpolator())
                // The offset staggers the start delays at 60 ms steps, so the four buttons begin
                // at 0, 60, 120 and 180 ms and each runs for 180 ms.
                offset++
                button.setOnTouchListener { v: View, e: MotionEvent ->
                    scaleOnTouch(button, v, e)
                }
            }
            // Returning false cancels this drawing pass, so the first frame drawn already shows
            // the buttons in their hidden starting state.
            return false
        }
    }

    /**
     * Back routes through the animated finish() instead of closing at once.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Plays the exit animation, with each button fading out and dropping 32dp over 120 ms at 30 ms
     * steps (delays 0, 30, 60, 90).
     */
    override fun finish() {
        val ids = intArrayOf(
                R.id.btn_contact_mail,
                R.id.btn_contact_rate,
                R.id.btn_contact_facebook,
                R.id.btn_contact_twitter)

        var offset = 0
        for (id in ids) {
            val button = findViewById<View>(id) ?: continue
            val animator = button.animate()
                    .alpha(0f)
                    .translationY(32f * Resources.getSystem().displayMetrics.density)
                    .setDuration(120L)
                    .setStartDelay((offset * 30).toLong())
                    .setInterpolator(AccelerateInterpolator())
            // The end action goes on the fourth button, which has the longest delay and finishes
            // last at about 210 ms. Only then is the activity really finished, with a fade-out and
            // no enter animation.
            if (++offset == 4) {
                animator.withEndAction {
                    super.finish()
                    overridePendingTransition(0, android.R.anim.fade_out)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        findViewById<View>(R.id.btn_contact_rate).setOnClickListener(this)
        findViewById<View>(R.id.btn_contact_mail).setOnClickListener(this)
        findViewById<View>(R.id.btn_contact_facebook).setOnClickListener(this)
        findViewById<View>(R.id.btn_contact_twitter).setOnClickListener(this)
        // A tap on the root layout outside the buttons closes the screen through onClick.
        findViewById<View>(R.id.layout_root).setOnClickListener(this)
        val root = findViewById<View>(R.id.layout_root)
        // Registered before the first layout is drawn, so the buttons never appear in their
        // resting place before the animation.
        root.viewTreeObserver.addOnPreDrawListener(PreDrawListener(root))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_root -> finish()
            R.id.btn_contact_rate -> IntentUtils.openMarketListing(this, packageName)
            R.id.btn_contact_mail -> IntentUtils.sendEmail(this, "contact@exampledev.example", "")
            R.id.btn_contact_facebook -> IntentUtils.openUrl(this, "http://facebook.com/exampledev")
            R.id.btn_contact_twitter -> IntentUtils.openUrl(this, "https://twitter.com/exampledev")
        }
    }
}
