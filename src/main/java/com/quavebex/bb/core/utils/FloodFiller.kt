/*
 * Contract for an image that can be flood-filled at a point, read per pixel, exported as bytes, or
 * returned as a Texture.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.graphics.Texture

interface FloodFiller {
    fun getTexture(): Texture?
    fun floodFill(x: Int, y: Int, fillColor: Int, tolerance: Float): Texture?
    fun byteArray(): ByteArray
    fun colorAtPixel(x: Int, y: Int): Int
}
