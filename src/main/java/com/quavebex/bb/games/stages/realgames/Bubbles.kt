/*
 * Runs one round of a bubble-counting game with five characters, keyed "pos1" to "pos5". Each
 * restart hides the count labels, shows a random figure variant at each position, and draws a
 * bubble count for every character from rand over 3..6, adding one to the single leader. It also
 * gives every character its own bubble look and rebuilds static walls around the tap rectangles.
 * Bubbles spawn evenly over seven seconds as upward-floating physics bodies, and after that a
 * touch on the leader's rectangle starts deleteNode. deleteNode pops bubbles one at a time,
 * reveals each count in descending order and ends with gameEnd. The first round's spawns are
 * scheduled in start, because the restart called from init runs before start; later rounds
 * schedule them inside restart.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.physics.box2d.CircleShape
import com.badlogic.gdx.physics.box2d.FixtureDef
import com.badlogic.gdx.physics.box2d.PolygonShape
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.actors.BubbleItem
import com.quavebex.bb.games.actors.CustomContactListener
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType
import com.quavebex.bb.games.utils.SuccessType
import ktx.math.times

/**
 * Game stage built on PlayStage's physics world, timer, sound manager and PHYSICS_SCALE; init
 * installs the contact listener and builds the first round before physics is switched on.
 */
class Bubbles(viewport: Viewport, game: Games, screenType: ScreenType) : PlayStage(viewport, game, screenType) {

    /**
     * Becomes true on the first accepted tap, so a second tap cannot start a second pop chain.
     */
    private var characterFound = false
    /**
     * Stays false for the first seven seconds of a round, until characterTap runs, so taps are
     * ignored while bubbles are still spawning.
     */
    private var characterTappable = false
    /**
     * Set by dispose so that spawn timers still pending afterwards create no new bubbles.
     */
    private var endScreen = false
    private var isGameRunning = false
    /**
     * The five count labels share names with their positions, which is how deleteNode finds the
     * label for a character.
     */
    private lateinit var label1: Label
    private lateinit var label2: Label
    private lateinit var label3: Label
    private lateinit var label4: Label
    private lateinit var label5: Label

    /**
     * Per character, "count" is how many bubbles spawn and the number revealed at the end, and
     * "bubbleID" picks the bubble image sequence; restart replaces this whole map each round, and
     * deleteNode removes entries as counts are revealed.
     */
    private var characters = hashMapOf(
            "pos1" to hashMapOf(
                    "count" to 0,
                    "bubbleID" to 0,
            ),
            "pos2" to hashMapOf(
                    "count" to 0,
                    "bubbleID" to 0,
            ),
            "pos3" to hashMapOf(
                    "count" to 0,
                    "bubbleID" to 0,
            ),
            "pos4" to hashMapOf(
                    "count" to 0,
                    "bubbleID" to 0,
            ),
            "pos5" to hashMapOf(
                    "count" to 0,
                    "bubbleID" to 0,
            )
    )
    /**
     * Key of the character with the most bubbles; only its tap rectangle accepts the touch that
     * starts the reveal.
     */
    var topCharacter: String = ""

    /**
     * Hit rectangles for the five characters; restart only collects them in tapNodes, and they
     * serve both for touch tests and as frames for the walls.
     */
    private lateinit var character1Pos: BBActor
    private lateinit var character2Pos: BBActor
    private lateinit var character3Pos: BBActor
    private lateinit var character4Pos: BBActor
    private lateinit var character5Pos: BBActor

    /**
     * Everything restart must hide and remove next round: labels, figures and spawned bubbles.
     */
    private var addedActors = arrayListOf<Actor>()

    private val tapNodes = arrayListOf<BBActor>()
    private val walls = Group()

    /**
     * Spawn point of each character's bubbles, in stage coordinates.
     */
    private val startPoints = hashMapOf(
            "pos1" to Vector2(324.5f, 284.5f),
            "pos2" to Vector2(476.5f, 215.5f),
            "pos3" to Vector2(547.5f, 260.5f),
            "pos4" to Vector2(898.5f, 291.5f),
            "pos5" to Vector2(1009.5f, 297.5f),
    )

    /**
     * Tells restart whether start is still to come and will schedule the spawns itself.
     */
    private var firstStart = true

