/*
 * Moves an actor along a libGDX Path, with progress optionally shifted by startAt and positions
 * optionally offset from where the actor began. With rotate set, update also turns the actor to
 * match the path direction, using the derivative and points just ahead. rotationAt and pointAt
 * sample the same path without moving anything, and draw renders the path as 100 line segments for
 * debugging.
 */
package com.quavebex.bb.core.actions

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Path
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.RotateToAction
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction
import com.badlogic.gdx.utils.Align

import koma.Koma

/**
 * startAt shifts progress and wraps it past 1, e.g. startAt 0.75 at percent 0.5 gives 0.25.
 */
class FollowPathAction(var path: Path<Vector2>, duration: Float, private val relative: Boolean = false, private val rotate: Boolean = false, private val startAt: Float = 0F): TemporalAction() {
    init {
        this.setDuration(duration)
    }

    private lateinit var relativePos: Vector2

    override fun begin() {
        super.begin()
        // With relative set, path values are treated as offsets from the actor's centre at the
        // start.
        if (relative && target != null) {
            relativePos = Vector2(target.getX(Align.center), target.getY(Align.center))
        }
    }

    override fun update(percent: Float) {
        val untilNextUpdatePct = 1.0001f
        var p = percent
        if (startAt != 0F) {
            p = (percent + startAt) % 1.0f
        }
        val pos = Vector2()
        path.valueAt(pos, p)
        if (relative) {
            target.setPosition(relativePos.x + pos.x, relativePos.y + pos.y)
        } else {
            target.setPosition(pos.x, pos.y)
        }

        // While a RotateToAction is on the actor, this action leaves rotation alone so it does not
        // overwrite that action's rotation.
        var hasRotateToAction = false
        target.actions.forEach {
            if (it is RotateToAction) {
                hasRotateToAction = true
            }
        }
        // Rotation is skipped at the exact ends of the path.
        if (rotate && !hasRotateToAction && p != 0F && p != 1F) {
            val vec = Vector2()
            val nextPosVec = Vector2()
            val nextNextPosVec = Vector2()
            path.derivativeAt(vec, p)
            // Two points just ahead show whether the path is heading up or down; if they disagree,
            // the angle stays 0 and the rotation is left unchanged.
            path.valueAt(nextPosVec, p * untilNextUpdatePct % 1.0f)
            path.valueAt(nextNextPosVec, (p * 1.0005f) % 1.0f)
            target.setOrigin(Align.center)
            // The angle is -atan(dx/dy) in degrees, with 180 added when heading down, e.g.
            // derivative (1, 1) heading up gives -45.
            val angle = if (nextPosVec.y > pos.y && nextNextPosVec.y > pos.y) {
                // bottom
                -Math.toDegrees(Koma.atan(vec.x / vec.y.toDouble())).toFloat()
            } else if (nextPosVec.y < pos.y && nextNextPosVec.y < pos.y) {
                // top
                -Math.toDegrees(Koma.atan(vec.x / vec.y.toDouble())).toFloat() + 180
            } else {
                0F
            }
            if (angle != 0F) {
                target.rotation = angle
            }
        }
    }

    /**
     * Same angle formula as update, but with one look-ahead point at 1.002 times p; it returns the
     * angle without changing the actor.
     */
    fun rotationAt(p: Float): Float {
        val untilNextUpdatePct = 1.002f
        val pos = Vector2()
        path.valueAt(pos, p)
        val vec = Vector2()
        val nextPosVec = Vector2()
        path.derivativeAt(vec, p)
        path.valueAt(nextPosVec, p * untilNextUpdatePct % 1.0f)

        // check for fix if rotation value is abnormal |rotationAt(p) - rotationAt(p+0.0000n)|
        val angle = if (nextPosVec.y > pos.y) {
            // bottom
            -Math.toDegrees(Koma.atan(vec.x / vec.y.toDouble())).toFloat()
        } else {
            // top
            -Math.toDegrees(Koma.atan(vec.x / vec.y.toDouble())).toFloat() + 180
        }

        return angle
    }

    /**
     * Outside 0..1 the point stays (0, 0).
     */
    fun pointAt(p: Float): Vector2 {
        val pos = Vector2()
        if (0F <= p && p <= 1F) {
            path.valueAt(pos, p)
        }
        return pos
    }

    /**
     * A new ShapeRenderer is made and disposed of on each call.
     */
    fun draw(camera: Camera) {
        val shapeRenderer = ShapeRenderer()
        shapeRenderer.setColor(Color.CYAN)
        shapeRenderer.setProjectionMatrix(camera.combined)
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        val samples = 100
        for (i in 0 until samples) {
            val vec = Vector2()
            val nextVec = Vector2()
            path.valueAt(vec, i / samples.toFloat())
            path.valueAt(nextVec, (i+1) / samples.toFloat())
            shapeRenderer.line(vec, nextVec)
        }
        shapeRenderer.end()
        shapeRenderer.dispose()
    }

}

private operator fun Vector2.minus(pos: Vector2): Vector2 = Vector2(x - pos.x, y - pos.y)
