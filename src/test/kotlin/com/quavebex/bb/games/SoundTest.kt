/*
 * Checks sound through the running app. The home theme plays looping and gives way to the world's
 * music, a played sound shows up in the log, and listing a world's files again keeps one reference
 * per sound. Music follows the activity's pause and the window focus, and the BBSoundManager's
 * multi-channel calls change the state read from SuperpoweredProbe.
 */
package com.quavebex.bb.games

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.quavebex.bb.core.asset.BBSoundManager
import com.quavebex.bb.core.audio.AndroidAudioExo
import com.quavebex.bb.games.screens.HomeScreen
import com.quavebex.bb.games.screens.MainScreen
import com.quavebex.bb.games.utils.GamesSoundManager
import com.quavebex.host.SuperpoweredProbe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    private val app = AppDriver()
    private val sounds = GamesSoundManager.shared
    /**
     * The theme as a Music asset of the shared GamesSoundManager.
     */
    private fun theme() = sounds.get("welcome/music/bb_focimzene.mp3", Music::class.java)

    @Test
    fun themeMusicAndASoundPlayFromTheApp() {
        app.waitFor<HomeScreen>()
        app.run(500)
        assertTrue(Gdx.audio is AndroidAudioExo)
        assertTrue(sounds.isPlayingMusic("bb_focimzene") && theme().isLooping)
        Games.season = Season.Spring
        app.tap(768f, 469f) // spring: the world's music replaces the theme
        app.waitFor<MainScreen>()
        app.run(1000)
        assertTrue(sounds.isPlayingMusic("idill-spring"))
        // The && skips theme() once the theme is unloaded, so the check passes if the theme is
        // either unloaded or not playing.
        assertFalse(sounds.isLoaded("welcome/music/bb_focimzene.mp3") && theme().isPlaying)
        ShadowLog.clear()
        Gdx.app.postRunnable { sounds.play("all-sun-inter") }
        app.run(100)
        // Playback is seen through the log line naming the sound's path under main/sound/.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Play sound main/sound/all-sun-inter.mp3") })
        // a world's files listed again (a season change does so) leave a loaded sound loaded once
        Gdx.app.postRunnable { sounds.loadFiles("main/"); sounds.finishLoading() }
        app.run(500)
        assertEquals(1, sounds.getReferenceCount("main/sound/all-sun-inter.mp3"))
    }

    @Test
    fun musicPausesWithTheActivityAndResumesWithTheWindowFocus() {
        app.waitFor<HomeScreen>()
        app.run(500)
        // Pausing the activity through Robolectric's controller stops the theme; a resume plus 100
        // ms starts it again.
        app.controller.pause()
        assertFalse(theme().isPlaying)
        app.controller.resume()
        app.run(100)
        assertTrue(theme().isPlaying)
        // focus lost: a resume waits for the focus to come back
        app.activity.onWindowFocusChanged(false)
        app.controller.pause()
        app.controller.resume()
        app.run(100)
        assertFalse(theme().isPlaying)
        app.activity.onWindowFocusChanged(true)
        app.run(100)
        assertTrue(theme().isPlaying)
    }

    @Test
    fun multiChannelCallsReachEachChannel() {
        app.waitFor<HomeScreen>()
        // the story-book manager: channel names resolve under its root's music folder
        val multi = BBSoundManager.shared
        multi.loadFiles("shared/")
        // The play runs on the app's thread, after loadFiles has listed the shared/ files on this
        // one.
        Gdx.app.postRunnable { multi.play("hu-bubble-welcome") } // a music, by its name
        app.run(300)
        assertTrue(multi.isPlayingMusic("hu-bubble-welcome"))
        multi.stop("hu-bubble-welcome")
        // Starts both channels looping together; each state checked below is read from
        // SuperpoweredProbe right after its call.
        multi.playAllMulti(listOf("hu-bubble-welcome", "hu-cbs-welcome"), loop = true)
        assertArrayEquals(intArrayOf(1, 2, 1, 1), SuperpoweredProbe.state())
        // only a volume of 1 plays a channel
        multi.setVolumeMulti("hu-cbs-welcome", 0.5f)
        assertArrayEquals(intArrayOf(1, 2, 1, 0), SuperpoweredProbe.state())
        multi.setVolumeMulti("hu-cbs-welcome", 1f)
        multi.pauseMulti()
        assertArrayEquals(intArrayOf(0, 2, 1, 1), SuperpoweredProbe.state())
        multi.resumeMulti()
        assertEquals(1, SuperpoweredProbe.state()[0])
        multi.stopMulti()
        assertArrayEquals(intArrayOf(0, 0), SuperpoweredProbe.state())
    }
}