    init {
        world.setContactListener(CustomContactListener())
        restart()
        physicsEnabled = true
    }

    override fun start() {
        super.start()
        // Only the first start schedules; later rounds are scheduled by restart, so scheduling
        // here again would double the bubbles.
        if (firstStart){
            for ((key, bubbles) in characters){
                val maxTime = 7f
                val amount = bubbles["count"]!!
                // Spreads the bubbles evenly over seven seconds: a count of 4 gives a 1.75 s step
                // and spawns at 0, 1750, 3500 and 5250 ms, so the last one always comes before the
                // 7000 ms tap unlock.
                val sTime = maxTime / amount
                for (i in 0 until amount){
                    timer?.schedule((sTime * 1000 * i).toLong()) {
                        addBubbles(key)
                    }
                }
            }
            timer.schedule(7000){
                characterTap()
            }
        }
        firstStart = false
    }

    override fun restart() {
        super.restart()

        for (a in addedActors){
            // Alpha is zeroed before removal so an actor still referenced elsewhere does not show.
            a.color.a = 0f
            a.remove()
        }
        addedActors = arrayListOf()
        for (n in tapNodes){
            n.remove()
        }
        tapNodes.clear()


        val labelStyle = Label.LabelStyle()
        labelStyle.font = Games.assets.fontBubbleSize
        labelStyle.fontColor = Color.WHITE

        // The "1" text is only a placeholder; deleteNode later sets the real count and makes the
        // label visible.
        label1 = Label("1", labelStyle)
        label1.setPosition(288f, 387f)
        label1.setAlignment(Align.center)
        label1.name = "pos1"
        addActor(label1)
        addedActors.add(label1)

        label2 = Label("1", labelStyle)
        label2.setPosition(417f, 387f)
        label2.setAlignment(Align.center)
        label2.name = "pos2"
        addActor(label2)
        addedActors.add(label2)

        label3 = Label("1", labelStyle)
        label3.setPosition(615f, 387f)
        label3.setAlignment(Align.center)
        label3.name = "pos3"
        addActor(label3)
        addedActors.add(label3)

        label4 = Label("1", labelStyle)
        label4.setPosition(831f, 387f)
        label4.setAlignment(Align.center)
        label4.name = "pos4"
        addActor(label4)
        addedActors.add(label4)

        label5 = Label("1", labelStyle)
        label5.setPosition(1039f, 387f)
        label5.setAlignment(Align.center)
        label5.name = "pos5"
        addActor(label5)
        addedActors.add(label5)

        character1Pos = BBActor()
        character1Pos.setSize(168f, 273f)
        character1Pos.setPosition(262f, 199f)
        character1Pos.name = "pos1"
        tapNodes.add(character1Pos)

        character2Pos = BBActor()
        character2Pos.setSize(141f, 252f)
        character2Pos.setPosition(417f, 147f)
        character2Pos.name = "pos2"
        tapNodes.add(character2Pos)

        character3Pos = BBActor()
        character3Pos.setSize(196f, 284f)
        character3Pos.setPosition(615f, 175f)
        character3Pos.name = "pos3"
        tapNodes.add(character3Pos)

        character4Pos = BBActor()
        character4Pos.setSize(205f, 291f)
        character4Pos.setPosition(832f, 208f)
        character4Pos.name = "pos4"
        tapNodes.add(character4Pos)

        character5Pos = BBActor()
        character5Pos.setSize(210f, 270f)
        character5Pos.setPosition(1040f, 218f)
        character5Pos.name = "pos5"
        tapNodes.add(character5Pos)

        isGameRunning = true

        characterFound = false
        characterTappable = false

        label1.color.a = 0f
        label2.color.a = 0f
        label3.color.a = 0f
        label4.color.a = 0f
        label5.color.a = 0f

        // Two candidate positions per character, one for each figure variant; the index used is
        // imgNum - 1.
        val allPos = hashMapOf(
                "pos2" to arrayListOf(Vector2(422f, 156f),  Vector2(425.5f, 149.5f)),
                "pos1" to arrayListOf(Vector2(267.5f, 227f), Vector2(274f, 206f)),
                "pos3" to arrayListOf(Vector2(626.5f, 202f), Vector2(612f, 172f)),
                "pos4" to arrayListOf(Vector2(822.5f, 213.5f), Vector2(823.5f, 219.5f)),
                "pos5" to arrayListOf(Vector2(1066.5f, 217f), Vector2(1056.5f, 214f)),
        )

        for ((key, positions) in allPos){
            val imgNum = rand(1..2)
            // The figure name is the key plus the variant digit, for example "pos31", so it never
            // equals a bare key and deleteNode never mistakes a figure for a bubble or label.
            val figure = BBActor(Games.assets.getTextureRegionFromAtlas("bubble-figures", "spring-bubble-${key}$imgNum"))
            figure.setPosition(positions[imgNum -1])
            figure.name = "${key}$imgNum"
            addGameActor(figure)

            addedActors.add(figure)
        }

        topCharacter = ""
        var topCount = 0

        characters = hashMapOf(
                "pos1" to hashMapOf(
                        "count" to 0,
                        "bubbleID" to 0,
                ),
                "pos2" to hashMapOf(
                        "count" to 0,
                        "bubbleID" to 0,
                ),
                "pos3" to hashMapOf(
                        "count" to 0,
                        "bubbleID" to 0,
                ),
                "pos4" to hashMapOf(
                        "count" to 0,
                        "bubbleID" to 0,
                ),
                "pos5" to hashMapOf(
                        "count" to 0,
                        "bubbleID" to 0,
                )
        )

        // The strict comparison keeps the first character met in map iteration order when counts
        // tie; the increment after the loop then makes the leader's count a unique maximum, so
        // counts 6, 4, 6 become 7, 4, 6.
        for ((key, bubbles) in characters){
            val pCount = rand(3..6)
            if (pCount > topCount){
                topCount = pCount
                topCharacter = key
            }
            characters[key]!!["count"] = pCount
            Gdx.app.log("Bubble Info2", "TOP count: ${characters[key]!!["count"]} ")

        }
        characters[topCharacter]!!["count"] = characters[topCharacter]!!["count"]!!.plus(1)

        // Drawing without replacement from five IDs for five characters gives each a different
        // bubble sequence and empties the list exactly.
        val bIDs = arrayListOf(1, 2, 3, 4, 5)
        for ((key, bubbles) in characters){
            val ran = rand(0 until bIDs.size)
            characters[key]!!["bubbleID"] = bIDs[ran]
            bIDs.removeAt(ran)
        }

        // The last round's walls go first, so a restart does not leave them behind.
        for (w in walls.children) world.destroyBody(w.userObject as Body)
        walls.clearChildren()
        // Walls come from tapNodes, so they must be built after the new tap rectangles exist.
        createBox()

        // The restart called from init runs while firstStart is true, and start then does the
        // scheduling; this branch handles every later round.
        if (!firstStart){
            for ((key, bubbles) in characters){
                val maxTime = 7f
                val amount = bubbles["count"]!!
                val sTime = maxTime / amount
                for (i in 0 until amount){
                    timer?.schedule((sTime * 1000 * i).toLong()) {
                        addBubbles(key)
                    }
                }
            }
            Gdx.app.log("Bubble Info", "TOP: ${topCharacter}")

            timer.schedule(7000){
                characterTap()
            }
        }
    }

