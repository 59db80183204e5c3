package com.bridazo.cleaner.screen.common

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.widget.ImageView

object Common {

    /**
     * Small and light rings grow for 2.5 s then jump back each repeat; the big ring swells and
     * shrinks over 1.25 s each way.
     */
    fun startPulseAnimation(ivRingSmall: ImageView, ivRingLight: ImageView, ivRingBig: ImageView) {

        var animatorSet = ObjectAnimator.ofPropertyValuesHolder(
            ivRingSmall,
            PropertyValuesHolder.ofFloat("scaleX", 1.7f),
            PropertyValuesHolder.ofFloat("scaleY", 1.7f)
        )

        animatorSet.duration = 2500
        animatorSet.repeatCount = 0
        // The INFINITE assignment overrides the 0 set just before, so the pulse repeats until
        // cancelled.
        animatorSet.repeatCount = ValueAnimator.INFINITE

        val animatorSet2 = ObjectAnimator.ofPropertyValuesHolder(
            ivRingLight,
            PropertyValuesHolder.ofFloat("scaleX", 1.5f),
            PropertyValuesHolder.ofFloat("scaleY", 1.5f)
        )

        animatorSet2.duration = 2500
        animatorSet2.repeatCount = 0
        animatorSet2.repeatCount = ValueAnimator.INFINITE

        val animatorSet3 = ObjectAnimator.ofPropertyValuesHolder(
            ivRingBig,
            PropertyValuesHolder.ofFloat("scaleX", 1.1f),
            PropertyValuesHolder.ofFloat("scaleY", 1.1f)
        )

        animatorSet3.duration = 1250
        animatorSet3.repeatCount = ValueAnimator.INFINITE

        // REVERSE makes the big ring scale back down smoothly instead of snapping to 1.0.
        animatorSet3.repeatMode = ValueAnimator.REVERSE

        animatorSet3.start()

        animatorSet.start()

        animatorSet2.start()

    }

}
