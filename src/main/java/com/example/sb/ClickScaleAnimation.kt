/*
 * Plays a short scale pulse for one product when the trigger map holds a positive count for its
 * id: the scale rises to 1.03 and then falls back to 1.
 */
package com.example.sb

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInQuad
import androidx.compose.animation.core.EaseOutQuad
import androidx.compose.animation.core.tween

class ClickScaleAnimation(
    private val clickAnimationTriggers: Map<String, Int>,
    private val product: Product,
    private val clickScale: Animatable<Float, AnimationVector1D>
) {
    suspend fun animate(){
        // A product missing from the map counts as zero, so no pulse plays.
        val triggerCount = clickAnimationTriggers[product.id] ?: 0
        if (triggerCount > 0) {
            clickScale.animateTo(
                targetValue = 1.03f,
                animationSpec = tween(durationMillis = 100, easing = EaseOutQuad)
            )
            // Both calls suspend, so this one starts only after the rise ends, and the pulse lasts
            // 250 ms in total.
            clickScale.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 150, easing = EaseInQuad)
            )
        }
    }
}
