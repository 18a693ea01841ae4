/*
 * A base stage for mini-game screens that builds the shared on-screen controls (background, helper
 * button, animated close button) and a hidden success dialog, then routes touches to them. A game
 * calls gameEnd, which after 300 ms runs one of four celebrations and its matching sound, and
 * after a further 4000 ms shows the dialog. Bubbles and flowers are scaled actions; balls and
 * balloons are Box2D bodies in world, fenced by the static walls from createBox and scaled by the
 * shared PHYSICS_SCALE. Choosing restart in the dialog calls restart(), briefly hides game actors,
 * tears down the celebration keyed by currentSuccessAnimationType, and fades the dialog out.
 * gameEndShowing blocks the helper and close buttons from gameEnd until that fade-out ends.
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.physics.box2d.CircleShape
import com.badlogic.gdx.physics.box2d.FixtureDef
import com.badlogic.gdx.physics.box2d.PolygonShape
import com.badlogic.gdx.physics.box2d.World
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.ParentalControl
import com.quavebex.bb.core.utils.cutEdges
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.utils.ScreenType
import com.quavebex.bb.games.utils.SuccessType
import ktx.box2d.createWorld
import ktx.box2d.earthGravity
import ktx.math.times

/**
 * Handles reusable play-stage elements for mini games.
 *
 * @param screenType the screen this stage belongs to
 */
open class PlayStage(viewport: Viewport, game: Games, val screenType: ScreenType) : BBGameStage(viewport, game) {

    /**
     * BALL_NUMBER is used as an inclusive loop bound, so 86 balls or balloons are made.
     * PHYSICS_SCALE converts stage pixels to world units; it lives in the companion, so every
     * PlayStage shares it, and the most recently constructed stage decides its value.
     */
    companion object {
        const val BALL_NUMBER = 85
        var PHYSICS_SCALE = 0.01f
    }

    /**
     * Called when the helper is touched, but not while gameEndShowing is set; dispose sets it to
     * null.
     */
    var helperTouched: (() -> Unit)? = null
    /**
     * While its control is on screen, touchDown skips all of this stage's buttons and passes the
     * touch straight to the base stage.
     */
    protected var parentalControl: ParentalControl? = null

    protected lateinit var close: BBActor
    lateinit var helper: BBActor
    private lateinit var successDialogBg: BBActor
    private lateinit var successDialogClose: BBActor
    private lateinit var successDialogRestart: BBActor
    private lateinit var successDialog: Group
    private lateinit var box: Group
    lateinit var backgroundImage: Image


    /**
     * Holds the actors of the current celebration; each animation clears it before adding, and the
     * remove functions read it to tear them down.
     */
    private val successActors = ArrayList<BBActor>()
    /**
     * Filled through addGameActor; read by the restart flicker and by dispose.
     */
    private val gameActors = ArrayList<BBActor>()
    /**
     * Set by each animation function before its sound is picked, and read again on restart to
     * choose the matching cleanup; stays null until the first celebration.
     */
    private var currentSuccessAnimationType: SuccessType? = null
    /**
     * Set as soon as gameEnd is called and cleared only when the dialog fade-out finishes.
     */
    var gameEndShowing = false

    /**
     * Within this stage it is only set true once the last ball or balloon is on stage, and set
     * false 2000 ms into their teardown.
     */
    var physicsEnabled: Boolean = false


    /**
     * Set inside the 300 ms task and cleared after the 4000 ms one, so gameEnd calls during the
     * celebration start nothing new.
     */
    internal var isSuccessAnimationInProgress: Boolean = false
    /**
     * Created with earth gravity in init and disposed in dispose; balloon bodies reverse that
     * gravity with a negative gravity scale.
     */
    lateinit var world: World

