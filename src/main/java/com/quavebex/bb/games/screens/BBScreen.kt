package com.quavebex.bb.games.screens

import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.Screen
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.stages.BBGameStage

/**
 * Base of the app's screens: Games shows, renders and disposes the current one.
 */
open class BBScreen(val viewport: Viewport, protected val game: Games) : Screen {

    override fun show() {}

    override fun render(delta: Float) {}

    override fun resize(width: Int, height: Int) {
        viewport.update(width, height)
    }

    override fun pause() {}

    override fun resume() {}

    override fun hide() {}

    override fun dispose() {}

    /**
     * Hands the input to the stages, the first one first.
     */
    fun changeInputProcessors(stages: ArrayList<BBGameStage>) {
        val multiplexer = InputMultiplexer()
        stages.forEach { multiplexer.addProcessor(it) }
        game.changeInputProcessor(multiplexer)
    }
}
