/*
 * Plays each mini-game through AppDriver, entering either as a player does, from a world's figure
 * (fromFigure), or straight from home (direct), then leaves the helper with start and plays by
 * taps and drags on the stage. Game state is read from private fields. The tests read each list
 * once, and on Restart it holds new items, so they copy it with toList first and compare
 * afterwards. Winning runs end in successAndRestart, which waits for the success dialog, taps
 * Restart and waits for the dialog to go.
 */
package com.quavebex.bb.games

import android.view.MotionEvent
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.actors.BubbleItem
import com.quavebex.bb.games.actors.Card
import com.quavebex.bb.games.actors.EggItem
import com.quavebex.bb.games.screens.GameScreen
import com.quavebex.bb.games.screens.MainScreen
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

/** Mini-games Bubbles, Memory, Eggs, ImageDetails and ComingSoon, played through the running app. */
@RunWith(RobolectricTestRunner::class)
class GamesOneTest {
    private val app = AppDriver()

    /** Leaves the helper with a tap away from the narration area; the game starts. */
    private fun start(screen: GameScreen): PlayStage {
        app.tap(900f, 600f)
        assertFalse(screen.helperShowing)
        return screen.play
    }

    @Test
    fun eggsFromTheAutumnWorldWonAndRestarted() {
        val eggs = start(app.fromFigure(Season.Autumn, ScreenType.Eggs)) as Eggs
        val items = eggs.field<MutableList<EggItem>>("items")
        // Only placed eggs: items also holds decoys and eggs that are off the stage.
        val rows = items.filter { it.hasParent() && it.isEgg }
        assertEquals(3, rows.size)
        rows.forEach { app.tap(it) }
        assertEquals(3, eggs.found)
        // A decoy tapped after the end plays nothing.
        val failures = app.played("egg-failure")
        app.tap(items.first { it.hasParent() && !it.isEgg })
        assertEquals(failures, app.played("egg-failure"))
        // Copied, because the game refills this same list on Restart.
        val old = items.toList()
        app.successAndRestart(eggs)
        assertEquals(0, eggs.found)
        // No earlier item is left in the refilled list, and none of the new ones is found yet.
        assertTrue(items.none { it in old || it.found })
    }

    @Test
    fun eggsUnplacedItemsFindNothingAndTheThreeShownEggsEndTheGame() {
        val eggs = start(app.direct(Season.Winter, ScreenType.Eggs)) as Eggs
        val items = eggs.field<MutableList<EggItem>>("items")
        // Winter builds four groups and places three: a tap where an unplaced egg lies finds nothing.
        val hidden = items.first { !it.hasParent() && it.isEgg }
        // Counts every sound with egg- in its name, so any sound from the tap below would change
        // it.
        val sounds = app.played("egg-")
        app.tap(hidden)
        assertEquals(0, eggs.found)
        assertEquals(sounds, app.played("egg-"))
        items.filter { it.hasParent() && it.isEgg }.forEach { app.tap(it) }
        assertEquals(3, eggs.found)
        assertTrue(eggs.gameEndShowing)
    }

    @Test
    fun memoryFromTheSpringWorldWonAndRestarted() {
        val memory = start(app.fromFigure(Season.Spring, ScreenType.Memory))
        val cards = memory.field<ArrayList<Card>>("cards")
        val old = cards.toList()
        // Each group of same-named cards is destructured into its first two, which are tapped one
        // after the other.
        cards.groupBy { it.name }.values.forEach { (a, b) -> app.tap(a); app.tap(b) }
        assertTrue(cards.all { it.isDone })
        app.successAndRestart(memory)
        assertEquals(12, cards.size)
        assertTrue(cards.none { it in old || it.isDone || it.isFlipped })
    }

    @Test
    fun memoryCardTappedTwiceDoesNotPairWithItself() {
        val cards = start(app.direct(Season.Summer, ScreenType.Memory)).field<ArrayList<Card>>("cards")
        val a = cards[0]
        // The same picture on another card; === keeps a itself out.
        val b = cards.first { it !== a && it.name == a.name }
        // Both taps reach the game in one frame, well inside the 0.1 s half-flip.
        val p = a.position()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // With ms 0, touch runs no frames, so all four events are dispatched before the game
            // updates.
            app.touch(action, p.x, p.y, 0)
        app.run(300)
        assertFalse(a.isDone)
        // a was not paired with itself and is still the open first card, so tapping b completes
        // the pair.
        app.tap(b)
        assertTrue(a.isDone && b.isDone)
    }

    @Test
    fun memoryMismatchTurnsBackWithItsSound() {
        val cards = start(app.direct(Season.Winter, ScreenType.Memory)).field<ArrayList<Card>>("cards")
        val a = cards[0]
        val c = cards.first { it.name != a.name }
        val before = app.played("memory-turnback")
        app.tap(a)
        app.tap(c)
        assertTrue(a.isFlipped && c.isFlipped)
        // 2 s covers the wait and the turn back of both cards.
        app.run(2000)
        assertTrue(cards.none { it.isFlipped || it.isDone })
        // Card's own field property, not the reflection helper: both cards show their back texture
        // again.
        assertTrue(a.field === a.backTexture && c.field === c.backTexture)
        // One turnback sound for each of the two cards.
        assertEquals(before + 2, app.played("memory-turnback"))
    }

