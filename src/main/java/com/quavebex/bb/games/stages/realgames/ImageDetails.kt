/*
 * Runs an image-detail matching round. restart picks a season image different from the last one
 * and shows it at 800 by 515. createTiles then cuts six random 100-pixel squares from that image
 * as draggable parts, pairing each part with a mask actor over the spot it came from. touchDown
 * selects and enlarges a part, touchDragged moves it with the pointer, and touchUp either drops it
 * on its mask or sends it back to its tray slot. parts, masks, originalPositions and cutPositions
 * share BBActor keys and are emptied together by restart and dispose, and the sixth placed part
 * triggers gameEnd.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType

class ImageDetails(viewport: Viewport, game: Games, screenType: ScreenType) : PlayStage(viewport, game, screenType) {


    /**
     * Set by restart before createTiles reads it, so restart must run before any tile is cut.
     */
    private lateinit var originalImage: Texture
    lateinit var image: BBActor
    private var placedNodes = 0
    private val parts = arrayListOf<BBActor>()
    private var selectedPart: BBActor? = null
    /**
     * The tray slot each part returns to after a missed drop.
     */
    private val originalPositions = hashMapOf<BBActor, Vector2>()
    private val cutPositions = hashMapOf<BBActor, Rectangle>()
    /**
     * Maps each part to the mask marking where it belongs; touchUp expects every selected part to
     * have an entry here.
     */
    private val masks = hashMapOf<BBActor, BBActor>()

    var season = Games.season
    private var currentRandomImage = 1

    init {
            // The border and the first image sit at the same coordinates that restart later gives
            // the image.
            val imageBorder = BBActor(Games.assets.getTexture("${season.value}-id-border"))
            imageBorder.setPosition(626f, 299.5f)
            addActor(imageBorder)

        image = BBActor(Games.assets.getTexture("${season.value}-id-image1"))
        addActor(image)
        restart()
    }

    override fun restart() {
        super.restart()

        placedNodes = 0

        // Spring and Summer choose from images 1..6, Winter from 1..7 and Autumn from 1..5.
        originalImage = when (season) {
            Season.Summer,
            Season.Spring -> Games.assets.getTexture("${season.value}-id-image${generateRndNumWithoutCurrent(1,6)}")
            Season.Winter -> Games.assets.getTexture("${season.value}-id-image${generateRndNumWithoutCurrent(1,7)}")
            Season.Autumn -> Games.assets.getTexture("${season.value}-id-image${generateRndNumWithoutCurrent(1,5)}")
        }
        originalImage.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        // Size and position are set before createTiles because mask placement reads image.x,
        // image.y and image.height.
        image.changeTexture(originalImage)
        image.setSize(800f, 515f)
        image.setPosition(626f, 299.5f)

        // Old parts and masks leave the stage before the lists and maps are emptied, so a restart
        // leaves no stale actors behind.
        parts.forEach {
            it.remove()
        }
        parts.clear()

        masks.forEach {
            it.value.remove()
        }
        masks.clear()

        cutPositions.clear()
        originalPositions.clear()

        createTiles()
    }


    private fun createTiles() {
        // Six regions in texture pixels; one 100 by 100 square is cut from inside each region.
        val rectsToBeCutIn = arrayListOf(
            Rectangle(20f, 20f, 250f, 230f),
            Rectangle(255f, 20f, 250f, 230f),
            Rectangle(515f, 20f, 250f, 230f),
            Rectangle(20f, 260f, 250f, 230f),
            Rectangle(255f, 260f, 250f, 230f),
            Rectangle(515f, 260f, 250f, 230f),
        )

        // Six tray slots at x 1093, spaced 95 apart; one slot is drawn and removed per part, so no
        // two parts share a slot.
        val positions = arrayListOf(
            Vector2(1093f, 535f),
            Vector2(1093f, 440f),
            Vector2(1093f, 345f),
            Vector2(1093f, 250f),
            Vector2(1093f, 155f),
            Vector2(1093f, 60f),
        )

        for (i in rectsToBeCutIn.indices) {

            // The offset keeps the square inside its region; for the first region, x lands in
            // 20..170 and y in 20..150.
            val x = rand(0..(rectsToBeCutIn[i].width - 100f).toInt()) + rectsToBeCutIn[i].x
            val y = rand(0..(rectsToBeCutIn[i].height - 100f).toInt()) + rectsToBeCutIn[i].y


            val rect = Rectangle(x, y, 100f, 100f)
            val part = BBActor()
            part.name = "part$i"
            parts.add(part)
            cutPositions[part] = rect


            part.changeTextureRegion(
                cutTileFromImage(originalImage, rect)
            )

            val randIndex = rand (0..<positions.size)
            part.setScale(0.75f, 0.75f)
            part.setPosition(positions[randIndex]).also {
                positions.removeAt(randIndex)
            }
            addGameActor(part)

            part.borderWidth = 1
            part.borderColor = Color.WHITE

            // Recorded after setPosition so that a missed drop returns the part to this slot.
            originalPositions[part] = part.position()


            val mask = BBActor(Games.assets.getTexture("${season.value}-id-tilemask"))
            // TextureRegion y counts down from the top of the texture, so y is flipped against
            // image.height, and the 50 moves to the square's middle. A square at y 20 gives 515 -
            // 70 = 445 above image.y.
            mask.setPosition(rect.x + 50f + image.x, image.height-(rect.y + 50f) + image.y)
            mask.name = "mask"
            addGameActor(mask)

            masks[part] = mask
        }
    }

    private fun cutTileFromImage(image: Texture, rect: Rectangle): TextureRegion {
        return TextureRegion(image, rect.x.toInt(), rect.y.toInt(), rect.width.toInt(), rect.height.toInt())
    }

    /**
     * Rerolls until the number differs from the last image shown, so two rounds in a row never
     * repeat an image. Because currentRandomImage starts at 1, the first round never shows image
     * 1. The range needs at least two values, or the loop never ends.
     */
    private fun generateRndNumWithoutCurrent(min: Int, max: Int): Int {
        var newRandom = currentRandomImage
        while(newRandom == currentRandomImage) {
            newRandom = rand(min..max)
        }
        currentRandomImage = newRandom
        return newRandom
    }

    private fun checkSuccess() {
        if (placedNodes == 6) {
            gameEnd()
        }
    }

    override fun draw() {
        super.draw()
        // Set after each draw, so the dragged part renders above the other actors from the next
        // frame on.
        selectedPart?.zIndex = 50
    }

    override fun dispose() {
        parts.forEach {
            it.remove()
        }
        parts.clear()

        masks.forEach {
            it.value.remove()
        }
        masks.clear()

        cutPositions.clear()
        originalPositions.clear()
        super.dispose()
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {

        val pos = with(screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))) {
            Vector2(this.x, this.y)
        }

        parts.forEach {
            // If parts overlap, the last one in the list that is under the pointer becomes the
            // selection.
            if (it.pointInMe(pos.x, pos.y)) {
                selectedPart = it
                it.addAction(Actions.scaleTo(1f, 1f, 0.1f))
            }
        }


        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {

        val pos = with(screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))) {
            Vector2(this.x, this.y)
        }

        selectedPart?.setPosition(pos)

        return super.touchDragged(screenX, screenY, pointer)
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {

        selectedPart?.let {
            // createTiles gave every part a mask, so this lookup is expected to find one.
            val mask = masks[it]!!

            // A drop within 50 units of the mask counts as placed.
            if (mask.position().dst(it.position()) < 50f) {
                soundManager.play("shapes1-id-success")
                // The mask fades over 0.4 s and then removes itself, while the part is removed at
                // once.
                mask.addAction(Actions.sequence(
                    Actions.fadeOut(0.4f),
                    Actions.run {
                        masks[it]!!.remove()
                    }
                ))
                it.remove()
                placedNodes++
                checkSuccess()
            } else {
                soundManager.play("shapes1-id-failure")
                it.addAction(Actions.scaleTo(0.75f, 0.75f, 0.1f))
                // On a miss, the part shrinks back to tray scale and moves over 0.3 s, centred on
                // its recorded slot.
                it.addAction(Actions.moveToAligned(originalPositions[it]!!.x, originalPositions[it]!!.y, Align.center, 0.3f))
            }
        }
        // Cleared on every release, so the next drag needs a fresh touchDown.
        selectedPart = null


        return super.touchUp(screenX, screenY, pointer, button)
    }
}
