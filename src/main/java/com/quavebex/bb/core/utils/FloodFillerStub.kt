package com.quavebex.bb.core.utils

import com.badlogic.gdx.graphics.Texture

/**
 * Fallback for unsupported platforms. Every method throws NotImplementedError.
 */
class FloodFillerStub: FloodFiller {
    override fun byteArray(): ByteArray {
        TODO("not implemented")
    }

    override fun colorAtPixel(x: Int, y: Int): Int {
        TODO("not implemented")
    }

    override fun getTexture(): Texture? {
        TODO("not implemented")
    }

    override fun floodFill(x: Int, y: Int, fillColor: Int, tolerance: Float): Texture? {
        TODO("not implemented")
    }
}
