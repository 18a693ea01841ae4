/*
 * Moves an actor once around a full circle over the action's duration. The circle passes through
 * the actor's starting centre, and clockwise reverses the angle sweep.
 */
package com.quavebex.bb.core.actions

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.utils.Align
import kotlin.math.cos
import kotlin.math.sin

class CirculateAction(private val radius: Float, duration: Float, private val clockwise: Boolean) : TemporalAction() {
    private lateinit var center: Vector2

    init {
        this.setDuration(duration)
    }

    override fun begin() {
        super.begin()
        val pos = Vector2(target.getX(Align.center), target.getY(Align.center))
        // The start lies at angle 0, so the centre sits one radius to its left, e.g. a start at
        // (100, 50) with radius 20 gives a centre of (80, 50).
        center = Vector2(pos.x - radius, pos.y)
    }

    override fun update(percent: Float) {
        val p = if (clockwise) 1f - percent else percent
        val rad = Math.toRadians((360 * p).toDouble())
        val x = center.x + (radius * cos(rad)).toFloat()
        val y = center.y + (radius * sin(rad)).toFloat()
        target.setPosition(x, y)
    }
}
