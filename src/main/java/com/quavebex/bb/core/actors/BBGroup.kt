package com.quavebex.bb.core.actors

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Group

/**
 * BBGroup Extension to Group (libGDX Adapted): This class adds new functionality to the standard Group
 * class
 */
open class BBGroup : Group() {
    /**
     * Colision for point detection for Group
     *
     * @param x: Float x component of point to detect collision
     * @param y: Float y component of point to detect collision
     * @return Boolean that tells if point is in rectangle
     */
    open fun pointInMe(x: Float, y: Float): Boolean {
        // Strict bounds in parent coordinates; rotation and scale are ignored.
        return x > this.x && x < this.right &&
                y > this.y && y < this.top
    }

    /**
     * Colision for point detection for BBActor in Group
     *
     * @param x: Float x component of point to detect collision
     * @param y: Float y component of point to detect collision
     * @param actor: BBActor
     * @return Boolean that tells if point is in the group and in the actor
     */
    open fun pointInMyActor(x: Float, y: Float, actor: BBActor): Boolean {
        // The point must lie in the group first. It is then shifted into group-local coordinates
        // before the actor tests it.
        if (x > this.x && x < this.right &&
                y > this.y && y < this.top) {
            return actor.pointInMe(x - this.x, y - this.y)
        }
        return false
    }

    override fun setZIndex(index: Int): Boolean {
        return try {
            super.setZIndex(index)
        } catch (e: Exception) {
            Gdx.app.error("BBGroup", "error setting zIndex", e)
            false
        }
    }
}
