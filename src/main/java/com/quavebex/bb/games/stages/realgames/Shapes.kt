/*
 * Runs a drag-and-drop matching round in two modes. restart asks loadShapes for Shape actors read
 * from a JSON asset, pairs each with a holder actor and adds both to the stage. touchDown picks
 * the topmost unplaced shape under the touch, touchDragged moves it, and touchUp either snaps it
 * into its holder or sends it back to its origin. A holder is linked to its shape only by name,
 * the shape name plus "-holder". placedNodes counts successful drops, and checkSuccess compares it
 * with a fixed total to end the game.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.actors.Shape
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.parseCoordinates
import com.quavebex.bb.games.utils.ScreenType

/**
 * Shapes extends PlayStage.
 * Shapes is used to generate shapes, shape-holder generation and shapes-place-checks.
 *
 * @param viewport Viewport to display the stage.
 * @param game main gameBase object to contain stages.
 */
class Shapes(viewport: Viewport, game: Games, screenType: ScreenType) : PlayStage(viewport, game, screenType) {
    /**
     * Records every actor restart adds, so the next restart or dispose can remove exactly those
     * actors from the stage.
     */
    private val addedActors = ArrayList<BBActor>()

    /**
     * Set in touchDown and cleared at the end of every touchUp; while set, draw lifts it above the
     * other actors.
     */
    private var selectedShape: Shape? = null
    /**
     * Counts shapes dropped into their own holder; reset to 0 on each restart.
     */
    private var placedNodes = 0
    /**
     * Re-rolled to 1, 2 or 3 on each restart. In Shapes2 it picks the board texture, the JSON key
     * (season plus board+1, so board 2 reads key season+"3") and, for boards 2 and 3, the 0.9735
     * scale.
     */
    private var board = 1

    /**
     * Filled by loadShapes in Shapes2 from each entry's "holder-position" and "holder-size", keyed
     * by shape name; restart reads both with !!, so every loaded shape name must have an entry.
     */
    private val boardHolderPosition = HashMap<String,Vector2>()
    private val boardHolderSize = HashMap<String,Vector2>()

    /**
     * Declared before the init block, so restart, which runs from init and reads type in
     * loadShapes, sees it already set.
     */
    var type = screenType

    init {
        restart()
    }

    override fun restart() {
        super.restart()
        // Removes the previous round's actors first, so repeated restarts do not stack shapes and
        // holders on the stage.
        addedActors.forEach { actor -> actor.remove() }
        addedActors.clear()
        placedNodes = 0
        // The board must be chosen before loadShapes, which reads it to pick the JSON key and the
        // scale.
        board = rand(1 .. 3)

        var shapeArray = loadShapes()

        if (type == ScreenType.Shapes1) {
            // Despite the names, these 16 points are where the shapes start, in columns at x 1015,
            // 1100, 225 and 310.
            val posShapeHolders = arrayListOf(
                Vector2(1015f, 480f), Vector2(1015f, 380f), Vector2(1015f, 280f), Vector2(1015f, 180f),
                Vector2(1100f, 480f), Vector2(1100f, 380f), Vector2(1100f, 280f), Vector2(1100f, 180f),
                Vector2(225f, 480f), Vector2(225f, 380f), Vector2(225f, 280f), Vector2(225f, 180f),
                Vector2(310f, 480f), Vector2(310f, 380f), Vector2(310f, 280f), Vector2(310f, 180f)
            )
            // These 16 points are where the holders are placed, as a 4 by 4 grid at x 500 to 845.
            val posShapes = arrayListOf(
                Vector2(500f, 490f), Vector2(500f, 380f), Vector2(500f, 270f), Vector2(500f, 160f),
                Vector2(615f, 490f), Vector2(615f, 380f), Vector2(615f, 270f), Vector2(615f, 160f),
                Vector2(730f, 490f), Vector2(730f, 380f), Vector2(730f, 270f), Vector2(730f, 160f),
                Vector2(845f, 490f), Vector2(845f, 380f), Vector2(845f, 270f), Vector2(845f, 160f)
            )

            // Each pass draws a random shape, a random start point and a random holder point, then
            // removes all three. The loop stops after 16 pairs. With all four fixed names present
            // in the JSON, loadShapes returns 18 shapes, so two go unused.
            while (posShapeHolders.size != 0) {
                val i = rand(0 until shapeArray.size)
                val shape = shapeArray[i]

                val shapeHolder = BBActor()
                shapeHolder.changeTextureRegion(Games.assets.getTextureRegionFromAtlas(
                    Games.season.value + "-shapes1",
                    Games.season.value + "-shapes1-" + shape.name + "-holder")
                )
                shapeHolder.name = shape.name + "-holder"

                val randI = rand(0 until posShapeHolders.size)
                val randS = rand(0 until posShapes.size)

                shapeHolder.setPosition(posShapes[randS])
                shape.setPosition(posShapeHolders[randI])

                // origin is where a missed drop returns the shape. In this mode touchUp snaps to
                // the holder's own position, not to destination.
                shape.origin = posShapeHolders[randI]
                shape.destination = shapeHolder.position()
                addGameActor(shape)
                addGameActor(shapeHolder)
                addedActors.add(shape)
                addedActors.add(shapeHolder)

                shapeArray.removeAt(i)
                posShapeHolders.removeAt(randI)
                posShapes.removeAt(randS)
            }
        }
        else if (type == ScreenType.Shapes2) {
            // In this mode there is one fixed board image, and the shapes are spread around it by
            // loadShapes.
            val boardImage = BBActor(Games.assets.getTexture("winter-shapes2-" + board + "board"))
            boardImage.setSize(516f,516f)
            boardImage.setPosition(667f, 326f)
            boardImage.name = "board"
            addGameActor(boardImage)
            addedActors.add(boardImage)

            for (shape in shapeArray) {
                addGameActor(shape)
                addedActors.add(shape)

                // Each holder here is an invisible 1x1 transparent texture stretched to the holder
                // size, so it acts only as a drop area for pointInMe. The pixmap is disposed once
                // the texture has been built from it.
                val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
                pixmap.setColor(Color.alpha(0f))
                pixmap.fill()
                val shapeHolderImage= BBActor(Texture(pixmap))
                pixmap.dispose()
                shapeHolderImage.setSize(boardHolderSize[shape.name]!!.x,boardHolderSize[shape.name]!!.y)
                shapeHolderImage.setPosition(boardHolderPosition[shape.name]!!)
                shapeHolderImage.name = shape.name + "-holder"
                addGameActor(shapeHolderImage)
                addedActors.add(shapeHolderImage)
            }
        }

    }

