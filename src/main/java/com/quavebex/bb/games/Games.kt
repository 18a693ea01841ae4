/*
 * Runs the game as a libGDX Game that shows a splash screen while assets load, then a home screen,
 * and later moves between screens through a LoadingScreen transition. The companion object holds
 * shared state: the texture manager, language, service, version, season and main scroll position.
 * The init block sets this state when the object is constructed, before libGDX calls create. Each
 * frame, render draws the current screen, then the splash while it exists, then the loading screen
 * while a transition runs. A transition swaps in the new screen when the loading screen reports
 * readyToChange, and it disposes the old screen only after finishedAnimation.
 */
package com.quavebex.bb.games

import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.Box2D
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.FillViewport
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.Language
import com.quavebex.bb.core.screens.SplashScreen
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.Service
import com.quavebex.bb.core.utils.cutEdges
import com.quavebex.bb.games.screens.BBScreen
import com.quavebex.bb.games.screens.GameScreen
import com.quavebex.bb.games.screens.HomeScreen
import com.quavebex.bb.games.screens.LoadingScreen
import com.quavebex.bb.games.screens.MainScreen
import com.quavebex.bb.games.utils.GamesTextureManager
import com.quavebex.bb.games.utils.ScreenType

class Games(languageName: String, service: Service, versionName: String) : Game() {
    private var actualScreen: BBScreen? = null
    private lateinit var viewport: Viewport
    private var loadingScreen: LoadingScreen? = null
    private var loading = false
    private var splash: SplashScreen? = null
    private var timer: Timer? = null

    override fun create() {
        timer = Timer()
        // When cutEdges() reports a positive y, a FitViewport letterboxes the 1334x750 world;
        // otherwise a FillViewport scales it to cover the screen and crops any overflow.
        viewport = if (cutEdges().y > 0) {
            FitViewport(1334f, 750f)
        } else {
            FillViewport(1334f, 750f)
        }
        val folders = arrayListOf("welcome/image/", "shared/atlas")
        splash = SplashScreen(viewport, folders, assets, version)
        assets.loadFonts()
        //Wait for splash screen assets are loaded
        splash?.finishedLoading = {
            splash?.finishedLoading = null
            actualScreen = HomeScreen(viewport, this, ScreenType.Welcome)
            actualScreen?.show()
            splash?.fadeOut(0.5f)
            timer?.schedule(500) {
                // The 500 ms delay matches the 0.5 s fade, so the splash is still alive while
                // render draws its fade-out.
                splash?.dispose()
                splash = null
            }
        } //End of wait for splash screen assets are loaded
    }

    override fun dispose() {
        super.dispose()
        actualScreen?.dispose()
        loadingScreen?.dispose()
        splash?.dispose()
        assets.dispose()
        timer?.stop()
    }

    fun changeScreen(screenType: ScreenType, position: Vector2, color: Color) {
        // Input is cleared so that neither screen reacts during the transition, and it stays null
        // until changeInputProcessor is called.
        Gdx.input.inputProcessor = null
        // The old screen is captured before readyToChange reassigns actualScreen, so
        // finishedAnimation disposes the screen being left and not the new one.
        val oldScreen = actualScreen
        loadingScreen = LoadingScreen(viewport, position, color, screenType)
        loadingScreen?.readyToChange = {
            actualScreen = when (screenType) {
                // Welcome, Credits and Info all build a HomeScreen for their type, Main builds a
                // MainScreen, and every other type builds a GameScreen.
                ScreenType.Welcome -> HomeScreen(viewport, this, screenType)
                ScreenType.Credits -> HomeScreen(viewport, this, screenType)
                ScreenType.Info -> HomeScreen(viewport, this, screenType)
                ScreenType.Main -> MainScreen(viewport, this)
                else -> GameScreen(viewport, this, screenType)
            }
            actualScreen?.show()
        } //end of readyToChange

        loadingScreen?.finishedAnimation = {
            loading = false
            loadingScreen?.dispose()
            oldScreen?.dispose()
            loadingScreen = null
        } //end of finished animation
        loadingScreen?.show()
        // The loading screen is drawn by render only while this flag is true, and
        // finishedAnimation clears it.
        loading = true
    } // end of changescreen

    /**
     * Passing null turns off all input handling.
     */
    fun changeInputProcessor(processor: InputProcessor?) {
        Gdx.input.inputProcessor = processor
    }

    override fun render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        // Later draws land on top, so the splash covers the current screen and the loading screen
        // covers both.
        actualScreen?.render(Gdx.graphics.deltaTime)
        splash?.render(Gdx.graphics.deltaTime)
        if (loading) {
            loadingScreen?.render(Gdx.graphics.deltaTime)
        } // end if loading
    } //end of function render

    override fun resize(width: Int, height: Int) {
        super.resize(width, height)
        splash?.viewport?.update(width, height)
        loadingScreen?.viewport?.update(width, height)
        actualScreen?.viewport?.update(width, height)
    }

    companion object {
        lateinit var service: Service
        lateinit var version: String

        val assets = GamesTextureManager()
        lateinit var language: Language
        var season = Season.Spring
        const val DEFAULT_MAIN_SCROLL = 483f
        var mainScrollX = DEFAULT_MAIN_SCROLL
    }

    /**
     * This runs at construction, so the lateinit companion fields are set before create or any
     * screen reads them.
     */
    init {
        ImageSequencer.source = assets
        language = Language.from(languageName)
        // The Companion qualifier is needed because the constructor parameter of the same name
        // would otherwise shadow the property.
        Companion.service = service
        Companion.version = versionName
        /* This must be called before any usage of Box2D class */
        Box2D.init()
        //Add assets error listener
        assets.setErrorListener { asset, throwable ->
            Gdx.app.error("BBGame", "asset error: " + asset.fileName, throwable)
        }
    }
} //end of class Games
