/*
 * Plays five drag-and-drop games end to end through AppDriver, touching the screen at the stage
 * positions of the pieces and their targets. Each test first calls fromFigure or quick. These
 * start a fresh app, open the game, tap once to close the helper and keep the game's PlayStage in
 * play, which every other helper reads. A target is found by name, built from the piece's name
 * plus a suffix such as "-holder". Most tests make one wrong drop, then place every piece while
 * checking that the end dialog stays hidden until the last, and finally restart and check that new
 * unplaced pieces replaced the old ones.
 */
package com.quavebex.bb.games

import android.view.MotionEvent
import com.badlogic.gdx.math.Vector2
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.actors.Fruit
import com.quavebex.bb.games.actors.PairItem
import com.quavebex.bb.games.actors.ShadowItem
import com.quavebex.bb.games.actors.Shape
import com.quavebex.bb.games.screens.GameScreen
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairs, Shadows, Shapes1, Shapes2 and Trees played by drags through the running app. */
@RunWith(RobolectricTestRunner::class)
class GamesTwoTest {
    /**
     * Both are set by enter, so each test must call fromFigure or quick before any other helper.
     */
    private lateinit var app: AppDriver
    private lateinit var play: PlayStage

    /** Opens the game from its figure at the world's right end (2300 - 1334), where these figures stand. */
    private fun fromFigure(season: Season, type: ScreenType) = enter { app.fromFigure(season, type, 966f) }

    /**
     * Opens the game with app.direct, without going through a world figure, for tests that check
     * only play inside the game.
     */
    private fun quick(season: Season, type: ScreenType) = enter { app.direct(season, type) }

    private fun enter(open: () -> GameScreen) {
        // A new AppDriver on each call, so every test starts its own app.
        app = AppDriver()
        val screen = open()
        app.tap(667f, 375f) // away from the narration area: the game starts
        // Fails at once if that one tap did not close the helper, so each test starts with the
        // game running.
        assertFalse(screen.helperShowing)
        play = screen.play
    }

    /**
     * Reads a private member of the play stage by its name; T is not checked here, so a wrong type
     * fails only where the value is used.
     */
    private fun <T> field(name: String): T = play.field(name)

    /**
     * Keeps stage order, which Shapes2 relies on: the last unplaced shape there is the topmost
     * one.
     */
    private inline fun <reified T : BBActor> pieces() = play.actors.filterIsInstance<T>()
    /**
     * Throws NoSuchElementException when no actor has the name, so a wrong naming rule fails the
     * test at once.
     */
    private fun named(name: String) = play.actors.first { it.name == name } as BBActor
    private fun drag(a: BBActor, to: Vector2) = a.position().let { app.drag(it.x, it.y, to.x, to.y) }

    /** A drop where the piece doesn't belong: the failure sound, and the piece goes back. */
    private fun wrongDrop(a: BBActor, to: Vector2, sound: String) {
        val from = a.position()
        // Counting plays before and after the drag shows that this one drop played the sound
        // exactly once.
        val n = app.played(sound)
        drag(a, to)
        // 700 ms lets the piece travel back before its position is compared, within 1 unit.
        app.run(700)
        assertEquals(n + 1, app.played(sound))
        assertTrue("back at its start", a.position().epsilonEquals(from, 1f))
        assertFalse(play.gameEndShowing)
    }

    @Test
    fun pairsSummerMugsShrinkOntoTheirBasesAndFiveEndTheGame() {
        fromFigure(Season.Summer, ScreenType.Pairs)
        val mugs = pieces<PairItem>()
        // Each mug's base is named after it: mug "x" belongs on "summer-pairs-x".
        fun base(m: PairItem) = named("summer-pairs-" + m.name)
        assertEquals(5, mugs.size)
        // The first mug dropped on the second mug's base is the wrong drop.
        wrongDrop(mugs[0], base(mugs[1]).position(), "pairs-summer-failure")
        for (m in mugs) {
            assertFalse(play.gameEndShowing)
            drag(m, base(m).position())
            assertTrue(m.isPlaced)
        }
        app.run(800)
        // 800 ms after the last drop, every mug has shrunk to scale 0.35 (±0.01) and its position
        // lies inside its own base.
        mugs.forEach { assertEquals(0.35f, it.scaleX, 0.01f); assertTrue(base(it).pointInMe(it.position().x, it.position().y)) }
        app.successAndRestart(play)
        // Restart builds new pieces: again five, none of them an old instance and none placed.
        assertTrue(pieces<PairItem>().size == 5 && pieces<PairItem>().none { it in mugs || it.isPlaced })
    }