    /**
     * Called after each successful drop. The totals are 19 for Shapes2 boards 2 and 3, 17 for
     * board 1, and 16 for Shapes1, one per pair built in restart. Because it tests ==, gameEnd
     * fires on the drop that reaches the total.
     */
    private fun checkSuccess(){
        if(type == ScreenType.Shapes2){
            if(arrayListOf(2,3).contains(board)){
                if(placedNodes == 19){
                    gameEnd()
                }
            }else{
                if(placedNodes == 17){
                    gameEnd()
                }
            }
        }else{
            if(placedNodes == 16){
                gameEnd()
            }
        }
    }

    /**
     * Parses the JSON on every call. For a type other than the two modes it logs an error and
     * returns an empty list, so restart then adds nothing.
     */
    private fun loadShapes():ArrayList<Shape>{
        val arrayShapes = ArrayList<Shape>()
        val arrayShapes2 = ArrayList<Shape>()
        val reader = JsonReader()
        val file = reader.parse(Gdx.files.internal("shared/json/shapes.json"))

        var shapes: JsonValue? = when (type) {
            ScreenType.Shapes1 -> file.get(Games.season.value)
            ScreenType.Shapes2 -> file.get(Games.season.value + (board + 1))
            else -> {
                Gdx.app.error("ScreenType Error", "Shapes game could not be created with screentype: $type")
                null
            }
        }

        // Counts Shapes2 shapes so they alternate sides: even indexes start at x 215 to 300, odd
        // ones at x 1015 to 1085, with y from 150 to 450.
        var i = 0
        if (shapes != null){
            shapes.forEach{
                //Shapes1
                if(type == ScreenType.Shapes1){
                    val shapeImage = Shape(it.name, Games.season.value, false)
                    // These four names go straight into the returned list, so in Shapes1 they are
                    // always among the candidate shapes.
                    if(arrayListOf("mushroom", "rainbow", "bucket", "skate").contains(it.name)){
                        arrayShapes2.add(shapeImage)
                    }else{
                        arrayShapes.add(shapeImage)
                    }
                } //Shapes2
                else if(type == ScreenType.Shapes2) {
                    val shapeImage = Shape(it.name, Games.season.value, true, board)
                    if(arrayListOf(2,3).contains(board)){
                        // Shrinks shapes to match boards 2 and 3; touchUp restores this scale
                        // after resetting it to 1.
                        shapeImage.setScale(0.9735f)
                    }

                    val yPos = rand(150..450).toFloat()
                    val xPos = if(i % 2 == 0){rand(215..300).toFloat()}else{rand(1015..1085).toFloat()}
                    shapeImage.origin = Vector2(xPos,yPos)
                    shapeImage.setPosition(xPos, yPos)
                    shapeImage.destination = parseCoordinates(it.getString("destination"))

                    boardHolderPosition[it.name] = parseCoordinates(it.getString("holder-position"))
                    boardHolderSize[it.name] = parseCoordinates(it.getString("holder-size"))

                    arrayShapes.add(shapeImage)

                    i++
                }
            }
        }

        if(type == ScreenType.Shapes1){
            // Moves 14 randomly chosen shapes from the other entries into the result. For example,
            // 4 fixed shapes plus 14 gives 18 candidates for the 16 slots in restart.
            for (i in 0 .. 13){
                val randomI = rand(0 until arrayShapes.size)
                arrayShapes2.add(arrayShapes[randomI])
                arrayShapes.removeAt(randomI)
            }
            return arrayShapes2
        }
        else{
            return arrayShapes
        }
    }

