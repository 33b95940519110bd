/*
 * A ProgressBar that slides up into view while progress is between 1 and 99 and slides back down
 * out of view at any other value. updateProgress is the only public entry point. It checks status,
 * which the animation callbacks in showBar and hideBar update, so a new animation starts only when
 * the bar has to change direction.
 */
package com.welroria.blueboxife.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar

class BBProgressBar (context: Context, attrs: AttributeSet) : ProgressBar(context, attrs) {

    /**
     * Starts as HIDDEN, but the initial visibility is left to the layout.
     */
    var status = ProgressStatus.HIDDEN
    private val animDuration: Long = 500

    private fun hideBar() {
        // Slides down by the view's own height; GONE is set only when the animation ends, so the
        // slide stays visible while it runs.
        val anim = TranslateAnimation(0f, 0f, 0f, height.toFloat())
        anim.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationEnd(p0: Animation?) {
                status = ProgressStatus.HIDDEN
                visibility = View.GONE
            }
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationStart(p0: Animation?) {
                status = ProgressStatus.HIDING
            }
        })
        anim.fillBefore = true
        anim.duration = animDuration
        anim.interpolator = AccelerateInterpolator()
        startAnimation(anim)
    }

    /**
     * APPEARING counts as visible, so repeated updates during the show animation do not restart
     * it; HIDING does not, so an active value arriving mid-hide starts showBar.
     */
    private fun isVisible(): Boolean {
        return status == ProgressStatus.VISIBLE
                || status == ProgressStatus.APPEARING
    }

    private fun showBar() {
        // animate unhiding view
        val newAnim = TranslateAnimation(0f, 0f, height.toFloat(), 0f)
        newAnim.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationEnd(p0: Animation?) {
                status = ProgressStatus.VISIBLE
            }

            override fun onAnimationRepeat(p0: Animation?) {}

            override fun onAnimationStart(p0: Animation?) {
                status = ProgressStatus.APPEARING

                // Made visible when the animation starts so that the upward slide is drawn.
                visibility = View.VISIBLE
            }
        })
        newAnim.fillBefore = true
        newAnim.duration = animDuration
        newAnim.interpolator = DecelerateInterpolator()
        startAnimation(newAnim)
    }

    fun updateProgress(progress: Int) {
        setProgress(progress)

        // For example, 50 reveals the bar, while 0 or 100 hides it.
        val isBarActive = (progress in 1..99)
        val isVisible = isVisible()

        if (isBarActive) {
            // trigger show animation to reveal view
            if (!isVisible) showBar()
        } else {
            // trigger hide animation
            if (isVisible) hideBar()
        }
    }
}
