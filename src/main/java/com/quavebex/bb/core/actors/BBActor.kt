package com.quavebex.bb.core.actors

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction
import com.badlogic.gdx.utils.Align
import com.quavebex.bb.core.utils.ImageSequencer
import koma.PI
import koma.cos
import koma.end
import koma.mat
import koma.sin

/**
 * BBActor Extension to Actor (libGDX Adapted): This class adds new functionality to the standard Actor
 * class
 */

open class BBActor: Actor {
    /**
     * Region drawn each frame. While an animation runs, draw() replaces it with the current key
     * frame.
     */
    lateinit var field: TextureRegion
    var isHidden = false
        private set
    var borderWidth = 0
    lateinit var borderColor: Color
    // Made on the first bordered draw, in the border colour of that moment.
    private var borderTexture: Texture? = null
    var onSubtitle = false

    init {
        borderColor = Color.BLACK
    }
    private var sequencer: ImageSequencer? = null
    private var animation: Animation<TextureRegion>? = null
    private var animationCount = 0

    var animFinished: ((String) -> Unit)? = null
    var animationTime = 0f
    var animating = false
    var speed = 0f


    /**
     * Initialize with an empty texture region
     */
    constructor(): super() {
        field = TextureRegion()
    }

    /**
     * Initialize with texture
     *
     * @param texture: Texture
     */
    constructor(texture: Texture): super()  {
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        field = TextureRegion(texture)
        initialSetup()
    }

    constructor(texture: Texture, flipY: Boolean): super() {
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        field = TextureRegion(texture, 0, if (flipY) texture.height else 0, texture.width, if (flipY) -texture.height else texture.height)
        initialSetup()
    }

    /**
     * Initialize with texture region
     *
     * @param textureRegion: TextureRegion
     */
    constructor(textureRegion: TextureRegion): super()  {
        textureRegion.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        field = textureRegion
        initialSetup()
    }

    /**
     * Initialize with sequencer
     *
     * @param sequencer: ImageSequencer
     */
    constructor(sequencer: ImageSequencer): super() {
        field = sequencer.getTextureRegionAtPosition(0)!!
        this.sequencer = sequencer
        // Only frame 0 is fetched before returning. The rest of the preload runs on a separate
        // thread, so construction does not wait for it.
        Thread { this.sequencer!!.preLoad() }.start()
        initialSetup()
    }

    fun initialSetup() {
        height = field.regionHeight.toFloat()
        width = field.regionWidth.toFloat()
        setBounds(x, y, width, height)
        setOrigin(Align.center)
    }

    /**
     * Changes image using new sequencer
     *
     * @param sequencer: ImageSequencer
     */
    fun changeSequencer(sequencer: ImageSequencer) {
        field = sequencer.getTextureRegionAtPosition(0)!!
        this.sequencer = sequencer
        // Unlike the sequencer constructor, this preloads on the calling thread and returns only
        // when preload() is done.
        this.sequencer!!.preLoad()
        initialSetup()
    }

    /**
     * Changes actor texture
     *
     * @param texture: Texture
     */
    fun changeTexture(texture: Texture) {
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        field = TextureRegion(texture)
        initialSetup()
    }

    /**
     * Changes actor texture region
     *
     * @param textureRegion: TextureRegion
     */
    fun changeTextureRegion(textureRegion: TextureRegion) {
        textureRegion.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        field = textureRegion
        initialSetup()
    }

    /**
     * Resets sequencers and shows first
     */
    fun resetAnim() {
        if (sequencer != null) {
            field = sequencer!!.getTextureRegionAtPosition(0)!!
        }
    }


    /**
     * Hides actor (alpha to 0)
     */
    fun hide() {
        isHidden = true
        color.a = 0f
    }

    /**
     * Shows actor (alpha to 1)
     */
    fun show() {
        isHidden = false
        color.a = 1f
    }

    /**
     * Animates using sequence name
     *
     * @param sequence: String
     * @param repeatCount: Int
     */
    fun animate(sequence: String, repeatCount: Int = 0) {
        // A repeatCount of -1 means loop forever. animationCount is then left as it was, because a
        // looping animation never reports finished.
        val loop = repeatCount == -1

        if (!loop) {
            // Counts extra plays after the first. For example, repeatCount 2 plays the sequence
            // three times before stopping.
            animationCount = repeatCount
        }

        if (sequencer != null) {
            animation = sequencer!!.getAnimationBySequenceName(sequence, loop)
            animationTime = 0f
            animating = true
        } else {
            Gdx.app.error("Sequencer Error", "sequencer not found")
        }
    }

