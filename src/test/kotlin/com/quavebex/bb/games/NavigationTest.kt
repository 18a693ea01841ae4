/*
 * Walks the app's screens through AppDriver, tapping and dragging at fixed stage coordinates and
 * waiting for the screen or stage that should follow. Credits links open only through the parental
 * gate, whose chosen item must be held for 2.5 s; holding another item or closing the gate starts
 * no activity. The world's scroll survives a trip to home and back, and the season selector
 * changes the season in place on the same MainScreen. A figure tapped in the world opens its game,
 * and the test then checks the helper, the success dialogs, the falling balls and the close
 * button. It also checks that the world's figures keep their textures after the game is disposed.
 */
package com.quavebex.bb.games

import android.content.Intent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.quavebex.bb.core.utils.ParentalControl
import com.quavebex.bb.games.screens.GameScreen
import com.quavebex.bb.games.screens.HomeScreen
import com.quavebex.bb.games.screens.MainScreen
import com.quavebex.bb.games.stages.CreditsStage
import com.quavebex.bb.games.stages.InfoStage
import com.quavebex.bb.games.stages.WelcomeStage
import com.quavebex.bb.games.utils.GamesSoundManager
import com.quavebex.bb.games.utils.SuccessType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own app here.
     */
    private val app = AppDriver()

    private fun home(): HomeScreen = app.waitFor<HomeScreen>().also { app.run(600) }

    private fun openCredits(): CreditsStage {
        home()
        app.tap(568f, 83f)
        // The credits come in as a stage of the same HomeScreen, not as a new screen.
        val stage = app.waitFor<HomeScreen> { it.stage is CreditsStage }.stage as CreditsStage
        app.run(500)
        return stage
    }

    private fun tapFirstLink(stage: CreditsStage): ParentalControl {
        // Links are the children whose name starts with "http"; their centres are compared in
        // stage coordinates.
        val world = stage.scroll.actor as Group
        // scroll until a link is in the list's visible band, below the header
        fun visible() = world.children.filter { it.name?.startsWith("http") == true }
            .map { it.localToStageCoordinates(Vector2(it.width / 2, it.height / 2)) }.firstOrNull { it.y in 60f..480f }
        while (visible() == null) {
            // Each drag moves the list by 100 units, and the following second lets the scroll come
            // to rest before the next check.
            app.drag(667f, 200f, 667f, 300f)
            app.run(1000)
        }
        val p = visible()!!
        app.tap(p.x, p.y)
        // Tapping a link opens no page at first; it shows the gate kept in the stage's private
        // parentalControl.
        val gate: ParentalControl = stage.field("parentalControl")
        assertTrue(gate.isParentalControlOnScreeen())
        return gate
    }

    /** Holds item [index] of the gate for 2.5 s. */
    private fun hold(index: Int) {
        // Items sit 285 units apart from x 379: index 0 at 379, 1 at 664, 2 at 949, all at y 327.
        app.touchDown(379f + index * 285f, 327f)
        app.run(2500)
        app.touchUp(379f + index * 285f, 327f)
    }

    /**
     * A drag moves the info text away from its top, and the tap at (910, 695) returns to the
     * welcome stage.
     */
    @Test
    fun infoScrollsAndGoesHome() {
        home()
        app.tap(768f, 83f)
        val info = app.waitFor<HomeScreen> { it.stage is InfoStage }.stage as InfoStage
        val scroll: com.badlogic.gdx.scenes.scene2d.ui.ScrollPane = info.field("scroll")
        app.drag(667f, 100f, 667f, 500f)
        app.run(1000)
        assertTrue(scroll.scrollY > 0f)
        app.tap(910f, 695f)
        app.run(2000)
        app.waitFor<HomeScreen> { it.stage is WelcomeStage }
    }

    @Test
    fun creditsLinkOpensBehindTheParentalGate() {
        val stage = openCredits()
        val gate = tapFirstLink(stage)
        // Holding the gate's chosen item passes it, and the link then opens as an ACTION_VIEW
        // intent, read from Robolectric's record of started activities.
        hold(gate.field("chosenElementIndex"))
        app.run(300)
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("http"))
    }

    @Test
    fun wrongItemOrCloseRefusesTheLink() {
        val stage = openCredits()
        var gate = tapFirstLink(stage)
        // (index + 1) % 3 always names another of the three items, for example 2 gives 0.
        hold((gate.field<Int>("chosenElementIndex") + 1) % 3)
        assertFalse(gate.isParentalControlOnScreeen())
        gate = tapFirstLink(stage)
        app.tap(1049f, 618f) // close
        app.run(300)
        assertFalse(gate.isParentalControlOnScreeen())
        // Neither refusal started an activity.
        assertNull(shadowOf(app.activity).nextStartedActivity)
        app.tap(1040f, 675f) // home
        app.run(2000)
        app.waitFor<HomeScreen> { it.stage is WelcomeStage }
    }

    @Test
    fun worldKeepsItsScrollAndTheSeasonSelectorChangesTheWorld() {
        home()
        app.tap(567f, 267f) // autumn
        val main = app.waitFor<MainScreen>()
        app.run(1500)
        app.drag(900f, 300f, 500f, 300f)
        app.run(1500)
        // Games.mainScrollX keeps the world's scroll between screens; after the drag it must
        // differ from the default.
        val scrolled = Games.mainScrollX
        assertNotEquals(Games.DEFAULT_MAIN_SCROLL, scrolled)
        app.tap(1263f, 680f) // overlay home
        app.waitFor<HomeScreen> { it.stage is WelcomeStage }
        app.run(600)
        app.tap(567f, 267f)
        val again = app.waitFor<MainScreen> { it !== main }
        // A new MainScreen instance starts at the saved scroll, within 1 unit.
        assertEquals(scrolled, again.main.scroll.scrollX, 1f)
        app.run(1500)
        // the selector's upper right quadrant is spring
        app.tap(135f + 20f, 615f + 20f)
        // 6.5 s lets the season change finish before it is checked.
        app.run(6500)
        assertEquals(Season.Spring, Games.season)
        assertEquals(Season.Spring, again.main.season)
        // The change happens in the same MainScreen; no new screen is made.
        assertTrue(app.screen === again && main !== again)
        // the spring sky's sun rays: a tap plays the sun
        val rays = again.main.field<com.quavebex.bb.core.actors.BBActor>("sunRays")
        // Drags the world 200 units at a time until the rays' centre lies left of x 1100.
        while (rays.localToStageCoordinates(Vector2(rays.width / 2, 0f)).x > 1100f) {
            app.drag(900f, 300f, 700f, 300f)
            app.run(1500)
        }
        val at = rays.localToStageCoordinates(Vector2(rays.width / 2, rays.height / 2))
        app.tap(at.x, at.y)
        assertTrue(again.main.field<com.quavebex.bb.core.actors.BBActor>("sun").animating)
    }

    @Test
    fun figureOpensItsGameWithHelperCloseAndSuccessDialog() {
        home()
        app.tap(567f, 267f) // autumn
        val world = app.waitFor<MainScreen>().main
        app.run(1200)
        // a figure on screen; one that plays an idle animation ignores taps, so wait until it is still
        val figure = world.field<ArrayList<com.quavebex.bb.core.actors.BBActor>>("tapFigures")
            .first { it.localToStageCoordinates(Vector2(it.width / 2, 0f)).x in 150f..1100f && it.name != "drawing" }
        while (figure.animating) app.run(20)
        val at = figure.localToStageCoordinates(Vector2(figure.width / 2, figure.height / 2))
        app.tap(at.x, at.y)
        val screen = app.waitFor<GameScreen>()
        // The game that opens is the one named by the figure, and it opens with its helper shown.
        assertTrue(screen.play.screenType.str == figure.name && screen.helperShowing)
        // the narration area plays the helper's narration; a tap elsewhere starts the game
        val narration = screen.helper.field<com.quavebex.bb.core.actors.BBActor>("narrationTap")
        app.tap(narration.x + 65f, narration.y + 65f)
        assertTrue(GamesSoundManager.shared.isPlayingMusic(screen.helper.field("narrationName")))
        assertTrue(screen.helperShowing)
        app.tap(1000f, 100f)
        assertFalse(screen.helperShowing)
        // The play stage's helper button shows the helper again.
        app.tap(screen.play.helper.x + 10f, screen.play.helper.y + 10f)
        assertTrue(screen.helperShowing)
        app.tap(1000f, 100f)
        // Each success type is triggered on the app's thread through postRunnable. After the
        // restart tap, the same GameScreen stays and shows no end dialog.
        for (type in SuccessType.values()) {
            Gdx.app.postRunnable { screen.play.gameEnd(type) }
            app.run(5000)
            app.tap(770f, 375f) // restart
            app.run(1000)
            assertEquals(app.screen, screen)
            assertFalse(screen.play.gameEndShowing)
        }
        Gdx.app.postRunnable { screen.play.gameEnd(SuccessType.Ball) }
        app.run(2500)
        // the balls fall: GameScreen steps the world and the bodies move their actors
        val balls = screen.play.field<List<com.quavebex.bb.core.actors.BBActor>>("successActors")
        val heights = balls.map { it.y }
        app.run(300)
        // Heights that differ 300 ms apart show that physics is moving the balls.
        assertTrue(screen.play.physicsEnabled && balls.map { it.y } != heights)
        app.run(2500)
        app.tap(570f, 375f) // back to the world
        val world2 = app.waitFor<MainScreen>()
        // the game's close button returns to the world too
        Gdx.app.postRunnable { app.game.changeScreen(screen.play.screenType, Vector2(667f, 375f), Color.WHITE) }
        val again = app.waitFor<GameScreen> { it !== screen }
        app.tap(1000f, 100f)
        // The close button is tapped 20 units right of its x, at y 700.
        app.tap(again.play.field<com.quavebex.bb.core.actors.BBActor>("close").x + 20f, 700f)
        val world3 = app.waitFor<MainScreen>(until = { it !== world2 })
        // The game's assets are gone, the world's figures keep theirs, in this season and the next,
        // and the played game's figure opens it again.
        fun pictured() = world3.main.field<ArrayList<com.quavebex.bb.core.actors.BBActor>>("tapFigures")
            .all { Games.assets.getAssetFileName(it.field.texture) != null }
        app.settled() // the game's screen is disposed
        assertTrue(pictured())
        app.run(1500)
        app.tap(135f - 20f, 615f + 20f) // the selector's upper left quadrant: winter
        app.until("winter") { world3.main.season == Season.Winter }
        app.run(2000)
        assertTrue(pictured())
        // openFigure checks that the played game's figure still opens it.
        app.openFigure(screen.play.screenType)
    }
}
