/*
 * Shows the intro screen before a game: a background chosen by language, season and game type, a
 * 130x130 narration hot spot placed from a JSON table, and, for the drawing game, three thumbnails
 * to pick from. touchUp plays the narration when the hot spot is hit. Otherwise it leaves through
 * the exitHelper callback, passing 0 for ordinary games or, for the drawing game, the tapped
 * thumbnail's number once its 0.3s scale-up ends. The owner must set exitHelper for the stage to
 * leave at all, and call start() before each showing.
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.utils.ScreenType
import com.quavebex.bb.games.utils.parseCoordinates

class HelperStage(viewport: Viewport, game: Games, gametype: ScreenType) : BBGameStage(viewport, game) {

    /**
     * Receives the value that ends the helper; while it is null, which is the default and the
     * state after dispose, taps that would leave do nothing.
     */
    private var exitHelper: ((Int) -> Unit)? = null

    private var thumbs = ArrayList<BBActor>()
    private val gameType: ScreenType = gametype
    private var narrationTap: BBActor
    private var narrationName: String

    init {
        // Background
        val texture = if(gameType != ScreenType.Drawing) Games.assets.getTexture("${Games.language.value}-${Games.season.value}-${gameType.str}-welcome.png") else
            Games.assets.getTexture("${Games.language.value}-${gameType.str}-welcome.png")
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        val region = TextureRegion(texture, 0, 0, 1334, 750)
        val bg = Image(region)
        this.addActor(bg)

        narrationTap = BBActor()
        val position: Vector2 = narrationPosition()
        narrationTap.setSize(130f, 130f)
        narrationTap.setPosition(position.x, position.y)

        if(gameType == ScreenType.Drawing) {
            for(i in 1..3) {
                val thumb = BBActor(Games.assets.getTexture("${Games.season.value}-drawing-thumb${i}"))
                thumb.setScale(0.8f)
                // For i = 1..3 the thumbnails sit at x 590, 815 and 1040 at 0.8 scale; the name
                // holds i so a tap can report it.
                thumb.setPosition(365f + i * 225, 175f)
                thumb.name = i.toString()
                thumbs.add(thumb)
                addActor(thumb)
            }
        }

        // Only these five game types have season-specific narration; the others use one clip per
        // language.
        narrationName = if (gameType == ScreenType.Shapes1 || gameType == ScreenType.Shapes2 || gameType == ScreenType.Trees || gameType == ScreenType.Pairs ||
            gameType == ScreenType.Eggs) "${Games.language.value}-${Games.season.value}-${gameType.str}-welcome" else
            "${Games.language.value}-${gameType.str}-welcome"
    }

    fun getExitHelper(): ((Int) -> Unit)? {
        return exitHelper
    }

    fun setExitHelper(value: ((Int) -> Unit)?) {
        exitHelper = value
    }

    //MARK: - Position Name
    private fun narrationPosition(): Vector2 {
        // The JSON maps each language to keys of the form "<season>-<type>"; a missing language or
        // key fails here, during construction.
        val positions = JsonReader().parse(Gdx.files.internal("shared/json/narrationposition.json"))
        return parseCoordinates(positions[Games.language.value].getString("${Games.season.value}-${gameType.str}"))
    }

    //MARK: - Game control
    override fun start() {
        super.start()
        for(thumb in thumbs) {
            // The scale is reset because a tap animates a thumb up to 1, and exits still queued
            // from the last showing are dropped.
            thumb.setScale(0.8f)
            thumb.clearActions()
        }
    }

    //MARK: - Life Cycle
    override fun dispose() {
        // Releases the owner's callback before the base class clears the actors.
        exitHelper = null
        super.dispose()
    }

    //MARK: - Input Listener
    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // The screen point is converted to stage space, which is where pointInMe checks are made.
        val vector: Vector2 = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        if(narrationTap.pointInMe(vector.x, vector.y)) {
            // A tap while the clip is playing does not restart it.
            if(!soundManager.isPlayingMusic(narrationName)) soundManager.play(narrationName)
        } else if(gameType == ScreenType.Drawing) {
            Gdx.app.log("Drawing", "Notnarration")
            for(thumb in thumbs) {
                if(thumb.pointInMe(vector.x, vector.y)) {
                    Gdx.app.log("Thumb", "inon")
                    val exitHelperAction = Actions.run {
                        Gdx.app.log("exitWith", "${thumb.name.toInt()}")
                        exitHelper?.let {
                            // Narration is stopped before control passes on, so it does not carry
                            // into the game.
                            soundManager.stop(narrationName)
                            it(thumb.name.toInt())
                        }
                    }
                    // The exit fires after the 0.3s scale-up. Repeated taps queue another exit
                    // each; the first leaves the helper, and start() drops the rest.
                    thumb.addAction(Actions.sequence(Actions.scaleTo(1f, 1f, 0.3f), exitHelperAction))
                }
            }
        } else {
            // For games other than drawing, any release outside the hot spot leaves, with 0 as the
            // value.
            exitHelper?.let {
                soundManager.stop(narrationName)
                it(0)
            }
        }
        return super.touchUp(screenX, screenY, pointer, button)
    }
}
