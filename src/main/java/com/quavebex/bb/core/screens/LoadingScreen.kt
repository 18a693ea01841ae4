/*
 * Loading screen that fades in an animated sequence while assets load, then signals completion
 * over and over. queueAssets starts a background thread that loads sounds, textures, atlases and,
 * when narration is off, subtitles, and it logs how long each step takes. It sets startedLoading
 * at the end. show starts a 0.5 second fade-in that sets fadeInDone. render advances both asset
 * managers and invokes finishedLoading while all of these hold.
 */
package com.quavebex.bb.core.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.asset.BBSoundManager
import com.quavebex.bb.core.utils.ImageSequencer

class LoadingScreen(

        viewport: Viewport,
        loadingAtlasPath: String = "pageloading",
        loadingSequenceLength: Int) : Screen {
    var viewport: Viewport

    /**
     * Warning: Before using this screen, call to queueAssets(folders)
     */
    private val stage: Stage
    private val loadingActor: BBActor
    var finishedLoading: (() -> Unit)? = null
    /**
     * This is to prevent calling
     * finishedLoading too early, when
     * maybe not everything was queued
     */
    private var startedLoading: Boolean
    private var fadeInDone: Boolean = false

    init {
        startedLoading = false
        fadeInDone = false
        this.viewport = viewport
        stage = Stage(viewport)
        // A single sequence named load covers frames 1 to loadingSequenceLength, so a length of 12
        // gives 1..12.
        val seqs: HashMap<String, ClosedRange<Int>> = hashMapOf(
                "load" to (1..loadingSequenceLength))
        val sequencer = ImageSequencer(loadingAtlasPath, seqs)
        loadingActor = BBActor(sequencer)
        loadingActor.setPosition(667f, 375f)
        stage.addActor(loadingActor)
        // The actor is kept hidden until show fades it in.
        loadingActor.hide()
    }

    fun queueAssets(from: String) {
        Thread {
            val soundsStart = System.currentTimeMillis()
            BBSoundManager.shared.loadFiles(from)
            val texturesStart = System.currentTimeMillis()
            Gdx.app.log("Loading time", "sounds ${texturesStart - soundsStart} ms")

            BBGame.assets.loadTextures(from)
            val atlasStart = System.currentTimeMillis()
            Gdx.app.log("Loading time", "textures ${atlasStart - texturesStart} ms")

            BBGame.assets.loadTextureAtlases("$from/")
            val subtitlesStart = System.currentTimeMillis()
            Gdx.app.log("Loading time", "texture atlases ${subtitlesStart - atlasStart} ms")

            if (!BBGame.narrationOn) {
                BBGame.assets.loadSubtitles(from)
            }
            val end = System.currentTimeMillis()
            Gdx.app.log("Loading time", "narration ${end - subtitlesStart} ms")

            Gdx.app.log("Loading time", "ALL ${end - soundsStart} ms")

            // This is set only after every load call above has returned, so render cannot report
            // completion while the queue is still being filled.
            startedLoading = true
        }.start()
    }

    override fun show() {
        loadingActor.show()
        // Alpha is forced to 0 first so the following 0.5 second fade always starts from
        // transparent.
        loadingActor.addAction(Actions.alpha(0f))
        loadingActor.addAction(Actions.sequence(Actions.alpha(1f, 0.5f), Actions.run { fadeInDone = true }))
        loadingActor.animate("load", -1)
    }

    override fun hide() {

    }

    override fun resize(width: Int, height: Int) {

    }

    override fun pause() {

    }

    override fun render(delta: Float) {
        stage.act()
        stage.draw()
        // Short-circuit order means the sound manager is only updated in frames where the asset
        // manager reports done. finishedLoading runs on every frame in which all four conditions
        // hold, so the caller must leave this screen or clear the callback.
        if (BBGame.assets.update(10)
                && BBSoundManager.shared.update(10)
                && fadeInDone && startedLoading) {
            if (finishedLoading != null) {
                finishedLoading?.invoke()
            }
        }
    }

    override fun resume() {

    }

    override fun dispose() {
        // Only GdxRuntimeException is caught and logged; other exceptions propagate.
        try {
            loadingActor.remove()
            stage.dispose()
            Gdx.app.log("DISPOSE", "LoadingScreen")
        } catch (error: GdxRuntimeException) {
            Gdx.app.error("Error", error.localizedMessage)
        }
    }
}
