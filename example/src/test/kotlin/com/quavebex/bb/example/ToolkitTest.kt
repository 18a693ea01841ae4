/*
 * Checks the toolkit's actors and actions on a plain JVM. libGDX's natives are loaded, and GL, the
 * application, graphics and input are replaced by do-nothing proxies, so textures can be made from
 * pixmaps and drawing only records calls. Tests step the actors by hand with act and draw in fixed
 * time steps, then compare positions, rotations and textures with values worked out from those
 * steps. A recording Batch, built by stub with an onCall hook, shows which regions are drawn and
 * in what order.
 */
package com.quavebex.bb.example

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Bezier
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.GdxNativesLoader
import com.quavebex.bb.core.actions.CirculateAction
import com.quavebex.bb.core.actions.FadeAlphaAction
import com.quavebex.bb.core.actions.FollowPathAction
import com.quavebex.bb.core.actions.MoveScrollPaneAction
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.actors.BlurActor
import com.quavebex.bb.core.actors.CloudActor
import com.quavebex.bb.core.actors.StoryImage
import com.quavebex.bb.core.utils.FloodFillerFactory
import com.quavebex.bb.core.utils.FloodFillerStub
import com.quavebex.bb.core.utils.ImageSequenceSource
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.ScrollPaneNoScissors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.lang.reflect.Proxy

