/*
 * Animates a ScrollPaneNoScissors horizontally from its current scroll position to a fixed x.
 */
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
        // The start is read when the action begins. A target of any other type throws
        // ClassCastException.
        originX = (target as ScrollPaneNoScissors).scrollX
    }

    /**
     * Scrolls linearly to moveToX. E.g. origin 300 with moveToX 100 passes 200 halfway and ends at
     * 100.
     */
    override fun update(percent: Float) {
        (target as ScrollPaneNoScissors).scrollX = originX + (moveToX - originX) * percent
    }
}
