/*
 * Drives the example book through Robolectric as a reader would, with one test per framework job
 * B1 to B7. Each test sets the media that the shadow MediaPlayer reports, builds an ExampleDriver,
 * waits for the welcome page and then taps stage coordinates held in the named pairs at the top.
 * Page changes go through go(), which taps and then blocks until the new page is shown and
 * started. Internal state is read through the reflective field() helper, so the private field
 * names of the framework classes are part of what these tests rely on. BBGame.testing is static
 * and is reset after every test.
 */
package com.quavebex.bb.example

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Environment
import android.widget.TextView
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.glutils.PixmapTextureData
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.karumi.dexter.DexterActivity
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.actors.BlurActor
import com.quavebex.bb.core.asset.BBSoundManager
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.CreditsStage
import com.quavebex.bb.core.stages.DrawingStage
import com.quavebex.bb.core.stages.Main
import com.quavebex.bb.core.stages.WelcomeStage
import com.quavebex.bb.core.utils.FloodFiller
import com.quavebex.bb.core.utils.ParentalControl
import com.quavebex.bb.core.utils.ScrollPaneNoScissors
import com.quavebex.gdx.video.VideoActor
import com.quavebex.gdx.video.VideoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/** The jobs B1-B7 of the story-book framework, played through the example as a reader taps. */
@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    /**
     * Button centres in stage coordinates, with y counted up from the bottom; the driver turns y
     * into 750 - y for the view, so play at y 489 is tapped at screen y 261.
     */
    private val play = 670f to 489f; private val colouring = 1086f to 592f
    private val narration = 1086f to 490f; private val credits = 1086f to 388f
    private val prev = 70f to 70f; private val next = 1264f to 70f; private val home = 1270.5f to 683f

    private fun ExampleDriver.tap(p: Pair<Float, Float>) = tap(p.first, p.second)
    private fun tex(name: String): Texture = BBGame.assets.getTexture(name)
    /**
     * Taps, then blocks until the target page is shown and started and has run 300 ms more; it
     * fails after 15 s with the current page in the message.
     */
    private fun ExampleDriver.go(button: Pair<Float, Float>, page: Int): BBStage { tap(button); return waitPage(page) }

    /**
     * The provider must be set before the driver exists, because building the driver launches the
     * activity, and any MediaPlayer made during launch asks the provider; every player then
     * reports a 2000 ms clip that takes prepareMs to prepare.
     */
    private fun start(prepareMs: Int = 100, media: MediaInfo = MediaInfo(2000, prepareMs)): ExampleDriver {
        ShadowMediaPlayer.setMediaInfoProvider { media }
        return ExampleDriver()
    }

    /**
     * BBGame.testing is shared static state that b6 turns on; resetting it after each test keeps
     * the later tests out of test mode.
     */
    @After fun notTesting() { BBGame.testing = false }

    /** Holds the right item of the parental gate for two seconds. */
    private fun ExampleDriver.passGate(gate: ParentalControl) {
        assertTrue(gate.isParentalControlOnScreeen())
        // The items are 285 apart starting at 379.5, so index 0 is held at x 379.5 and index 2 at
        // 949.5; reading chosenElementIndex means the right item is always held.
        val x = (gate.field("chosenElementIndex") as Int) * 285f + 379.5f
        // Holding for 2300 ms leaves 300 ms to spare over the two seconds, and run keeps frames
        // going so that the game itself times the hold.
        touchDown(x, 327.5f); run(2300); touchUp(x, 327.5f)
    }

    @Test fun b1_welcomePageAfterTheSplash() {
        val app = start()
        // The splash must be seen first; otherwise waitPage(0) below could pass before the splash
        // had ever appeared.
        app.until(what = "splash") { app.book.splash != null }
        val w = app.waitPage(0) as WelcomeStage
        assertNull(app.book.splash)
        assertTrue((w.field("focim") as Music).isPlaying)
        // "blink" names both of the page's atlases: the first answers, transparent for a region it lacks
        val blinks = listOf("0-baboca-blink", "0-bogyo-blink").map { BBGame.assets.getTextureRegionFromAtlas("blink", "${it}0000").texture }
        // Exactly one of the two lookups gets the transparent texture, which shows that the first
        // atlas named blink answers and that a missing region does not throw.
        assertEquals(1, blinks.count { it == BBGame.assets.getTransparentTexture() })
        // Reads the Robolectric SoundPool shadow's log of played sounds through private fields of
        // Gdx.audio, so a rise of one in its size means one sound started.
        val played = shadowOf(Gdx.audio.field("sounds")!!.field("soundPool") as SoundPool).field("playedSounds") as List<*>
        val before = played.size
        app.tap(667f, 660f) // the title
        assertEquals(before + 1, played.size)
        app.tap(narration)
        val prefs = app.activity.getSharedPreferences("", Context.MODE_PRIVATE)
        assertFalse(BBGame.narrationOn); assertFalse(prefs.getBoolean("", true))
        assertSame(tex("subtitle.png"), (w.field("narration") as BBActor).field.texture)
        app.tap(narration)
        assertTrue(prefs.getBoolean("", false))
        assertSame(tex("narration.png"), (w.field("narration") as BBActor).field.texture)
        app.tap(289.5f, 75.5f) // the preview of page 2
        app.waitPage(2)
        // Each welcome button leads to its own page type; home is tapped first every time because
        // these buttons live on the welcome page.
        app.go(home, 0); assertTrue(app.go(play, 1) is StoryPage)
        app.go(home, 0); assertTrue(app.go(colouring, -1) is DrawingStage)
        app.go(home, 0); assertTrue(app.go(credits, -2) is CreditsStage)
    }

    @Test fun b2_mainOverlayLoadsPagesWithBlurAndSlide() {
        val app = start()
        app.waitPage(0)
        val p1 = app.go(play, 1)
        val main = app.book.field("main") as Main
        // Page 1 is the first story page, so the overlay hides its previous button there.
        assertFalse(main.prevBtn.isVisible)
        var screenOn = false; var slid = false
        val blur = p1.field("blurActor") as BlurActor
        app.tap(next)
        // The loading state is short-lived, so keepScreenOn and the slide are sampled at every
        // polling step rather than checked after arrival; an x strictly between 1 and 1333 means
        // the next page is mid-slide.
        app.until(what = "page 2") {
            screenOn = screenOn || app.view.keepScreenOn
            (app.book.field("nextStage") as BBStage?)?.let { slid = slid || it.root.x in 1f..1333f }
            app.page?.pageNum == 2
        }
        assertTrue("screen kept on while loading", screenOn); assertTrue("slide", slid)
        assertFalse(blur.isHidden) // the old page, blurred, was drawn under the loading screen
        // 300 ms after arrival the screen may sleep again, and the new page has come to rest at x
        // 0.
        app.run(300); assertFalse(app.view.keepScreenOn)
        assertEquals(0f, app.page!!.root.x, 0.01f)
        // Page 3 is the last of PAGES, so next is hidden there.
        app.go(next, 3); assertFalse(main.nextBtn.isVisible)
        app.go(prev, 2)
        val w = app.go(home, 0) as WelcomeStage
        assertFalse(main.homeBtn.isVisible)
        // the page's atlases come back with it
        assertTrue((w.field("bogyoBlink") as BBActor).field.texture != BBGame.assets.getTransparentTexture())
    }

    /**
     * Records each sound call in order while still playing it through the real manager, so the
     * book behaves as it normally would; narration calls are marked.
     */
    private class SoundSpy : BBSoundManager() {
        val heard = mutableListOf<String>()
        override fun playSound(name: String, loop: Boolean, narration: Boolean, volume: Float) {
            heard += if (narration) "narration $name" else name; super.playSound(name, loop, narration, volume)
        }
        override fun pauseMulti() { heard += "pause"; super.pauseMulti() }
        override fun resumeMulti() { heard += "resume"; super.resumeMulti() }
    }

    @Test fun b3_storyPageNarrationOrSubtitlePauseAndResume() {
        val app = start()
        app.waitPage(0)
        val spy = SoundSpy()
        // Posted so that the swap happens on the render thread between frames, before page 1
        // starts.
        Gdx.app.postRunnable { BBSoundManager.shared = spy }
        val p1 = app.go(play, 1)
        // With narration on, page 1 plays its line a as narration and nothing else.
        assertEquals(listOf("narration narration1_a"), spy.heard)
        app.controller.pause(); app.run(100); app.controller.resume(); app.run(100)
        // An activity pause and resume each reach the sound manager once, in that order.
        assertEquals(listOf("pause", "resume"), spy.heard.drop(1))
        // While narration is on, the subtitle actor shows the transparent texture.
        assertSame(BBGame.assets.getTransparentTexture(), (p1.field("subtitleActor") as BBActor).field.texture)
        app.go(home, 0); app.tap(narration)
        val subtitle = app.go(play, 1).field("subtitleActor") as BBActor
        assertFalse(subtitle.isHidden)
        assertSame(BBGame.assets.get("stage1/subtitle/subtitle1_a.png", Texture::class.java), subtitle.field.texture)
        // There are still three entries: with narration off, page 1 played no narration.
        assertEquals(3, spy.heard.size)
    }

    @Test fun b4_colouringAndSavingBehindTheGates() {
        val app = start()
        // Granted here so that the permission check made after the gate is passed lets the save go
        // on.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        app.waitPage(0)
        val page = app.go(colouring, -1) as DrawingStage
        val save = (page.field("screenshotButton") as Button).style.up as TextureRegionDrawable
        assertSame(BBGame.assets.get("stage-1/image/capture.png", Texture::class.java), save.region.texture)
        // x = 181 + 6 × 54 + 27 = 532.
        app.tap(181f + 6 * 54 + 27, 40f) // the red pencil
        app.run(300)
        app.tap(300f, 300f) // inside the house
        val painter = page.field("painter") as FloodFiller
        // The fill is read back from the painter's own pixel data, not from the screen.
        assertEquals(0xfffd0018.toInt(), painter.colorAtPixel(300, 449))
        app.tap(1271.5f, 57.5f) // save
        app.passGate(page.field("parentalControl") as ParentalControl)
        // Robolectric does not start activities by itself, so the activity the book launched is
        // built from the recorded intent to let its request finish.
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app.activity).nextStartedActivity).setup()
        // The pencils stay down (y -195) for the whole flash: 1.2 s down, then 0.6 s before they rise.
        val flash = page.field("flash") as BBActor; val pencils = page.field("pencilHolder") as Group
        var lit = false; var atFlashEnd = 0f
        // atFlashEnd takes the pencils' y on the first frame after the flash has lit and gone dark
        // again, and only on that frame.
        app.run(4000) { if (flash.color.a > 0f) lit = true else if (lit && atFlashEnd == 0f) atFlashEnd = pencils.y }
        assertTrue("$atFlashEnd", atFlashEnd < -160f)
        // Saving ends in a dialog, whose message must be the library's success string.
        app.until(8000, "saved") { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text
        assertEquals(app.activity.getString(com.quavebex.bb.core.R.string.image_saved_success_message), message)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list()!!
        assertTrue(pictures.any { it.endsWith(".png") })
        // The gate's own textures (pixmaps let go once uploaded) and font go with the page.
        val gate = page.field("parentalControl") as ParentalControl
        val made = gate.parentalControlGroup.children.filterIsInstance<BBActor>().map { it.field.texture }
        assertEquals(4, made.size)
        // consumePixmap hands back the pixmap each texture was built from; all four pixmaps must
        // already be disposed once uploaded.
        assertTrue(made.all { (it.textureData as PixmapTextureData).consumePixmap().isDisposed })
        val font = (gate.field("parentalLabel") as Label).style.font.region.texture
        ShadowDialog.getLatestDialog().dismiss()
        app.go(home, 0)
        // A libGDX texture's handle is 0 after dispose, so leaving the page must have disposed the
        // gate's four textures and its font page.
        assertTrue((made + font).all { it.textureObjectHandle == 0 })
    }

    @Test fun b5_creditsTabsHeaderAndLinks() {
        val app = start()
        app.waitPage(0)
        val page = app.go(credits, -2) as CreditsStage
        val scroll = page.field("scroll") as ScrollPaneNoScissors
        val header = page.field("creditsHeader") as Group
        val once = page.field("once") as BBActor; val bogyoca = page.field("bogyoca") as BBActor
        val gate = page.field("parentalControl") as ParentalControl
        // The link is found by its actor name and tapped at its centre, converted to stage
        // coordinates for the driver.
        val link = page.field("creditsWorld")!!.let { (it as Group).children.first { a -> a.name == "http://www.picture-book.example" } }
        val at = link.localToStageCoordinates(com.badlogic.gdx.math.Vector2(link.width / 2, link.height / 2))
        app.tap(at.x, at.y)
        assertTrue(gate.isParentalControlOnScreeen())
        // Closing the gate drops the pending link, so no activity is started.
        app.tap(1049f, 618f) // closing the gate opens nothing
        assertNull(shadowOf(app.activity).nextStartedActivity)
        app.tap(at.x, at.y)
        app.passGate(gate)
        // The link is opened only after the gate is passed, and the intent carries it as its data.
        assertEquals("http://www.picture-book.example", shadowOf(app.activity).nextStartedActivity.dataString)
        app.tap(817f, 539f) // the "once" tab
        // The tab jumps straight to its part's offset and shows itself hovered.
        assertEquals(2807f, scroll.scrollY)
        assertSame(tex("hu-credits-onceonhover"), once.field.texture)
        // Moving the finger down by 280 scrolls the list back toward the top; once the scroll
        // settles, the highlight moves to the bogyoca tab.
        app.drag(667f, 300f, 667f, 20f, 10) // the list down: back into the first part
        app.run(1500)
        assertTrue(scroll.scrollY < 2807f)
        assertSame(tex("hu-credits-bogyocaonhover"), bogyoca.field.texture)
        app.tap(517f, 539f) // the "bogyoca" tab
        assertEquals(0f, scroll.scrollY)
        app.drag(667f, 100f, 667f, 300f, 10) // dragging up lifts the header
        assertEquals(570f, header.y) // lifted all the way: the tabs sit 141 higher
        app.tap(817f, 680f) // the "once" tab: 3287 + 141 - 480, which the list must reach
        assertEquals(2948f, scroll.scrollY)
        assertSame(tex("hu-credits-onceonhover"), once.field.texture)
    }

    @Test fun b6_testModeScreenshotsEachPageAndWraps() {
        // Set before the driver is built, so the book starts in test mode and walks through the
        // pages by itself.
        BBGame.testing = true
        val app = start()
        val shots = Gdx.files.external("test-screenshots")
        // Emptied first so that only this run's screenshots are counted.
        shots.deleteDirectory()
        val seen = mutableListOf<Int>()
        app.until(40000, "pages 1, 2, 3, 1") {
            // Records each page once, on arrival; when the last four are 1, 2, 3, 1, the walk has
            // wrapped from the last page back to the first.
            app.page?.pageNum?.let { if (seen.lastOrNull() != it) seen += it }
            seen.takeLast(4) == listOf(1, 2, 3, 1)
        }
        // One screenshot per story page, and none for the welcome, colouring or credits pages.
        assertEquals(listOf("stage_1.png", "stage_2.png", "stage_3.png"), shots.list().map { it.name() }.sorted())
    }

    /** Sequence a0 of the welcome page's video: prepared (in 1.5 s) when the page sets it, so its first play counts. */
    @Test fun b7_videoPlaysItsSequenceToTheCheckPoint() {
        val app = start(prepareMs = 1500)
        val w = app.waitPage(0)
        // The welcome page's video actor, read from its private field test.
        val video = w.field("test") as VideoActor
        val overlay = video.overlay!!.texture
        val finished = mutableListOf<String>(); var shown = false; var at = 0
        // The existing callback is wrapped rather than replaced, so the page still gets its own
        // notice; the player's position is captured at the moment the sequence ends.
        video.animFinished.let { done ->
            video.animFinished = { finished += it; at = (video.video!!.field("player") as MediaPlayer).currentPosition; done?.invoke(it) }
        }
        // shown records that the actor was visible and animating at some point before the sequence
        // finished.
        app.until(6000, "check point") { shown = shown || !video.isHidden && video.animating; finished.isNotEmpty() }
        assertTrue(shown); assertEquals(listOf("a0"), finished)
        assertTrue(at >= 1000) // frame 15 at 15 fps
        // After its sequence the actor has been removed from the stage.
        assertNull(video.parent)
        app.run(100)
        // One more 100 ms lets the release happen; a handle of 0 shows the overlay texture was
        // disposed.
        assertEquals(0, overlay.textureObjectHandle) // removed with the player
    }

    @Test fun b7_videoErrorReachesOnError() {
        // Every player reports an unknown I/O error 500 ms into playback.
        val media = MediaInfo(2000, 100).apply { scheduleErrorAtOffset(500, VideoPlayer.MEDIA_ERROR_UNKNOWN, VideoPlayer.MEDIA_ERROR_IO) }
        val app = start(media = media)
        val video = app.waitPage(0).field("test") as VideoActor
        val errors = mutableListOf<String>()
        // Wrapping keeps the page's own handler running while recording what reaches onError.
        video.onError.let { log -> video.onError = { errors += it; log?.invoke(it) } }
        app.until(5000, "error") { errors.isNotEmpty() }
        // The error is reported once, carrying the name test_red.
        assertEquals(listOf("test_red"), errors)
    }
}
