/*
 * Starts three endless scale pulses on the ring images, and none of the animators is returned. The
 * small and light rings grow from their current scale to 1.7 and 1.5 over 2.5 seconds and then
 * jump back to start. The big ring grows to 1.1 and shrinks again.
 */
package com.bridazo.cleaner.screen.common

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.widget.ImageView

object Common {

    fun startPulseAnimation(ivRingSmall: ImageView, ivRingLight: ImageView, ivRingBig: ImageView) {

        // With a single value, each property animates from the view's current scale to the target.
        var ringSmallAnimator = ObjectAnimator.ofPropertyValuesHolder(
            ivRingSmall,
            PropertyValuesHolder.ofFloat("scaleX", 1.7f),
            PropertyValuesHolder.ofFloat("scaleY", 1.7f)
        )

        ringSmallAnimator.duration = 2500
        ringSmallAnimator.repeatCount = 0
        // Only this later assignment takes effect, so the animation repeats forever, using the
        // default RESTART mode.
        ringSmallAnimator.repeatCount = ValueAnimator.INFINITE

        val ringLightAnimator = ObjectAnimator.ofPropertyValuesHolder(
            ivRingLight,
            PropertyValuesHolder.ofFloat("scaleX", 1.5f),
            PropertyValuesHolder.ofFloat("scaleY", 1.5f)
        )

        ringLightAnimator.duration = 2500
        ringLightAnimator.repeatCount = 0
        ringLightAnimator.repeatCount = ValueAnimator.INFINITE

        val ringBigAnimator = ObjectAnimator.ofPropertyValuesHolder(
            ivRingBig,
            PropertyValuesHolder.ofFloat("scaleX", 1.1f),
            PropertyValuesHolder.ofFloat("scaleY", 1.1f)
        )

        ringBigAnimator.duration = 1250
        ringBigAnimator.repeatCount = ValueAnimator.INFINITE

        // REVERSE spends 1250 ms growing and 1250 ms shrinking, so one full cycle takes 2500 ms,
        // as the other two rings do.
        ringBigAnimator.repeatMode = ValueAnimator.REVERSE

        ringBigAnimator.start()

        ringSmallAnimator.start()

        ringLightAnimator.start()

    }

}