    @Test
    fun pairsAutumnCharactersLieDownInTheirBedsAndFourEndTheGame() {
        fromFigure(Season.Autumn, ScreenType.Pairs)
        val chars = pieces<PairItem>()
        assertEquals(4, chars.size)
        // A character's bed is the actor named after it plus "-bed-full"; the first character
        // dropped on the second one's bed is the wrong drop.
        wrongDrop(chars[0], named(chars[1].name + "-bed-full").position(), "pairs-autumn-failure")
        for (c in chars) {
            assertFalse(play.gameEndShowing)
            drag(c, named(c.name + "-bed-full").position())
            assertTrue(c.isPlaced)
        }
        // Polls until each character is hidden and its full bed is fully opaque (alpha 1).
        app.until("the characters in their full beds") { chars.all { it.isHidden && named(it.name + "-bed-full").color.a == 1f } }
        app.successAndRestart(play)
        assertTrue(pieces<PairItem>().size == 4 && pieces<PairItem>().none { it in chars || it.isPlaced })
    }

    @Test
    fun shadowsFiguresSnapToTheirShadowsAndFiveEndTheGame() {
        fromFigure(Season.Summer, ScreenType.Shadows)
        val figs = pieces<ShadowItem>()
        fun holder(f: ShadowItem) = named(f.name + "-holder")
        assertEquals(5, figs.size)
        wrongDrop(figs[0], holder(figs[1]).position(), "shadow-failure")
        for (f in figs) {
            assertFalse(play.gameEndShowing)
            // Dropped at an offset of (20, 20) from the holder, the figure still counts, and after
            // 200 ms it has snapped onto the holder within 1 unit.
            drag(f, holder(f).position().add(20f, 20f))
            app.run(200)
            assertTrue(f.position().epsilonEquals(holder(f).position(), 1f))
        }
        app.successAndRestart(play)
        assertTrue(pieces<ShadowItem>().size == 5 && pieces<ShadowItem>().none { it in figs || it.isPlaced })
    }

    /**
     * A figure grabbed and dropped again while it is still snapping must count once: the end
     * dialog is absent before the last figure is placed and shown right after it.
     */
    @Test
    fun shadowsAPlacedFigureCountsOnceEvenIfGrabbedAgainAtOnce() {
        quick(Season.Autumn, ScreenType.Shadows)
        val figs = pieces<ShadowItem>()
        val to = { f: ShadowItem -> named(f.name + "-holder").position() }
        val h = to(figs[0])
        app.touch(MotionEvent.ACTION_DOWN, figs[0].position().x, figs[0].position().y)
        app.touch(MotionEvent.ACTION_MOVE, h.x, h.y)
        app.touch(MotionEvent.ACTION_UP, h.x, h.y, 0)
        // grabbed again in the same frame, while it still snaps, and dropped on its shadow again
        app.touch(MotionEvent.ACTION_DOWN, h.x, h.y)
        app.touch(MotionEvent.ACTION_MOVE, h.x, h.y)
        app.touch(MotionEvent.ACTION_UP, h.x, h.y)
        // All figures but the first and the last go to their holders.
        for (f in figs.drop(1).dropLast(1)) drag(f, to(f))
        assertFalse(play.gameEndShowing)
        drag(figs.last(), to(figs.last()))
        assertTrue(play.gameEndShowing)
    }

    @Test
    fun shapes1SixteenShapesOnTheirHoldersEndTheGame() {
        fromFigure(Season.Summer, ScreenType.Shapes1)
        val shapes = pieces<Shape>()
        fun holder(s: Shape) = named(s.name + "-holder")
        assertEquals(16, shapes.size)
        wrongDrop(shapes[0], holder(shapes[1]).position(), "shapes1-id-failure")
        for (s in shapes) {
            assertFalse(play.gameEndShowing)
            drag(s, holder(s).position())
            assertTrue(s.isPlaced)
        }
        app.successAndRestart(play)
        assertTrue(pieces<Shape>().size == 16 && pieces<Shape>().none { it in shapes || it.isPlaced })
    }

