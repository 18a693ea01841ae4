/*
 * Splash screen that draws a fixed splash image and, in debug builds, a version label, while an
 * AssetManager loads every file found under the given folders. The constructor gathers file paths
 * with fileListFrom and queues them straight away, paths containing .atlas as TextureAtlas and all
 * others as Texture. Each render draws the stage and polls the manager. Once the manager reports
 * done and something was queued, finishedLoading fires on that frame and every later one. dispose
 * frees the stage, the splash texture and the label font, not the manager's assets.
 */
package com.quavebex.bb.core.screens

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.utils.fileListFrom
import java.util.Timer

/**
 * Shows the splash image while an AssetManager
 * loads Texture files and TextureAtlas files
 */
class SplashScreen(val viewport: Viewport,
                   loadFrom: ArrayList<String>,
                   val manager: AssetManager
                   , val version: String = "") : Screen {

    private val stage: Stage
    private val bg: Image
    private val launch: Texture
    var finishedLoading: (() -> Unit)? = null

    private val thingsToLoad: ArrayList<String>
    /**
     * This is true only if at least one file was queued; with an empty file list it stays false
     * and finishedLoading never fires.
     */
    private var startedLoading: Boolean
    private var buildLabel: Label? = null
    private val timer: Timer


    init {
        stage = Stage(viewport)
        launch = Texture("splash.png")
        thingsToLoad = arrayListOf()
        startedLoading = false

        timer = Timer()
        launch.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        // Only the 1334 by 750 region from the texture's top-left corner is shown.
        bg = Image(TextureRegion(launch, 0, 0, 1334, 750))
        stage.addActor(bg)
        addBuildLabel()
        for (path in loadFrom) {
            thingsToLoad.addAll(fileListFrom(Gdx.files.internal(path)))
        }
        queueAssets()
    }

    /**
     * Add a label with the version
     */
    private fun addBuildLabel() {
        //Show label only during development
        if (Gdx.app.logLevel == Application.LOG_DEBUG) {
            val generator = FreeTypeFontGenerator(Gdx.files.internal("bitmapfont/Atma-SemiBold.ttf"))
            val parameter = FreeTypeFontGenerator.FreeTypeFontParameter()
            parameter.size = 22
            parameter.color = Color.NAVY

            val font = generator.generateFont(parameter)
            // The generator is only needed to build the font, so it is released right away; the
            // font itself is disposed in dispose.
            generator.dispose()
            val labelStyle = Label.LabelStyle()
            labelStyle.font = font

            buildLabel = Label(version, labelStyle)
            // The text is aligned to the bottom-right of a 1300 by 550 box placed at the origin.
            buildLabel?.setSize(1300f, 550f)
            buildLabel?.setPosition(0f, 0f)
            buildLabel?.setAlignment(Align.bottomRight)

            stage.addActor(buildLabel)
        }
    }

    private fun queueAssets() {
        //Texture files
        val assetFiles = thingsToLoad.filter { !it.contains(".atlas") }
        for (textureFile in assetFiles) {
            Gdx.app.log("queueAssets texture", textureFile)
            manager.load(textureFile, Texture::class.java)
            startedLoading = true
        }
        //texture atlases
        val atlasFiles = thingsToLoad.filter { it.contains(".atlas") }
        for (atlasFile in atlasFiles) {
            Gdx.app.log("queueAssets atlas", atlasFile)
            manager.load(atlasFile, TextureAtlas::class.java)
            startedLoading = true
        }
    }

    /**
     * fades out (to transparent) nicely
     * @param duration the time the fading takes
     */
    fun fadeOut(duration: Float) {
        stage.addAction(Actions.alpha(0f, duration))
    }

    override fun show() {

    }

    override fun hide() {

    }

    override fun resize(width: Int, height: Int) {

    }

    private fun update() {
        // manager.update loads a slice of the queue and returns true once everything queued is
        // loaded.
        if (manager.update() && startedLoading) {
            if (finishedLoading != null) {
                finishedLoading?.invoke()
            }
        }
    }

    override fun render(delta: Float) {
        try {
            // Z-indices are reapplied every frame so the label stays above the background image.
            bg.setZIndex(2)
            buildLabel?.setZIndex(3)
        }
        catch (e: Exception) {
            Gdx.app.error("SplashScreen", "error setting zIndex", e)
        }
        stage.act()
        stage.draw()
        update()
    }

    override fun pause() {
        timer.cancel()
    }

    override fun resume() {

    }

    override fun dispose() {
        try {
            timer.cancel()
            stage.dispose()
            launch.dispose()
            buildLabel?.style?.font?.dispose()
            Gdx.app.log("DISPOSE", "SplashScreen")
        } catch (error: GdxRuntimeException) {
            Gdx.app.error("Error", error.localizedMessage)
        }
    }
}