    init {
        helper = BBActor(Games.assets.getTexture(Games.season.value + "-" + screenType.str + "-helper"))

        successDialogBg = BBActor(Games.assets.getTexture("success-buttons.png"))
        successDialogClose = BBActor(Games.assets.getTransparentTexture())
        successDialogRestart = BBActor(Games.assets.getTransparentTexture())
        successDialog = Group()
        world = createWorld(earthGravity)
        box = Group()

        // A Drawing screen gets no background, so backgroundImage stays uninitialized there and
        // reading it throws UninitializedPropertyAccessException.
        if (screenType != ScreenType.Drawing) {
            val backgroundTexture = Games.assets.getTexture(Games.season.value + "-" + screenType.str + "-bg.png")
            backgroundTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            // Takes a 1334 by 750 region from the texture's origin, the same stage size that the
            // fixed positions below (centre 667, 375) assume.
            val bgTextureRegion = TextureRegion(backgroundTexture, 0, 0, 1334, 750)
            backgroundImage = Image(bgTextureRegion)
            addActor(backgroundImage)
        }

        // Bubble screens use 1 pixel per world unit; every other screen uses 0.01, so 500 px
        // becomes 5 units.
        if (screenType == ScreenType.Bubble)
            PHYSICS_SCALE = 1f
        else
            PHYSICS_SCALE = 0.01f

        // Horizontally 20 px plus half the helper's width right of cutEdges().x; vertically half
        // its height below y 730, which is 20 px under the 750 top.
        helper.setPosition(cutEdges().x + 20f + helper.width / 2, 730f - helper.height / 2)
        addActor(helper)


        // Frames 0 to 30 make 31 frames; at 50 fps the close animation lasts about 0.62 s before
        // its finish callback fires.
        val sequencer = ImageSequencer("all-btnclose-" + Games.season.value, hashMapOf(
                Pair("close", IntRange(0, 30))
        ))
        sequencer.fps = 50.0
        close = BBActor(sequencer)
        // Mirrors the helper: 20 px plus half the button's width in from the right edge at 1334
        // minus cutEdges().x.
        close.setPosition(1334f - cutEdges().x - 20f - close.width / 2, 730f - close.height / 2)
        addActor(close)

        // The background starts hidden; touchDown uses its hidden state to decide whether the two
        // dialog hit areas respond.
        successDialogBg.setPosition(667f, 375f)
        successDialogBg.hide()

        // The close and restart hit areas are 100 by 100 and sit at x 570 and 770, either side of
        // the dialog centre at 667.
        successDialogClose.setSize(100f, 100f)
        successDialogClose.color = Color.RED
        successDialogClose.setPosition(570f, 375f)

        successDialogRestart.setSize(100f, 100f)
        successDialogRestart.color = Color.BLUE
        successDialogRestart.setPosition(770f, 375f)

        // The group is only assembled here; showSuccessDialog adds it to the stage and the restart
        // path removes it again.
        successDialog.addActor(successDialogBg)
        successDialog.addActor(successDialogClose)
        successDialog.addActor(successDialogRestart)
    }


    /**
     * The base version only empties gameActors; subclasses override it to reset their game.
     */
    open fun restart() {
        gameActors.clear()
    }

    /**
     * The z-indices are set after the frame is drawn, so the new order shows from the next frame:
     * helper and close at 899, celebration actors at 900, dialog at 901 on top. Any exception
     * while setting them is logged and not rethrown.
     */
    override fun draw() {
        super.draw()

        try {
            helper.zIndex = 899
            close.zIndex = 899
            successActors.forEach { it.zIndex = 900 }
            successDialog.zIndex = 901
        } catch (e: Exception) {
            Gdx.app.error("PlayStage", "error setting zIndex", e)
        }
    }


    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {

        //if parental control is on the screen, only parental control should respond to input commands
        if (parentalControl != null && parentalControl!!.isParentalControlOnScreeen())
            // Returns before any helper, close or dialog checks run.
            return super.touchDown(screenX, screenY, pointer, button)

        // Converts from screen pixels to stage coordinates, which all pointInMe checks below use.
        val coordinate = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

        if (helper.pointInMe(coordinate.x, coordinate.y) && !gameEndShowing) {
            helperTouched?.invoke()
        }

        // The screen change is put in animFinished rather than run at once, so it happens only
        // after the close animation plays out; the touch point is passed on to changeScreen.
        if (close.pointInMe(coordinate.x, coordinate.y) && !gameEndShowing) {
            close.animFinished = {
                stop()
                game.changeScreen(ScreenType.Main, coordinate, Games.season.color())
            }
            close.animate("close")
        }

        // The background is only shown once the dialog fade-in completes, so the buttons ignore
        // touches during the first 0.3 s and stay active until the fade-out ends.
        if (!successDialogBg.isHidden) {
            if (successDialogClose.pointInMe(coordinate.x, coordinate.y)) {
                stop()
                game.changeScreen(ScreenType.Main, coordinate, Games.season.color())
            }

            if (successDialogRestart.pointInMe(coordinate.x, coordinate.y)) {
                hideSuccessDialogAndRestart()
            }
        }
        // Every path that gets this far hands the touch to the base stage as well, so other actors
        // still receive it.
        return super.touchDown(screenX, screenY, pointer, button)
    }