    override fun draw() {
        super.draw()
        // Set after drawing, so from the next frame the dragged shape is drawn over every other
        // actor.
        selectedShape?.zIndex = 300
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val inputCoords = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // Stage actors come back in drawing order; reversing them makes index 0 the topmost shape.
        // Placed shapes are skipped so they cannot be dragged again.
        val touchedShapes = actors.filter { actor ->
            actor is Shape && actor.pointInMe(inputCoords.x, inputCoords.y) && !actor.isPlaced
        }.reversed()
        if (touchedShapes.isNotEmpty()) {
            selectedShape = touchedShapes[0] as Shape
            // touchUp undoes the wiggle's effects by clearing actions, resetting the scale and
            // rotating back to 0.
            selectedShape!!.wiggle(1.5f)
        }

        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
        val inputCoords = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        selectedShape?.setPosition(inputCoords)
        return super.touchDragged(screenX, screenY, pointer)
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val inputCoords = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        selectedShape?.let { shape ->
            shape.setScale(1f)
            // Scale goes back to 1, then Shapes2's boards 2 and 3 get their reduced scale again,
            // matching the scale set in loadShapes.
            if(type == ScreenType.Shapes2 && arrayListOf(2,3).contains(board)){
                shape.setScale(0.9735f)
            }
            // Clears the wiggle and any other running action before the snap or return moves are
            // added.
            shape.actions.clear()
            shape.addAction(Actions.rotateTo(0f))

            if (type == ScreenType.Shapes1) {
                // Only the holder named after this shape counts, so a drop on any other holder is
                // a miss. The hit test uses the touch point, not the shape's bounds.
                val shapeHolder = actors.filter { actor -> actor.name == shape.name + "-holder" }
                if (shapeHolder.isNotEmpty()) {
                    val holder = shapeHolder[0] as BBActor
                    if (holder.pointInMe(inputCoords.x, inputCoords.y)) {
                        soundManager.play("shapes1-id-success")
                        val holderPos = holder.position()
                        shape.addAction(Actions.moveToAligned(holderPos.x, holderPos.y, Align.center, 0.1f))
                        // Marks the shape so touchDown no longer selects it, and counts the drop
                        // toward checkSuccess.
                        shape.isPlaced = true
                        placedNodes += 1
                        checkSuccess()
                    }
                    else{
                        soundManager.play("shapes1-id-failure")
                        shape.addAction(Actions.moveToAligned(shape.origin.x,shape.origin.y, Align.center, 0.3f))
                    }
                }
                else{
                    soundManager.play("shapes1-id-failure")
                    shape.addAction(Actions.moveToAligned(shape.origin.x,shape.origin.y, Align.center, 0.3f))
                }
            } else if (type == ScreenType.Shapes2) {
                val shapeHolder = actors.filter { actor -> actor.name == shape.name + "-holder" }
                if (shapeHolder.isNotEmpty()) {
                    val holder = shapeHolder[0] as BBActor
                    if (holder.pointInMe(inputCoords.x, inputCoords.y)) {
                        soundManager.play("shapes2-success")

                        val moveTo = Actions.moveToAligned(shape.destination.x, shape.destination.y, Align.center, 0.1f)
                        // Runs only after the move finishes. It swaps in the finished image and
                        // sets the exact destination again.
                        val nextImage = Actions.run { shape.changeTextureRegion(shape.imageDone); shape.setPosition(shape.destination) }

                        shape.addAction(Actions.sequence(moveTo, nextImage))
                        shape.isPlaced = true
                        placedNodes += 1

                        checkSuccess()
                    }
                    else{
                        soundManager.play("shapes2-failure")
                        shape.addAction(Actions.moveToAligned(shape.origin.x,shape.origin.y, Align.center, 0.3f))
                    }
                }
                else{
                    soundManager.play("shapes2-failure")
                    shape.addAction(Actions.moveToAligned(shape.origin.x,shape.origin.y, Align.center, 0.3f))
                }
            }
        }

        // Cleared on every touchUp, hit or miss, so a later drag cannot move a shape that was
        // already released.
        this.selectedShape = null

        return super.touchUp(screenX, screenY, pointer, button)
    }

    override fun dispose() {
        // Takes the round's actors off the stage before the base class disposes of the stage.
        addedActors.forEach { actor -> actor.remove() }
        addedActors.clear()
        super.dispose()
    }
}
