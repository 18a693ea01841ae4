/*
 * Shows the info screen: a fixed background, a full-screen vertical scroll pane over one tall info
 * image, and a home button on top. touchUp returns to the welcome screen whenever a released touch
 * lands on the home button, passing that point in stage coordinates and a colour.
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.utils.ScreenType

class InfoStage(viewport: Viewport, game: Games): BBGameStage(viewport, game) {
    private lateinit var scroll: ScrollPane
    private lateinit var home: BBActor
    init {
        // Background
        var texture = Games.assets.getTexture("info-bg.png")
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        var region = TextureRegion(texture, 0, 0, 1334, 750)
        val bg = Image(region)
        this.addActor(bg)

        //Group
        val list = Group()

        //List
        val infoList = BBActor(Games.assets.getTexture("info-list"))
        infoList.setPosition(infoList.width / 2f, infoList.height / 2f)
        // The group takes the image's height so the pane can scroll its whole length; the width
        // matches the 1334 stage.
        list.setSize(1334f, infoList.height)
        list.addActor(infoList)
        //Scroll
        scroll = ScrollPane(list)
        scroll.setSize(1334f, 750f)
        scroll.setPosition(0f, 0f)
        // Only vertical scrolling is forced on, and overscroll is off, so the list stops at both
        // edges.
        scroll.setForceScroll(false, true)
        scroll.setOverscroll(false, false)

        //Home
        home = BBActor(Games.assets.getTexture("info-home"))
        home.setSize(90f, 90f)
        home.setPosition(910f, 695f)

        //ADD
        addActor(scroll)
        addActor(home)
    }

    //MARK: - Life Cycle
    override fun dispose() {
        super.dispose()
    }

    //MARK: - Input listener
    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val vector = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // The home button has no listener and is hit-tested here on each release, after conversion
        // to stage coordinates.
        if(home.pointInMe(vector.x, vector.y)) game.changeScreen(ScreenType.Welcome, vector, Color.valueOf("71c7dd"))
        return super.touchUp(screenX, screenY, pointer, button)
    }
}
