/*
 * Runs one mini-game screen as two stages that take turns, and the helperShowing flag decides each
 * frame which one acts, draws and receives input. The exit callback set in init and the
 * helperCalled flag set by play are the only ways to switch between them. Each switch starts the
 * incoming stage and rebuilds the input multiplexer with that stage alone. While the game shows
 * and its physics is on, render steps the Box2D world before acting the play stage, so actors are
 * drawn at the positions just simulated.
 */
package com.quavebex.bb.games.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.stages.HelperStage
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.stages.realgames.Bubbles
import com.quavebex.bb.games.stages.realgames.ColoringBySample
import com.quavebex.bb.games.stages.realgames.ComingSoon
import com.quavebex.bb.games.stages.realgames.Drawing
import com.quavebex.bb.games.stages.realgames.Eggs
import com.quavebex.bb.games.stages.realgames.ImageDetails
import com.quavebex.bb.games.stages.realgames.Memory
import com.quavebex.bb.games.stages.realgames.Pairs
import com.quavebex.bb.games.stages.realgames.Shadows
import com.quavebex.bb.games.stages.realgames.Shapes
import com.quavebex.bb.games.stages.realgames.Trees
import com.quavebex.bb.games.utils.ScreenType

/**
 * A mini-game: its helper first, then the game. A tap that leaves the helper starts the game (for
 * Drawing, the picked thumb chooses the picture); the game's helper button brings the helper back.
 */
class GameScreen(viewport: Viewport, game: Games, screenType: ScreenType) : BBScreen(viewport, game) {

    val helper = HelperStage(viewport, game, screenType)
    /**
     * Shapes1 and Shapes2 share the Shapes stage, and any screen type not listed gets ComingSoon.
     */
    val play: PlayStage = when (screenType) {
        ScreenType.Bubble -> Bubbles(viewport, game, screenType)
        ScreenType.ColoringBySample -> ColoringBySample(viewport, game, screenType)
        ScreenType.Drawing -> Drawing(viewport, game, screenType)
        ScreenType.Eggs -> Eggs(viewport, game, screenType)
        ScreenType.ImageDetails -> ImageDetails(viewport, game, screenType)
        ScreenType.Memory -> Memory(viewport, game, screenType)
        ScreenType.Pairs -> Pairs(viewport, game, screenType)
        ScreenType.Shadows -> Shadows(viewport, game, screenType)
        ScreenType.Trees -> Trees(viewport, game, screenType)
        ScreenType.Shapes1, ScreenType.Shapes2 -> Shapes(viewport, game, screenType)
        else -> ComingSoon(viewport, game, screenType)
    }
    /**
     * Starts true to match show(), which starts the helper first; only this class can change it.
     */
    var helperShowing = true
        private set
    private var helperCalled = false
    /**
     * Reused every frame: getBodies fills it with the world's current bodies.
     */
    private val bodies = Array<Body>()

    init {
        helper.setExitHelper { picture ->
            (play as? Drawing)?.changeDrawingImage(picture)
            helperShowing = false
            helper.stop()
            play.start()
            changeInputProcessors(arrayListOf(play))
        }
        // The helper takes over once the finger is lifted, so the touch that called it can't also
        // leave it.
        play.helperTouched = { helperCalled = true }
    }

    override fun show() {
        helper.start()
        changeInputProcessors(arrayListOf(helper))
    }

    override fun render(delta: Float) {
        // Checked before anything is drawn, so the switch to the helper takes effect in this same
        // frame.
        if (helperCalled && !Gdx.input.isTouched) {
            helperCalled = false
            helperShowing = true
            helper.start()
            changeInputProcessors(arrayListOf(helper))
        }
        if (helperShowing) {
            helper.act(delta)
            helper.draw()
            return
        }
        if (play.physicsEnabled) {
            // Advances the simulation by the frame's delta, with 6 velocity and 2 position
            // iterations.
            play.world.step(delta, 6, 2)
            // Each dynamic body moves the actor kept in its userData.
            play.world.getBodies(bodies)
            for (body in bodies) {
                val actor = body.userData as? BBActor ?: continue
                if (body.type != BodyDef.BodyType.DynamicBody) continue
                // Body positions are in physics units, so dividing by PHYSICS_SCALE brings them
                // back to stage units; rotation is converted from radians to degrees.
                actor.setPosition(body.position.x / PlayStage.PHYSICS_SCALE, body.position.y / PlayStage.PHYSICS_SCALE)
                actor.rotation = body.angle * MathUtils.radiansToDegrees
            }
        }
        play.act(delta)
        play.draw()
    }

    /**
     * Both stages are stopped and disposed, whichever one is showing.
     */
    override fun dispose() {
        helper.stop()
        play.stop()
        helper.dispose()
        play.dispose()
    }
}
