package com.quavebex.bb.games

import android.os.SystemClock
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.JsonReader
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.actors.BubbleItem
import com.quavebex.bb.games.actors.Card
import com.quavebex.bb.games.actors.EggItem
import com.quavebex.bb.games.screens.GameScreen
import com.quavebex.bb.games.screens.HomeScreen
import com.quavebex.bb.games.screens.MainScreen
import com.quavebex.bb.games.stages.MainStage
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.stages.realgames.Bubbles
import com.quavebex.bb.games.stages.realgames.Eggs
import com.quavebex.bb.games.utils.ScreenType
import com.quavebex.bb.games.utils.SuccessType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Mini-games Bubbles, Memory, Eggs, ImageDetails and ComingSoon, played through the running app. */
@RunWith(RobolectricTestRunner::class)
class GamesOneTest {
    private val app = AppDriver()

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.f(name: String): T {
        var c: Class<*>? = javaClass
        while (c != null) try {
            return c.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
        } catch (e: NoSuchFieldException) { c = c.superclass }
        throw NoSuchFieldException(name)
    }

    private fun waitUntil(what: String, ms: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            app.run(50)
        }
    }

    private fun settled() = waitUntil("loading") { !app.game.f<Boolean>("loading") }

    /** Leaves the helper with a tap away from the narration area; the game starts. */
    private fun startGame(): PlayStage {
        val screen = app.waitFor<GameScreen>()
        settled()
        app.tap(900f, 600f)
        assertFalse(screen.helperShowing)
        return screen.play
    }

    /** From home: the season's area, then the game's figure in that world, as a player does. */
    private fun fromFigure(season: Season, area: Vector2, type: ScreenType, scrollX: Float = 0f): PlayStage {
        Games.mainScrollX = scrollX
        MainStage.doBounce = false
        app.waitFor<HomeScreen>()
        settled()
        app.tap(area.x, area.y)
        app.waitFor<MainScreen>()
        settled()
        assertEquals(season, Games.season)
        val o = JsonReader().parse(Gdx.files.internal("main/json/figures.json"))[season.value]["figure-${type.str}"]
                .getString("origin").split(",").map { it.toFloat() }
        waitUntil("${type.str} figure opens its game") {
            if (app.screen is MainScreen) app.tap(o[0] - Games.mainScrollX, o[1])
            app.run(500)
            app.screen is GameScreen
        }
        return startGame()
    }

    private fun direct(season: Season, type: ScreenType): PlayStage {
        app.waitFor<HomeScreen>()
        settled()
        Games.season = season
        Gdx.app.postRunnable { app.game.changeScreen(type, Vector2(667f, 375f), Color.WHITE) }
        return startGame()
    }

    private fun sounds(name: String) = ShadowLog.getLogsForTag("SoundManager").count { it.msg.contains("Play sound") && it.msg.contains(name) }

    private fun tap(a: BBActor) = a.position().let { app.tap(it.x, it.y) }

    /** Waits for the success animation and its dialog, then restarts from the dialog's right button. */
    private fun endAndRestart(stage: PlayStage, ms: Long = 15000) {
        assertTrue(stage.gameEndShowing)
        waitUntil("success dialog", ms) { !stage.f<BBActor>("successDialogBg").isHidden }
        assertTrue(stage.f<ArrayList<BBActor>>("successActors").isNotEmpty())
        app.tap(770f, 375f)
        waitUntil("dialog gone") { !stage.gameEndShowing }
    }

    @Test
    fun eggsFromTheAutumnWorldWonAndRestarted() {
        val eggs = fromFigure(Season.Autumn, Vector2(567f, 267f), ScreenType.Eggs) as Eggs
        val items = eggs.f<MutableList<EggItem>>("items")
        val rows = items.filter { it.hasParent() && it.isEgg }
        assertEquals(3, rows.size)
        rows.forEach { tap(it) }
        assertEquals(3, eggs.found)
        // A decoy tapped after the end plays nothing.
        val failures = sounds("egg-failure")
        tap(items.first { it.hasParent() && !it.isEgg })
        assertEquals(failures, sounds("egg-failure"))
        val old = items.toList()
        endAndRestart(eggs)
        assertEquals(0, eggs.found)
        assertTrue(items.none { it in old || it.found })
    }

    @Test
    fun eggsDecoyOrFoundEggChangesNothing() {
        val eggs = direct(Season.Spring, ScreenType.Eggs) as Eggs
        val items = eggs.f<MutableList<EggItem>>("items").filter { it.hasParent() }
        val before = sounds("egg-failure")
        tap(items.first { !it.isEgg })
        assertEquals(before + 1, sounds("egg-failure"))
        assertEquals(0, eggs.found)
        val egg = items.first { it.isEgg }
        tap(egg)
        tap(egg)
        assertEquals(1, eggs.found)
        assertEquals(before + 1, sounds("egg-failure"))
        assertTrue(items.filter { it.found } == listOf(egg))
    }

    @Test
    fun memoryFromTheSpringWorldWonAndRestarted() {
        val memory = fromFigure(Season.Spring, Vector2(768f, 469f), ScreenType.Memory)
        val cards = memory.f<ArrayList<Card>>("cards")
        val old = cards.toList()
        cards.groupBy { it.name }.values.forEach { (a, b) -> tap(a); tap(b) }
        assertTrue(cards.all { it.isDone })
        endAndRestart(memory)
        assertEquals(12, cards.size)
        assertTrue(cards.none { it in old || it.isDone || it.isFlipped })
    }

    @Test
    fun memoryCardTappedTwiceDoesNotPairWithItself() {
        val cards = direct(Season.Summer, ScreenType.Memory).f<ArrayList<Card>>("cards")
        val a = cards[0]
        val b = cards.first { it !== a && it.name == a.name }
        // Both taps reach the game in one frame, well inside the 0.1 s half-flip.
        val view = (app.activity.graphics as AndroidGraphics).view
        val p = a.position()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, 750f - p.y, 0))
        }
        app.run(300)
        assertFalse(a.isDone)
        tap(b)
        assertTrue(a.isDone && b.isDone)
    }

    @Test
    fun memoryMismatchTurnsBackWithItsSound() {
        val cards = direct(Season.Winter, ScreenType.Memory).f<ArrayList<Card>>("cards")
        val a = cards[0]
        val c = cards.first { it.name != a.name }
        val before = sounds("memory-turnback")
        tap(a)
        tap(c)
        assertTrue(a.isFlipped && c.isFlipped)
        app.run(2000)
        assertTrue(cards.none { it.isFlipped || it.isDone })
        assertTrue(a.field === a.backTexture && c.field === c.backTexture)
        assertEquals(before + 2, sounds("memory-turnback"))
    }

    @Test
    fun imageDetailsFromTheSummerWorldWonAndRestarted() {
        val id = fromFigure(Season.Summer, Vector2(768f, 268f), ScreenType.ImageDetails)
        val parts = id.f<ArrayList<BBActor>>("parts")
        val masks = id.f<HashMap<BBActor, BBActor>>("masks")
        val old = parts.toList()
        for (p in old) {
            val from = p.position()
            val to = masks[p]!!.position()
            app.drag(from.x, from.y, to.x, to.y)
            assertFalse(p.hasParent())
        }
        endAndRestart(id)
        assertEquals(6, parts.count { it.hasParent() && it !in old })
        assertEquals(0, id.f<Int>("placedNodes"))
    }

    @Test
    fun imageDetailsTileDroppedElsewhereSlidesBack() {
        val id = direct(Season.Winter, ScreenType.ImageDetails)
        val parts = id.f<ArrayList<BBActor>>("parts")
        val masks = id.f<HashMap<BBActor, BBActor>>("masks")
        val (p, q) = parts
        val home = p.position()
        val before = sounds("shapes1-id-failure")
        val to = masks[q]!!.position()
        app.drag(home.x, home.y, to.x, to.y)
        app.run(500)
        assertEquals(home, p.position())
        assertTrue(p.hasParent() && masks[p]!!.hasParent())
        assertEquals(0, id.f<Int>("placedNodes"))
        assertEquals(before + 1, sounds("shapes1-id-failure"))
    }

    @Test
    fun comingSoonFromTheWinterWorldSpeaksTheAppLanguageAndCloses() {
        val cs = fromFigure(Season.Winter, Vector2(567f, 469f), ScreenType.Physics, 966f)
        assertEquals("hu", Games.language.value)
        assertEquals("Hamarosan", cs.actors.filterIsInstance<Label>().single().text.toString())
        tap(cs.f<BBActor>("close"))
        app.waitFor<MainScreen>()
    }

    @Test
    fun bubblesFromTheSpringWorldPoppedTopFirstToTheEndAndRestarted() {
        val bubbles = fromFigure(Season.Spring, Vector2(768f, 469f), ScreenType.Bubble) as Bubbles
        val starts = bubbles.f<HashMap<String, Vector2>>("startPoints")
        app.run(300)
        // Box2D, stepped by GameScreen, lifts the first bubbles above where they were blown.
        val floating = bubbles.actors.filterIsInstance<BubbleItem>()
        app.run(1000)
        assertTrue(floating.isNotEmpty() && floating.all { it.position().y > starts[it.name]!!.y + 10 })
        waitUntil("taps open", 8000) { bubbles.f<Boolean>("characterTappable") }
        val counts = bubbles.f<HashMap<String, HashMap<String, Int>>>("characters").mapValues { it.value["count"]!! }
        val nodes = bubbles.f<ArrayList<BBActor>>("tapNodes")
        fun left() = counts.keys.associateWith { c -> bubbles.f<ArrayList<Actor>>("addedActors").count { it is BubbleItem && it.name == c } }
        assertEquals(counts, left())
        // Another character than the one with most bubbles: nothing pops.
        val blows = sounds("bubble-blow")
        tap(nodes.first { it.name != bubbles.topCharacter })
        app.run(1000)
        assertEquals(blows, sounds("bubble-blow"))
        assertEquals(counts, left())

        val top = bubbles.topCharacter
        var last = counts
        tap(nodes.first { it.name == top })
        val order = mutableListOf<String>()
        val topPops = mutableListOf<Long>()
        waitUntil("game end", 60000) {
            val now = left()
            now.forEach { (c, n) -> if (n < last[c]!! && c !in order) order.add(c) }
            if (now[top]!! < last[top]!!) topPops.add(System.currentTimeMillis())
            last = now
            bubbles.gameEndShowing
        }
        assertEquals(counts.keys.sortedByDescending { counts[it] }.map { counts[it] }, order.map { counts[it] })
        assertEquals(top, order[0])
        assertEquals(counts[top], topPops.size)
        val gap = (topPops.last() - topPops.first()) / (topPops.size - 1)
        assertTrue("pop gap $gap", gap in 350..700)
        val labels = bubbles.actors.filterIsInstance<Label>()
        assertEquals(counts, labels.associate { it.name to it.text.toString().toInt() })
        assertTrue(labels.all { it.color.a == 1f })

        endAndRestart(bubbles, 20000)
        assertEquals(SuccessType.Flower, bubbles.f<SuccessType?>("currentSuccessAnimationType"))
        // One set of walls: three for each of the five characters.
        val bodies = com.badlogic.gdx.utils.Array<Body>()
        bubbles.world.getBodies(bodies)
        assertEquals(15, bodies.count { it.type == BodyDef.BodyType.StaticBody })
        assertEquals(15, bubbles.f<Group>("box2").children.size)
        assertEquals(5, bubbles.f<HashMap<String, Any>>("characters").size)
    }
}