    /**
     * Called by timer seven seconds after spawning begins; from then on touchDown may act.
     */
    private fun characterTap(){
        characterTappable = true
    }


    // Static walls on the left, right and bottom of every character area
    private fun createBox(){
        for (n in tapNodes){
            val leftBound = BBActor(Games.assets.getTransparentTexture())
            // Side walls are 2 units wide and twice the node height, and a box is centred on its
            // body position, so each wall reaches a full node height above and below that point.
            leftBound.setSize(2f, n.height * 2)
            leftBound.setPosition(n.x, n.y + n.height)

            val groundBodyDef = BodyDef()
            groundBodyDef.type = BodyDef.BodyType.StaticBody
            // Actor coordinates are scaled by PHYSICS_SCALE into world units, and the box
            // half-sizes are scaled the same way.
            groundBodyDef.position.set(leftBound.position() * PHYSICS_SCALE)

            val groundBody = world.createBody(groundBodyDef)
            groundBody.userData = leftBound
            leftBound.userObject = groundBody

            val shape = PolygonShape()
            shape.setAsBox(leftBound.width / 2 * PHYSICS_SCALE, leftBound.height / 2 * PHYSICS_SCALE)

            groundBody.createFixture(shape, 0f)
            shape.dispose()
            walls.addActor(leftBound)

            val rightBound = BBActor(Games.assets.getTransparentTexture())
            rightBound.setSize(2f, n.height * 2)
            rightBound.setPosition(n.x + n.width, n.y + n.height)

            val groundBodyDef2 = BodyDef()
            groundBodyDef2.type = BodyDef.BodyType.StaticBody
            groundBodyDef2.position.set(rightBound.position() * PHYSICS_SCALE)

            val groundBody2 = world.createBody(groundBodyDef2)
            groundBody2.userData = rightBound
            rightBound.userObject = groundBody2

            val shape2 = PolygonShape()
            shape2.setAsBox(rightBound.width / 2 * PHYSICS_SCALE, rightBound.height / 2 * PHYSICS_SCALE)

            groundBody2.createFixture(shape2, 0f)
            shape2.dispose()
            walls.addActor(rightBound)

            val bottomBound = BBActor(Games.assets.getTransparentTexture())
            bottomBound.setSize(n.width, 2f)
            // The bottom wall is centred horizontally on the node, and its height is taken from
            // twice the node height rather than from the node's y.
            bottomBound.setPosition(n.x + n.width / 2, n.height * 2)

            val groundBodyDef3 = BodyDef()
            groundBodyDef3.type = BodyDef.BodyType.StaticBody
            groundBodyDef3.position.set(bottomBound.position() * PHYSICS_SCALE)

            val groundBody3 = world.createBody(groundBodyDef3)
            groundBody3.userData = bottomBound
            bottomBound.userObject = groundBody3

            val shape3 = PolygonShape()
            shape3.setAsBox(bottomBound.width / 2 * PHYSICS_SCALE, bottomBound.height / 2 * PHYSICS_SCALE)

            groundBody3.createFixture(shape3, 0f)
            shape3.dispose()

            walls.addActor(bottomBound)
        }
        addActor(walls)
    }

