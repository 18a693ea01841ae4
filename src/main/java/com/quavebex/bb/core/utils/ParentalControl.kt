/*
 * Builds a full-screen parental check panel: a prompt, a close button, three item images and a
 * circle that grows while an item is held. The panel stays in its group, and its alpha (0 hidden,
 * 1 shown) marks whether it is on screen. showParentalControlGroup picks a random item type and
 * three distinct dot counts, asks for the fewest or the most, and records which image is right in
 * chosenElementIndex. Holding an image for two seconds calls hideParentalControlGroup with that
 * image's index, which hides the panel, reports whether the answer matched, then calls
 * finishedAndShowMain. Closing reports -1, which never matches.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import com.badlogic.gdx.utils.Timer
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.Language
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.asset.BBTextureManager
import com.quavebex.bb.core.stages.schedule

/**
 * When isGame is false, a home button image is placed near the top-right corner; no listener is
 * attached to it here.
 */
class ParentalControl(private val source: BBTextureManager, private val language: Language, isGame: Boolean = false) {

    /**
     * Index in pcImages of the right answer, set on each show; it is 0 until the first show.
     */
    private var chosenElementIndex = 0

    /**
     * Called on every hide, after parentalGroupFinished.
     */
    var finishedAndShowMain: (() -> Unit)? = null

    var parentalGroupFinished: ((answerWasRight: Boolean) -> Unit)? = null

    /**
     * Only one hold can be pending, because each touchDown and touchUp cancels the previous task.
     */
    private var parentalTimerTask: Timer.Task? = null

    var parentalControlGroup = Group()

    private val parentalTimer = Timer()

    /**
     * Holds the three item images from left to right; each image's name is its index in this list.
     */
    private val pcImages = arrayListOf<Image>()

    private lateinit var parentalLabel: Label

    private lateinit var circle: BBActor

    init {
        parentalControlGroup.setSize(1334f, 750f)

        if (!isGame) {
            val homeBTexture: Texture = BBGame.assets.getTexture("btn_home.png")
            homeBTexture.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear)
            val mHomeButton = Image(homeBTexture)
            // Right edge minus the button width, cutEdges().x and a 20 margin.
            mHomeButton.x = 1334f - homeBTexture.width - cutEdges().x - 20
            mHomeButton.y = 750f - homeBTexture.height - 20
            parentalControlGroup.addActor(mHomeButton)
        }

        // A radius-1 pixmap is stretched over the whole 1334x750 group at half alpha to dim what
        // lies behind the panel.
        val parentalControlBackgroundShadowPixmap = createRoundedRectangle(860, 600, 1, Color.BLACK)
        val parentalControlBackgroundShadowTexture = Texture(parentalControlBackgroundShadowPixmap)
        // The Texture keeps its own copy of the pixels, so the Pixmap can be freed now; the
        // Texture is freed in dispose.
        parentalControlBackgroundShadowPixmap.dispose()
        val parentalControlBackgroundShadow = BBActor(parentalControlBackgroundShadowTexture)
        parentalControlBackgroundShadow.setSize(1334f, 750f)
        parentalControlBackgroundShadow.setPosition(667f, 375f)
        parentalControlBackgroundShadow.color.a = .5f

        val parentalControlBackgroundPixmap = createRoundedRectangle(860, 600, 20, Color().set(Color.valueOf("f6f3db")))
        val parentalControlBackgroundTexture = Texture(parentalControlBackgroundPixmap)
        parentalControlBackgroundPixmap.dispose()
        val parentalControlBackground = BBActor(parentalControlBackgroundTexture)
        parentalControlBackground.setSize(860f, 600f)
        parentalControlBackground.setPosition(667f, 375f)
        parentalControlBackground.color.a = 1f

        // Only the top two corners are rounded, because the header sits on the panel's top edge.
        val parentalLabelPixmap = createRoundedRectangle(860, 114, 20, 20, 0, 0, Color().set(Color.valueOf("fa99f7")))
        val parentalLabelTexture = Texture(parentalLabelPixmap)
        parentalLabelPixmap.dispose()
        val parentalLabelBg = BBActor(parentalLabelTexture)
        parentalLabelBg.setSize(860f, 114f)
        parentalLabelBg.setPosition(667f, 618f)
        parentalLabelBg.color.a = 1f

        val generator = FreeTypeFontGenerator(Gdx.files.internal("bitmapfont/Atma-SemiBold.ttf"))
        // This static setting applies to every FreeTypeFontGenerator, not only this one.
        FreeTypeFontGenerator.setMaxTextureSize(FreeTypeFontGenerator.NO_MAXIMUM)
        val templateParameter = FreeTypeFontGenerator.FreeTypeFontParameter()
        templateParameter.size = 32
        templateParameter.color = Color.WHITE
        // Adds accented letters that the default character set lacks, so the Hungarian prompt can
        // render.
        templateParameter.characters = templateParameter.characters + "úűőí"
        val labelFont = generator.generateFont(templateParameter)
        generator.dispose()

