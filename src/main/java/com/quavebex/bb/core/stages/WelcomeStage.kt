/*
 * Builds the opening screen: a background, a horizontally scrolling row of page previews, blinking
 * overlays, and image buttons for play, coloring, narration and credits. A choice goes out through
 * playStory, called with a 1-based page number for a preview or play, -1 for coloring and -2 for
 * credits; after the first choice, isSomethingTouched blocks all others. Preview taps come through
 * scene2d listeners, and the other buttons are hit-tested in the touchDown and touchUp overrides.
 * play starts the music and the blink timers.
 */
package com.quavebex.bb.core.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Texture.TextureFilter.Linear
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.Language
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.actors.StoryImage
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.ScrollPaneNoScissors
import com.quavebex.bb.core.utils.cutEdges
import com.quavebex.bb.core.utils.rand
import com.quavebex.gdx.video.VideoActor
import java.io.FileNotFoundException

class WelcomeStage @Throws(FileNotFoundException::class) constructor(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {

    /**
     * This is set only when a choice reaches a non-null playStory and is never cleared here, so a
     * tap made while playStory is null does not lock the screen.
     */
    private var isSomethingTouched = false
    var playStory: ((Int) -> Unit)? = null
    /**
     * Both are created during construction, so a missing file makes the constructor fail; both are
     * freed in dispose.
     */
    private var focim: Music? = Gdx.audio.newMusic(Gdx.files.internal("shared/sound/bb_focimzene.mp3"))
    private var cim: Sound? = Gdx.audio.newSound(Gdx.files.internal("shared/sound/hu-cim.mp3"))

    private lateinit var test: VideoActor
    private lateinit var babocaBlink: BBActor
    private lateinit var bogyoBlink: BBActor
    private lateinit var play : BBActor
    private lateinit var draw: BBActor
    private lateinit var narration : BBActor
    private lateinit var credits: BBActor
    private lateinit var title: BBActor

    init {
        test = VideoActor("stage0", "test_red", viewport, 0, 0, 15, true)
        addActor(test)
        // When its animation ends, the video actor hides and removes itself from the stage.
        test.animFinished = {
            test.hide()
            test.remove()
        }

        var bgTexture = manager.getTexture("0-bg.png")
        bgTexture.setFilter(Linear, Linear)
        var region = TextureRegion(bgTexture, 0, 0, 1334, 750)
        var bg = Image(region)
        addActor(bg)

        //Scroller
        var scrollActor = Group()
        // Previews are 195 wide and overlap by 3, so with 4 pages the group is 4*195 - 3*3 = 771
        // wide, ending where the last preview, at dx 576, stops.
        scrollActor.setSize((195 * BBGame.pageCount).toFloat() - 3*(BBGame.pageCount-1), 130F)
        for(i in 0 until BBGame.pageCount) {
            val dx = i*195F - i*3
            // previews alternate in tilt and height
            val rotation = 0.1 * (if(i % 2 == 0) -1 else 1)
            val dy = (if(i % 2 == 0) 20 else 0.5).toFloat()
            val baseNum = 1
            val img = manager.getTexture("welcome${i + baseNum}.png")
            img.setFilter(Linear, Linear)
            val preview = StoryImage(TextureRegion(img), rotation.toFloat(), 3)
            preview.setSize(195F, 110F)
            preview.setPosition(dx, dy)
            preview.addListener(object : InputListener() {
                override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                    // Only a release with local x and y above zero counts as a tap; the page
                    // number passed on is 1-based.
                    if(x > 0 && y > 0) {
                        if(!isSomethingTouched) {
                            playStory?.let {
                                isSomethingTouched = true
                                it(i+1)
                            }
                        }
                    }
                }

                // Returning true claims the touch, which scene2d requires before this listener
                // receives touchUp.
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    return true
                }

            })
            scrollActor.addActor(preview)
        }
        var scrollPane = ScrollPaneNoScissors(scrollActor)
        // The pane spans the width between the cutEdges margins on both sides; forced horizontal
        // scrolling with no overscroll keeps the row sliding sideways and stopping at its ends.
        scrollPane.setSize(1334F - cutEdges().x*2, 130F)
        scrollPane.setPosition(cutEdges().x.toFloat(), 20F)
        scrollPane.setForceScroll(true, false)
        scrollPane.setOverscroll(false, false)
        addActor(scrollPane)

        var bogyoBabocaToplayer = BBActor(manager.getTexture("0-bogyo-baboca-toplayer.png"))
        bogyoBabocaToplayer.touchable = Touchable.disabled
        addActor(bogyoBabocaToplayer)

        var seq = ImageSequencer("0-baboca-blink", hashMapOf("blink" to (0..4)))
        babocaBlink = BBActor(seq)
        babocaBlink.touchable = Touchable.disabled
        addActor(babocaBlink)

        seq = ImageSequencer("0-bogyo-blink", hashMapOf("blink" to (0..4)))
        bogyoBlink = BBActor(seq)
        bogyoBlink.touchable = Touchable.disabled
        addActor(bogyoBlink)

        play = BBActor(manager.getTexture("play.png"))
        play.setPosition(670F, 489F)
        addActor(play)

        draw = BBActor(manager.getTexture("coloring.png"))
        draw.setPosition(1086F, 592F)
        addActor(draw)

        narration = BBActor(manager.getTexture(if(BBGame.narrationOn) "narration.png" else "subtitle.png"))
        narration.setPosition(1086F, 490F)
        addActor(narration)

        credits = BBActor(manager.getTexture("credits.png"))
        credits.setPosition(1086F, 388F)
        addActor(credits)

        // title is never added to the stage; it serves only as a 700 by 160 area that touchDown
        // hit-tests.
        title = BBActor()
        title.setSize(700F, 160F)
        title.setPosition(667F, 660F)
    }

    override fun play() {
        super.play()
        test.play("a0")
        soundManager.stopAllSounds()
        // Each overlay's first blink comes after its own random delay, and blink then reschedules
        // itself.
        timer?.schedule(rand(3000..5000).toLong()) {blink(bogyoBlink)}
        timer?.schedule(rand(1000..2000).toLong()) {blink(babocaBlink)}
        // The check also passes when focim is null; music that is already playing is left running,
        // not restarted.
        if(focim?.isPlaying != true) {
            focim?.volume = 0.5F
            focim?.isLooping = true
            focim?.play()
        }
    }

    override fun stop() {
        super.stop()
        focim?.stop()
        cim?.stop()
    }

    /**
     * Keeps an overlay blinking: each finished animation schedules the next one after a delay
     * drawn by rand from 3000..9000, as long as timer is not null.
     */
    private fun blink(actor: BBActor) {
        actor.show()
        actor.animate("blink")
        actor.animFinished = {
            timer?.schedule(rand(3000..9000).toLong()) {blink(actor)}
        }
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        var point = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        if(narration.pointInMe(point.x, point.y)) {
            // Flips the global setting, saves it to prefs and swaps the button image to match.
            BBGame.narrationOn = !BBGame.narrationOn
            BBGame.prefs.setNarrationOn(BBGame.narrationOn)
            narration.changeTexture(manager.getTexture(if(BBGame.narrationOn) "narration.png" else "subtitle.png"))
        }
        if(title.pointInMe(point.x, point.y) && BBGame.language == Language.Hungarian) {
            // Stopping first makes a repeated tap restart the clip from the beginning.
            cim?.stop()
            cim?.play()
        }
        // Passing the event on lets scene2d actors such as the scroll pane and the previews still
        // receive it.
        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        var point = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // All three checks share the guard, so only the first one to fire calls playStory.
        if(play.pointInMe(point.x, point.y)) {
            if(!isSomethingTouched) {
                playStory?.let {
                    isSomethingTouched = true
                    it(1)
                }
            }
        }
        if(credits.pointInMe(point.x, point.y)) {
            if(!isSomethingTouched) {
                playStory?.let {
                    isSomethingTouched = true
                    it(-2)
                }
            }
        }
        if(draw.pointInMe(point.x, point.y)) {
            if(!isSomethingTouched) {
                playStory?.let {
                    isSomethingTouched = true
                    it(-1)
                }
            }
        }
        return super.touchUp(screenX, screenY, pointer, button)
    }

    override fun dispose() {
        // A GdxRuntimeException is only logged, and it skips the remaining steps, including
        // super.dispose.
        try {
            Gdx.app.log("DISPOSE", "WelcomeStage")
            focim?.dispose()
            cim?.dispose()
            super.dispose();
        } catch(e: GdxRuntimeException) {
            Gdx.app.error("Error", e.localizedMessage)
        }
    }
}
