/*
 * A colouring page. A tap on the canvas flood-fills the tapped region through FloodFiller with the
 * selected pencil's colour, and the canvas texture is swapped for the result. A drawer of pencils
 * along the bottom picks the colour by tap or drag, and this shared choice (selectedPencilIndex,
 * plus colorInRow for the last pencil) drives paintAt. The screenshot button first passes a
 * parental check, then a storage-permission check, then runs an animation timeline that captures
 * the page on a worker thread and reports the result. play must run to start the music and to
 * raise a random pencil after 200 ms.
 */
package com.quavebex.bb.core.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.actors.Pencil
import com.quavebex.bb.core.utils.FloodFiller
import com.quavebex.bb.core.utils.FloodFillerFactory
import com.quavebex.bb.core.utils.cutEdges
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.core.utils.CapturerFactory

class DrawingStage(viewport: Viewport, pageNum: Int) : BBStage(viewport, pageNum) {
    /**
     * Counts touchDragged events since the last touchUp, which resets it to 0; dragging only
     * selects pencils from the fifth event on.
     */
    var drag: Int = 0
    private var focim: Music?
    private var tex: Texture? = null  //use later to dispose
    private val painter: FloodFiller
    private val canvasImage: BBActor
    private val contourOverlay: BBActor
    private val pencilHolder = Group()
    private val pencils: ArrayList<Pencil> = ArrayList<Pencil>()
    /**
     * Shared index into pencils, pencilColors and colors. It starts at 0, yet every pencil starts
     * lowered, so a first tap on pencil 0 does nothing until another pencil has been chosen.
     */
    private var selectedPencilIndex = 0
    /**
     * One entry per pencil, matching the pencilN.png textures by index; index 0 plays the rubber
     * sound, and index 17 paints with colours taken from the row instead of its own entry.
     */
    private val pencilColors =
        arrayListOf<String>(
            "#ffffff",
            "#56d72e", "#299707", "#277327",
            "#ffe128", "#ffa300", "#fd0018",
            "#c42b2b", "#aeadab", "#fdd3d3",
            "#fa99f7", "#b249e7", "#99d8f9",
            "#0b8bf7", "#1e3fe3", "#ad6a2d",
            "#2b2b2b", "#99d8f9"
        )
    private val colors: ArrayList<Color> = ArrayList<Color>()
    private val selectedColor: BBActor
    private val screenshotButton: Button
    /**
     * Durations in seconds for the drawer sliding out and back during a screenshot.
     */
    private var downTime = 1.2f
    private var upTime = 0.8f
    private val flash: BBActor
    private var flashTime = 0f
    /**
     * Colour index used by pencil 17: it starts at 1 and goes up after each fill; when it reaches
     * colors.size - 1 = 17 it wraps to 1, so it cycles through 1..16.
     */
    private var colorInRow = 0

    /**
     * Hooks called with the animation duration, so outside code can animate in step with the
     * button shrinking (scaleDown) and growing back (scaleUp).
     */
    var scaleDown: ((Float) -> Unit)? = null
    var scaleUp: ((Float) -> Unit)? = null

