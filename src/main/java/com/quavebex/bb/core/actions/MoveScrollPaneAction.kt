package com.quavebex.bb.core.actions

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.quavebex.bb.core.utils.ScrollPaneNoScissors

class MoveScrollPaneAction(private var moveToX: Float, duration: Float) : TemporalAction() {
    private var originX = 0F

    init {
        this.setDuration(duration)
        this.moveToX = moveToX
    }

    override fun begin() {
        super.begin()
        // Throws ClassCastException if the target is not a ScrollPaneNoScissors.
        originX = (target as ScrollPaneNoScissors).scrollX
    }

    /**
     * Scrolls linearly to 0. E.g. origin 300 with moveToX 100 starts at 200 and ends at 0.
     */
    override fun update(percent: Float) {
        (target as ScrollPaneNoScissors).scrollX = (originX - moveToX) * (1 - percent)
    }
}
