/*
 * Builds a horizontally scrolling main scene: a world background, tappable figures loaded from
 * JSON for the current season, and an animated sun that is added only in spring and summer, all
 * inside a scroll pane whose offset is saved in Games.mainScrollX. Tapping a figure plays its
 * "inter" animation and sound. When that animation ends, the stage asks the game to switch to the
 * screen matching the figure's name, passing the figure's on-screen position. Scrolling a running
 * tap animation out of view cancels the selection. start begins the ambient sound, a
 * self-rescheduling idle-animation loop and a one-time bounce of the pane.
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.ScrollDelegate
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.ScrollPaneNoScissors
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.utils.ScreenType
import com.quavebex.bb.games.utils.parseCoordinates
import com.quavebex.bb.games.utils.parseSequences

class MainStage(viewport: Viewport, game: Games, var season: Season) : BBGameStage(viewport, game), ScrollDelegate {

    // region Members
    var gameStart: (() -> Unit)? = null
    var gameCancelled: (() -> Unit)? = null
    /**
     * Set on an accepted tap and cleared when didScroll cancels it; while it is true, further
     * figure taps are ignored and the finish callback may change screens.
     */
    private var selectedGame = false
    /**
     * Filled by loadFigures during init; the input loop below attaches listeners only to actors
     * already in this list.
     */
    private val tapFigures = ArrayList<BBActor>()
    // endregion

    // region Members Stage
    private lateinit var world: BBActor
    private lateinit var group: Group
    private lateinit var sun: BBActor
    private lateinit var sunRays: BBActor
    lateinit var scroll: ScrollPaneNoScissors
    // endregion

    companion object {
        /**
         * Lives in the companion, so it is shared by every MainStage: the start bounce plays at
         * most once until something sets this back to true.
         */
        var doBounce = true
    }

    init {
        world = BBActor(Games.assets.getTexture(season.value + "-main-worldbg"))
        world.setPosition(world.width / 2, world.height / 2)

        group = Group()
        group.setSize(world.width, world.height)
        group.addActor(world)

        // Must run before the input region, or no figure would get a tap listener.
        loadFigures(group)

        val sunSequencer = ImageSequencer("main-sun", hashMapOf("inter" to (0..9)))
        sun = BBActor(sunSequencer)
        sun.setPosition(1868f, 611f)
        sun.name = "sun"

        val raysSequencer = ImageSequencer("main-sunrays", hashMapOf("loop" to (0..2)))
        sunRays = BBActor(raysSequencer)
        sunRays.setPosition(1887f, 602f)
        sunRays.name = "sun-rays"

        // The sun and rays are built for every season but only added to the scene in spring or
        // summer; the rays' tap listener is attached either way.
        if (season == Season.Spring || season == Season.Summer) {
            group.addActor(sun)
            group.addActor(sunRays)
        }

        scroll = ScrollPaneNoScissors(group)
        scroll.setSize(1334f, 750f)
        scroll.setPosition(0f, 0f)
        scroll.setOverscroll(false, false)
        scroll.setForceScroll(true, false)
        addActor(scroll)

        // Restores the offset saved by didScroll; updateVisualScroll applies it at once instead of
        // letting the pane glide there from 0.
        scroll.amountX = Games.mainScrollX
        scroll.updateVisualScroll()
        scroll.setDelegate(this)

        // region Input
        for (figure in tapFigures) {
            figure.addListener(object : ActorGestureListener() {
                override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                    // Accepts one selection at a time, never while this figure is already running
                    // any animation (idle or inter), and not after the stage has stopped.
                    if (!selectedGame && !figure.animating && !stopped) {
                        selectedGame = true
                        Gdx.app.log("Game", figure.name)
                        gameStart?.invoke()

                        // Installed before animate so it sees the end of "inter". Subtracting
                        // scrollX turns group x into pane x, e.g. figure x 2000 with scrollX 1200
                        // gives 800. The callback is replaced with a no-op after changeScreen so
                        // it fires once.
                        figure.animFinished = { s ->
                            if (selectedGame) {
                                val vector = Vector2(figure.position().x - scroll.scrollX, figure.position().y)
                                if (s == "inter") {
                                    val type = ScreenType.from(figure.name)
                                    if (type != null) {
                                        game.changeScreen(type, vector, Games.season.color())
                                        figure.animFinished = {}
                                    }
                                }
                            }
                        }
                        // The sound key combines season and figure name; the single key in the
                        // list is skipped.
                        val s = "tapnode-" + season.value + "-" + figure.name
                        if (!arrayListOf("tapnode-winter-cbs").contains(s)) {
                            soundManager.play(s)
                        }
                        figure.animate("inter")
                    }
                    super.tap(event, x, y, count, button)
                }
            })
        }

        sunRays.addListener(object : ActorGestureListener() {
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                if (!sun.animating) {
                    sun.animate("inter")
                    soundManager.play("all-sun-inter")
                }
                super.tap(event, x, y, count, button)
            }
        })
        // endregion
    }

    // region Delegate
    override fun didScroll() {
        // Saved so the next MainStage restores this offset in init.
        Games.mainScrollX = scroll.scrollX

        // Any scroll away from the default offset cancels the pending start bounce.
        if (scroll.scrollX != Games.DEFAULT_MAIN_SCROLL) doBounce = false

        for (actor in tapFigures) {
            if (actor.animating && actor.currentSequence() == "inter") {
                val vector = Vector2(actor.position().x - scroll.scrollX, actor.position().y)
                // 1334 is the visible pane width, so a tapped figure whose animation runs outside
                // 0..1334 cancels the selection; idle animations don't.
                if (vector.x < 0 || vector.x > 1334) {
                    selectedGame = false
                    actor.stopAnimation()
                    actor.resetAnim()
                    // Notifies the owner through the counterpart of the gameStart callback fired
                    // on tap.
                    gameCancelled?.invoke()
                }
            }
        }
    }
    // endregion

    // region Lifecycle
    override fun start() {
        super.start()
        scroll.setForceScroll(true, false)
        soundManager.stopEverything("idill-" + season.value)
        // The same key is stopped and then played looping.
        soundManager.play("idill-" + season.value, true)
        idleAnimator()
        if (season == Season.Spring || season == Season.Summer) sunRays.animate("loop", -1)

        // The bounce waits one second after start.
        timer?.schedule(1000) { bounceWorld() }
    }

    override fun stop() {
        super.stop()
        // start turns forced horizontal scrolling back on.
        scroll.setForceScroll(false, false)
    }

    override fun dispose() {
        gameStart = null
        gameCancelled = null
        scroll.remove()
        sun.remove()
        sunRays.remove()
        group.children.clear()
        group.remove()
        world.remove()
        super.dispose()
    }
    // endregion

    private fun bounceWorld() {
        if (doBounce) {
            // With v = 10, then 5, the moves are +10, -20, +10, +5, -10, +5 over 0.8 s in total.
            // The net shift is zero, so the pane ends where it began; only the final step eases
            // with fade.
            var v = 10f
            doBounce = false

            val action = Actions.sequence()

            for (i in 0..1) {
                action.addAction(Actions.moveBy(v, 0f, 0.1f, Interpolation.fade))
                action.addAction(Actions.moveBy(-2 * v, 0f, 0.2f, Interpolation.fade))
                action.addAction(Actions.moveBy(v, 0f, 0.1f, if (i == 1) Interpolation.fade else Interpolation.linear))
                v /= 2
            }

            scroll.addAction(action)
        }
    }

    private fun loadFigures(g: Group) {
        val json = JsonReader()
        val root = json.parse(Gdx.files.internal("main/json/figures.json"))
        // Uses Games.season, not the constructor's season. Each child supplies origin, sequences
        // and file; the actor name is the last dash segment of the child's key (e.g. "a-b-c" gives
        // "c"), which the tap code uses for the sound key and ScreenType.from.
        val seasonalFigures = root.get(Games.season.value)

        for (figure in seasonalFigures) {
            val origin = figure.getString("origin")
            val vector = parseCoordinates(origin)
            val sequences = figure.getString("sequences")
            val map = parseSequences(sequences)
            val file = figure.getString("file")
            val sequencer = ImageSequencer(file, map)
            val actor = BBActor(sequencer)
            actor.name = figure.name.split("-").last()
            actor.setPosition(vector.x, vector.y)
            g.addActor(actor)
            tapFigures.add(actor)
        }
    }

    private fun idleAnimator() {
        // Rescheduled before the early return, so an idle tick on a busy figure still keeps the
        // loop going every 2–3.5 s, until the stage stops.
        if (stopped) return
        timer?.schedule(rand(2000..3500).toLong()) { idleAnimator() }
        val index = rand(0 until tapFigures.size)
        val actor = tapFigures[index]
        if (actor.animating) return
        // Picks one of two idle sequences at random.
        if (rand(1..2) == 1) actor.animate("idle2") else actor.animate("idle1")
    }
}