    override fun dispose() {
        // endScreen is set first so that bubble timers firing during teardown do nothing.
        endScreen = true
        // Resets the scale held by PlayStage back to 0.01f.
        PHYSICS_SCALE = 0.01f

        for (n in tapNodes){
            n.actions.clear()
            n.userObject = null
            n.remove()
        }
        tapNodes.clear()
        for (n in addedActors) {
            if (n is BBActor) {
                n.actions.clear()
                (n.userObject as Body?)?.let {
                    it.userData = null
                    world.destroyBody(it)
                }
                n.userObject = null
                n.remove()
            } else {
                n.actions.clear()
                n.remove()
            }
        }
        addedActors.clear()


        walls.clearChildren()
        walls.clear()

        super.dispose()
    }

    /**
     * Adds one bubble for the character: an ImageSequencer built from the character's bubbleID
     * with an "inter" range of frames 0..11, a dynamic circle body, and actions for growing in and
     * bobbing.
     */
    private fun addBubbles(character: String) {
        if (!endScreen) {
            val bID = characters[character]!!["bubbleID"]!!
            val sequenceName = "bubble-$bID"
            val frameRanges = HashMap<String, ClosedRange<Int>>()
            frameRanges["inter"] = 0..11
            val seq = ImageSequencer(sequenceName, frameRanges)
            val bubble = BubbleItem(seq)
            bubble.name = character

            bubble.setPosition(startPoints[character]!!)
            bubble.scaleX = bubble.origScale
            bubble.scaleY = bubble.origScale

            val bodyDef: BodyDef = BodyDef()
            bodyDef.type = BodyDef.BodyType.DynamicBody
            bodyDef.position.set(Vector2(bubble.position().x, bubble.position().y))

            val bubbleBody = world.createBody(bodyDef)

            val shape = CircleShape()
            // The radius is a third of the scaled width, width/2 minus width/6; a width of 90 at
            // scale 1 gives 45 - 15 = 30.
            shape.radius = ((bubble.width / 2 * bubble.scaleX) - ((bubble.width / 6) * bubble.scaleX))

            // Negative gravity scale makes the bubble rise, so it floats up until the walls and
            // the other bubbles stop it.
            bubbleBody.gravityScale = -1f
            val fixtureDef: FixtureDef = FixtureDef()
            fixtureDef.shape = shape
            fixtureDef.restitution = 0.4f
            bubbleBody.createFixture(fixtureDef).userData = bubble

            shape.dispose()
            bubbleBody.userData = bubble
            bubble.userObject = bubbleBody
            // Starts at scale 0 so the scaleTo action below grows it to its normal size over 0.2
            // s.
            bubble.setScale(0f)
            addGameActor(bubble)
            addedActors.add(bubble)


            val rx = rand(5..10).toFloat()
            val ry = rand(5..10).toFloat()
            // Each impulse component is a value from rand over 5..10 times 100, so every bubble
            // gets a different push to the upper right.
            bubbleBody.applyLinearImpulse(rx * 100, ry * 100, bubble.x, bubble.y, true)

            bubble.addAction(Actions.scaleTo(bubble.origScale, bubble.origScale, 0.2f))

            // A count of -1 repeats forever: five units up-right over one second, then back, so
            // the bubble keeps bobbing around where the physics puts it.
            bubble.addAction(Actions.repeat(-1,
                    Actions.sequence(
                            Actions.moveBy(5f, 5f, 1f), Actions.sequence(
                            Actions.moveBy(-5f, -5f, 1f)
                    )
                    )
            ))
        }
    }