    fun gameEnd(type: SuccessType? = null) {
        Gdx.app.log("GameEnd", "yolo")

        // Set before the delay, so helper and close stop responding at once, not 300 ms later.
        gameEndShowing = true
        if (!isSuccessAnimationInProgress) {
            Gdx.app.log("GameEnd", "success")
            // Celebration starts 300 ms after the call; the dialog appears 4000 ms after that,
            // about 4.3 s in total.
            timer?.schedule(300) {
                isSuccessAnimationInProgress = true
                // A random type is drawn on every call but used only when no type is given.
                val random = SuccessType.random
                when (type ?: random) {
                    SuccessType.Bubble -> bubbleAnimation()
                    SuccessType.Flower -> flowerAnimation()
                    SuccessType.Ball -> ballAnimation()
                    SuccessType.Balloon -> balloonAnimation()
                }
                // Must follow the animation call, because each animation sets
                // currentSuccessAnimationType that the sound is chosen from.
                playSuccessSound()

                timer?.schedule(4000) {
                    isSuccessAnimationInProgress = false
                    showSuccessDialog()
                }
            }

        }
    }

    /**
     * Maps the celebration type to a sound key: Ball win3, Balloon win4, Bubble win2, Flower win1;
     * a null type passes an empty key.
     */
    private fun playSuccessSound() {
        val successSoundKey = when (this.currentSuccessAnimationType) {
            null -> ""
            SuccessType.Ball -> "win3"
            SuccessType.Balloon -> "win4"
            SuccessType.Bubble -> "win2"
            SuccessType.Flower -> "win1"
        }

        soundManager.play(successSoundKey)
    }

    /**
     * Adds the dialog group each time it is shown; the background fades in over 0.3 s and is only
     * then marked shown, which enables its buttons.
     */
    internal fun showSuccessDialog() {
        addActor(successDialog)

        successDialogBg.addAction(Actions.sequence(
                Actions.fadeIn(0.3f),
                Actions.run { successDialogBg.show() }
        ))
    }

    private fun hideSuccessDialogAndRestart() {

        // Runs the game's own reset before the celebration is torn down.
        restart()
        // visible game actors are nearly hidden first and shown again shortly after
        gameActors.forEach {
            // Actors at exactly zero alpha are left hidden; the rest drop to 0.001 rather than 0
            // so the check 50 ms later still finds them and calls show().
            if (it.color.a != 0f) {
                it.color.a = 0.001f
            }
        }
        timer?.schedule(50) {
            gameActors.forEach {
                if (it.color.a != 0f) {
                    it.show()
                }
            }
        }

        // A null type removes nothing.
        when (currentSuccessAnimationType) {
            SuccessType.Bubble -> removeBubbles()
            SuccessType.Flower -> removeFlowers()
            // Balls and balloons share one teardown because both are bodies in world fenced by
            // box.
            SuccessType.Ball -> removeBallsOrBalloons()
            SuccessType.Balloon -> removeBallsOrBalloons()
            null -> {}
        }

        // The dialog fades out over 0.3 s; only after that is it removed and gameEndShowing
        // cleared, so helper and close stay blocked until then.
        successDialogBg.addAction(Actions.sequence(
                Actions.fadeOut(0.3f),
                Actions.run {
                    successDialogBg.hide()
                    successDialog.remove()
                    gameEndShowing = false
                }
        ))
    }