    @Test
    fun imageDetailsFromTheSummerWorldWonAndRestarted() {
        val id = start(app.fromFigure(Season.Summer, ScreenType.ImageDetails))
        val parts = id.field<ArrayList<BBActor>>("parts")
        val masks = id.field<HashMap<BBActor, BBActor>>("masks")
        val old = parts.toList()
        for (p in old) {
            val from = p.position()
            // masks maps each part to the mask it belongs on; dropping a part there takes it off
            // the stage.
            val to = masks[p]!!.position()
            app.drag(from.x, from.y, to.x, to.y)
            assertFalse(p.hasParent())
        }
        app.successAndRestart(id)
        // Six new parts are on stage after Restart, and the placed count is back to 0.
        assertEquals(6, parts.count { it.hasParent() && it !in old })
        assertEquals(0, id.field<Int>("placedNodes"))
    }

    @Test
    fun imageDetailsTileDroppedElsewhereSlidesBack() {
        val id = start(app.direct(Season.Winter, ScreenType.ImageDetails))
        val parts = id.field<ArrayList<BBActor>>("parts")
        val masks = id.field<HashMap<BBActor, BBActor>>("masks")
        // The first two parts; p is dropped on q's mask, a wrong place.
        val (p, q) = parts
        val home = p.position()
        val before = app.played("shapes1-id-failure")
        val to = masks[q]!!.position()
        app.drag(home.x, home.y, to.x, to.y)
        app.run(500)
        // 500 ms later p is back at exactly its start, its own mask is still on stage and the
        // failure sound has played once.
        assertEquals(home, p.position())
        assertTrue(p.hasParent() && masks[p]!!.hasParent())
        assertEquals(0, id.field<Int>("placedNodes"))
        assertEquals(before + 1, app.played("shapes1-id-failure"))
    }

    @Test
    fun comingSoonFromTheWinterWorldSpeaksTheAppLanguageAndCloses() {
        // Winter's Physics figure, reached with the world scrolled to 966, opens the ComingSoon
        // game, whose one label is in the app's language.
        val cs = start(app.fromFigure(Season.Winter, ScreenType.Physics, 966f))
        assertEquals("hu", Games.language.value)
        assertEquals("Hamarosan", cs.actors.filterIsInstance<Label>().single().text.toString())
        app.tap(cs.field<BBActor>("close"))
        app.waitFor<MainScreen>()
    }

    @Test
    fun bubblesFromTheSpringWorldPoppedTopFirstToTheEndAndRestarted() {
        val bubbles = start(app.fromFigure(Season.Spring, ScreenType.Bubble)) as Bubbles
        val starts = bubbles.field<HashMap<String, Vector2>>("startPoints")
        app.run(300)
        // Box2D, stepped by GameScreen, lifts the first bubbles above where they were blown.
        val floating = bubbles.actors.filterIsInstance<BubbleItem>()
        // The bubbles seen at 300 ms must each be more than 10 units above their start point one
        // second later.
        app.run(1000)
        assertTrue(floating.isNotEmpty() && floating.all { it.position().y > starts[it.name]!!.y + 10 })
        app.until("taps open", 8000) { bubbles.field<Boolean>("characterTappable") }
        // counts maps each character to its starting number of bubbles; left() counts the
        // BubbleItems of each character still in addedActors, so the two start equal.
        val counts = bubbles.field<HashMap<String, HashMap<String, Int>>>("characters").mapValues { it.value["count"]!! }
        val nodes = bubbles.field<ArrayList<BBActor>>("tapNodes")
        fun left() = counts.keys.associateWith { c -> bubbles.field<ArrayList<Actor>>("addedActors").count { it is BubbleItem && it.name == c } }
        assertEquals(counts, left())
        // Another character than the one with most bubbles: nothing pops.
        val blows = app.played("bubble-blow")
        app.tap(nodes.first { it.name != bubbles.topCharacter })
        app.run(1000)
        assertEquals(blows, app.played("bubble-blow"))
        assertEquals(counts, left())

        val top = bubbles.topCharacter
        var last = counts
        app.tap(nodes.first { it.name == top })
        val order = mutableListOf<String>()
        var topPops = 0
        // Each pass compares left() with the last pass: a character joins order the first time it
        // loses a bubble, and each pass where top lost one adds to topPops.
        app.until("game end", 60000) {
            val now = left()
            now.forEach { (c, n) -> if (n < last[c]!! && c !in order) order.add(c) }
            if (now[top]!! < last[top]!!) topPops++
            last = now
            bubbles.gameEndShowing
        }
        // Characters start popping from most bubbles to fewest. order is compared by counts rather
        // than names, so characters with equal counts may start in either order.
        assertEquals(counts.keys.sortedByDescending { counts[it] }.map { counts[it] }, order.map { counts[it] })
        assertEquals(top, order[0])
        // one pop at a time: each frame that saw the top character lose a bubble saw one go
        assertEquals(counts[top], topPops)
        val labels = bubbles.actors.filterIsInstance<Label>()
        // Each character's label shows its starting count, fully opaque.
        assertEquals(counts, labels.associate { it.name to it.text.toString().toInt() })
        assertTrue(labels.all { it.color.a == 1f })

        // 20 s allowed for the success dialog to appear.
        app.successAndRestart(bubbles, 20000)
        assertEquals(SuccessType.Flower, bubbles.field<SuccessType?>("currentSuccessAnimationType"))
        // One set of walls: three for each of the five characters.
        val bodies = com.badlogic.gdx.utils.Array<Body>()
        bubbles.world.getBodies(bodies)
        // Static bodies in the Box2D world are counted, as well as the actors in the walls group.
        assertEquals(15, bodies.count { it.type == BodyDef.BodyType.StaticBody })
        assertEquals(15, bubbles.field<Group>("walls").children.size)
        assertEquals(5, bubbles.field<HashMap<String, Any>>("characters").size)
    }
}
