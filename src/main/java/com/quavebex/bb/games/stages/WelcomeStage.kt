/*
 * Shows the welcome background and turns taps into screen changes. The init block adds only the
 * background image to the stage. The six sized actors for the four seasons, info and credits are
 * never added and serve only as hit areas that touchUp checks. A single flag lets only the first
 * matching tap start a screen change.
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.utils.ScreenType

class WelcomeStage(viewport: Viewport, game: Games) : BBGameStage(viewport, game) {

    private val seasons: ArrayList<BBActor> = ArrayList()
    private lateinit var credits: BBActor
    lateinit var info: BBActor

    init {
        Games.assets.getTexture("welcomebg.png").let {
            it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            // The region crops the texture to 1334 by 750 from its top-left corner, the same area
            // the layout coordinates below use.
            TextureRegion(
                it,
                0, 0, 1334, 750
            )
        }.let {
            Image(it)
        }.let {
            addActor(it)
        }

        // The four 200 by 200 boxes form a two-by-two grid at x 567 or 768 and y about 267 or 469.
        // Each name doubles as the key passed to Season.from in touchUp.
        BBActor().apply {
            setSize(200f, 200f)
            setPosition(768f, 469f)
            name = "spring"
            seasons += this
        }

        BBActor().apply {
            setSize(200f, 200f)
            setPosition(768f, 268f)
            name = "summer"
            seasons += this
        }

        BBActor().apply {
            setSize(200f, 200f)
            setPosition(567f, 267f)
            name = "autumn"
            seasons += this
        }

        BBActor().apply {
            setSize(200f, 200f)
            setPosition(567f, 469f)
            name = "winter"
            seasons += this
        }

        // info is public while credits is private; both are 98 by 102 buttons on one row at y 83,
        // about 200 apart.
        info = BBActor().apply {
            setSize(98f, 102f)
            setPosition(768f, 83f)
            name = "info"
        }

        credits = BBActor().apply {
            setSize(98f, 102f)
            setPosition(568f, 83f)
            name = "credits"
        }
    }
    override fun dispose() {
        super.dispose()
    }

    /**
     * This flag is set on the first accepted tap and never cleared in this class. After that,
     * later taps only pass on to the base handler.
     */
    private var isSomethingTouched = false

    override fun start() {
        super.start()
        soundManager.stopEverything("bb_focimzene")
        soundManager.play("bb_focimzene", true)
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // Touches arrive in screen pixels, so they are mapped into stage space before pointInMe
        // compares them with actor bounds.
        val coord = this.screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        seasons.forEach {
            if (it.pointInMe(coord.x, coord.y) && !isSomethingTouched) {

                // If the name maps to no season, the flag stays false and the later checks can
                // still fire.
                Season.from(it.name)?.let { season ->
                    Games.season = season
                    isSomethingTouched = true
                    // For example, a tap mapped to (800, 500) lies inside the spring box, which
                    // spans x 768 to 968 and y 469 to 669. That tap point and the season's color
                    // are handed to the screen change.
                    game.changeScreen(ScreenType.Main, coord, season.color())
                }
            }
        }
        // This is checked after the seasons, so a flag set there blocks this branch in the same
        // call. None of the boxes overlap, so at most one can match anyway.
        if (info.pointInMe(coord.x, coord.y) && !isSomethingTouched){
            isSomethingTouched = true
            game.changeScreen(ScreenType.Info, coord, color = Color.valueOf("5dcaff"))
        }
        if (credits.pointInMe(coord.x, coord.y) && !isSomethingTouched){
            isSomethingTouched = true
            game.changeScreen(ScreenType.Credits, coord, color = Color.valueOf("ff213c"))
        }
        // The base handler always runs, whether or not a screen change was started.
        return super.touchUp(screenX, screenY, pointer, button)
    }
}