    /**
     * Makes 151 bubbles (0..150) at random positions in the stage, with sprite numbers 1 to 27 and
     * scales from the 65 to 90 range divided by 100, e.g. 72 becomes 0.72.
     */
    private fun bubbleAnimation() {
        currentSuccessAnimationType = SuccessType.Bubble
        successActors.clear()

        for (i in 0..150) {
            val yPos = rand(IntRange(20, 750))
            val xPos = rand(IntRange(20, 1314))
            val spriteNumber = rand(IntRange(1, 27))
            val rndScale = rand(IntRange(65, 90)).toFloat() / 100

            val bubbleActor = BBActor(Games.assets.getTextureRegionFromAtlas("success-bubble", "success-bubble$spriteNumber"))
            bubbleActor.setPosition(xPos.toFloat(), yPos.toFloat())
            // Starts at scale 0 so each bubble grows into view over 0.3 s once added.
            bubbleActor.setScale(0f)

            // Spreads the additions 20 ms apart: bubble 150 appears at 3000 ms, before the 4000 ms
            // dialog delay runs out.
            timer?.schedule(i.times(20L)) {
                // postRunnable moves the stage change from the timer task onto the render thread.
                Gdx.app.postRunnable {
                    addActor(bubbleActor)
                    successActors.add(bubbleActor)

                    bubbleActor.addAction(Actions.scaleTo(rndScale, rndScale, 0.3f))
                }
            }
        }
    }

    /**
     * Starts each shrink 2 ms after the previous one, so with 151 bubbles the last starts at 300
     * ms; each actor removes itself when its 0.3 s shrink ends.
     */
    private fun removeBubbles() {
        successActors.forEachIndexed { index, actor ->
            timer?.schedule(index.times(2L)) {
                val scaleAction = Actions.scaleTo(0f, 0f, 0.3f)
                actor.addAction(Actions.sequence(scaleAction, Actions.run { actor.remove() }))
            }
        }
    }

    /**
     * Same scheme as bubbles: 151 flowers, sprite numbers 1 to 19, scales from the 50 to 70 range
     * divided by 100.
     */
    private fun flowerAnimation() {
        currentSuccessAnimationType = SuccessType.Flower
        successActors.clear()

        for (i in 0..150) {
            val yPos = rand(IntRange(20, 750))
            val xPos = rand(IntRange(20, 1314))
            val spriteNumber = rand(IntRange(1, 19))
            val rndScale = rand(IntRange(50, 70)).toFloat() / 100

            val flowerActor = BBActor(Games.assets.getTextureRegionFromAtlas("success-flower", "success-flower$spriteNumber"))
            flowerActor.setPosition(xPos.toFloat(), yPos.toFloat())
            flowerActor.setScale(0f)

            timer?.schedule(i.times(20L)) {
                Gdx.app.postRunnable {
                    addActor(flowerActor)
                    successActors.add(flowerActor)

                    flowerActor.addAction(Actions.scaleTo(rndScale, rndScale, 0.3f))
                    // Added as a separate action, so the rotation runs alongside the scale-up and
                    // both take 0.3 s.
                    flowerActor.addAction(Actions.rotateTo(18.84f, 0.3f))
                }
            }
        }
    }

    private fun removeFlowers() {
        successActors.forEachIndexed { index, actor ->
            timer?.schedule(index.times(2L)) {
                // Shrinks and rotates the other way at the same time, then the sequence removes
                // the actor.
                val action = Actions.parallel(Actions.scaleTo(0f, 0f, 0.3f), Actions.rotateTo(-18.84f, 0.3f))
                actor.addAction(Actions.sequence(action, Actions.run { actor.remove() }))
            }
        }
    }