    init {
        painter = FloodFillerFactory.createFloodFiller("stage-1/image/drawing.png")!!

        contourOverlay = BBActor(manager.getTexture("drawing-contour.png"))
        focim = Gdx.audio.newMusic(Gdx.files.internal("shared/sound/bb_focimzene.mp3"))
        tex = painter.getTexture()
        canvasImage = BBActor(tex!!)

        this.addActor(canvasImage)
        this.addActor(contourOverlay)

        canvasImage.setSize(CANVAS_WIDTH, CANVAS_HEIGHT)
        canvasImage.setPosition(667f, CANVAS_HEIGHT / 2)

        contourOverlay.setSize(CANVAS_WIDTH, CANVAS_HEIGHT)
        contourOverlay.setPosition(667f, CANVAS_HEIGHT / 2)

        pencilHolder.setSize(972f, 130f)
        // 18 pencils at 54 wide give 972, the holder width; the holder is centred at x 667, half
        // the canvas width.
        pencilHolder.setPosition(CANVAS_WIDTH / 2, 32.5f, Align.center)
        this.createPencils()
        for (color in pencilColors) {
            colors.add(Color.valueOf(color))
        }

        //create colorSign
        val c = Pixmap(50, 50, Pixmap.Format.RGBA8888)
        val t = Texture(c)
        c.dispose()
        selectedColor = BBActor(t)
        selectedColor.setPosition(Vector2(20f, 730f))
        this.addActor(selectedColor)

        // create screenshot button
        val capImage: Texture = manager.getTexture("capture.png")
        capImage.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        val capImageTouched: Texture = manager.getTexture("capture_touched")
        capImageTouched.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        val capregion: TextureRegion = TextureRegion(capImage)
        val capDrawable: TextureRegionDrawable = TextureRegionDrawable(capregion)
        val capRegionTouched: TextureRegion = TextureRegion(capImageTouched)
        val capDrawableTouched: TextureRegionDrawable = TextureRegionDrawable(capRegionTouched)
        //capButton looks
        screenshotButton = Button(capDrawable, capDrawableTouched)
        screenshotButton.setSize(95f, 95f)
        // Screens with a height/width ratio above 0.7 count as tablets: 1536/2048 = 0.75 lifts the
        // button to y 80, while 1080/1920 = 0.5625 keeps it at 10.
        if (Gdx.graphics.height.toFloat() / Gdx.graphics.width > 0.7f) {
            //if a tablet
            screenshotButton.setPosition(
                CANVAS_WIDTH - screenshotButton.width - cutEdges().x - 15,
                80f
            )
        } else {
            screenshotButton.setPosition(
                CANVAS_WIDTH - screenshotButton.width - cutEdges().x - 15,
                10f
            )
        }
        this.addActor(screenshotButton)
        screenshotButton.setOrigin(Align.center)
        screenshotButton.setTransform(true)
        //capButton clicked
        val listener: ChangeListener =
            object : ChangeListener() {
                // Only a permitted parental result goes on to checkPermission; a refusal ends the
                // click.
                override fun changed(event: ChangeEvent, actor: Actor) {
                    showParentalControl()
                    parentalControl!!.parentalGroupFinished = { permitted ->
                        if (permitted) {

                            if (checkPermission != null) {
                                checkPermission!!.invoke()
                            }
                        }
                    }

                }
            }
        screenshotButton.addListener(listener)
        //Create screenshot effect
        val flashMap: Pixmap = Pixmap(2, 2, Pixmap.Format.RGBA8888)
        flashMap.setColor(Color.WHITE)
        flashMap.fill()
        val flashTexture: Texture = Texture(flashMap)
        flashMap.dispose()
        flash = BBActor(flashTexture)
        flash.setSize(CANVAS_WIDTH, CANVAS_HEIGHT)
        flash.setPosition(667f, CANVAS_HEIGHT / 2)
        flash.hide()
        flash.setTouchable(Touchable.disabled)
        this.addActor(flash)
        // Assigned after the listener is built, so clicks run this lambda; the capture starts only
        // in the granted callback.
        checkPermission = {
            BBGame.service.checkStoragePermission(
                { Gdx.app.log("permission", "granted")
                    captureScreenShot() },
                { Gdx.app.log("permission", "denied") }
            )
        }
    }

    /**
     * Stops the idle music, loops the drawing music at 0.35 volume, then after 200 ms raises a
     * random pencil.
     */
    override fun play() {
        super.play()
        soundManager.stopIdill()
        focim?.volume = 0.35f
        focim?.isLooping = true
        focim?.play()
        timer?.schedule(200L) {
            this.startDraw()
        }
    }