    @Test
    fun shapes2StrokesTurnIntoTheirBaseOnTheBoardAndTheBoardsCountEndsIt() {
        fromFigure(Season.Autumn, ScreenType.Shapes2)
        val shapes = pieces<Shape>()
        fun holder(s: Shape) = named(s.name + "-holder")
        // the topmost shape not yet placed, the one a touch on it picks
        fun top() = pieces<Shape>().last { !it.isPlaced }
        // The private board field picks the layout: board 1 has 17 shapes, any other 19.
        assertEquals(if (field<Int>("board") == 1) 17 else 19, shapes.size)
        // The topmost shape dropped on another shape's holder is the wrong drop.
        wrongDrop(top(), holder(shapes.first { it != top() }).position(), "shapes2-failure")
        // Each round places the topmost unplaced shape, the one a touch there would grab, so
        // overlapping shapes are taken from the top down.
        repeat(shapes.size) {
            assertFalse(play.gameEndShowing)
            val s = top()
            drag(s, holder(s).position())
            app.run(200)
            // A placed shape's field is the very imageDone object, and the shape has reached its
            // destination within 0.5 units.
            assertSame(s.imageDone, s.field)
            assertTrue(s.position().epsilonEquals(s.destination, 0.5f))
        }
        app.successAndRestart(play)
        assertTrue(pieces<Shape>().none { it in shapes || it.isPlaced })
    }

    private fun fill(kind: Int, to: Vector2, count: Int) {
        // Drags count unplaced fruits of one kind, taking the first one each time; a count of 0
        // drags nothing, and running out of such fruit throws.
        repeat(count) { drag(pieces<Fruit>().first { it.name == "fruit$kind" && !it.isPlaced }, to) }
    }

    @Test
    fun treesSummerFruitFillsItsBowlToItsDieWithACheckMarkAndAllThreeEndIt() {
        fromFigure(Season.Summer, ScreenType.Trees)
        // diceDict gives the number of fruits each kind needs, keyed "fruit1" to "fruit3";
        // checkMarks holds the mark for each of the same keys.
        val dice = field<Map<String, Int>>("diceDict")
        val marks = field<Map<String, BBActor>>("checkMarks")
        // Bowl k-1 takes fruit k: fruit1 at x 285, fruit2 at 575, fruit3 at 855, all at y 172.
        val bowls = listOf(285f, 575f, 855f).map { Vector2(it, 172f) }
        wrongDrop(pieces<Fruit>().first { it.name == "fruit1" }, bowls[1], "trees-failure")
        val first = pieces<Fruit>().toSet()
        for (k in 1..3) {
            assertFalse(play.gameEndShowing)
            // With a die of 4, three fruits leave the mark hidden and the fourth shows it.
            fill(k, bowls[k - 1], dice["fruit$k"]!! - 1)
            assertTrue(marks["fruit$k"]!!.isHidden)
            fill(k, bowls[k - 1], 1)
            assertFalse(marks["fruit$k"]!!.isHidden)
        }
        app.successAndRestart(play)
        assertTrue(pieces<Fruit>().none { it in first || it.isPlaced })
    }

    /**
     * A fruit dropped on a bowl already filled to its die count plays the failure sound, goes
     * back, and leaves the placed count and the shown mark unchanged.
     */
    @Test
    fun treesAFruitBeyondItsDieGoesBackAndTheMarkStays() {
        quick(Season.Summer, ScreenType.Trees)
        val dice = field<Map<String, Int>>("diceDict")
        val placed = field<Map<String, Int>>("placedDict")
        val bowl = Vector2(285f, 172f)
        fill(1, bowl, dice["fruit1"]!!)
        wrongDrop(pieces<Fruit>().first { it.name == "fruit1" && !it.isPlaced }, bowl, "trees-failure")
        assertEquals(dice["fruit1"], placed["fruit1"])
        assertFalse(field<Map<String, BBActor>>("checkMarks")["fruit1"]!!.isHidden)
    }

    /**
     * In autumn all three kinds go to one basket. After the last nut "mokus" animates, the sun
     * then plays its "loop" sequence, and the end dialog comes only later. The restart puts the
     * sun back at exactly (550, 148).
     */
    @Test
    fun treesAutumnNutsIntoTheBasketByTheDiceThenTheSunLeavesAndTheGameEnds() {
        fromFigure(Season.Autumn, ScreenType.Trees)
        val dice = field<Map<String, Int>>("diceDict")
        val basket = Vector2(773.6f, 141.5f)
        val sun = named("sun")
        wrongDrop(pieces<Fruit>().first { it.name == "fruit2" }, Vector2(400f, 150f), "trees-failure")
        val first = pieces<Fruit>().toSet()
        for (k in 1..3) fill(k, basket, dice["fruit$k"]!!)
        assertFalse(play.gameEndShowing)
        assertTrue(named("mokus").animating)
        app.run(1000)
        assertEquals("loop", sun.currentSequence())
        assertFalse(play.gameEndShowing)
        app.successAndRestart(play)
        assertTrue(pieces<Fruit>().none { it in first || it.isPlaced })
        assertEquals(Vector2(550f, 148f), sun.position())
    }
}
