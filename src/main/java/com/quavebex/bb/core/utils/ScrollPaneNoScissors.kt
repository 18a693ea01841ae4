package com.quavebex.bb.core.utils

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.quavebex.bb.core.stages.ScrollDelegate

/**
 * A ScrollPane that draws its whole widget, unclipped, and tells its delegate when the scroll
 * position changes.
 */
class ScrollPaneNoScissors(widget: Actor) : ScrollPane(widget) {
    private var delegate: ScrollDelegate? = null

    /**
     * The horizontal scroll amount. Set before the first layout, it is laid out first so the
     * value is not clamped to an empty range.
     */
    var amountX: Float
        get() = scrollX
        set(value) {
            validate()
            scrollX = value
        }

    fun setDelegate(delegate: ScrollDelegate?) {
        this.delegate = delegate
    }

    override fun act(delta: Float) {
        val before = floatArrayOf(scrollX, scrollY, visualScrollX, visualScrollY)
        super.act(delta)
        if (!before.contentEquals(floatArrayOf(scrollX, scrollY, visualScrollX, visualScrollY)))
            delegate?.didScroll()
    }

    override fun clipBegin(x: Float, y: Float, width: Float, height: Float) = true

    override fun clipEnd() {}
}