    /**
     * Timeline with the defaults: the button shrinks over 1.2 s, waits 0.6 s and grows back over
     * 0.8 s. The flash waits 1.2 s, fades in over 0.2 s and out over 0.4 s. The drawer drops to y
     * -130 over 1.2 s, then the capture thread starts, and after 0.6 s plus a 0.8 s climb popUp
     * reports the result.
     */
    internal fun captureScreenShot() {
        var moveDown: MoveToAction =
            Actions.moveToAligned(667f, -130f, Align.center, downTime)
        var moveUp: MoveToAction =
            Actions.moveToAligned(667f, 32.5f, Align.center, upTime)
        var wait: DelayAction = Actions.delay(downTime)
        flash.show()
        flash.color.a = 0f
        var fadeIn: AlphaAction = Actions.alpha(1f, 0.2f)
        var fadeOut: AlphaAction = Actions.alpha(0f, 0.4f)
        // Both locals are captured by the lambdas; join in popUp orders the worker's write before
        // the read.
        var scrCut = false
        var capture: Thread? = null
        var captureAction: RunnableAction = Actions.run {
            // Capture runs off the render thread; popUp waits for it before reading scrCut.
            capture = Thread {
                val cp = CapturerFactory.createCapturer()
                scrCut = cp!!.insertImage(painter.byteArray(), "stage-1/image/drawing-contour.png")
            }.apply { start() }
        }
        //flash time
        flashTime = 0.6f
        var flashWait: DelayAction = Actions.delay(flashTime)
        scaleDown?.invoke(downTime)
        var scaleDownCapButton: ScaleToAction = Actions.scaleTo(0f, 0f, downTime)
        var scaleUpCapButton: RunnableAction =
            Actions.run {
                screenshotButton.addAction(Actions.scaleTo(1f, 1f, upTime))
                scaleUp?.invoke(upTime)
            }
        var popUp: RunnableAction = Actions.run {
            // If the capture is still running about 1.4 s after it started, join blocks the render
            // thread until it ends.
            capture?.join()
            BBGame.service.imageSaved(scrCut)
        }
        screenshotButton.addAction(Actions.sequence(scaleDownCapButton, flashWait, scaleUpCapButton))
        flash.addAction(Actions.sequence(wait, fadeIn, fadeOut))
        pencilHolder.addAction(
            Actions.sequence(
                moveDown, captureAction,
                Actions.delay(flashTime), moveUp, popUp
            )
        )
    }

    private fun startDraw() {
        // The range leaves out index 0 and the row pencil 17, so the starting pencil is a plain
        // colour from 1 to 16.
        val index = rand(1..pencilColors.size - 2)
        animatePencil(pencils[index])
    }

    private fun createPencils() {
        var i = 0
        val len = pencilColors.size
        while (i < len) {
            // The name stores the index as text, so handlers can recover it with name.toInt();
            // pencil 3, for example, sits at x 162, lowered to y -20.
            val p = Pencil(manager.getTexture("pencil" + i + ".png"))
            p.setSize(54f, 130f)
            p.setPosition(i * 54f, -20f)
            p.setName(i.toString())
            pencils.add(p)
            this.pencilHolder.addActor(p)
            i++
        }
        this.addActor(pencilHolder)
    }

    private fun animatePencil(p: Pencil) {
        val index = p.name.toInt()
        // The early return stops repeated drag events over the same pencil from replaying the
        // sound and actions.
        if (index == selectedPencilIndex) {
            //already selected
            return
        } else {
            soundManager.play("drawing-pencil")
            for (pencil in pencils) {
                val pencilIndex = pencil.name.toInt()
                if (pencilIndex == index) {
                    //move it up
                    pencil.addAction(Actions.moveTo(pencilIndex * 54f, 0f, 0.2f))
                } else {
                    //move it down
                    pencil.addAction(Actions.moveTo(pencilIndex * 54f, -20f, 0.2f))
                }
            }
            selectedPencilIndex = index
            // Choosing pencil 17 again restarts its cycle at colour 1.
            if (selectedPencilIndex == 17) {
                //paint a row with colors by tapping on canvas
                colorInRow = 1
            }
        }
    }

