/*
 * Builds a stage with three image buttons (previous, next and home) whose up and down images come
 * from BBGame.assets with linear filtering. Each button's change event calls the nullable callback
 * prevStage, nextStage or welcomeStage, which the owner assigns after construction. off and on
 * lock and unlock all three buttons together, while animateOut and animateIn shrink and regrow
 * only the home button.
 */
package com.quavebex.bb.core.stages

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.Texture.TextureFilter.Linear
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.utils.cutEdges

class Main(viewport: Viewport, prevTexturePath: String = "prev_arrow.png", prevTouchedTexturePath: String = "prev_arrow_touched.png", nextTexturePath: String = "next_arrow.png", nextTouchedTexturePath: String = "next_arrow_touched.png",homeTexturePath: String = "btn_home.png", homeTouchedTexturePath: String = "btn_home_touched.png") : Stage(viewport) {

    /**
     * Each is invoked through a safe call, so a button whose callback is left null does nothing
     * when pressed.
     */
    var nextStage: (() -> Unit)? = null
    var prevStage: (() -> Unit)? = null
    var welcomeStage: (() -> Unit)? = null

    /**
     * The up drawables are kept because off overwrites each button's style.up, and on needs them
     * to restore it.
     */
    private lateinit var prevTextureUp: TextureRegionDrawable
    lateinit var prevBtn : Button
    private lateinit var nextTextureUp: TextureRegionDrawable
    lateinit var nextBtn: Button
    private lateinit var homeTextureUp: TextureRegionDrawable
    lateinit var homeBtn: Button

    init {
        var texture: Texture = BBGame.assets.getTexture(prevTexturePath)
        texture.setFilter(Linear, Linear)
        var touchedTexture: Texture = BBGame.assets.getTexture(prevTouchedTexturePath)
        touchedTexture.setFilter(Linear, Linear)
        prevTextureUp = TextureRegionDrawable(TextureRegion(texture))
        var prevTextureDown = TextureRegionDrawable(TextureRegion(touchedTexture))
        prevBtn = Button(prevTextureUp, prevTextureDown)
        prevBtn.setPosition(cutEdges().x + 20F, 20F)
        addActor(prevBtn)
        var listener: ChangeListener = object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                prevStage?.invoke()
            }
        }
        prevBtn.addListener(listener)

        texture = BBGame.assets.getTexture(nextTexturePath)
        texture.setFilter(Linear, Linear)
        touchedTexture = BBGame.assets.getTexture(nextTouchedTexturePath)
        touchedTexture.setFilter(Linear, Linear)
        nextTextureUp = TextureRegionDrawable(TextureRegion(texture))
        var nextTextureDown = TextureRegionDrawable(TextureRegion(touchedTexture))
        nextBtn = Button(nextTextureUp, nextTextureDown)
        // Mirrors the previous button against a right edge at x 1334: with a 100-wide texture and
        // a cutEdges().x of 40, x = 1334 - 100 - 40 - 20 = 1174.
        nextBtn.setPosition(1334F - texture.width - cutEdges().x - 20, 20F)
        addActor(nextBtn)
        listener = object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                nextStage?.invoke()
            }
        }
        nextBtn.addListener(listener)

        texture = BBGame.assets.getTexture(homeTexturePath)
        texture.setFilter(Linear, Linear)
        touchedTexture = BBGame.assets.getTexture(homeTouchedTexturePath)
        touchedTexture.setFilter(Linear, Linear)
        homeTextureUp = TextureRegionDrawable(TextureRegion(texture))
        var homeTextureDown = TextureRegionDrawable(TextureRegion(touchedTexture))
        homeBtn = Button(homeTextureUp, homeTextureDown)
        // Top-right corner, placed below a top edge at y 750 by the texture height plus 20.
        homeBtn.setPosition(1334F - texture.width - cutEdges().x - 20, 750F - texture.height - 20)
        addActor(homeBtn)
        listener = object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                welcomeStage?.invoke()
            }
        }
        homeBtn.addListener(listener)
        // Transform must be on for the scale actions in animateOut and animateIn to affect
        // drawing, and origin 1 (Align.center) makes the button shrink toward its middle.
        homeBtn.setTransform(true)
        homeBtn.setOrigin(1)
    }

    /**
     * Scales the home button to zero over outTime seconds; the prev and next buttons are not
     * touched.
     */
    fun animateOut(outTime: Float) {
        homeBtn.addAction(scaleTo(0F, 0F, outTime))
    }

    fun animateIn(inTime: Float) {
        homeBtn.addAction(scaleTo(1F, 1F, inTime))
    }

    /**
     * Besides disabling input, this copies each down drawable into style.up, so locked buttons
     * stay in their pressed look.
     */
    fun off() {
        prevBtn.isDisabled = true
        nextBtn.isDisabled = true
        homeBtn.isDisabled = true
        prevBtn.style.up = prevBtn.style.down
        nextBtn.style.up = nextBtn.style.down
        homeBtn.style.up = homeBtn.style.down
    }

    /**
     * Reverses off by re-enabling the buttons and restoring the up drawables saved during
     * construction.
     */
    fun on() {
        prevBtn.isDisabled = false
        nextBtn.isDisabled = false
        homeBtn.isDisabled = false
        prevBtn.style.up = prevTextureUp
        nextBtn.style.up = nextTextureUp
        homeBtn.style.up = homeTextureUp
    }
}
