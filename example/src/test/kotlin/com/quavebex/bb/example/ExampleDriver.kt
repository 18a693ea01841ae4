package com.quavebex.bb.example

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.asset.BBSoundManager
import com.quavebex.bb.core.asset.BBTextureManager
import com.quavebex.bb.core.stages.BBStage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * AppDriver for the example: starts ExampleLauncher as Android does and taps on the game view,
 * stage (x, y) being screen (x, 750 - y). libGDX's Timer runs on real time, so time passes for real.
 */
class ExampleDriver {
    init { BBGame.assets = BBTextureManager() } // as a new process has them (BBLauncher.onDestroy ends it)
    val controller = Robolectric.buildActivity(ExampleLauncher::class.java).setup()
    val activity: ExampleLauncher get() = controller.get()
    val book: ExampleBook get() = activity.applicationListener as ExampleBook
    val view get() = (activity.graphics as AndroidGraphics).view

    init { BBSoundManager.shared = BBSoundManager() }

    /** The page shown, once no page change is under way. */
    val page: BBStage? get() = book.actualStage.takeIf { book.field("nextStage") == null && book.field("loadingScreen") == null }

    fun run(ms: Long, eachFrame: () -> Unit = {}) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            eachFrame()
            Thread.sleep(16)
        }
    }

    fun until(ms: Long = 15000, what: String = "", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; page ${book.actualStage?.pageNum}")
            run(50)
        }
    }

    /** Runs frames until page n is shown and started. */
    fun waitPage(n: Int, ms: Long = 15000): BBStage {
        until(ms, "page $n") { page?.pageNum == n && book.splash == null }
        run(300)
        return page!!
    }

    fun touchDown(x: Float, y: Float) = touch(MotionEvent.ACTION_DOWN, x, y)
    fun touchUp(x: Float, y: Float) = touch(MotionEvent.ACTION_UP, x, y)
    fun tap(x: Float, y: Float) { touchDown(x, y); touchUp(x, y) }

    fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float, steps: Int = 5) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        for (i in 1..steps) touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps)
        touch(MotionEvent.ACTION_UP, toX, toY)
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 750f - y, 0))
        run(50)
    }
}

/** A private field of this object or of its classes above. */
fun Any.field(name: String): Any? {
    var c: Class<*>? = javaClass
    while (c != null) {
        runCatching { return c!!.getDeclaredField(name).apply { isAccessible = true }.get(this) }
        c = c.superclass
    }
    throw NoSuchFieldException(name)
}
