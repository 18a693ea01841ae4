/*
 * Extends the libGDX Timer with delays given in milliseconds, converted to seconds. Each run hands
 * the callback to the render thread through postRunnable instead of calling it on the timer
 * thread.
 */
@file:JvmName("BBStageKt")

package com.quavebex.bb.core.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Timer

fun Timer.schedule(delay: Long, function: () -> Unit): Timer.Task {

    return this.scheduleTask(object : Timer.Task() {

        override fun run() {

            Gdx.app.postRunnable {

                function()
            }
        }
    }, delay.toFloat() / 1000f)

}

fun Timer.scheduleRepeating (delay: Long, interval: Long, function: () -> Unit): Timer.Task {

    return this.scheduleTask(object : Timer.Task() {

        override fun run() {

            Gdx.app.postRunnable {

                function()
            }
        }
    }, delay.toFloat() / 1000f, interval.toFloat() / 1000f)

}