    /**
     * Builds walls and a floor but no ceiling, so the balls fall and pile up on the ground.
     */
    private fun ballAnimation() {
        currentSuccessAnimationType = SuccessType.Ball
        successActors.clear()
        createBox(true, false)

        var xPos: Int
        var spriteNumber: Int
        var rndScale: Float
        for (i in 0..BALL_NUMBER) {
            xPos = rand(IntRange(20, 1314))
            spriteNumber = rand(IntRange(1, 12))
            rndScale = rand(IntRange(30, 70)).toFloat() / 100

            val ballActor = BBActor(Games.assets.getTextureRegionFromAtlas("success-ball", "success-ball$spriteNumber"))
            // Each ball starts 40 px higher than the previous: ball 0 at y 950, ball 85 at 4350,
            // all above the 750 top, so they drop in one after another.
            ballActor.setPosition(xPos.toFloat(), (i * 40 + 950).toFloat())
            ballActor.setScale(rndScale)

            val collisionBody = BodyDef()
            collisionBody.type = BodyDef.BodyType.DynamicBody
            // The body takes the actor's position scaled to world units, e.g. x 500 at 0.01
            // becomes 5.
            collisionBody.position.set(Vector2(ballActor.position().x * PHYSICS_SCALE, ballActor.position().y * PHYSICS_SCALE))
            val body = world.createBody(collisionBody)

            val shape = CircleShape()
            // Radius is a third of the scaled width: (w/2 - w/6) times scale; a 120 px wide ball
            // at scale 0.5 gives 20 px, or 0.2 units at 0.01.
            shape.setRadius(((ballActor.width / 2) * ballActor.scaleX - (ballActor.width / 6) * ballActor.scaleX) * PHYSICS_SCALE)
            val fixtureDef = FixtureDef()
            fixtureDef.shape = shape
            fixtureDef.restitution = 0.4f
            body.createFixture(fixtureDef)
            // The fixture keeps its own copy of the shape, so the shape can be disposed right
            // after createFixture.
            shape.dispose()

            // The body already exists in the world; only the actor and the body links are added
            // later, 4 ms apart, the last at 340 ms.
            timer?.schedule(i.times(4L)) {
                Gdx.app.postRunnable {
                    addActor(ballActor)
                    // Links body and actor both ways; removeBallsOrBalloons finds each body
                    // through the actor's userObject.
                    body.userData = ballActor
                    ballActor.userObject = body
                    successActors.add(ballActor)

                    if (i == BALL_NUMBER) {
                        physicsEnabled = true
                    }
                }
            }
        }
    }


