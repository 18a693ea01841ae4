/*
 * Provides a base scene2d Stage for a numbered page that plays subtitles or narration, runs a
 * one-shot blur transition, and frees the page's assets. play and stop start and clear the shared
 * Timer and the sound manager. blur sets loading and stops the stage; from then on draw captures
 * the screen once and renders blur passes into blurFBO, which blurActor shows. About a second
 * later, every actor except blurActor is removed. Each frame, draw also raises the subtitle, the
 * over-subtitle actors and the blur actor to the top.
 */
package com.quavebex.bb.core.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.Language
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.actors.BlurActor
import com.quavebex.bb.core.asset.BBSoundManager
import com.quavebex.bb.core.asset.BBTextureManager
import com.quavebex.bb.core.utils.ParentalControl
import com.quavebex.bb.core.utils.cutEdges
import com.quavebex.bb.core.utils.postprocessing.PostProcessor
import com.quavebex.bb.core.utils.postprocessing.effects.BlurGaussEffect
import com.quavebex.gdx.video.VideoActor

open class BBStage constructor(viewport: Viewport, val pageNum: Int) : Stage(viewport) {

    companion object {

        // Default recording fps
        const val VIDEO_DEFAULT_FPS = 15
    }

    /**
     * Attributes
     */

    var showMain: (() -> Unit)? = null
    var hideMain: (() -> Unit)? = null

    /**
     * Holds BBActors flagged onSubtitle, collected in addActor, so that draw can keep them above
     * the subtitle.
     */
    private val overSubtitleActors = arrayListOf<BBActor>()

    var manager: BBTextureManager = BBGame.assets
    var soundManager: BBSoundManager = BBSoundManager.shared

    var timer: Timer? = Timer.instance()

    private var stageStopped = false

    var prevStage: (() -> Unit)? = null
    var nextStage: (() -> Unit)? = null

    /**
     * Built at a quarter of the screen width and height.
     */
    private val post: PostProcessor = PostProcessor(Gdx.graphics.width / 4, Gdx.graphics.height / 4, false, false, false)
    private val blur1: BlurGaussEffect = BlurGaussEffect(viewport)
    private val blur2: BlurGaussEffect = BlurGaussEffect(viewport)

    /**
     * Sized in world units, not pixels; the blur result is rendered here and its colour texture
     * feeds blurActor.
     */
    private val blurFBO: FrameBuffer = FrameBuffer(
            Pixmap.Format.RGBA8888, viewport.worldWidth.toInt(), viewport.worldHeight.toInt(), false
    )

    var checkPermission: (() -> Unit)? = null

    /**
     * loading switches draw into blur mode, blurDone limits the screen capture to one frame, and
     * blurIter counts the blur frames.
     */
    private var loading = false; private var blurDone = false; private var blurIter = 0

    private val blurActor: BlurActor = BlurActor(blurFBO.colorBufferTexture)
    private val subtitleActor: BBActor = BBActor(manager.getTransparentTexture())

    protected var endStarted = false

    protected var parentalControl: ParentalControl? = null

    init {

        post.setViewport(Rectangle(
                viewport.screenX.toFloat(),
                viewport.screenY.toFloat(),
                viewport.screenWidth.toFloat(),
                viewport.screenHeight.toFloat()
        ))

        post.addEffect(blur1); post.addEffect(blur2)

        // Add blur actor
        addActor(blurActor)
        blurActor.hide()

        blurActor.touchable = Touchable.disabled

        // Add subtitle actor
        subtitleActor.touchable = Touchable.disabled
        addActor(subtitleActor)

        // Stop everything if stage has been created
        soundManager.stopEverything(pageNum = pageNum)

        // Only pages -1 and -2 get parental control; when it finishes, it calls showMain.
        if (pageNum == -1 || pageNum == -2) {
            parentalControl = ParentalControl(BBGame.assets, BBGame.language).apply {
                finishedAndShowMain = { showMain?.invoke() }
            }

            addActor(parentalControl!!.parentalControlGroup)
        }
    }

    /**
     * Start play stage
     */

    open fun play() {

        // Start game
        timer?.start()

        stageStopped = false
    }

    /**
     * Stop play stage
     */

    open fun stop() {
        stageStopped = true

        // Stop game
        timer?.clear()
        timer?.stop()

        // Remove subtitle
        subtitleActor.hide()

        soundManager.stopMulti()
        soundManager.stopEverything(pageNum = pageNum)

        // Drops the completion callbacks of BBActor and VideoActor children; other actor types are
        // left untouched.
        actors.forEach {

            when (it) {
                is BBActor -> it.animFinished = null
                is VideoActor -> it.animFinished = null
            }
        }

    }

    open fun pause() {
        soundManager.pauseMulti()
    }

    open fun resume() {
        soundManager.resumeMulti()
    }

