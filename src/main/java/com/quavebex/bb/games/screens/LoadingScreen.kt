/*
 * Plays a transition that grows a coloured circle from a start point to the screen centre, loops a
 * ball animation while assets for the target screen load on a background thread, then fades and
 * shrinks the circle away. show() starts the loading thread and the grow action. Once the circle
 * has grown, the ball animation starts. render() pumps the asset and sound managers each frame and
 * sets endedLoading once both report done, queueing has finished and the circle has grown. Each
 * finished ball pass goes through checkDone(), which either replays the pass or calls end() to
 * fire the two callbacks in turn.
 */
package com.quavebex.bb.games.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.actors.CircleActor
import com.quavebex.bb.games.utils.GamesSoundManager
import com.quavebex.bb.games.utils.ScreenType

class LoadingScreen
(var viewport: Viewport, position: Vector2, color: Color, private val screenToLoad: ScreenType) : Screen {

    // Invoked first thing in end(), before the fade-out and shrink start, so the caller can switch
    // screens underneath the covering circle.
    var readyToChange: (() -> Unit)? = null
    // Invoked once the circle has shrunk to zero, about 0.2 + 0.3 = 0.5 s after end() begins.
    var finishedAnimation: (() -> Unit)? = null

    private val stage = Stage(viewport)
    private val circle: CircleActor = CircleActor(color)
    private val scaleTime = 0.6f
    private val shrinkTime = 0.3f

    private val loadingActor: BBActor

    // Set by render() and never reset, so once true the next finished ball pass ends the screen.
    private var endedLoading = false
    private var startedLoading = false
    private var grown = false

    init {
        circle.setSize(50f, 50f)
        circle.setPosition(position.x, position.y, Align.center)
        stage.addActor(circle)

        // Frames 1 to 33 at 30 fps make one pass last about 1.1 s, which is how often readiness is
        // checked.
        val ballSequencer = ImageSequencer("loading-ball", hashMapOf("load" to 1..33))
        ballSequencer.fps = 30.0
        loadingActor = BBActor(ballSequencer)
        loadingActor.setPosition(667f, 375f)
        loadingActor.animFinished = {
            checkDone()
        }
        // Hides the ball until the circle has finished growing.
        loadingActor.addAction(Actions.fadeOut(0f))
        stage.addActor(loadingActor)
    }

    // --- Actions on screen starts
    private fun queueAssets() {
        // Main loads every "main/" sound, texture and atlas with per-step timing logs. Other game
        // screens load per-game sets. Welcome, Info and Credits load nothing and count as queued
        // at once.
        if (screenToLoad == ScreenType.Main) {
            Thread(Runnable {
                val startTime = System.currentTimeMillis()
                GamesSoundManager.shared.loadFiles("main/")
                var nowTime = System.currentTimeMillis()
                Gdx.app.log("Loading time", "sounds ${nowTime - startTime} ms")

                Games.assets.loadTextures("main/")
                // let receives the previous timestamp as it before nowTime is overwritten, so each
                // log shows only that step's duration.
                nowTime.let {
                    nowTime = System.currentTimeMillis()
                    Gdx.app.log("Loading time", "textures ${nowTime - it} ms")
                }

                Games.assets.loadTextureAtlases("main/")
                nowTime.let {
                    nowTime = System.currentTimeMillis()
                    Gdx.app.log("Loading time", "texture atlases ${nowTime - it} ms")
                }
                Gdx.app.log("Queued", ":)")
                // Set only after all loader calls return, so render() cannot treat empty managers
                // as done while queueing is still running.
                startedLoading = true
            }).start()
        } else if (screenToLoad != ScreenType.Welcome &&
            screenToLoad != ScreenType.Info &&
            screenToLoad != ScreenType.Credits) {

            Thread(Runnable {
                GamesSoundManager.shared.loadForGame(screenToLoad)
                Games.assets.loadForGame(screenToLoad)
                Games.assets.loadTextureAtlasesForGame(screenToLoad)
                startedLoading = true
            }).start()
        } else {
            startedLoading = true
        }
    }

    override fun show() {
        queueAssets()

        // Scales the 50x50 circle to 1000x1000 while the parallel center action moves it, both
        // over scaleTime.
        val grow = Actions.scaleTo(20f, 20f, scaleTime)
        val center = Actions.moveToAligned(667f, 375f, Align.center, scaleTime)
        val animBegins = Actions.run {
            grown = true
            loadingActor.addAction(Actions.fadeIn(0.5f))
            animBalls()
        }
        // animBegins runs only after grow, while center runs alongside as a separate action.
        circle.addAction(Actions.sequence(grow, animBegins))
        circle.addAction(center)
    }

    private fun animBalls() {
        loadingActor.animate("load")
    }

    // Called at the end of each ball pass, so the screen ends only at a pass boundary, never
    // mid-animation.
    private fun checkDone() {
        if (endedLoading) {
            end()
        } else {
            animBalls()
        }
    }

    private fun end() {
        readyToChange?.invoke()
        
        loadingActor.addAction(Actions.fadeOut(0.3f))
        val wait = Actions.delay(0.2f)
        val shrink = Actions.scaleTo(0f, 0f, shrinkTime)
        val finished = Actions.run {
            finishedAnimation?.invoke()
        }
        circle.addAction(Actions.sequence(wait, shrink, finished))
    }
    // --- Actions on screen ends

    override fun render(delta: Float) {
        stage.act()
        stage.draw()

        // Each manager gets up to 10 ms per frame. endedLoading needs both managers done, queueing
        // finished and the circle grown.
        if (Games.assets.update(10)) {
            if (GamesSoundManager.shared.update(10)) {
                if (startedLoading) {
                    if (grown) {
                        endedLoading = true
                    }
                }
            }
        }
    }

    override fun resize(width: Int, height: Int) {

    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun hide() {
    }

    // Callbacks are cleared before the stage is disposed, and a GdxRuntimeException is logged
    // instead of propagated.
    override fun dispose() {
        try {
            readyToChange = null
            finishedAnimation = null
            stage.clear()
            stage.dispose()

            Gdx.app.log("DISPOSE", "LoadingScreen")
        } catch (e: GdxRuntimeException) {
            Gdx.app.error("Error", e.localizedMessage)
        }

    }

}