        val labelStyle = Label.LabelStyle()
        labelStyle.font = labelFont
        parentalLabel = Label(if (language.value == "hu") "Tartsd az ujjad a legkevesebb pöttyel rendelkező elemen két másodpercig!" else "Hold your finger on the item with the least dots for two seconds!", labelStyle)
        parentalLabel.setSize(782f, 100f)
        parentalLabel.setPosition(250f, 575f)
        parentalLabel.setAlignment(Align.center)
        parentalLabel.wrap = true
        parentalLabel.color.a = 1f

        val closeTexture = source.getTextureRegionFromAtlas("parental", "pc-close")
        val closeActor = Image(closeTexture)
        closeActor.setSize(60f, 60f)
        closeActor.setPosition(1019f, 588f)
        closeActor.setScaling(Scaling.fit)
        // touchDown must return true, or touchUp is never delivered; hiding with the default -1
        // reports a wrong answer.
        closeActor.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                return true
            }
            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                hideParentalControlGroup()
            }
        })

        // A 600x600 square with a corner radius of 300 is a full disc.
        val pcCirclePixmap = createRoundedRectangle(600, 600, 300, Color().set(Color.valueOf("b456b1")))
        val pcCircleTexture = Texture(pcCirclePixmap)
        pcCirclePixmap.dispose()
        circle = BBActor(pcCircleTexture)
        // Zero size hides the indicator until an item is pressed.
        circle.setSize(0f, 0f)

        for (balloonIndex in 0 until 3) {
            val balloonTexture = source.getTextureRegionFromAtlas("parental", "pc-balloon6")
            val balloon = Image(balloonTexture)
            balloon.setSize(225f, 445f)
            // The x values are 267, 552 and 837 for indices 0, 1 and 2.
            balloon.setPosition(balloonIndex * 285f + 267f, 105f)
            balloon.setScaling(Scaling.fit)
            balloon.setAlign(Align.center)
            // The timer reads the index back from this name.
            balloon.name = balloonIndex.toString()

            pcImages.add(balloon)
            balloon.addListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    circle.clearActions()
                    // Cancels a hold that is still pending on another finger or item.
                    parentalTimerTask?.cancel()
                    // Holding the item for two seconds picks it as the answer
                    parentalTimerTask = parentalTimer.schedule(2000) {
                        hideParentalControlGroup(balloon.name.toInt())
                    }

                    // The circle grows from the item's center while it is held
                    circle.setSize(0f, 0f)
                    circle.setPosition(balloon.x + balloon.width / 2, balloon.y + balloon.height / 2)
                    // The circle grows to the item's width plus 30 (225 + 30 = 255) over the same
                    // two seconds as the timer; height also uses the width, so the shape stays
                    // round.
                    circle.addAction(Actions.sizeTo(balloon.width + 30, balloon.width + 30, 2f))
                    // Moving by half the growth (-127.5 on each axis) keeps the growing circle
                    // centred on the item.
                    circle.addAction(Actions.moveBy((-(balloon.width + 30)/2), (-(balloon.width + 30)/2), 2f))
                    return true
                }
                override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                    // Releasing before two seconds cancels the answer and resets the indicator.
                    parentalTimerTask?.cancel()
                    circle.clearActions()
                    circle.setSize(0f, 0f)
                    circle.setPosition(balloon.x + balloon.width / 2, balloon.y + balloon.height / 2)
                }
            })
        }

        // The order in which actors are added is the order they are drawn, so the circle appears
        // behind the item images.
        parentalControlGroup.apply {
            addActor(parentalControlBackgroundShadow)
            addActor(parentalControlBackground)
            addActor(parentalLabelBg)
            addActor(parentalLabel)
            addActor(closeActor)
            addActor(circle)
            for (image in pcImages) {
                addActor(image)
            }
            // The panel starts hidden.
            color.a = 0f
        }

    }

    fun showParentalControlGroup() {
        changeTexturesAndLabel()
        // toFront draws the panel above its siblings and lets it receive touches first.
        parentalControlGroup.toFront()
        parentalControlGroup.color.a = 1f
    }

    fun hideParentalControlGroup(solutionIndex: Int = -1) {
        parentalControlGroup.toBack()
        parentalControlGroup.color.a = 0f

        // Reports the result first, then asks for the main view.
        parentalGroupFinished?.invoke(parentAnswerWasRight(solutionIndex))
        finishedAndShowMain?.invoke()
    }

    fun dispose() {
        parentalControlGroup.remove()
        // Stopping the timer keeps a pending hold from firing after disposal.
        parentalTimer.stop()
        // The panel's BBActors draw the textures made in init; the label's font is generated.
        parentalControlGroup.children.filterIsInstance<BBActor>().forEach { it.field.texture.dispose() }
        parentalLabel.style.font.dispose()
    }

    private fun parentAnswerWasRight(chosenIndex: Int): Boolean {
        // Any index outside 0..2, such as -1, gives false.
        return chosenElementIndex == chosenIndex
    }

    fun isParentalControlOnScreeen(): Boolean {
        // Only an alpha of exactly 1f counts as shown; show and hide set the alpha to exactly 1 or
        // 0.
        return parentalControlGroup.color.a == 1f
    }

    private fun changeTexturesAndLabel() {
        val selectedType = ParentalControlTypes.randomType()
        var number = 0

        // Three distinct dot counts between 1 and 7
        val list = ArrayList<Int>()
        // Draws again whenever a number repeats; this ends because 1..7 holds more than three
        // values.
        while (list.size != 3) {
            val randomNumber = rand(1..7)
            if (!list.contains(randomNumber)) {
                list.add(randomNumber)
            }
        }
        // 0 asks for the fewest dots, 1 for the most.
        val lowerOrHigher = rand(0..1)
        if (lowerOrHigher == 0) {
            // For example, with list [5, 2, 7] and 0 drawn, number is 2, and the loop below sets
            // chosenElementIndex to 1.
            number = list.min()
            parentalLabel.setText(if (language.value == "hu") "Tartsd az ujjad a legkevesebb pöttyel rendelkező elemen két másodpercig!" else "Hold your finger on the item with the least dots for two seconds!")
        } else {
            number = list.max()
            parentalLabel.setText(if (language.value == "hu") "Tartsd az ujjad a legtöbb pöttyel rendelkező elemen két másodpercig!" else "Hold your finger on the item with the most dots for two seconds!")
        }

        list.forEachIndexed {
                index, i ->
            Gdx.app.log("Debug", "pc-${selectedType.value}$i.png")
            // The atlas region is named from the type value and the dot count, for example
            // "pc-mug3".
            val texture = source.getTextureRegionFromAtlas("parental", "pc-${selectedType.value}$i")
            pcImages[index].drawable = SpriteDrawable(Sprite(texture))
            // The counts are distinct, so exactly one index matches.
            if (i == number) {
                chosenElementIndex = index
            }
        }


    }

    private fun createRoundedRectangle(width: Int, height: Int, cornerRadius: Int, color: Color): Pixmap {
        return createRoundedRectangle(width, height, cornerRadius, cornerRadius, cornerRadius, cornerRadius, color)
    }

    /**
     * Draws a filled circle at each corner, then fills each quadrant with two rectangles that
     * leave out only that quadrant's corner square. The radii are assumed to be at most half the
     * width and height.
     */
    private fun createRoundedRectangle(width: Int, height: Int, cornerRadiusTopLeft: Int, cornerRadiusTopRight: Int, cornerRadiusBottomRight: Int, cornerRadiusBottomLeft: Int, color: Color): Pixmap {
        val pixmap = Pixmap(width, height, Pixmap.Format.RGBA8888)
        pixmap.setColor(color)
        pixmap.fillCircle(cornerRadiusTopLeft, cornerRadiusTopLeft, cornerRadiusTopLeft)
        pixmap.fillCircle(width - cornerRadiusTopRight, cornerRadiusTopRight, cornerRadiusTopRight)
        pixmap.fillCircle(cornerRadiusBottomLeft, height - cornerRadiusBottomLeft, cornerRadiusBottomLeft)
        pixmap.fillCircle(width - cornerRadiusBottomRight, height - cornerRadiusBottomRight, cornerRadiusBottomRight)

        val w = width / 2
        val h = height / 2

        // Top-left quadrant, for 860x600 with r = 20 (w = 430, h = 300): fillRectangle(20, 0, 410,
        // 300) leaves out the left column, and fillRectangle(0, 20, 430, 280) leaves out the top
        // row.
        pixmap.fillRectangle(cornerRadiusTopLeft, 0, w - cornerRadiusTopLeft, h)
        pixmap.fillRectangle(0, cornerRadiusTopLeft, w, h - cornerRadiusTopLeft)

        // The right quadrants start at w and stop r short of the right edge, where the corner
        // circle fills in.
        pixmap.fillRectangle(w, 0, w - cornerRadiusTopRight, h)
        pixmap.fillRectangle(w, cornerRadiusTopRight, w, h - cornerRadiusTopRight)

        pixmap.fillRectangle(cornerRadiusBottomLeft, h, w - cornerRadiusBottomLeft, h)
        pixmap.fillRectangle(0, h, w, h - cornerRadiusBottomLeft)

        // Bottom-right quadrant, built the same way as the others.
        pixmap.fillRectangle(w, h, w - cornerRadiusBottomRight, h)
        pixmap.fillRectangle(w, h, w, h - cornerRadiusBottomRight)

        return pixmap
    }
}
