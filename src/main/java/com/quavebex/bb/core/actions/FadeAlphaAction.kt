package com.quavebex.bb.core.actions

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction

/**
 * Fades toward alpha, fading in or out depending on the alpha at start.
 */
class FadeAlphaAction(private var alpha: Float, duration: Float) : TemporalAction() {
    private var originAlpha:Float = 0f
    private var isInAnimation = true

    init {
        this.setDuration(duration)
        this.alpha = alpha
    }

    override fun begin() {
        super.begin()
        // A start alpha above the target means a fade-out from originAlpha.
        if (target.color.a > alpha) {
            isInAnimation = false
        }

        originAlpha = target.color.a
    }

    override fun update(percent: Float) {
        // A fade-in runs from 0, e.g. alpha 0.5 at percent 0.4 gives 0.2; a fade-out runs from
        // originAlpha, so one from 0.8 to 0 ends at 0.
        if (isInAnimation) {
            target.color.a = alpha * percent
        } else {
            target.color.a = originAlpha - (originAlpha - alpha) * percent
        }
    }
}
