/*
 * Shows a single stage, chosen once by screenType when the screen is built and kept for the
 * screen's whole life. show starts it and hands it all input, render acts and draws it each frame,
 * and dispose stops it before freeing it.
 */
package com.quavebex.bb.games.screens

import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.stages.BBGameStage
import com.quavebex.bb.games.stages.CreditsStage
import com.quavebex.bb.games.stages.InfoStage
import com.quavebex.bb.games.stages.WelcomeStage
import com.quavebex.bb.games.utils.ScreenType

/**
 * The home screen and the two pages it opens: Credits and Info. Any other type shows home.
 */
class HomeScreen(viewport: Viewport, game: Games, screenType: ScreenType) : BBScreen(viewport, game) {

    val stage: BBGameStage = when (screenType) {
        ScreenType.Credits -> CreditsStage(viewport, game)
        ScreenType.Info -> InfoStage(viewport, game)
        else -> WelcomeStage(viewport, game)
    }

    override fun show() {
        stage.start()
        // The input multiplexer holds only this stage.
        changeInputProcessors(arrayListOf(stage))
    }

    override fun render(delta: Float) {
        stage.act(delta)
        stage.draw()
    }

    override fun dispose() {
        stage.stop()
        stage.dispose()
    }
}
