package com.quavebex.bb.games

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.badlogic.gdx.Screen
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.quavebex.bb.games.screens.BBScreen
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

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
        get() = Games::class.java.getDeclaredField("actualScreen").apply { isAccessible = true }.get(game) as BBScreen?

    fun run(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }

    /** Runs frames until the app shows a screen of type T, or fails after the time-out. */
    inline fun <reified T : Screen> waitFor(ms: Long = 15000, until: (T) -> Boolean = { true }): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            (screen as? T)?.takeIf(until)?.let { run(100); return it }
            run(50)
        }
        throw AssertionError("no ${T::class.simpleName}; the screen is $screen")
    }

    fun touchDown(x: Float, y: Float) = touch(MotionEvent.ACTION_DOWN, x, y)

    fun touchUp(x: Float, y: Float) = touch(MotionEvent.ACTION_UP, x, y)

    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 750f - y, 0))
        run(50)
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
}
