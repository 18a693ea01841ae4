/*
 * Runs a coloring stage: a FloodFiller holds the base picture of the chosen drawing, a contour
 * image is laid over it, and a row of eighteen pencils along the bottom chooses the fill color.
 * changeDrawingImage must run before painting; it builds the filler, canvas and overlay, clears
 * the selection and a second later raises a random pencil. A touch on a pencil selects it, and a
 * touch elsewhere on the canvas flood-fills that region through paintAt, which swaps the canvas
 * texture for the filled result. The screenshot button goes through parental control and a
 * storage-permission check before captureScreenShot hides the controls, flashes the screen and
 * saves the painted image on a worker thread.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveToAligned
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.actors.Pencil
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.CapturerFactory
import com.quavebex.bb.core.utils.FloodFiller
import com.quavebex.bb.core.utils.FloodFillerFactory
import com.quavebex.bb.core.utils.ParentalControl
import com.quavebex.bb.core.utils.cutEdges
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType

@Suppress("UNREACHABLE_CODE")
class Drawing(viewport: Viewport, game: Games, screenType: ScreenType) : PlayStage(viewport, game, screenType) {

    /**
     * Init blocks and property initializers run in textual order, so this runs first and
     * parentalControl exists when the later init block wires the screenshot button to it.
     */
    init {
        parentalControl = ParentalControl(Games.assets, Games.language, true)
        addActor(parentalControl!!.parentalControlGroup)
    }

        companion object {
            /**
             * Canvas size in stage units; paintAt turns stage y into pixel rows with 749, which is
             * CANVAS_HEIGHT minus one, so a touch point is used directly as a canvas pixel.
             */
            const val CANVAS_WIDTH = 1334f
            const val CANVAS_HEIGHT = 750f
        }

        private var canvasImage: BBActor? = null
        private var tex: Texture? = null
        private var painter: FloodFiller? = null
        private var contourOverlay: BBActor? = null
        /**
         * Seconds the controls take to slide away and to come back during captureScreenShot.
         */
        private var downTime = 1.2f
        private var upTime = 0.8f
        /**
         * Asset path of the current contour image, handed to the image capturer together with the
         * painted pixels.
         */
        private var overlayPath = ""

        private var pencilHolder = Group()
        private var pencils = ArrayList<Pencil>()
        /**
         * Index into pencils, pencilColors and colors of the raised pencil; -1 means none, and
         * then touchDown does not paint.
         */
        private var selectedPencilIndex = -1

        /**
         * Order matters: index 0 is the rubber and 17 the rainbow pencil, and the atlas region
         * pencilN, the pencil name and colors[N] all rely on the same position.
         */
        private val pencilColors = arrayListOf(
            "#ffffff", // RUBBER (white)
            "#56d72e", // g-1
            "#299707", // g-2
            "#277327", // g-3
            "#ffe128", // y-1
            "#ffa300", // y-2
            "#fd0018", // r-1
            "#c42b2b", // r-2
            "#aeadab", // gray
            "#fdd3d3", // r-3
            "#fa99f7", // p-1
            "#b249e7", // p-2
            "#99d8f9", // lb-1
            "#0b8bf7", // lb-2
            "#1e3fe3", // b-1
            "#ad6a2d", // br-1
            "#2b2b2b", // black
            "#99d8f9"  // w-1
        )

        /**
         * Parsed from pencilColors in the same order; paintAt also uses it as the set of colors a
         * region must already have before it can be filled.
         */
        private val colors = ArrayList<Color>()
        /**
         * Next palette index the rainbow pencil will paint, cycling through 1 to 16.
         */
        private var colorInRow = 0
        private lateinit var selectedColor: BBActor
        /**
         * Counts drag events since the last touchUp; touchDragged ignores the first four so the
         * small slide of a tap does not switch pencils.
         */
        private var drag = 0
        private lateinit var screenshotButton: Button
        /**
         * Pause in seconds between hiding and showing the controls in captureScreenShot; set there
         * before it is used.
         */
        private var flashTime = 0f
        private lateinit var flash: BBActor

        override fun draw() {
            super.draw()
            try {
                // Later-added actors stack above earlier ones, and changeDrawingImage adds the
                // canvas and contour after the pencils and button, so the order is forced every
                // frame: pencils above the picture, button above pencils, parental control on top
                // only while it is shown.
                pencilHolder.zIndex = 500
                screenshotButton.zIndex = 600
                if (parentalControl!!.isParentalControlOnScreeen())  parentalControl?.parentalControlGroup?.zIndex = 999
                else                                               parentalControl?.parentalControlGroup?.zIndex = 0
            } catch (e: Exception) {
                Gdx.app.error("Drawing", "error setting zIndex", e)
            }
        }


        /**
         * Only 1, 2 and 3 are accepted; any other number leaves the current picture as it is.
         */
        fun changeDrawingImage(num : Int){
            if(num in arrayListOf(1,2,3)) {
                canvasImage?.remove()
                contourOverlay?.remove()

                // The base image holds the fillable regions; the contour is a separate actor above
                // the canvas, so its lines stay on top of whatever is filled.
                painter = FloodFillerFactory.createFloodFiller("${Games.season.value}/image/${Games.season.value}-drawing${num}-base.png")!!
                contourOverlay = BBActor(Games.assets.getTexture("${Games.season.value}-drawing${num}-contour.png"))
                overlayPath = "${Games.season.value}/image/${Games.season.value}-drawing${num}-contour.png"

                // The previous canvas texture is disposed before the filler's texture takes its
                // place.
                tex?.dispose()
                tex = painter?.getTexture()
                canvasImage = BBActor(tex!!)

                canvasImage!!.setSize(CANVAS_WIDTH, CANVAS_HEIGHT)
                canvasImage!!.setPosition(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2)
                contourOverlay!!.setSize(CANVAS_WIDTH, CANVAS_HEIGHT)
                contourOverlay!!.setPosition(CANVAS_WIDTH / 2, CANVAS_HEIGHT / 2)

                addActor(canvasImage!!)
                addActor(contourOverlay!!)
                // Lowers every pencil at once and clears the selection; when nothing was selected
                // it returns early and changes nothing.
                animatePencil(null, false)
                // After a second one ordinary pencil is raised so painting can start straight
                // away.
                timer?.schedule(1000){
                    startDraw()
                }
            }
        }


        private fun startDraw(){
            // Runs only once every pencil exists. With 18 colors the range is 1..16, which leaves
            // out the rubber at 0 and the rainbow at 17.
            if(pencilColors.size == pencils.size) {
                val random = rand(1..pencilColors.size-2)
                animatePencil(pencils[random])
            }
        }


        private fun createPencils() {

            var arrayIndex = 0
            for(x in pencilColors.indices) {



                val pencil = Pencil()
                pencil.changeTextureRegion(Games.assets.getTextureRegionFromAtlas("drawing-pencilset", "pencil$arrayIndex"))
                pencil.setSize(54f, 130f)
                // Pencils sit 54 units apart in the holder and start lowered at y -20; the
                // selected one rises to 0.
                pencil.setPosition(54f * arrayIndex, -20f)
                // The name carries the index so animatePencil can recover it with toInt.
                pencil.name = arrayIndex.toString()

                pencils.add(pencil)
                pencilHolder.addActor(pencil)

                arrayIndex++
            }
            addActor(pencilHolder)
        }

        private fun animatePencil(pencil: Pencil?, withAnim: Boolean = true) {
            // A null pencil maps to -1, which lowers all pencils and deselects.
            val newSelectedIndex = pencil?.name?.toInt() ?: -1
            if (newSelectedIndex == selectedPencilIndex) return // clicked the same pencil
            if (withAnim) soundManager.play("drawing-pencil")
            // Both animated cases take 0.2 seconds; without animation the moves complete at once.
            val duration = when {
                newSelectedIndex == 0 && withAnim -> .2f // rubber
                newSelectedIndex != 0 && withAnim -> .2f // pencil
                else -> 0f
            }
            for (i in pencils) {
                val index = i.name.toInt()
                if (index == newSelectedIndex) {
                    i.addAction(moveTo(54 * index.toFloat(), 0f, duration))
                } else {
                    i.addAction(moveTo(54 * index.toFloat(), -20f, duration))
                }
            }
            selectedPencilIndex = newSelectedIndex

            // Choosing the rainbow restarts its cycle at palette index 1.
            if (selectedPencilIndex == 17) { // rainbow
                colorInRow = 1
            }
        }

        private fun paintAt(floatCoords: Vector2) {
            // Colors are compared as ARGB8888 ints, the form that colorAtPixel results are matched
            // against below.
            var color = Color.argb8888(colors[selectedPencilIndex])
            if (selectedPencilIndex == 17) {
                color = Color.argb8888(colors[colorInRow])
            }
            val coords = floatCoords
            // Stage y grows upward while pixel rows grow downward, so y 0 maps to row 749 and y
            // 749 to row 0.
            val currentColor = painter?.colorAtPixel(coords.x.toInt(), 749 - coords.y.toInt())
            val argbColors = colors.map { Color.argb8888(it) }
            // Read as (same color) or (not a palette color): nothing is filled when the region
            // already has the chosen color, or when the touched pixel's color is not in the
            // palette, which includes a null result when there is no painter.
            if (currentColor != null && currentColor == color || !argbColors.contains(currentColor)) return

            if (selectedPencilIndex==0) soundManager.play("drawing-rubber")
            else soundManager.play("drawing-color")
            val pixmap = painter?.floodFill(coords.x.toInt(), 749 - coords.y.toInt(), color, 0f)
            // The filled result becomes the canvas texture first and only then is the old texture
            // disposed, so the canvas is not left pointing at a disposed texture.
            canvasImage?.changeTexture(pixmap!!)
            tex?.dispose()
            tex = pixmap
            // Each rainbow fill advances the color; after painting with 16, colorInRow becomes 17,
            // which equals colors.size - 1 and wraps to 1, so the rainbow never paints index 17
            // itself.
            if (selectedPencilIndex == 17) {
                colorInRow++
                if (colorInRow == colors.size-1) { // loop
                    colorInRow = 1
                }
            }
        }

        override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
            drag++
            if (parentalControl != null && parentalControl!!.isParentalControlOnScreeen()) {
                return super.touchDragged(screenX, screenY, pointer)
            }
            // Dragging only selects pencils; painting happens on touchDown alone.
            if (drag < 5) return super.touchDragged(screenX, screenY, pointer)
            val position = Vector2(screenX.toFloat(), screenY.toFloat())
            val stageCoords = screenToStageCoordinates(position)
            val localCoord = pencilHolder.stageToLocalCoordinates(stageCoords)
            // check if a pencil is clicked
            for (i in pencils) {
                if (i.pointInMe(localCoord.x, localCoord.y)) {
                    animatePencil(i)
                }
            }
            return super.touchDragged(screenX, screenY, pointer)
        }

        /**
         * Set in the init block to the permission request that leads to captureScreenShot; cleared
         * in dispose.
         */
        var checkPermission: (() -> Unit)? = null

        override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
            if (parentalControl != null && parentalControl!!.isParentalControlOnScreeen()) {
                return super.touchDown(screenX, screenY, pointer, button)
            }
            val position = Vector2(screenX.toFloat(), screenY.toFloat())
            val stageCoords = screenToStageCoordinates(position)
            // A copy is passed because stageToLocalCoordinates overwrites its argument, and
            // stageCoords is still needed for the canvas and button hit tests.
            val localCoord = pencilHolder.stageToLocalCoordinates(Vector2(stageCoords.x, stageCoords.y))
            var pencilClicked = false
            // check if a pencil is clicked
            for (i in pencils) {
                if (i.pointInMe(localCoord.x, localCoord.y)) {
                    animatePencil(i)
                    pencilClicked = true
                }
            }
            // A pencil raised by this same touch does not paint, and touches on the close, helper
            // or screenshot button or off the canvas are ignored. canvasImage must exist by then,
            // which changeDrawingImage provides.
            if (selectedPencilIndex!=-1) {
                if (!close.pointInMe(stageCoords.x, stageCoords.y) &&
                    !helper.pointInMe(stageCoords.x, stageCoords.y) &&
                    canvasImage!!.pointInMe(stageCoords.x, stageCoords.y) &&
                    !pencilClicked &&
                    !screenshotButton.pointInMe(stageCoords.x, stageCoords.y)
                ) paintAt(Vector2(stageCoords.x * 1f, stageCoords.y * 1f))
            }

            return super.touchDown(screenX, screenY, pointer, button)
        }

        internal fun captureScreenShot(){
            // Timeline: pencils sink and buttons shrink over 1.2 s; the flash waits those 1.2 s,
            // fades in over 0.2 s and out over 0.4 s, ending at 1.8 s, the same moment the 0.6 s
            // pencil delay ends and the timer starts regrowing the buttons after 1800 ms.
            val hideAction = moveToAligned(667f, -130f, Align.center, downTime)
            val showAction = moveToAligned(667f, 32.5f, Align.center, upTime)
            val delay = Actions.delay(downTime)
            flash.show()
            flash.color.a = 0f
            val flashShow = alpha(1f, .2f)
            val flashHide = alpha(0f, .4f)
            var success = false
            var saver: Thread? = null
            // The image is saved on a separate thread so the flash and the pencils' return do not
            // wait for it; the report waits for the save to finish.
            val saveImage = Actions.run {
                saver = Thread {
                    val capturer = CapturerFactory.createCapturer()!!
                    // The saved pixels are the filler's painted image, not a read of the screen;
                    // the contour path travels alongside them.
                    val imageBytes = painter?.byteArray()
                    // success is written on the worker and read only after join, which makes the
                    // write visible to the render thread.
                    success = capturer.insertImage(imageBytes!!, overlayPath)
                }.apply { start() }
            }
            flashTime = .6f // show flash (delay)
            val flashDelay = Actions.delay(flashTime)
            val notifyImageSaved = Actions.run {
                saver?.join()
                Games.service.imageSaved(success)
            }

            screenshotButton.addAction(Actions.scaleTo(0f, 0f, downTime))
            helper.addAction(Actions.scaleTo(0f, 0f, downTime))
            close.addAction(Actions.scaleTo(0f, 0f, downTime))
            timer?.schedule(((downTime + flashTime)*1000).toLong()){
                    screenshotButton.addAction(Actions.scaleTo(1f, 1f, upTime))
                    helper.addAction(Actions.scaleTo(1f, 1f, upTime))
                    close.addAction(Actions.scaleTo(1f, 1f, upTime))
                }

            flash.addAction(Actions.sequence(delay, flashShow, flashHide))
            // saveImage runs after hideAction, so the worker starts only once the pencils are off
            // screen, and notifyImageSaved runs after showAction.
            pencilHolder.addAction(Actions.sequence(hideAction, saveImage, flashDelay, showAction, notifyImageSaved))
        }


        override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
            // Resets the drag counter so the next gesture again needs five drag events before
            // pencils react.
            drag = 0
            return super.touchUp(screenX, screenY, pointer, button)
        }

        fun Button.pointInMe(x : Float, y : Float): Boolean{
            // Strict bounds in the button's parent coordinates, so edges do not count; callers
            // pass stage coordinates, which match only for actors placed directly on the stage.
            return x > this.x && x < this.right && y > this.y && y < this.top
        }

        override fun dispose(){
            // Disposes only textures this stage created itself: the current canvas, the swatch and
            // the flash; clearing checkPermission drops the lambda that refers back to this stage.
            checkPermission = null
            tex?.dispose()
            selectedColor.field.texture.dispose()
            flash.field.texture.dispose()
            super.dispose()
        }


        init
        {
            // create pencil group
            pencilHolder.setSize(972f, 130f)//54*18=972
            // 667 is half of CANVAS_WIDTH, so the 972-wide row is centred horizontally;
            // captureScreenShot returns it to this same point.
            pencilHolder.setPosition(667f, 32.5f, Align.center)
            createPencils()

            // create color array
            for (i in pencilColors) colors.add(Color.valueOf(i))

            // create color rect in top left corner
            val swatch = Pixmap(50, 50, Pixmap.Format.RGBA8888)
            selectedColor = BBActor(Texture(swatch))
            // The texture holds its own copy of the pixels once created, so the pixmap can be
            // disposed at once.
            swatch.dispose()
            selectedColor.setPosition(Vector2(20f, 730f))
            addActor(selectedColor)


            val screenshotAtlasId = "drawing-capture"
            val normalTex = Games.assets.getTexture("$screenshotAtlasId.png")
            normalTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            val touchedTex = Games.assets.getTexture("${screenshotAtlasId}_touched")
            touchedTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

            val screenshotRegion = TextureRegionDrawable(TextureRegion(normalTex))
            val screenshotTouchedRegion = TextureRegionDrawable(TextureRegion(touchedTex))
            screenshotButton = Button(screenshotRegion, screenshotTouchedRegion)
            screenshotButton.setSize(95f, 95f)

            // Screens taller than 0.7 of their width, such as 4:3 at 0.75, place the button at y
            // 80; wider ones such as 16:9 at about 0.56 use y 10.
            if (Gdx.graphics.height.toFloat()/Gdx.graphics.width > 0.7f) {
                // Keeps the button 15 units inside the right canvas edge after the cutEdges().x
                // offset: 1334 - 95 - 15 = 1224 before that offset is taken off.
                screenshotButton.setPosition(CANVAS_WIDTH - screenshotButton.width - cutEdges().x - 15f, 80f)
            }
            else {
                screenshotButton.setPosition(CANVAS_WIDTH - screenshotButton.width - cutEdges().x - 15f, 10f)
            }

            addActor(screenshotButton)

            // A centred origin and transform are needed for the scaleTo actions in
            // captureScreenShot to shrink the button about its middle.
            screenshotButton.setOrigin(Align.center)
            screenshotButton.isTransform = true
            screenshotButton.addListener(object: ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // The tap only opens parental control; the screenshot path continues only when
                    // its callback reports success.
                    parentalControl?.showParentalControlGroup()
                    parentalControl!!.parentalGroupFinished = { success ->
                        if (success) {
                            checkPermission?.invoke()
                        }
                    }
                }
            })

            // A 2x2 white texture stretched over the canvas is enough for a plain white flash.
            val px = Pixmap(2, 2, Pixmap.Format.RGBA8888)
            px.setColor(Color.WHITE)
            px.fill()
            flash = BBActor(Texture(px))
            px.dispose()
            flash.setSize(CANVAS_WIDTH, CANVAS_HEIGHT)
            flash.setPosition(CANVAS_WIDTH / 2, CANVAS_HEIGHT/ 2)
            flash.hide()
            // Disabled so the fading flash does not catch touches meant for the canvas.
            flash.touchable = Touchable.disabled
            addActor(flash)

            // A denied permission only logs, and no capture happens.
            checkPermission = {
                Games.service.checkStoragePermission(
                    {
                        Gdx.app.log("permission", "granted")
                        captureScreenShot()
                    },
                    {
                        Gdx.app.log("permission", "denied")
                    }
                )
            }
        }
}
