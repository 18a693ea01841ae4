/*
 * Starts the app through AppDriver. The launcher reaches the home screen's welcome stage on a
 * screen 1334 wide, and a tap on autumn opens that world. The log level follows the package's
 * versionName: debug for a SNAPSHOT, errors only for a release.
 */
package com.quavebex.bb.games

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.quavebex.bb.core.utils.Logger
import com.quavebex.bb.games.screens.HomeScreen
import com.quavebex.bb.games.screens.MainScreen
import com.quavebex.bb.games.stages.WelcomeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun gamesLauncherReachesHomeAndASeasonTapOpensItsWorld() {
        val app = AppDriver()
        val home = app.waitFor<HomeScreen>()
        assertTrue(home.stage is WelcomeStage)
        assertEquals(1334, Gdx.graphics.width)
        app.tap(567f, 267f) // the autumn area
        app.waitFor<MainScreen>()
        assertEquals(Season.Autumn, Games.season)
    }

    @Test
    fun aSnapshotBuildLogsInDevModeAReleaseOnlyErrors() {
        // this build's versionName is a SNAPSHOT: dev mode, debug logging
        assertEquals(Application.LOG_DEBUG, AppDriver().activity.logLevel)
        assertTrue(Logger.isDevMode())
        // a release build, in a new process
        Logger::class.java.getDeclaredField("mDevMode").apply { isAccessible = true }.setBoolean(null, false)
        val pm = RuntimeEnvironment.getApplication().packageManager
        val info = pm.getPackageInfo(RuntimeEnvironment.getApplication().packageName, 0)
        // Reinstalls the package with versionName 1.2.0, which has no SNAPSHOT in it.
        shadowOf(pm).installPackage(info.apply { versionName = "1.2.0" })
        val release = AppDriver()
        assertFalse(Logger.isDevMode())
        assertEquals(Application.LOG_ERROR, release.activity.logLevel)
    }
}