    // Pops the character's bubbles one by one, then shows its count and moves on to the next character
    private fun deleteNode(character: String, pos: Vector2? = null){
        // Pops only the first bubble found per call; later bubbles are handled by the rescheduled
        // call 400 ms later, which passes along the popped bubble's position.
        for ((j, a) in addedActors.withIndex()){
            if (a.name == character && a is BBActor){
                a.animate("inter")

                // The body is destroyed only when the pop animation has finished, so the bubble
                // stays in place while it plays.
                a.animFinished = {
                    world.destroyBody(a.userObject as Body?)
                    a.userObject = null
                    a.remove()
                }

                soundManager.play("bubble-blow")

                timer?.schedule(400) {
                    deleteNode(a.name, a.position())
                }
                // Removing the element and returning right away keeps the loop from going on over
                // the changed list.
                addedActors.removeAt(j)
                return
            }
        }
        // Reached once no bubble of this character remains; the count is shown only when pos is
        // set, which happens when the call came from a pop.
        for (a in addedActors.filter { it.name == character }.filterIsInstance<Label>()){
            if (pos != null){
                val nodePos = tapNodes.filter { a.name == it.name }
                if (nodePos.isNotEmpty()) {
                    // The label is centred on the tap rectangle's x at the height of the last
                    // popped bubble, or on that bubble's own position when no rectangle matches.
                    a.setPosition(nodePos[0].position().x, pos.y, Align.center)
                }else {
                    a.setPosition(pos.x, pos.y, Align.center)
                }
                a.setText(characters[character]!!["count"]!!.toString())
                a.color.a = 1f
                // Removing the character marks it revealed, so the search below skips it.
                characters.remove(character)
            }
        }
        // The next character is the remaining one with the highest count, with the first in
        // iteration order winning ties; for example, with counts 3 and 5 left, the 5 is revealed
        // next after 1750 ms.
        if (characters.size > 0){
            var nextCharacter = characters.keys.first()
            for ((k, info) in characters){
                if (info["count"]!! > characters[nextCharacter]!!["count"]!!){
                    nextCharacter = k
                }
            }
            timer?.schedule(1750) {
                deleteNode(nextCharacter)
            }
        } else {
            // Once all five are revealed, the round ends after one second.
            timer?.schedule(1000) {
                gameEnd(SuccessType.Flower)
            }
        }
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // Converts window pixels to stage coordinates so they can be compared with the tap
        // rectangles.
        val pos = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))


        if (characterTappable) {
            // Only a touch inside the leader's rectangle matches, and characterFound limits the
            // start of the reveal chain to the first such touch.
            val nodes = tapNodes.asSequence().filter {
                it.pointInMe(pos.x, pos.y) && it.name == topCharacter
            }
            for (n in nodes) {
                if (!characterFound) {
                    timer?.schedule(50) {
                        deleteNode(topCharacter)
                    }
                    characterFound = true
                }
            }
        }
        // The event is always passed on to PlayStage, whether or not it was used here.
        return super.touchDown(screenX, screenY, pointer, button)
    }
}
