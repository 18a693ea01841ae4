/*
 * Fruit actor holding its start point, its target point and whether it has been placed.
 */
package com.quavebex.bb.games.actors

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.quavebex.bb.core.actors.BBActor

class Fruit(image: TextureRegion) : BBActor(image) {
    var isPlaced = false
    var origin = Vector2()
    var destination = Vector2()
}