    /**
     * Builds walls and a ceiling but no floor; with gravity scale -1 the balloons rise and gather
     * under the ceiling.
     */
    private fun balloonAnimation() {
        currentSuccessAnimationType = SuccessType.Balloon
        successActors.clear()
        createBox(false, true)

        var xPos: Int
        var spriteNumber: Int
        var rndScale: Float
        for (i in 0..BALL_NUMBER) {
            xPos = rand(IntRange(20, 1314))
            spriteNumber = rand(IntRange(1, 11))
            rndScale = rand(IntRange(30, 70)).toFloat() / 100

            val balloonActor = BBActor(Games.assets.getTextureRegionFromAtlas("success-balloon", "success-balloon$spriteNumber"))
            // Each balloon starts 40 px lower than the previous: balloon 0 at y -200, balloon 85
            // at -3600, all below the screen.
            balloonActor.setPosition(xPos.toFloat(), (-200 - i * 40).toFloat())
            balloonActor.setScale(rndScale)

            val collisionBody = BodyDef()
            collisionBody.type = BodyDef.BodyType.DynamicBody
            collisionBody.position.set(Vector2(balloonActor.position().x * PHYSICS_SCALE, balloonActor.position().y * PHYSICS_SCALE))

            val body = world.createBody(collisionBody)
            body.setGravityScale(-1f)

            val shape = CircleShape()
            // Each sprite gets its own circle: radius (w/2 - w/k) times scale, with k varying by
            // sprite, and an offset from the body origin made from fractions of the scaled size.
            // Sprite 1, for example, uses radius w/4 times scale shifted left by a quarter of the
            // scaled width.
            when (spriteNumber) {
                1 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 4) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(-balloonActor.width * balloonActor.scaleX / 4, -(balloonActor.height * balloonActor.scaleX) / 50) * PHYSICS_SCALE)
                }
                2 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 6) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(-balloonActor.width * balloonActor.scaleX / 10, (balloonActor.height * balloonActor.scaleX) / 10) * PHYSICS_SCALE)
                }
                3 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 4) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(0f, (balloonActor.height * balloonActor.scaleX) / 5) * PHYSICS_SCALE)
                }
                4 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 12) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(0f, (balloonActor.height * balloonActor.scaleX) / 4) * PHYSICS_SCALE)
                }
                5 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 6) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(-balloonActor.width * balloonActor.scaleX / 10, (balloonActor.height * balloonActor.scaleX) / 6) * PHYSICS_SCALE)
                }
                6 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 24) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(0f, (balloonActor.height * balloonActor.scaleX) / 4) * PHYSICS_SCALE)
                }
                7 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 4) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(0f, (balloonActor.height * balloonActor.scaleX) / 12) * PHYSICS_SCALE)
                }
                8 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 4) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(-balloonActor.width * balloonActor.scaleX / 10, (balloonActor.height * balloonActor.scaleX) / 12) * PHYSICS_SCALE)
                }
                9 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 4) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2((balloonActor.width * balloonActor.scaleX) / 4, (balloonActor.height * balloonActor.scaleX) / 4) * PHYSICS_SCALE)
                }
                10 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 4) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(-balloonActor.width * balloonActor.scaleX / 4, (balloonActor.height * balloonActor.scaleX) / 12) * PHYSICS_SCALE)
                }
                11 -> {
                    shape.setRadius(((balloonActor.width / 2) * balloonActor.scaleX - (balloonActor.width / 4) * balloonActor.scaleX) * PHYSICS_SCALE)
                    shape.setPosition(Vector2(-balloonActor.width * balloonActor.scaleX / 4, 0f) * PHYSICS_SCALE)
                }
            }

            val fixtureDef = FixtureDef()
            fixtureDef.shape = shape
            fixtureDef.restitution = 0.4f
            body.createFixture(fixtureDef)
            shape.dispose()

            timer?.schedule(i.times(4L)) {
                Gdx.app.postRunnable {
                    addActor(balloonActor)
                    body.userData = balloonActor
                    balloonActor.userObject = body
                    successActors.add(balloonActor)

                    if (i == BALL_NUMBER) {
                        physicsEnabled = true
                    }
                }
            }
        }
    }


    /**
     * Creates static, zero-density bodies: side walls 2 by 750 at x -10 and 1345, and optionally a
     * 1364 by 2 floor at y -1 and ceiling at y 751. Every box child gets a body in its userObject,
     * which removeBallsOrBalloons relies on.
     */
    private fun createBox(hasGround: Boolean, hasCeiling: Boolean) {

        //left wall
        val left = BBActor(Games.assets.getTransparentTexture())
        left.setSize(2f, 750f)
        left.setPosition(-10f, 375f)
        val leftCollisionBody = BodyDef()
        leftCollisionBody.type = BodyDef.BodyType.StaticBody
        leftCollisionBody.position.set(left.position() * PHYSICS_SCALE)

        val leftBody = world.createBody(leftCollisionBody)
        leftBody.userData = left
        left.userObject = leftBody
        val leftShape = PolygonShape()
        // setAsBox takes half extents, hence the halving: a 750 px wall gives 3.75 units at 0.01.
        leftShape.setAsBox(left.width / 2 * PHYSICS_SCALE, left.height / 2 * PHYSICS_SCALE)
        leftBody.createFixture(leftShape, 0.0f)
        leftShape.dispose()

        //right wall
        box.addActor(left)
        val right = BBActor(Games.assets.getTransparentTexture())
        right.setSize(2f, 750f)
        right.setPosition(1345f, 375f)
        val rightCollisionBody = BodyDef()
        rightCollisionBody.type = BodyDef.BodyType.StaticBody
        rightCollisionBody.position.set(right.position() * PHYSICS_SCALE)

        val rightBody = world.createBody(rightCollisionBody)
        rightBody.userData = right
        right.userObject = rightBody
        val rightShape = PolygonShape()
        rightShape.setAsBox(right.width / 2 * PHYSICS_SCALE, right.height / 2 * PHYSICS_SCALE)
        rightBody.createFixture(rightShape, 0.0f)
        rightShape.dispose()

        box.addActor(right)

        //bottom
        if (hasGround) {
            val bottom = BBActor(Games.assets.getTransparentTexture())
            bottom.setSize(1364f, 2f)
            bottom.setPosition(682f, -1f)
            val bottomCollisionBody = BodyDef()
            bottomCollisionBody.type = BodyDef.BodyType.StaticBody
            bottomCollisionBody.position.set(bottom.position() * PHYSICS_SCALE)

            val bottomBody = world.createBody(bottomCollisionBody)
            bottomBody.userData = bottom
            bottom.userObject = bottomBody
            val bottomShape = PolygonShape()
            bottomShape.setAsBox(bottom.width / 2 * PHYSICS_SCALE, bottom.height / 2 * PHYSICS_SCALE)
            bottomBody.createFixture(bottomShape, 0.0f)
            bottomShape.dispose()

            box.addActor(bottom)
        }

        //ceiling
        if (hasCeiling) {

            val ceiling = BBActor(Games.assets.getTransparentTexture())
            ceiling.setSize(1364f, 2f)
            ceiling.setPosition(682f, 751f)
            val ceilingCollisionBody = BodyDef()
            ceilingCollisionBody.type = BodyDef.BodyType.StaticBody
            ceilingCollisionBody.position.set(ceiling.position() * PHYSICS_SCALE)

            val ceilingBody = world.createBody(ceilingCollisionBody)
            ceilingBody.userData = ceiling
            ceiling.userObject = ceilingBody
            val ceilingShape = PolygonShape()
            ceilingShape.setAsBox(ceiling.width / 2 * PHYSICS_SCALE, ceiling.height / 2 * PHYSICS_SCALE)
            ceilingBody.createFixture(ceilingShape, 0.0f)
            ceilingShape.dispose()

            box.addActor(ceiling)
        }

        // The same box group is reused on every call, so each celebration adds fresh walls to it.
        addActor(box)
    }

    /**
     * Deactivating the wall bodies takes them out of the simulation, so the balls fall away, or
     * the balloons rise away, off screen.
     */
    private fun removeBallsOrBalloons() {

        box.children.forEach {
            val body: Body? = it.userObject as Body?
            body?.isActive = false
        }

        // After 2000 ms physicsEnabled is cleared first, then the bodies are destroyed on the
        // render thread.
        timer?.schedule(2000) {

            physicsEnabled = false
            Gdx.app.postRunnable {

                // toList() copies the children because remove() changes the group while it is
                // being walked.
                box.children.toList().forEach {
                    world.destroyBody(it.userObject as Body)
                    it.userObject = null
                    it.remove()
                }
                // Detaches the empty group from the stage; the group stays for the next createBox
                // call.
                box.remove()

                successActors.forEach {
                    // Only actors still linked to a body are destroyed; nulling userObject stops
                    // the same body being destroyed twice.
                    if (it.userObject != null) {
                        world.destroyBody(it.userObject as Body)
                        it.userObject = null
                        it.remove()
                    }
                }

                successActors.clear()
            }
        }
    }

    /**
     * Registered actors are made visible again on restart and stripped of actions in dispose.
     */
    protected fun addGameActor(actor: BBActor) {
        gameActors.add(actor)
        addActor(actor)
    }

    /**
     * The world is disposed before the actors that hold its bodies are removed. Only
     * GdxRuntimeException is caught, and a throw skips every later step, super.dispose included.
     */
    override fun dispose() {

        try {
            helperTouched = null

            world.dispose()

            parentalControl?.dispose()

            successActors.forEach {
                it.actions.clear()
                it.remove()
            }

            successActors.clear()

            successDialog.remove()

            gameActors.forEach {
                it.actions.clear()
                it.remove()
            }

            gameActors.clear()

            this.clear()
            // Frees the assets loaded for this screen type.
            Games.assets.deleteAll(screenType)
            super.dispose()

        }
        catch (e : GdxRuntimeException) {
            Gdx.app.error("Error", e.localizedMessage)
        }
    }

}
