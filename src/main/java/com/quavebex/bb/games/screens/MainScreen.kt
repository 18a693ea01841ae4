/*
 * Runs the main menu and swaps seasons in place. Each frame draws the main stage, then the season
 * changer while one exists, then the overlay on top. A season request from the overlay stops both
 * stages, reloads "main/" sounds and textures on a background thread and shows a SeasonChanger.
 * Once loading is queued, both managers are done and more than 5 s have passed, changeSeasonEnd()
 * replaces the main stage. After the changer fades out, input is restored and both stages restart.
 */
package com.quavebex.bb.games.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.stages.BBGameStage
import com.quavebex.bb.games.stages.MainStage
import com.quavebex.bb.games.stages.OverlayStage
import com.quavebex.bb.games.stages.SeasonChanger
import com.quavebex.bb.games.utils.GamesSoundManager

class MainScreen(viewport: Viewport, game: Games) : BBScreen(viewport, game) {

    /**
     * Built from Games.season, and rebuilt in changeSeasonEnd() so it picks up the season current
     * at that moment.
     */
    var main: MainStage = MainStage(viewport, game, Games.season)
    private var overlay: OverlayStage = OverlayStage(viewport, game)

    private var seasonChangerStage: BBGameStage? = null
    private var changingSeason = false
    private var loadingStarted = false
    /**
     * Starts true so render()'s completion check stays idle until the loading thread clears it.
     */
    private var loadingEnded = true

    private var changeTime = 0.0f

    init {
        main.gameStart = {
            overlay.fadeOutButtons()
        }
        main.gameCancelled = {
            overlay.fadeInButtons()
        }
        // The changingSeason guard ignores repeated requests while a change is running.
        overlay.seasonChange = {
            if (!changingSeason) {
                changeSeasonStart()
            }
        }
    }

    private fun changeSeasonStart() {
        overlay.stop()
        main.stop()

        // Load new main assets
        Thread(Runnable {
            GamesSoundManager.shared.loadFiles("main/")
            Games.assets.loadTextures("main/")
            Gdx.app.log("Queued", ":)")
            // Both flags are set only after the loader calls return.
            loadingStarted = true
            loadingEnded = false
        }).start()

        changingSeason = true
        seasonChangerStage = SeasonChanger(viewport, game)
        seasonChangerStage?.start()
        // Resets the timer so the 5 s minimum counts from this request.
        changeTime = 0.0f
    }

    private fun changeSeasonEnd() {

        val oldMain = main
        // gameStart and gameCancelled must be wired again on each new stage, or its buttons would
        // no longer drive the overlay.
        main = MainStage(viewport, game, Games.season)
        oldMain.dispose()
        main.gameStart = {
            overlay.fadeOutButtons()
        }
        main.gameCancelled = {
            overlay.fadeInButtons()
        }
        // Deferred until the changer's 0.2 s fade ends, so both stages stay stopped and input
        // stays unchanged during the fade.
        val removeSeasonChanger = Actions.run {
            // Removes season changer
            changingSeason = false
            loadingStarted = false
            loadingEnded = true
            seasonChangerStage?.dispose()
            seasonChangerStage = null
            changeInputProcessors(arrayListOf<BBGameStage>(overlay, main))
            main.start()
            overlay.start()

        }

        Gdx.app.log("Ended", ":)")
        seasonChangerStage?.stop()
        seasonChangerStage?.addAction(Actions.sequence(Actions.fadeOut(0.2f), removeSeasonChanger))
    }

    override fun show() {
        overlay.start()
        main.start()
        changeInputProcessors(arrayListOf<BBGameStage>(overlay, main))
    }

    override fun render(delta: Float) {

        // Draw main stage
        main.act()
        main.draw()

        // Draw season changer stage when changing
        changeTime += delta
        if (changingSeason) {
            seasonChangerStage?.let {
                it.act()
                // The changer's last action disposes it and clears seasonChangerStage.
                seasonChangerStage?.draw()
                if (Games.assets.update(10)) {
                    if (GamesSoundManager.shared.update(10)) {
                        if (loadingStarted) {
                            if (!loadingEnded) {
                                // If loading finishes at 2 s, the end waits until changeTime
                                // passes 5 s. If it takes 7 s, it ends on the first frame after
                                // that.
                                if (changeTime > 5.0f) {
                                    // Set before changeSeasonEnd() so frames during the fade-out
                                    // do not trigger it again.
                                    loadingEnded = true
                                    changeSeasonEnd()
                                }
                            }
                        }
                    }
                }
            }
        }

        // Drawn last so the overlay sits above the main stage and the season changer.
        overlay.act()
        overlay.draw()
    }

    override fun dispose() {
        try {
            main.stop()
            overlay.stop()

            main.dispose()
            overlay.dispose()
            seasonChangerStage?.dispose()
            Gdx.app.log("DISPOSE", "MainScreen")
        } catch (e: GdxRuntimeException) {
            Gdx.app.error("Error", e.localizedMessage)
        }
        // Runs even when a GdxRuntimeException was caught above.
        super.dispose()
    }
}
