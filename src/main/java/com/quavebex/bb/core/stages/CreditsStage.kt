/*
 * Builds a credits screen from a fixed background, a vertically scrolling list of two stacked
 * images with invisible tap areas for links, and a draggable header whose two buttons jump the
 * list to set positions. The init block lays out the list and its tap areas through jsonReader,
 * wraps the list in the scroll pane, and adds the header last so it draws over the list. Drags
 * that begin below the header's bottom edge move the header between 429 and 570, and its offset
 * from 429 goes into every scroll target and into the button highlight threshold. Link taps pass
 * through the parental control before a URL opens, and a looping music track plays between play
 * and stop.
 */
package com.quavebex.bb.core.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.ScrollPaneNoScissors
import kotlin.math.max
import kotlin.math.min

class CreditsStage(
    viewport: Viewport,
    pageNum: Int
) : BBStage(viewport, pageNum), ScrollDelegate {

    /**
     * Counts touchDragged calls since the last touchUp. The first call only records a start point,
     * so movement is measured from the second call on.
     */
    private var drag = 0
    /**
     * Stage-space point of the last tracked drag event. touchUp resets it to (0,0), which lies
     * below the header's lowest y of 429, so a new drag is not rejected before its first point is
     * recorded.
     */
    private var prevPointOnScreen = Vector2(0f, 0f)
    /**
     * Created with the stage, started in play, stopped in stop and released in dispose. Every use
     * goes through a safe call.
     */
    private var focim: Music? = Gdx.audio.newMusic(Gdx.files.internal("shared/sound/bb_focimzene.mp3"))
    /**
     * Keyed by "<language>-<module>". JSON names link-app1 to link-app4 pick entries 0 to 3. Each
     * list holds the four other apps of the same language and leaves out the key's own module. A
     * key missing from the map throws at the !! in jsonReader.
     */
    private val appURLs: HashMap<String, ArrayList<String>> = hashMapOf(
        "hu-games" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.spring.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.summer.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.autumn.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.winter.hu"
        ),
        "hu-spring" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.summer.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.autumn.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.winter.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.games.hu"
        ),
        "hu-summer" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.spring.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.autumn.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.winter.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.games.hu"
        ),
        "hu-autumn" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.spring.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.summer.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.winter.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.games.hu"
        ),
        "hu-winter" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.spring.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.summer.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.autumn.hu",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.games.hu"
        ),
        "en-games" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.spring.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.summer.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.autumn.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.winter.en"
        ),
        "en-spring" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.summer.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.autumn.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.winter.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.games.en"
        ),
        "en-summer" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.spring.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.autumn.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.winter.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.games.en"
        ),
        "en-autumn" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.spring.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.summer.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.winter.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.games.en"
        ),
        "en-winter" to arrayListOf(
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.spring.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.summer.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.autumn.en",
            "https://play.google.com/store/apps/details?id=com.quavebex.bb.games.en"
        )
    )

    //ACTORS
    private lateinit var creditsWorld: Group
    /**
     * Wraps creditsWorld. The header buttons set its scrollY, and adjustButtonsToScroll reads it.
     */
    private lateinit var scroll: ScrollPaneNoScissors
    /**
     * Its y stays within 429 to 570 because of touchTranslation. (y - 429) shifts every scroll
     * target.
     */
    private lateinit var creditsHeader: Group
    private lateinit var bogyoca: BBActor
    private lateinit var once: BBActor
    private lateinit var headerBG: BBActor
    /**
     * Base targets per button and language. The effective target is value + (creditsHeader.y -
     * 429) - 480. For example, once-en with the header at 429 gives 2900 + 0 - 480 = 2420, and
     * with the header at 570 it gives 2561.
     */
    val fixScrollPositions = hashMapOf(
        "bogyoca-hu" to 470f,
        "bogyoca-en" to 470f,
        "once-hu" to 3287f,
        "once-en" to 2900f
    )

    init {
        // The region takes a 1334x750 area from the texture's origin.
        val texture = manager.getTexture("credits-bg.png")
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        val bg = TextureRegion(texture, 0, 0, 1334, 750)
        addActor(Image(bg))

        //credits list
        creditsWorld = Group().apply {
            // Only the width lasts, because the height is replaced once both list images are
            // known.
            setSize(1334f, 550f)
        }
        val creditsImage1 = BBActor(manager.getTexture("${BBGame.language.value}-${BBGame.module}-credits-list"))
        val creditsImage2 = BBActor(manager.getTexture("${BBGame.language.value}-credits-list2"))
        creditsWorld.addActor(creditsImage1)
        creditsWorld.addActor(creditsImage2)
        // The height becomes both image heights plus 80, so the list fits both images with an
        // 80-unit margin at the top.
        creditsWorld.setSize(creditsWorld.width, creditsImage1.height + creditsImage2.height + 80)
        // With H = h1 + h2 + 80, this y works out to h2 + h1/2. The second image's y works out to
        // h2/2, so the two are stacked with the first above the second.
        creditsImage1.setPosition(667f, creditsWorld.height - creditsImage1.height / 2f - 80f)
        creditsImage2.setPosition(667f, creditsWorld.height - creditsImage1.height - creditsImage2.height / 2f - 80f)
        // Must run after the height above is final, because every tap area's y is measured from
        // creditsWorld.height.
        jsonReader()
        scroll = ScrollPaneNoScissors(creditsWorld).apply {
            setSize(1334f, 550f)
            setPosition(0f, 0f)
            // Forces vertical scrolling only, even if the content fits.
            setForceScroll(false, true)
            // Registers this stage so its didScroll override is called as the list moves.
            setDelegate(this@CreditsStage)
        }

        //header actors
        creditsHeader = Group().apply {
            setSize(1334f, 342f)
            // Starts at the lowest allowed y, so the header offset term in scroll targets starts
            // at 0.
            setPosition(0f, 429f)
        }
        bogyoca = BBActor(manager.getTexture("${BBGame.language.value}-credits-bogyocaonhover"))
        bogyoca.setPosition(517f, 110f)
        bogyoca.setSize(184f, 68f)
        bogyoca.addListener(object : ActorGestureListener() {
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                // Taps are ignored while the parental control is on screen.
                if (parentalControl!!.isParentalControlOnScreeen()) return
                // Zeroing the velocity keeps an ongoing fling from carrying the list past the
                // target.
                scroll.setVelocityY(0f)
                // For example, with language en and the header at 429, this gives 470 + 0 - 480 =
                // -10.
                scroll.scrollY = fixScrollPositions["bogyoca-${BBGame.language.value}"]!! + (creditsHeader.y - 429f) - 480
            }
        })
        addActor(bogyoca)
        once = BBActor(manager.getTexture("${BBGame.language.value}-credits-oncebase"))
        once.setPosition(817f, 110f)
        once.setSize(184f, 68f)
        once.addListener(object : ActorGestureListener() {
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                if (parentalControl!!.isParentalControlOnScreeen()) return
                scroll.setVelocityY(0f)
                scroll.scrollY = fixScrollPositions["once-${BBGame.language.value}"]!! + (creditsHeader.y - 429f) - 480
            }
        })
        headerBG = BBActor(manager.getTexture("${BBGame.language.value}-${BBGame.module}-credits-header"))
        addActor(once)

        // headerBG is added first so the buttons draw over it. scene2d's addActor removes an actor
        // from its previous parent, so both buttons end up owned by creditsHeader and are placed
        // relative to it.
        creditsHeader.addActor(headerBG)
        creditsHeader.addActor(bogyoca)
        creditsHeader.addActor(once)
        // The scroll pane goes in before the header, so the header draws on top and is hit first.
        addActor(scroll)
        addActor(creditsHeader)
    }

    override fun play() {
        super.play()
        // Stops the idle sound before this track starts.
        soundManager.stopIdill()
        focim?.volume = 0.35f
        focim?.isLooping = true
        focim?.play()
    }

    override fun stop() {
        // The music stops before the base stop runs.
        focim?.stop()
        super.stop()
    }

    override fun dispose() {
        focim?.dispose()
        super.dispose()
    }

    override fun didScroll() {
        // Velocities below 0.2 pass this check, negative ones included.
        if (scroll.velocityY < 0.2f) adjustButtonsToScroll()
    }

    private fun adjustButtonsToScroll() {
        // Uses the same threshold as the once button's tap target. Below it the bogyoca button
        // gets its onhover texture, and at or above it the once button does. With language en and
        // the header at 429, the threshold is 2420.
        if (scroll.scrollY < fixScrollPositions["once-${BBGame.language.value}"]!! + (creditsHeader.y - 429f) - 480) {
            bogyoca.changeTexture(manager.getTexture("${BBGame.language.value}-credits-bogyocaonhover"))
            once.changeTexture(manager.getTexture("${BBGame.language.value}-credits-oncebase"))
        } else {
            bogyoca.changeTexture(manager.getTexture("${BBGame.language.value}-credits-bogyocabase"))
            once.changeTexture(manager.getTexture("${BBGame.language.value}-credits-onceonhover"))
        }
    }

    /**
     * Moves the header by the vertical distance between consecutive drag points, then always hands
     * the event to the base stage.
     */
    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
        ++drag
        if (parentalControl!!.isParentalControlOnScreeen()) {
            // While the parental control is shown, the point is only tracked and the header stays
            // put.
            prevPointOnScreen = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
            return super.touchDragged(screenX, screenY, pointer)
        }
        // For a drag whose first point lies above the header's bottom edge, prevPointOnScreen is
        // never updated again. The whole drag passes through without moving the header.
        if (prevPointOnScreen.y > creditsHeader.y) return super.touchDragged(screenX, screenY, pointer)
        if (drag == 1) {
            prevPointOnScreen = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
            return super.touchDragged(screenX, screenY, pointer)
        }
        val current = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // When the finger moves down by 10 stage units, difference is 10 and the header moves down
        // by 10, so it follows the finger.
        val difference = prevPointOnScreen.y - current.y
        touchTranslation(difference)
        prevPointOnScreen = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        return super.touchDragged(screenX, screenY, pointer)
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // Clears the drag state so the next drag starts over at its first event.
        drag = 0
        prevPointOnScreen = Vector2(0f, 0f)
        return super.touchUp(screenX, screenY, pointer, button)
    }

    /**
     * For example, a header at 500 with difference 100 would go to 400, which is clamped to 429. A
     * difference of -100 from 500 is clamped to 570.
     */
    private fun touchTranslation(difference: Float) {
        val prevPosition = Vector2(creditsHeader.x, creditsHeader.y)
        val newPosition = Vector2(prevPosition.x, prevPosition.y - difference)

        newPosition.y = max(newPosition.y, 429f)
        newPosition.y = min(newPosition.y, 570f)

        creditsHeader.setPosition(prevPosition.x, newPosition.y)
    }

    private fun jsonReader() {
        val jsonReader = JsonReader()
        // Reads stage<pageNum>/json/credits.json. Its object for the current language holds a
        // "links" array of entries with "x,y" strings in "position" and "size".
        val creditsJson =
            jsonReader.parse(Gdx.files.internal("stage$pageNum/json/credits.json"))
                .get(BBGame.language.value)
        val iterator = creditsJson["links"].iterator()
        while (iterator.hasNext()) {
            val current: JsonValue = iterator.next()
            val coords: Vector2 = parseCoordinates(current.getString("position"))
            val size: Vector2 = parseSize(current.getString("size"))
            val linkTapNode = BBActor(manager.getTransparentTexture())
            // Positions are measured down from the list's top. For example, with height 3000,
            // coords.y -500 and size.y 40, y = 3000 - 500 - 20 - 80 = 2400.
            linkTapNode.setPosition(
                coords.x - size.x / 2f,
                creditsWorld.height + coords.y - size.y / 2f - 80
            )
            linkTapNode.setSize(size.x, size.y)
            // Replaces the entry's name with the URL to open. Unknown names get the same address
            // as link-bb.
            current.name = when(current.name){
                "link-bb" -> "http://www.picture-book.example"
                "link-app1" -> appURLs["${BBGame.language.value}-${BBGame.module}"]!![0]
                "link-app2" -> appURLs["${BBGame.language.value}-${BBGame.module}"]!![1]
                "link-app3" -> appURLs["${BBGame.language.value}-${BBGame.module}"]!![2]
                "link-app4" -> appURLs["${BBGame.language.value}-${BBGame.module}"]!![3]
                else -> "http://www.picture-book.example"
            }
            // The listener reads the URL from this name.
            linkTapNode.name = current.name
            addLinkTapNodeListener(linkTapNode)
            creditsWorld.addActor(linkTapNode)
        }

        //once link
        val linkTapNode = BBActor(manager.getTransparentTexture())
        // Placed at a fixed distance below the list's top, depending on language: 3160 for hu and
        // 2873 for any other.
        if (BBGame.language.value == "hu") {
            linkTapNode.setPosition(530f, creditsWorld.height - 3160)
        } else {
            linkTapNode.setPosition(530f, creditsWorld.height - 2873)
        }
        linkTapNode.setSize(300f, 50f)
        // Fully transparent, so only its tap area matters.
        linkTapNode.color.a = 0f
        linkTapNode.name = "https://www.studio-site.example/"
        addLinkTapNodeListener(linkTapNode)
        creditsWorld.addActor(linkTapNode)
    }

    override fun showParentalControl() {
        super.showParentalControl()
        // Disables scrolling on both axes. The parental control callback set in
        // addLinkTapNodeListener turns vertical scrolling back on.
        scroll.setScrollingDisabled(true, true)
    }

    /**
     * Expects "x,y". Fewer than two parts throws an index error, a non-numeric part throws
     * NumberFormatException, and extra parts are ignored.
     */
    private fun parseCoordinates(coordinates: String): Vector2 {
        val parts =
            coordinates.split(",") // Split the string by comma
        val x = parts[0].toFloat()
        val y = parts[1].toFloat()
        return Vector2(x, y)
    }

    private fun parseSize(size: String): Vector2 {
        val parts = size.split(",") // Split the string by comma
        val width = parts[0].toFloat()
        val height = parts[1].toFloat()
        return Vector2(width, height)
    }

    /**
     * Each tap installs a completion callback on the parental control and then shows it. The URL
     * opens only when the callback gets true and the tap's local x and y are both above 0.
     */
    private fun addLinkTapNodeListener(linkTapNode: BBActor) {
        linkTapNode.addListener(object : ActorGestureListener() {
            override fun tap(
                event: InputEvent?,
                x: Float,
                y: Float,
                count: Int,
                button: Int
            ) {
                if (parentalControl!!.isParentalControlOnScreeen()) return
                // Replaced on every tap, so the most recent tap's node decides which URL opens.
                parentalControl!!.parentalGroupFinished = {
                    if (it && x > 0 && y > 0) {
                        Gdx.net.openURI(linkTapNode.name)
                    }
                    scroll.setScrollingDisabled(true, false);
                }
                showParentalControl()
            }
        })
    }
}
