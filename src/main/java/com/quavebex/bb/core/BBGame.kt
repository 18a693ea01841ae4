/*
 * Runs a page-based game: a splash screen loads the shared assets and the first stage's assets,
 * then wires a Main overlay of navigation buttons and the current BBStage to input. Navigating
 * calls loadStage, which blocks input and shows a LoadingScreen that queues the target page's
 * assets. When loading ends, goToStage builds the next stage and slides both stages sideways. A
 * timer then raises a flag that render turns into a posted changeScreen, which swaps the stages.
 * In testing mode, pages are cycled automatically, with a screenshot after each switch.
 */
package com.quavebex.bb.core

import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.FillViewport
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.asset.BBSoundManager
import com.quavebex.bb.core.asset.BBTextureManager
import com.quavebex.bb.core.screens.LoadingScreen
import com.quavebex.bb.core.screens.SplashScreen
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.DrawingStage
import com.quavebex.bb.core.stages.Main
import com.quavebex.bb.core.stages.WelcomeStage
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.BBPreferences
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.Service
import com.quavebex.bb.core.utils.cutEdges
import com.quavebex.bb.core.utils.saveScreenShot
import com.quavebex.bb.core.utils.postprocessing.PostProcessor

/**
 * Slide duration in seconds; goToStage also derives the swap delay from it, so 0.6 gives 600 + 200
 * = 800 ms.
 */
var screenChangeTime: Float = 0.6f

