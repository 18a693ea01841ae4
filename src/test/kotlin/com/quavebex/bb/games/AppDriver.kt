package com.quavebex.bb.games

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.JsonReader
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.screens.BBScreen
import com.quavebex.bb.games.screens.GameScreen
import com.quavebex.bb.games.screens.HomeScreen
import com.quavebex.bb.games.screens.MainScreen
import com.quavebex.bb.games.stages.MainStage
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** A field of this object or of a superclass, private or not. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    var c: Class<*>? = javaClass
    while (c != null) {
        c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(this) as T }
        c = c.superclass
    }
    throw NoSuchFieldException(name)
}

/**
 * Starts the app from GamesLauncher, as Android does, and plays it by touches on the game view.
 * The stage is 1334x750 and so is the screen (robolectric.properties), so stage (x, y) is screen
 * (x, 750 - y). libGDX's Timer runs on real time, so time passes for real as well.
 */
class AppDriver {
    val controller: ActivityController<GamesLauncher> = Robolectric.buildActivity(GamesLauncher::class.java).setup()
    val activity: GamesLauncher get() = controller.get()
    val game: Games get() = activity.applicationListener as Games
    private val view get() = (activity.graphics as AndroidGraphics).view

    /** The screen that Games shows now. */
    val screen: BBScreen?
        get() = game.field("actualScreen")

    fun run(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }

    /** Runs frames until the app shows a screen of type T, or fails after the time-out. */
    inline fun <reified T : Screen> waitFor(ms: Long = 15000, crossinline until: (T) -> Boolean = { true }): T {
        var found: T? = null
        this.until("a ${T::class.simpleName}", ms) { found = (screen as? T)?.takeIf(until); found != null }
        run(100)
        return found!!
    }

    /** Runs frames until [cond] holds, failing with [what] after the time-out. */
    fun until(what: String, ms: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            run(50)
        }
    }

    fun touchDown(x: Float, y: Float) = touch(MotionEvent.ACTION_DOWN, x, y)

    fun touchUp(x: Float, y: Float) = touch(MotionEvent.ACTION_UP, x, y)

    /** One touch event at stage (x, y), then [ms] of frames. */
    fun touch(action: Int, x: Float, y: Float, ms: Long = 50) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 750f - y, 0))
        run(ms)
    }

    fun tap(x: Float, y: Float) {
        touchDown(x, y)
        touchUp(x, y)
    }

    fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float, steps: Int = 5) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        for (i in 1..steps)
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps)
        touch(MotionEvent.ACTION_UP, toX, toY)
    }

    fun tap(a: BBActor) = a.position().let { tap(it.x, it.y) }

    /** How many times the app has played a sound whose name has [sound] in it. */
    fun played(sound: String) = ShadowLog.getLogsForTag("SoundManager").count { it.msg.contains("Play sound") && it.msg.contains(sound) }

    /** Waits out the loading overlay; the screen it covered is disposed at its end. */
    fun settled() = until("loading") { !game.field<Boolean>("loading") }

    /** From home: the season's area of the selector, then [type]'s figure in that world, as a player does. */
    fun fromFigure(season: Season, type: ScreenType, scrollX: Float = 0f): GameScreen {
        Games.mainScrollX = scrollX
        MainStage.doBounce = false
        waitFor<HomeScreen>()
        settled()
        when (season) {
            Season.Spring -> tap(768f, 469f)
            Season.Summer -> tap(768f, 268f)
            Season.Autumn -> tap(567f, 267f)
            Season.Winter -> tap(567f, 469f)
        }
        waitFor<MainScreen>()
        settled()
        assertTrue(season == Games.season)
        return openFigure(type)
    }

    /** Taps [type]'s figure in the world on screen until its game shows (a figure in an idle animation ignores taps). */
    fun openFigure(type: ScreenType): GameScreen {
        val o = JsonReader().parse(Gdx.files.internal("main/json/figures.json"))[Games.season.value]["figure-${type.str}"]
            .getString("origin").split(",").map { it.toFloat() }
        until("${type.str} figure opens its game") {
            (screen as? MainScreen)?.let { tap(o[0] - it.main.scroll.scrollX, o[1]) }
            run(500)
            screen is GameScreen
        }
        return waitFor<GameScreen>().also { settled() }
    }

    /** The game of [type] in [season], opened straight from home. */
    fun direct(season: Season, type: ScreenType): GameScreen {
        waitFor<HomeScreen>()
        settled()
        Games.season = season
        Gdx.app.postRunnable { game.changeScreen(type, Vector2(667f, 375f), Color.WHITE) }
        return waitFor<GameScreen>().also { settled() }
    }

    /** The game has ended: its success animation, then the dialog, whose Restart starts a new round. */
    fun successAndRestart(play: PlayStage, ms: Long = 15000) {
        until("game end") { play.gameEndShowing }
        until("success dialog", ms) { !play.field<BBActor>("successDialogBg").isHidden }
        assertTrue(play.field<ArrayList<BBActor>>("successActors").isNotEmpty())
        tap(770f, 375f) // Restart
        until("dialog gone") { !play.gameEndShowing }
    }
}