    fun blur() {
        // blurActor is hidden here and shown again by draw on the third blur frame.
        blurActor.hide(); loading = true; stop()

        timer?.schedule(1000L) {
            // Runs on the render thread and removes everything but the blur actor.
            Gdx.app.postRunnable { actors.forEach { if (it != blurActor) it.remove() } }
        }
    }

    fun storyline(letter: Char, languageSpecific: Language? = null) {
        // A call for a language other than the current one does nothing; e.g. storyline('a') on
        // page 3 uses "narration3_a" or "subtitle3_a".
        val lang = languageSpecific?.value ?: BBGame.language.value

        if (lang == BBGame.language.value) {
            if (BBGame.narrationOn) {
                soundManager.playNarration(String.format("narration%d_", pageNum) + letter)
            } else {
                val subtitleTexture = manager.getSubtitle(String.format("subtitle%d_", pageNum) + letter)

                subtitleActor.changeTexture(subtitleTexture)
                // Scaled by 1.1, with the left edge at x 667 and the box centred on y 750; a
                // 100-high texture gives height 110 and y 695.
                subtitleActor.setSize((subtitleTexture.width * 1.1).toFloat(), (subtitleTexture.height * 1.1).toFloat())
                subtitleActor.setPosition(667f, 750f - (subtitleTexture.height * 1.1).toFloat() / 2)
                subtitleActor.show()
            }
        }
    }

    fun removeSubtitle() {
        subtitleActor.hide()
    }

    override fun draw() {
        // Capture the screen once for the blur
        if (loading && !blurDone) {
            post.capture(); blurDone = true
        }

        // Clip drawing to the screen area starting at the root's x position
        val scisOn = if (!loading) ScissorStack.pushScissors(Rectangle(
                stageToScreenCoordinates(root.run { Vector2(x, 0f) }).x,
                0f, viewport.screenWidth.toFloat(), viewport.screenHeight.toFloat()
        )) else false

        super.draw()

        if (!loading && scisOn) {
            try { ScissorStack.popScissors() }
            catch (e: IllegalStateException) { Gdx.app.error("BBStage", "draw popScissors error", e) }
        }

        // Reapplied after every draw so that actors added later stay below; 997 < 998 < 999 keeps
        // the blur on top.
        subtitleActor.zIndex = 997

        overSubtitleActors.forEach { it.zIndex = 998 }

        blurActor.zIndex = 999

        // Frames 0–2 render the blur to the screen, and blurActor appears at frame 2; up to frame
        // 30, only blurFBO is updated; after that, blur2 is off and the capture is refreshed
        // without clearing.
        if (loading) {
            if (blurIter > 30) {
                blur2.isEnabled = false; post.captureNoClear()
            } else {
                if (blurIter <= 2) {
                    post.render()

                    if (blurIter == 2) {
                        blurActor.show()
                    }
                }
            }

            post.render(blurFBO)

            blurIter += 1
        }
    }

    override fun dispose() {

        // A GdxRuntimeException is logged, and any later cleanup steps are skipped.
        try {
            // Dispose parental control
            parentalControl?.dispose()

            // Remove video actors
            actors.toList().forEach {
                when (it) {
                    is VideoActor -> {
                        it.remove()
                    }

                }
            }

            // Delete all used textures
            manager.deleteAll("stage$pageNum/")

            // Delete all used sounds
            soundManager.deleteAll("stage$pageNum/")

            post.dispose()
            blurFBO.dispose()

            super.dispose()

            Gdx.app.log("DISPOSE", "Stage$pageNum")

        } catch (e: GdxRuntimeException) {
            Gdx.app.error("Error", e.localizedMessage)

        }
    }

    /**
     * Hit-tests a fixed 87×94 box near the top right; with cutEdges().x = 0, it sits at x 1270.5
     * and y 683.
     */
    fun isHomeButtonTapped(x: Float, y: Float): Boolean {

        val homeButton = BBActor()
        homeButton.setSize(87f, 94f)

        homeButton.setPosition(
                // -x-pos
                1334f - homeButton.width / 2 - cutEdges().x - 20f,

                // -y-pos
                750f - homeButton.height / 2 - 20f
        )

        if (homeButton.pointInMe(x, y)) return true

        return false
    }

    /**
     * Video actors get an error logger, and onSubtitle BBActors are tracked for z-ordering in
     * draw.
     */
    override fun addActor(actor: Actor?) {
        super.addActor(actor)

        if (actor is VideoActor) {
            actor.onError = {
                Gdx.app.error(this.javaClass.name, "$it error")
            }
        }

        if (actor is BBActor && actor.onSubtitle)
            overSubtitleActors.add(actor)
    }

    /**
     * Outside pages -1 and -2, only hideMain runs.
     */
    open fun showParentalControl() {
        hideMain?.invoke()

        parentalControl?.showParentalControlGroup()
    }
}
