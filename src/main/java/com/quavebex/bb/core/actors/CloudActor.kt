package com.quavebex.bb.core.actors

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction
import com.quavebex.bb.core.utils.rand

/**
 * CloudActor BBActor Class: this class is for each actor moving in background scene
 */
class CloudActor(texture: Texture, direction: CloudDirection = CloudDirection.Right): BBActor() {
    private var direction = CloudDirection.Right
    var rndSpeed = 0

    /**
     * Initialize with a texture and a moving direction, using a random speed
     *
     * @param texture: Texture
     * @param direction: CloudDirection enum for movement to print
     */
    init {
        field = TextureRegion(texture)
        initialSetup()
        this.direction = direction
        // This is the number of seconds to travel 1334 units, so larger values are slower. For
        // example, 100 gives 13.34 units per second.
        rndSpeed = rand(30..250)
        val repeat = RepeatAction()
        repeat.count = -1
        // A constant drift in one direction, repeated forever.
        repeat.action = Actions.moveBy(
                if (direction == CloudDirection.Right) 1334f
                else -1334f, 0f, rndSpeed.toFloat())
        addAction(repeat)

    }

    /**
     * Redraws actor and makes them move to relate screen width
     *
     * @param batch: Batch
     * @param parentAlpha: Float
     */
    override fun draw(batch: Batch, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // Past the right edge at 1334, the cloud jumps just off-screen left. moveTo without a
        // duration jumps on the next act.
        if (x > 1334f) {
            addAction(Actions.moveTo(0f - field.regionWidth, y))
        }  else if (x < 0f - field.regionWidth) {
            addAction(Actions.moveTo(1334f, y))
        }
    }

    /**
     * Slows down actor speed by factor and saves
     *
     * @param slowDownBy: Float
     */
    fun slowDownActor(slowDownBy: Float) {
        // Clears every action, then rebuilds from rndSpeed, so factors never compound. For
        // example, rndSpeed 100 with slowDownBy 2 gives 200s per 1334 units.
        actions.clear()
        val repeat = RepeatAction()
        repeat.count = -1
        repeat.action = Actions.moveBy(
                if (direction == CloudDirection.Right) 1334f
                else -1334f, 0f, rndSpeed * slowDownBy)
        addAction(repeat)
    }

    /**
     * Increases actor speed by factor and saves
     *
     * @param speedUpBy: Float
     */
    fun speedUpActor(speedUpBy: Float) {
        // The duration is divided by the factor. For example, rndSpeed 100 with speedUpBy 2 gives
        // 50s per 1334 units.
        actions.clear()
        val repeat = RepeatAction()
        repeat.count = -1
        repeat.action = Actions.moveBy(
                if (direction == CloudDirection.Right) 1334f
                else -1334f, 0f, rndSpeed / speedUpBy)
        addAction(repeat)
    }

}
