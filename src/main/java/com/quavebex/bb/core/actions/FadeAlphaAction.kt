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
        // E.g. alpha 0.5 at percent 0.4 gives 0.2. A target of 0 uses percent itself, so a
        // fade-out from 1 ends at 0.
        val p = if (alpha != 0F) {
            alpha * percent
        } else {
            percent
        }
        if (isInAnimation) {
            target.color.a = p
        } else {
            target.color.a = originAlpha - p
        }
    }
}