    /**
     * The position is in stage coordinates; y is flipped to pixmap rows, so stage y 0 becomes row
     * 749.
     */
    private fun paintAt(position: Vector2) {
        var color: Int
        color = Color.argb8888(colors[selectedPencilIndex])
        if (selectedPencilIndex == 17) {
            color = Color.argb8888(colors[colorInRow])
        }
        val sourceColor =
            painter.colorAtPixel(position.x.toInt(), CANVAS_HEIGHT.toInt() - 1 - position.y.toInt())
        val colorInt: List<Int> = colors.map { c -> Color.argb8888(c) }
        // If the tapped region already has the target colour, nothing happens and no sound plays.
        if (sourceColor == color) {
            return
        }
        // Only pixels whose colour is in the palette get filled; any other pixel, such as a
        // contour or shading colour, is left unchanged.
        if (colorInt.contains(sourceColor)) {
            if (selectedPencilIndex == 0) {
                soundManager.play("drawing-rubber")
            } else {
                soundManager.play("drawing-color")
            }
            val newTexture =
                painter.floodFill(
                    position.x.toInt(),
                    CANVAS_HEIGHT.toInt() - 1 - position.y.toInt(), color, 0f
                )
            // The new texture is installed before the old one is disposed, so the actor never
            // points at a disposed texture.
            canvasImage.changeTexture(newTexture!!)
            tex?.dispose()
            tex = newTexture
            // The row colour advances only after a real fill, so taps that were skipped don't use
            // up a colour.
            if (selectedPencilIndex == 17 && ++colorInRow == colors.size - 1) {
                colorInRow = 1
            }
        }
    }

    override fun stop() {
        focim?.stop()
        super.stop()
    }

    /**
     * Only the textures created here are disposed; manager textures are left to the manager.
     */
    override fun dispose() {
        focim?.dispose()
        tex?.dispose()
        selectedColor.field.texture.dispose()
        flash.field.texture.dispose()
        super.dispose()
    }

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
        drag++
        if (parentalControl!!.isParentalControlOnScreeen()) {
            return super.touchDragged(screenX, screenY, pointer)
        }
        if (drag < 5) {
            return super.touchDragged(screenX, screenY, pointer)
        }
        // go through all of the drawer items and check the location of the touch.

        val vec = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // Pencils are positioned inside the holder, so the touch is converted to the holder's
        // local coordinates before hit-testing.
        val point = pencilHolder.stageToLocalCoordinates(vec)
        for (pencil in pencils) {
            if (pencil.pointInMe(point.x, point.y)) {
                animatePencil(pencil)
            }
        }
        return super.touchDragged(screenX, screenY, pointer)
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        if (parentalControl!!.isParentalControlOnScreeen()) {
            return super.touchDown(screenX, screenY, pointer, button)
        }
        val vec = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        val point = pencilHolder.stageToLocalCoordinates(Vector2(vec.x, vec.y))
        var penPressed = false
        // go through all of the drawer items and check the location of the touch.
        for (pencil in pencils) {
            if (pencil.pointInMe(point.x, point.y)) {
                penPressed = true
                animatePencil(pencil)
            }
        }
        //paint if it's not the pencils
        if (!isHomeButtonTapped(vec.x, vec.y)) {
            if (canvasImage.pointInMe(vec.x, vec.y)) {
                if (!penPressed && !pointInMe(screenshotButton, vec.x, vec.y)) {
                    paintAt(Vector2(vec.x, vec.y))
                }
            }
        }
        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        drag = 0
        return super.touchUp(screenX, screenY, pointer, button)
    }

    /**
     * The comparisons are strict, so a point exactly on an edge counts as outside.
     */
    fun pointInMe(b: Button, pointX: Float, pointY: Float): Boolean {
        return pointX > b.x && pointX < b.right &&
                pointY > b.y && pointY < b.top
    }

    companion object {
        /**
         * The stage size in world units, also used as the drawing's pixel height when flipping y
         * in paintAt.
         */
        const val CANVAS_WIDTH: Float = 1334f
        const val CANVAS_HEIGHT: Float = 750f
    }
}
