/*
 * Builds the credits screen: a fixed background, a vertical scroll pane over one tall credits
 * image, and a header and home button drawn above it. Transparent tap areas for external links are
 * laid over the image from the credits JSON for the current language. A tap on any of them first
 * shows the parental control, and the address opens only when that check reports success. The home
 * button leaves for the welcome screen unless the parental control is showing. Everything is built
 * in init, and jsonReader must run after creditsWorld is sized, since it places the tap areas
 * relative to that height.
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.ParentalControl
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.utils.ScreenType

class CreditsStage(viewport: Viewport, game: Games): BBGameStage(viewport, game) {

    //MARK: - AppURLs
    private val appURLs: HashMap<String, ArrayList<String>> = hashMapOf(
        "hu-games" to arrayListOf("https://play.google.com/store/apps/details?id=com.example.games.spring.hu",
            "https://play.google.com/store/apps/details?id=com.example.games.summer.hu",
            "https://play.google.com/store/apps/details?id=com.example.games.autumn.hu",
            "https://play.google.com/store/apps/details?id=com.example.games.winter.hu"),

        "en-games" to arrayListOf("https://play.google.com/store/apps/details?id=com.example.games.spring.en",
            "https://play.google.com/store/apps/details?id=com.example.games.summer.en",
            "https://play.google.com/store/apps/details?id=com.example.games.autumn.en",
            "https://play.google.com/store/apps/details?id=com.example.games.winter.en"
        )
    )

    lateinit var scroll: ScrollPane
    private lateinit var creditsWorld: Group

    /**
     * Gate shown before any link opens; while it is on screen it also blocks the home button.
     */
    private var parentalControl: ParentalControl

    private lateinit var creditsHeader: Group
    private lateinit var headerBG: BBActor
    private lateinit var home: BBActor

    init {

        // Background
        var texture = Games.assets.getTexture("credits-bg.png")
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        // Takes the top-left 1334x750 of the texture, the layout size that every position below is
        // written for.
        var region = TextureRegion(texture, 0, 0, 1334, 750)
        val bg = Image(region)
        this.addActor(bg)

        // Scroll Group
        creditsWorld = Group()
        var impressum = BBActor(Games.assets.getTexture("impressum"))
        Gdx.app.log("Debug", impressum.height.toString())
        creditsWorld.addActor(impressum)
        // The group takes the image's height; jsonReader measures tap areas down from this height,
        // so it must be set first.
        creditsWorld.setSize(creditsWorld.width, impressum.height)
        impressum.setPosition(667f, impressum.height / 2f)

        //Parental control group
        parentalControl = ParentalControl(Games.assets, Games.language, true)
        addActor(parentalControl.parentalControlGroup)

        //Credits
        jsonReader()

        // Scroll Pane
        scroll = ScrollPane(creditsWorld)
        // The pane is 580 high, while the header spans y 534 to 750, so the header covers the top
        // 46 units of the pane.
        scroll.setSize(1334f, 580f)
        scroll.setPosition(0f, 0f)
        // Only vertical scrolling is forced on, and overscroll is off, so the list stops hard at
        // both ends.
        scroll.setForceScroll(false, true)
        scroll.setOverscroll(false, false)

        // Header
        creditsHeader = Group()
        creditsHeader.setSize(1334f, 216f)
        creditsHeader.setPosition(0f, 534f)

        // Home
        home = BBActor(Games.assets.getTexture("credits-home"))
        home.setPosition(1040f, 675f)
        home.addListener(object : ActorGestureListener()  {
            override fun tap(event: InputEvent, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                // Home position shifted by the current scroll offset, handed to changeScreen
                // together with the transition colour.
                val vector = Vector2(home.position().x - scroll.scrollX,
                    home.position().y - scroll.scrollY)
                // Taps are ignored while the parental control is on screen.
                if(!parentalControl.isParentalControlOnScreeen()) {
                    game.changeScreen(ScreenType.Welcome, vector, Color.valueOf("2f4896"))
                }
            }
        })

        // Header
        headerBG = BBActor(Games.assets.getTexture("credits-header"))

        creditsHeader.addActor(headerBG)

        // ADD
        addActor(scroll)
        addActor(creditsHeader)
        addActor(home)
    }

    //MARK: - Life Cycle
    override fun dispose() {
        super.dispose()
    }

    //MARK: - JSON
    private fun jsonReader() {
        var json = JsonReader().parse(Gdx.files.internal("welcome/json/credits.json"))
        // JsonValue.get returns null for a missing key, and the non-null declaration then throws,
        // so each language in use needs an entry.
        val credits: JsonValue = json[Games.language.value]
        val links: JsonValue = credits["links"]

        //Credits Link
        for(link in links) {
            var linkTapNode: BBActor
            val position: Vector2 = parseCoordinates(link.getString("position"))
            val size: Vector2 = parseSize(link.getString("size"))

            linkTapNode = BBActor(Games.assets.getTransparentTexture())
            // Position is treated as the centre of the area, measured from the top of
            // creditsWorld, and 10 is added to y. For example, height 4000, position "667,-300"
            // and size "200,40" give x 567 and y 4000-300-20+10 = 3690.
            linkTapNode.setPosition(position.x - size.x / 2f, creditsWorld.height + position.y - size.y / 2f + 10f)

            linkTapNode.setSize(size.x, size.y)
            // The entry's name is replaced with the address to open: link-app1 to link-app4 map to
            // the current language's four store addresses, and any other name maps to the fixed
            // site.
            link.name = when(link.name) {
                "link-app1" -> appURLs["${Games.language.value}-games"]!![0]
                "link-app2" -> appURLs["${Games.language.value}-games"]!![1]
                "link-app3" -> appURLs["${Games.language.value}-games"]!![2]
                "link-app4" -> appURLs["${Games.language.value}-games"]!![3]
                else -> "http://www.kids-stories.example"
            }

            // The address is carried on the actor's name, which the tap listener reads when
            // opening it.
            linkTapNode.name = link.name

            addLinkTapNodeListener(linkTapNode)

            creditsWorld.addActor(linkTapNode)
        }

        val developerLink = BBActor(Games.assets.getTransparentTexture())
        // The developer area sits at a fixed distance below the top of the image, 3160 for "hu"
        // and 2873 for any other language.
        if(Games.language.value == "hu") developerLink.setPosition(530f, creditsWorld.height - 3160) else
            developerLink.setPosition(530f, creditsWorld.height - 2873)
        developerLink.setSize(300f,50f)

        developerLink.name = "https://www.app-studio.example/"

        addLinkTapNodeListener(developerLink)

        creditsWorld.addActor(developerLink)

    }

    //MARK: - Parental Control
    fun showParentalControl() {
        // Both axes are locked while the gate is up; the callback set in addLinkTapNodeListener
        // unlocks vertical scrolling again.
        scroll.setScrollingDisabled(true, true)
        parentalControl.showParentalControlGroup()
    }

    //MARK: - Coordinate parse
    private fun parseCoordinates(coordinates: String): Vector2 {
        // "667,-300" gives (667, -300); without a comma the [1] index throws, and a non-numeric
        // part throws NumberFormatException.
        val components = coordinates.split(",")
        val x = components[0].toFloat()
        val y = components[1].toFloat()
        return Vector2(x, y)
    }

    //MARK: - Size parse
    private fun parseSize(size: String): Vector2 {
        // Same parsing as parseCoordinates, read as width then height.
        val components = size.split(",")
        val width = components[0].toFloat()
        val height = components[1].toFloat()
        return Vector2(width, height)
    }

    //MARK: - TapNodeListener
    private fun addLinkTapNodeListener(linkTapNode: BBActor) {
        linkTapNode.addListener(object : ActorGestureListener() {
            override fun tap(event: InputEvent, x: Float, y: Float, count: Int, button: Int) {
                // A tap while the gate is already shown is ignored, so the pending callback is not
                // replaced during a check.
                if(parentalControl.isParentalControlOnScreeen()) return
                // Each tap installs its own callback, so the area tapped last decides what opens.
                // The address opens only if the check finished and the original tap's local x and
                // y were both above zero; vertical scrolling is restored either way.
                parentalControl.parentalGroupFinished = { finished ->
                    if(finished && x > 0f && y > 0f) {
                        Gdx.net.openURI(linkTapNode.name)
                    }
                    scroll.setScrollingDisabled(true, false)
                }
                showParentalControl()
            }
        })
    }
}
