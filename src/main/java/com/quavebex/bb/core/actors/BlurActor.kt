package com.quavebex.bb.core.actors

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor

/**
 * BlurActor Extension to Actor (libGDX Adapted): This class adds new functionality to the standard Actor
 * class
 */
open class BlurActor : Actor {
    private lateinit var texture: Texture
    var isHidden = false
    /**
     * Initialize with single texture
     *
     * @param texture: Texture
     */
    constructor(texture: Texture) : super() {
        this.texture = texture
        this.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        initialSetup()
    }

    /**
     * Sets size and bounds from the texture
     */
    private fun initialSetup() {
        height = texture.height.toFloat()
        width = texture.width.toFloat()
        setBounds(x, y, width, height)
    }

    /**
     * Changes actor texture
     *
     * @param texture: Texture
     */
    fun changeTexture(texture: Texture) {
        // Size is not recomputed, so the actor keeps the dimensions set from the first texture.
        this.texture = texture
        this.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
    }

    /**
     * Hides actor (alpha to 0)
     */
    fun hide() {
        isHidden = true
        color.a = 0f
    }

    /**
     * Shows actor (alpha to 1)
     */
    fun show() {
        isHidden = false
        color.a = 1f
    }

    /**
     * Positions actor by its center
     */
    override fun setPosition(x: Float, y: Float) {
        // (x, y) is taken as the center, using the current width and height.
        super.setPosition(x - width / 2, y - height / 2)
    }

    /**
     * Redraws actor
     *
     * @param batch: Batch
     * @param parentAlpha: Float
     */
    override fun draw(batch: Batch, parentAlpha: Float) {
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha)
        // The source rectangle starts at the origin and spans width × height texels. flipY draws
        // it upside down.
        batch.draw(texture, x, y, width, height, originX.toInt(), originY.toInt(), width.toInt(), height.toInt(), false, true)
        batch.setColor(color.r, color.g, color.b, 1f)
    }

    override fun remove(): Boolean {
        Gdx.app.log("BlurActor", "dispose")
        hide()
        // The texture is disposed here, so it must not be used elsewhere after removal.
        texture.dispose()
        return super.remove()
    }

    override fun setZIndex(index: Int): Boolean {
        return try {
            super.setZIndex(index)
        } catch (e: Exception) {
            Gdx.app.error("BlurActor", "error setting zIndex", e)
            false
        }
    }
}
