/*
 * Base stage for the game screens: it keeps the Games instance, a stopped flag that stop() sets
 * and start() clears, the shared timer and sound manager, and it strips every actor on dispose.
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.utils.GamesSoundManager

open class BBGameStage(viewport: Viewport, var game: Games) : Stage(viewport) {
    var stopped = false
    var timer = Timer.instance()
    var soundManager = GamesSoundManager.shared

    //MARK: - Life Cycle
    override fun dispose() {
        // Iterates over a copy because remove() shrinks the live actor array during the loop.
        for(actor in this.actors.toList()) {
            actor.actions.clear()
            actor.remove()
        }
        clear()
        Gdx.app.log("DISPOSE Stage", "${Games.season.value} ${this::class.java.simpleName}")
        super.dispose()
    }

    //MARK: - Methods
    open fun start() {
        stopped = false
    }

    open fun stop() {
        stopped = true
    }
}