    /**
     * Stops animation if any
     */
    fun stopAnimation() {
        animating = false
        // The finished callback also fires when the animation is stopped by hand, not only when it
        // runs out.
        animationFinished()
    }

    /**
     * Colision for point detection
     *
     * @param x: Float x component of point to detect collision
     * @param y: Float y component of point to detect collision
     * @return Boolean that tells if point is in rectangle
     */
    open fun pointInMe(x: Float, y: Float): Boolean {
        if (isHidden) return false

        // Bounds are strict, so points exactly on an edge miss. The point is in parent coordinates
        // and rotation is ignored.
        return x > this.x && x < this.right &&
                y > this.y && y < this.top
    }

    /**
     * Colision for point detection with rotation
     *
     * @param x: Float x component of point to detect collision
     * @param y: Float y component of point to detect collision
     * @return Boolean that tells if point is in rotated rectangle
     */
    open fun pointInMeWithRotation(x: Float, y: Float): Boolean {
        val originX = getX(Align.center)
        val originY = getY(Align.center)
        // Negated so the point is turned back by the actor's rotation. PI / 180 converts degrees
        // to radians.
        val radRotation = -rotation * (PI / 180f)

        // A 2x2 rotation matrix; `end` separates its rows.
        val m1 = mat[cos(radRotation), -sin(radRotation) end sin(radRotation), cos(radRotation)]
        val v1 = mat[originX, originY].T
        val v2 = (m1 * v1)
        val v3 = m1 * mat[x, y].T

        // This computes center + R·(p − center), rotating the point about the actor's center. The
        // result is then tested against the unrotated box.
        return pointInMe((v1[0] - v2[0] + v3[0]).toFloat(),
                (v1[1] - v2[1] + v3[1]).toFloat())
    }

    /**
     * Colision for point detection with rotation and a subsquare
     *
     * @param x: Float x component of point to detect collision
     * @param y: Float y component of point to detect collision
     * @param subSquareSide: Float subsquareside
     * @param subSquareXFromMiddle: Float x position of subsquare
     * @param subSquareYFromMiddle: Float y position of subsquare
     * @return Boolean that tells if point is in rotated rectangle
     */
    open fun pointInMySubSquareWithRotation(x: Float, y: Float, subSquareSide: Float, subSquareXFromMiddle: Float, subSquareYFromMiddle: Float): Boolean {
        val originX = getX(Align.center)
        val originY = getY(Align.center)
        val radRotation = -rotation * (PI / 180f)

        val m1 = mat[cos(radRotation), -sin(radRotation) end sin(radRotation), cos(radRotation)]
        val v1 = mat[originX, originY].T
        val v2 = (m1 * v1)
        val v3 = m1 * mat[x, y].T

        val realX = v1[0] - v2[0] + v3[0]
        val realY = v1[1] - v2[1] + v3[1]

        if (isHidden) return false

        // The subsquare is centered on the actor's center plus the offset. For example, x=100,
        // width=200, offset 20 and side 40 give originSubX = 100+100+20−20 = 200, so it spans
        // 200..240.
        val originSubX = this.x + width/2 + subSquareXFromMiddle - subSquareSide/2
        val originSubY = this.y + height/2 + subSquareYFromMiddle - subSquareSide/2

        return realX > originSubX && realX < originSubX + subSquareSide &&
                realY > originSubY && realY < originSubY + subSquareSide
    }

    override fun remove(): Boolean {
        hide()
        // The callback is cleared before removal so it cannot fire for a detached actor.
        animFinished = null
        borderTexture?.dispose()
        borderTexture = null
        return super.remove()
    }

    /**
     * Invoked when current animation is finished
     */
    open fun animationFinished() {
        if (animFinished != null) {
            // Passes the current sequence name, or "" when it cannot be resolved.
            animFinished!!(currentSequence())
        }
    }

    /**
     * Returns animating sequence name
     *
     * @return String
     */
    fun currentSequence(): String {
        if (sequencer != null) {
            val name = sequencer!!.getSequenceNameByAnim(animation)
            if (name != null) {
                return name
            }
        }
        return ""
    }

    override fun setPosition(x: Float, y: Float) {
        // (x, y) is the center, not the bottom-left corner. The origin is re-centered so rotation
        // and scale pivot on the middle.
        super.setPosition(x, y, Align.center)
        setOrigin(Align.center)
    }