/** Rules of the toolkit that story pages call; plain JVM tests (GL calls go nowhere). */
class ToolkitTest {
    companion object {
        /**
         * Runs once before any test: it loads the natives for Pixmap, sets the stubs, then
         * installs an image source whose atlas lookups give empty regions and whose file lookups
         * throw.
         */
        @BeforeClass @JvmStatic fun gl() {
            GdxNativesLoader.load()
            Gdx.gl20 = stub(GL20::class.java); Gdx.gl = Gdx.gl20
            Gdx.app = stub(Application::class.java); Gdx.graphics = stub(Graphics::class.java); Gdx.input = stub(Input::class.java)
            ImageSequencer.source = object : ImageSequenceSource {
                override fun getTexture(fileName: String) = throw UnsupportedOperationException()
                override fun getTextureRegionFromAtlas(atlasName: String, regionName: String) = TextureRegion()
            }
        }

        /** An implementation whose methods do nothing (and return 0, false or null). */
        @Suppress("UNCHECKED_CAST")
        fun <T> stub(c: Class<T>, onCall: (String, Array<Any?>) -> Unit = { _, _ -> }): T =
            Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, args ->
                onCall(m.name, args ?: emptyArray())
                // Boolean::class.java and the others here are the primitive classes, so primitive
                // return types get zeros; returning null for them would make the proxy call throw.
                when (m.returnType) { Boolean::class.java -> false; Int::class.java -> 0; Float::class.java -> 0f; Long::class.java -> 0L; else -> null }
            } as T
    }

    private val batch = stub(Batch::class.java)
    /**
     * With GL stubbed, such a texture has its size but no real GL object.
     */
    private fun texture(w: Int, h: Int) = Texture(Pixmap(w, h, Pixmap.Format.RGBA8888))
    /**
     * Alignment 1 is libGDX's centre, so this is the actor's centre point.
     */
    private fun Actor.centre() = Vector2(getX(1), getY(1))

    @Test fun sequencePlaysRepeatCountPlusOneTimesThenReportsItsName() {
        val actor = BBActor(ImageSequencer("run", hashMapOf("run" to (0..2)))) // 3 frames at 15 fps: 0.2 s
        val finished = mutableListOf<String>()
        actor.animFinished = { finished += it }
        // A repeat count of 1 means two runs, 0.4 s: five steps of 0.07 s (0.35 s) are not enough,
        // while eight steps (0.56 s) are.
        actor.animate("run", 1)
        repeat(5) { actor.act(0.07f); actor.draw(batch, 1f) }
        assertTrue(finished.isEmpty())
        repeat(3) { actor.act(0.07f); actor.draw(batch, 1f) }
        assertEquals(listOf("run"), finished)
        actor.animate("run", -1)
        repeat(30) { actor.act(0.07f); actor.draw(batch, 1f) }
        assertEquals(1, finished.size) // a loop never finishes
    }

    @Test fun hitTestsAreStrictAndFollowTheRotation() {
        val a = BBActor().apply { setSize(100f, 20f); setPosition(50f, 50f) } // centred: 0..100 x 40..60
        // The edge point (0, 50) counts as outside, so the test is strict.
        assertTrue(a.pointInMe(50f, 50f)); assertFalse(a.pointInMe(0f, 50f)); assertFalse(a.pointInMe(50f, 70f))
        a.rotation = 90f
        // Turned by 90 degrees, the box spans 40..60 in x and 0..100 in y, so (50, 85) is inside
        // and (85, 50) is not.
        assertTrue(a.pointInMeWithRotation(50f, 85f)); assertFalse(a.pointInMeWithRotation(85f, 50f))
        a.hide()
        // A hidden actor takes no hits.
        assertFalse(a.pointInMe(50f, 50f))
    }

    @Test fun flippedTextureAndOneBorderTextureForEveryFrame() {
        assertTrue(BBActor(texture(2, 2), true).field.isFlipY)
        assertFalse(BBActor(texture(2, 2), false).field.isFlipY)
        val drawn = mutableListOf<Texture>()
        // Records only the 10-argument draw, the form that takes a TextureRegion with origin,
        // size, scale and rotation.
        val rec = stub(Batch::class.java) { name, a -> if (name == "draw" && a.size == 10) drawn += (a[0] as TextureRegion).texture }
        val a = BBActor(texture(2, 2)).apply { borderWidth = 1 }
        repeat(2) { a.draw(rec, 1f) }
        // Each frame draws twice, border then image, so drawn[2] is the second frame's border; it
        // must be the same texture, made once rather than every frame.
        assertSame(drawn[0], drawn[2]) // the border, drawn under the image each frame
    }

    @Test fun wiggleSwingsRightBackLeftBackAndScales() {
        val a = BBActor()
        a.wiggle(1.5f)
        // Each 0.2 s step moves to the next point of the swing, 3.5 degrees to either side.
        assertEquals(listOf(3.5f, 0f, -3.5f, 0f, 3.5f), List(5) { a.act(0.2f); a.rotation })
        assertEquals(1.5f, a.scaleX)
    }

    @Test fun cloudDriftsWrapsAndChangesSpeedFromItsOwn() {
        val c = CloudActor(texture(40, 20))
        c.act(10f); assertEquals(13340f / c.rndSpeed, c.x, 0.01f) // rndSpeed s for 1334
        c.x = 1335f; c.draw(batch, 1f); c.act(0f)
        assertEquals(-40f, c.x) // past the right edge: just off the left one
        c.slowDownActor(2f); c.slowDownActor(2f); c.x = 0f; c.act(10f)
        assertEquals(6670f / c.rndSpeed, c.x, 0.01f) // twice as slow, not four times
        c.speedUpActor(2f); c.x = 0f; c.act(10f)
        // Speeding up by 2 after the halving gives twice the cloud's own speed (26680 over 10 s),
        // so the factor applies to rndSpeed and not to the current speed.
        assertEquals(26680f / c.rndSpeed, c.x, 0.01f)
    }

    @Test fun storyImageShowsABlackFrameOfItsBorderBehindIt() {
        val drawn = mutableListOf<Triple<TextureRegion, Float, Float>>()
        val rec = stub(Batch::class.java) { name, a -> if (name == "draw" && a.size == 4) drawn += Triple(a[0] as TextureRegion, a[1] as Float, a[2] as Float) }
        val image = TextureRegion(texture(20, 10))
        val s = StoryImage(image, 0.1f, 3).apply { setSize(195f, 110f); setPosition(10f, 20f) }
        s.draw(rec, 1f)
        // A border of 3 shifts the image in by 3, so (10, 20) becomes (13, 23).
        assertEquals(13f, s.x); assertEquals(23f, s.y)
        val (frame, w, h) = drawn[0]
        // The black frame fills the full 195 × 110.
        assertEquals(195f to 110f, w to h)
        assertFalse(frame.u2.isNaN()) // a drawable black texture
        // The image is drawn second, 6 smaller in each direction: 189 × 104.
        assertEquals(Triple(image, 189f, 104f), drawn[1])
    }

    @Test fun blurActorIsPlacedByItsCentreAndKeepsItsSize() {
        val b = BlurActor(texture(40, 20))
        b.setPosition(100f, 100f)
        // The position given is the centre: 100 - 40 / 2 = 80 and 100 - 20 / 2 = 90.
        assertEquals(80f, b.x); assertEquals(90f, b.y)
        b.changeTexture(texture(10, 10))
        // A new texture keeps the width of 40 set by the first.
        assertEquals(40f, b.width)
    }

    @Test fun followPathFromAnOffsetStartFacesItsWay() {
        val up = Bezier(Vector2(0f, 0f), Vector2(100f, 100f))
        val a = BBActor().apply { setSize(10f, 10f); setPosition(10f, 10f) }
        a.addAction(FollowPathAction(up, 1f, relative = true, rotate = true, startAt = 0.5f))
        // Starting halfway, 0.25 s of a 1 s path reaches t = 0.75; adding 75 on each axis to the
        // starting centre of 10 gives 85, and facing up and to the right reads as -45.
        a.act(0.25f)
        assertEquals(Vector2(85f, 85f), a.centre()); assertEquals(-45f, a.rotation, 0.01f)
        a.act(0.5f)
        // A further 0.5 s gives t = 1.25, which wraps to 0.25: 10 + 25 = 35.
        assertEquals(Vector2(35f, 35f), a.centre()) // wrapped past the end
        val down = FollowPathAction(Bezier(Vector2(0f, 100f), Vector2(100f, 0f)), 1f, rotate = true)
        a.addAction(down); a.act(0.5f)
        // Facing down and to the right along the absolute path reads as 225.
        assertEquals(225f, a.rotation, 0.01f)
    }

    @Test fun circulateGoesRoundAndBack() {
        // Each case pairs a direction with where the centre is after a quarter turn from (100,
        // 100) with radius 50.
        for ((clockwise, quarter) in listOf(false to Vector2(50f, 150f), true to Vector2(50f, 50f))) {
            val a = BBActor().apply { setSize(10f, 10f); setPosition(100f, 100f) }
            a.addAction(CirculateAction(50f, 1f, clockwise))
            a.act(0.25f); assertTrue("$clockwise ${a.centre()}", a.centre().epsilonEquals(quarter, 0.01f))
            // One whole second is a full turn, back at (100, 100).
            a.act(0.75f); assertTrue(a.centre().epsilonEquals(Vector2(100f, 100f), 0.01f))
        }
    }

    @Test fun fadeAlphaEndsAtItsAlpha() {
        for ((from, to) in listOf(0f to 0.5f, 0.8f to 0f)) {
            val a = Actor().apply { color.a = from }
            a.addAction(FadeAlphaAction(to, 1f))
            a.act(0.4f)
            // The fade is linear: 0.4 of the way from 0 to 0.5 is 0.2.
            if (from == 0f && to == 0.5f) assertEquals(0.2f, a.color.a, 0.001f)
            // In either direction, the fade ends exactly at the target.
            a.act(0.6f); assertEquals("$from to $to", to, a.color.a, 0.001f)
        }
    }

    @Test fun moveScrollPaneScrollsLinearlyToItsX() {
        val pane = ScrollPaneNoScissors(Actor().apply { setSize(2000f, 100f) }).apply { setSize(500f, 100f) }
        pane.amountX = 300f
        pane.addAction(MoveScrollPaneAction(100f, 1f))
        // From 300 to 100 in 1 s: 200 at half time and 100 at the end.
        assertEquals(listOf(200f, 100f), listOf(0.5f, 0.5f).map { pane.act(it); pane.scrollX })
    }

    @Test fun floodFillerOffAndroidIsTheStub() {
        val android = Gdx.app
        // An Application proxy that reports Desktop as its type and null for everything else.
        Gdx.app = Proxy.newProxyInstance(Application::class.java.classLoader, arrayOf(Application::class.java)) { _, m, _ ->
            if (m.name == "getType") Application.ApplicationType.Desktop else null
        } as Application
        // Restored in finally, so the stub application stays in place for the other tests even if
        // this check fails.
        try { assertTrue(FloodFillerFactory.createFloodFiller("stage-1/image/drawing.png") is FloodFillerStub) } finally { Gdx.app = android }
    }
}