abstract class BBGame(private val pageTotal: Int,
                      languageName: String,
                      moduleName: String,
                      versionName: String,
                      service: Service) : Game() {

    /**
     * Shared state, filled in by init so it exists before create runs.
     */
    companion object {
        var prefs = BBPreferences()
        var assets : BBTextureManager = BBTextureManager()
        lateinit var language : Language
        lateinit var module   : String
        var pageCount 	= 0

        var narrationOn = true
        /**
         * When true, create jumps to testStartStage, changeScreen arms screenShot, and render
         * saves screenshots and advances pages.
         */
        var testing = false
        /**
         * Set two seconds after each stage switch in testing mode. Render consumes it once, saves
         * a screenshot and schedules the next page.
         */
        var screenShot = false
        lateinit var service : Service
        lateinit var version: String
    }


    // Provided by subclasses //

    protected open var testStartStage = 1
    /**
     * Only called through getStageInternal, which attaches the navigation callbacks to the result.
     */
    protected abstract fun getStage(page : Int) : BBStage
    protected abstract val loadingScreenAnimFrameCount: Int

    protected 	lateinit var viewport: Viewport
    private 	var loadingScreen 					: LoadingScreen?	= null
    /**
     * True from loadStage until goToStage. Render draws the loading screen only then, and
     * playStory ignores requests while it is set.
     */
    private 	var loading			 				: Boolean			= false
    private 	var main								: Main?			= null
    /**
     * Set by the timer after a slide and cleared by render, which posts changeScreen.
     */
    private 	var changeScreen						: Boolean 			= false
    internal 	var actualStage						: BBStage?		= null
    private  	var nextStage							: BBStage?		= null
    /**
     * Keeps the incoming stage drawn while it slides in, until changeScreen promotes it.
     */
    private 	var drawNext						: Boolean 			= false
    /**
     * Updated in loadStage before loading finishes, so callbacks computing actualPage ± 1 already
     * use the target page.
     */
    internal 	var actualPage       				: Int				= 0
    internal 	var timer								: Timer	?			= null
    internal	var splash				 			: SplashScreen?	= null


    init {
        // do this before creating
        ImageSequencer.source = assets
        language = Language.from(languageName)
        module = moduleName
        version = versionName
        Companion.service = service
        pageCount = pageTotal
        assets.setErrorListener { descriptor : AssetDescriptor<*>, throwable : Throwable ->
            Gdx.app.error("BBGame", "asset error: ${descriptor.fileName}", throwable)
        }
    }

    override fun create() {
        timer = Timer()

        prefs.init()
        narrationOn = prefs.isNarrationOn(true)

        // A cut edge selects FitViewport, which letterboxes; otherwise FillViewport crops. Both
        // use the same 1334×750 world.
        viewport = if (cutEdges().y > 0)
            FitViewport(1334F, 750F) else FillViewport(1334F, 750F)

        splash = SplashScreen(

                viewport,
                arrayListOf(
                        "shared/image/",
                        "shared/atlas/",
                        "stage" + actualPage + "/image/",
                        "stage" + actualPage + "/atlas/"
                ),
                assets,
                version
        )

        // Cleared on entry so the setup below runs only once.
        splash?.finishedLoading = {

            splash?.finishedLoading = null

            main = Main(viewport)
            main?.nextStage		= { loadStage(actualPage + 1, Direction.Right) }
            main?.prevStage 	= { loadStage(actualPage - 1, Direction.Left) }
            main?.welcomeStage 	= { loadStage(0, Direction.Left) }

            actualStage = getStageInternal(actualPage)
            actualStage?.showMain = { showMainHomeButton() }
            actualStage?.hideMain = { hideMainHomeButton() }
            with (InputMultiplexer()) {
                // The stage is added first, so it receives input before the Main overlay.
                addProcessor(actualStage)
                addProcessor(main)
                Gdx.input.inputProcessor = this
            }

            actualStage?.root?.color?.a = 0f
            actualStage?.run { addAction(Actions.alpha(1f, 0.5f)) }
            splash?.fadeOut(0.5f)

            timer?.schedule(500) {
                // Runs after the 500 ms fade, so the splash is disposed only once it is invisible.
                actualStage?.play()
                splash?.dispose()
                splash = null

                if (testing)
                    timer?.schedule(1000) {
                        Gdx.app.postRunnable { loadStage(testStartStage, Direction.Right) }
                    }
            }
        }
    }

    override fun render() {
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        // Posting defers disposing the old stage until after this frame has finished drawing.
        if (changeScreen) {
            Gdx.app.postRunnable { changeScreen() }
            changeScreen = false
        }
        actualStage?.act()
        actualStage?.draw()

        if (drawNext) {
            nextStage?.act()
            nextStage?.draw()
        }
        // Main is drawn after the stages, so its buttons stay on top.
        main?.apply {
            draw()
            act()
        }

        if (loading)
            loadingScreen?.render(Gdx.graphics.deltaTime)

        // The splash renders last so it covers everything while fading.
        splash?.render(Gdx.graphics.deltaTime)

        if (testing) {
            if (screenShot) {
                saveScreenShot("stage_" + actualStage?.pageNum)
                screenShot = false

                timer?.schedule(1000) {
                    // Wraps to page 1 after the last page: with pageTotal 10, page 10 loads page
                    // 1.
                    Gdx.app.postRunnable { loadStage((if (actualPage < pageTotal) 1 + actualPage else 1), Direction.Right) }
                }
            }
        }
    }

    /**
     * Disposes the old stage and promotes nextStage, rebuilding the input chain. Flags are reset
     * even when there is no next stage.
     */
    private fun changeScreen() {
        actualStage?.dispose()

        if (nextStage != null) {
            actualStage = nextStage
            actualStage?.showMain = { showMainHomeButton() }
            actualStage?.hideMain = { hideMainHomeButton() }

            with (InputMultiplexer()) {
                addProcessor(actualStage)
                addProcessor(main)
                Gdx.input.inputProcessor = this
            }
            actualStage?.play()

            if (testing)
                Gdx.app.postRunnable { timer?.schedule(2000) { screenShot = true } }
        }

        nextStage = null
        drawNext  = false
        // Re-enables the overlay that loadStage turned off.
        main?.on()
    }

    internal fun loadStage(page: Int, dir: Direction) {
        val start = System.currentTimeMillis()
        // Dropping input prevents another navigation from starting during the load.
        Gdx.input.inputProcessor = null
        main?.off()
        actualStage?.blur()

        // A new LoadingScreen is made per load. goToStage disposes it and clears the field.
        loadingScreen = LoadingScreen(viewport, loadingSequenceLength = loadingScreenAnimFrameCount)
        loadingScreen?.finishedLoading = {
            loadingScreen?.finishedLoading = null

            Gdx.app.log("Happy", "Loaded stuff")

            val elapsed = System.currentTimeMillis() - start
            Gdx.app.log("LOADING TIME", "LOADING TIME: ${elapsed / 1000f}s")

            goToStage(page, dir)
        }

        loading = true
        service.keepScreenOn(true)
        loadingScreen?.show()
        loadingScreen?.queueAssets("stage$page/")
        actualPage = page
    }

    private fun goToStage(page: Int, dir : Direction) {
        nextStage = getStageInternal(page)
        loading = false
        service.keepScreenOn(false)
        loadingScreen?.dispose()
        loadingScreen = null
        drawNext = true

        // Jumps the incoming stage one world width off to the side given by dir.value with zero
        // duration. The two moves below then shift both stages back by that width, so the new
        // stage ends at the origin and the old one leaves on the opposite side.
        nextStage?.addAction(Actions.moveBy(dir.value * 1334F, 0F, 0f))

        actualStage?.addAction(Actions.moveBy(dir.value * -1334F, 0F, screenChangeTime, Interpolation.exp5))
        nextStage?.addAction(Actions.moveBy(dir.value * -1334F, 0F, screenChangeTime, Interpolation.exp5))

        // The 200 ms margin lets the slide finish before the swap flag is raised.
        timer?.schedule((screenChangeTime * 1000).toLong() + 200) { changeScreen = true }
    }

    private fun getStageInternal(page : Int) : BBStage {
        // No prev button on pages 0, 1, -1 or -2, no next button on 0, pageTotal, -1 or -2, and no
        // home button only on 0. With pageTotal 12, page 12 shows prev and home but not next.
        val prevBtn = !(page == 0 || page == 1 || page == -1 || page == -2)
        val nextBtn = !(page == 0 || page == pageTotal || page == -1 || page == -2)
        val homeBtn = page != 0

        main?.prevBtn?.isVisible = prevBtn
        main?.nextBtn?.isVisible = nextBtn
        main?.homeBtn?.isVisible = homeBtn

        val nextStage = getStage(page)

        // These read actualPage when invoked, not the page this stage was built for.
        nextStage.nextStage = { loadStage(actualPage + 1, Direction.Right) }
        nextStage.prevStage = { loadStage(actualPage - 1, Direction.Left) }
        (nextStage as? WelcomeStage)?.playStory = { newPage : Int ->
            if (newPage in -2..pageTotal && !loading)
                loadStage(newPage, Direction.Right)
        }

        (nextStage as? DrawingStage)?.scaleDown = { main?.animateOut(it) }
        (nextStage as? DrawingStage)?.scaleUp = { main?.animateIn(it) }

        return nextStage
    }

    /**
     * Everything runs in one try block, so a GdxRuntimeException from any step skips the steps
     * after it and is only logged.
     */
    override fun dispose() {
        try {
            timer?.stop()
            actualStage?.dispose()
            nextStage?.dispose()
            main?.dispose()
            loadingScreen?.dispose()
            splash?.dispose()
            BBSoundManager.shared.dispose()
            assets.dispose()
            PostProcessor.disposeStaticBuffers()
            super.dispose()
        } catch (e : GdxRuntimeException) {
            Gdx.app.error("Error", e.localizedMessage)
        }
    }

    /**
     * Main's viewport is not updated here.
     */
    override fun resize(width: Int, height: Int) {
        super.resize(width, height)
        splash?.viewport?.update(width, height)
        loadingScreen?.viewport?.update(width, height)
        actualStage?.viewport?.update(width, height)
    }

    /**
     * Also reached from stages through their showMain callback.
     */
    open fun showMainHomeButton() {
        main?.homeBtn?.isVisible = true
    }

    open fun hideMainHomeButton() {
        main?.homeBtn?.isVisible = false
    }

    /**
     * The stage pauses before the superclass does, and resume below reverses that order.
     */
    override fun pause() {
        actualStage?.pause()
        super.pause()
    }

    override fun resume() {
        super.resume()
        actualStage?.resume()
    }
}
