package util

import android.animation.Animator
import android.animation.ValueAnimator

/**
 * Empty listener methods, so a subclass overrides only those it needs.
 */
open class AnimatorAdapter : Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationUpdate(animation: ValueAnimator) {}
}
