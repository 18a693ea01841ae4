/*
 * Actor that can be built empty or from a texture, whose two-argument setPosition always anchors
 * at its bottom-left corner.
 */
package com.quavebex.bb.core.actors

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.Align

class Pencil : BBActor {
    override fun setPosition(x: Float, y: Float) {
        super.setPosition(x, y, Align.bottomLeft)
    }

    constructor() : super()
    constructor(texture: Texture) : super(texture)
}
