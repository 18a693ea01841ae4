package com.quavebex.bb.games

import com.badlogic.gdx.Gdx
import com.quavebex.bb.games.screens.HomeScreen
import com.quavebex.bb.games.screens.MainScreen
import com.quavebex.bb.games.stages.WelcomeStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
