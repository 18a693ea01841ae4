/*
 * Draws a texture region sheared by a fixed skew, optionally over a black frame. With a border
 * width, init builds a borderless StoryImage backed by a one-pixel black texture. setPosition and
 * setSize give that backing the full rectangle and inset this image by the border, and draw paints
 * the backing first so the picture sits on top.
 */
package com.quavebex.bb.core.actors

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Affine2
import com.badlogic.gdx.scenes.scene2d.Actor

class StoryImage(textureRegion: TextureRegion, private val skew: Float, private var border: Int? = null) : Actor() {
    private val tex: TextureRegion
    private val affine = Affine2()
    private var black: StoryImage? = null

    init {
        this.tex = textureRegion
        if (border != null) {
            // One pixel, stretched to the backing's size when drawn.
            val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
            pixmap.setColor(Color.BLACK)
            pixmap.fill()
            val t = Texture(pixmap)
            pixmap.dispose()
            black = StoryImage(TextureRegion(t), skew)
        }
    }

    fun pointInMe(x: Float, y: Float): Boolean {
        // The edges are excluded, and the test uses the unsheared box, not the skewed shape that
        // is drawn.
        return x > this.x && x < right && y > this.y && y < top
    }

    override fun setPosition(x: Float, y: Float) {
        super.setPosition((border ?: 0) + x, (border ?: 0) + y)
        black?.setPosition(x, y)
    }

    override fun setSize(width: Float, height: Float) {
        // Example: setSize(100, 80) with border 5 makes this image 90 by 70 and the backing 100 by
        // 80.
        super.setSize(width - ((border ?: 0) * 2), height - ((border ?: 0) * 2))
        black?.setSize(width, height)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        val color = color
        batch?.setColor(color.r, color.g, color.b, color.a * parentAlpha)

        affine.setToTranslation(x, y)
        // Shearing in y lifts each point by skew times its local x, slanting the image vertically.
        affine.shear(0f, skew)
        black?.apply {
            draw(batch, parentAlpha)
        }
        batch?.draw(tex, width, height, affine)
    }
}