    fun setPosition(p: Vector2) {
        setPosition(p.x, p.y)
    }

    /**
     * Redraws actor
     *
     * @param batch: Batch
     * @param parentAlpha: Float
     */
    override fun draw(batch: Batch, parentAlpha: Float) {
        if (animating) {
            if (animation == null) Gdx.app.error("Animation error", "Not found")
            animation?.apply {
                // The looping flag is passed only for LOOP mode. Other modes clamp to the last
                // frame.
                field = getKeyFrame(animationTime, playMode == Animation.PlayMode.LOOP)
                if (isAnimationFinished(animationTime) && playMode != Animation.PlayMode.LOOP) {
                    // When a non-looping run ends, it restarts while repeats remain. Otherwise it
                    // stops, which fires animFinished.
                    if (animationCount > 0) {
                        animationTime = 0f
                        animationCount -= 1
                    } else {
                        stopAnimation()
                    }
                }
            }
        }

        with(batch) {
            // Alpha is multiplied by parentAlpha so fades on parent groups apply.
            setColor(this@BBActor.color.r, this@BBActor.color.g, this@BBActor.color.b, this@BBActor.color.a * parentAlpha)
            if (borderWidth != 0) {
                if (borderTexture == null) {
                    val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
                    pixmap.setColor(borderColor)
                    pixmap.fill()
                    borderTexture = Texture(pixmap)
                    pixmap.dispose()
                }
                // A 1x1 texture is stretched to the actor size plus borderWidth on each side. It
                // is drawn beneath the image with the same origin, scale and rotation.
                draw(TextureRegion(borderTexture), this@BBActor.x - borderWidth, this@BBActor.y - borderWidth, originX, originY, width + (2*borderWidth), height + (2*borderWidth), scaleX, scaleY, rotation)
            }
            draw(field, this@BBActor.x, this@BBActor.y, originX, originY, width, height, scaleX, scaleY, rotation)
            // Alpha is put back to 1 for later draws; rgb keeps this actor's tint.
            setColor(this@BBActor.color.r, this@BBActor.color.g, this@BBActor.color.b, 1f)
        }
    }

    /**
     * Changes time when animating
     *
     * @param delta: Float
     */
    override fun act(delta: Float) {
        super.act(delta)
        // Time advances even when not animating; animate() resets it to 0.
        animationTime += delta
    }

    /**
     * Sets actor speed factor to speedUp
     *
     * @param times: Float
     */
    fun speedUp(times: Float) {
        // Only MoveTo and Delay actions inside a top-level Repeat(Sequence) are changed. Durations
        // are divided by times, so 0.4s becomes 0.2s at times 2. Repeated calls compound.
        for (action in actions) {
            val repeat = action as? RepeatAction
            val sequence = repeat?.action as? SequenceAction
            sequence?.actions?.forEach {
                val moveAction = it as? MoveToAction
                moveAction?.apply {
                    duration *= 1/times
                }
                val delayAction = it as? DelayAction
                delayAction?.apply {
                    duration *= 1/times
                }
            }
        }
    }

    /**
     * Returns position as Vector2
     *
     * @return Vector2
     */
    fun position(): Vector2 {
        return Vector2(getX(Align.center), getY(Align.center))
    }

    open fun handleTouch() {}

    open fun handleDrag() {}

    fun wiggle(withScale: Float = 1f) {
        // Swings to +3.5°, back to 0, to −3.5°, back to 0, with 0.2s per step. It scales to
        // withScale over 0.2s at the same time.
        val rotate1 = Actions.rotateTo(3.5f, 0.2f)
        val rotate2 = Actions.rotateTo(0f, 0.2f)
        val rotate3 = Actions.rotateTo(-3.5f, 0.2f)

        val rotateSequence = RepeatAction()
        rotateSequence.action = Actions.sequence(rotate1, rotate2, rotate3, Actions.rotateTo(0f, 0.2f))
        // -1 repeats the sequence forever.
        rotateSequence.count = -1

        addAction(rotateSequence)
        addAction(Actions.scaleTo(withScale, withScale, 0.2f))
    }

    override fun setZIndex(index: Int): Boolean {
        // Exceptions from the superclass are logged and reported as false instead of thrown.
        return try {
            super.setZIndex(index)
        } catch (e: Exception) {
            Gdx.app.error("BBActor", "error setting zIndex", e)
            false
        }
    }

}
