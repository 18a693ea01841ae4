/*
 * Runs a color-by-sample game in which the player picks a color button and taps a white area of
 * the canvas, which the painter flood-fills into a new texture that replaces the canvas texture.
 * After each fill, every remaining pattern marker samples the pixel under it. A match with the
 * marker's own color removes the marker, while any other color is scheduled to be reset to white.
 * The painter, canvasImage and tex share the current texture, so each new texture is set on the
 * actor before the old one is disposed. Once no patterns remain, the game end is scheduled.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.asset.BBSoundManager
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.FloodFiller
import com.quavebex.bb.core.utils.FloodFillerFactory
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.actors.Pattern
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType
import com.quavebex.bb.games.utils.parseCoordinates

class ColoringBySample(viewport: Viewport, game: Games, screenType:ScreenType): PlayStage(viewport,game,screenType) {

    /**
     * Holds the image that fills work on and is replaced with a fresh copy of the base image on
     * every restart.
     */
    private lateinit var painter : FloodFiller
    private  lateinit var contourOverlay : BBActor
    private  lateinit var buttons : ArrayList<BBActor>
    /**
     * Holds a button name such as "btn-3" and stays empty until the first button tap, so paintAt
     * does nothing before then.
     */
    private lateinit var selectedButton : String
    private lateinit var  sampleColors : HashMap<String, String>
    private lateinit var patterns : ArrayList<Pattern>
    /**
     * Holds the texture that canvasImage currently shows, kept so it can be disposed once a newer
     * one is set.
     */
    private var tex: Texture?
    private lateinit var canvasImage : BBActor

    init {
        painter = FloodFillerFactory.createFloodFiller("${Games.season.value}/image/${Games.season.value}-cbs-base.png")!!
        contourOverlay =  BBActor(Games.assets.getTexture("${Games.season.value}-cbs-contour.png"))
        buttons = arrayListOf()
        selectedButton = ""
        sampleColors = hashMapOf()
        patterns = arrayListOf()
        tex = painter.getTexture()
        canvasImage = BBActor(tex!!)
        addActor(canvasImage)
        addActor(contourOverlay)
        canvasImage.setSize(CANVAS_WIDTH,CANVAS_HEIGHT)
        canvasImage.setPosition(CANVAS_WIDTH/2.0f,CANVAS_HEIGHT/2.0f)
        contourOverlay.setSize(CANVAS_WIDTH,CANVAS_HEIGHT)
        contourOverlay.setPosition(CANVAS_WIDTH/2.0f,CANVAS_HEIGHT/2.0f)
        // Removing and re-adding the background moves it to the end of the actor list, so it is
        // drawn above the canvas and the contour.
        backgroundImage.remove()
        addActor(backgroundImage)
        // Maps button names to hex fill colors; Winter has six entries because makeButtons creates
        // only six buttons for it.
        sampleColors = when (Games.season){
            Season.Spring -> hashMapOf(
                Pair("btn-0","ff9934"),
                Pair("btn-1","c21fc0"),
                Pair("btn-2","fcbcf0"),
                Pair("btn-3","ff3300"),
                Pair("btn-4","007d00"),
                Pair("btn-5","59d273"),
                Pair("btn-6","ffcc66")
            )
            Season.Summer -> hashMapOf(
                Pair("btn-0","ff9934"),
                Pair("btn-1","c21fc0"),
                Pair("btn-2","90ddfd"),
                Pair("btn-3","ff3300"),
                Pair("btn-4","2351fd"),
                Pair("btn-5","56d72e"),
                Pair("btn-6","fee830")
            )
            Season.Autumn -> hashMapOf(
                Pair("btn-0","ff9934"),
                Pair("btn-1","af6916"),
                Pair("btn-2","f6d3a4"),
                Pair("btn-3","ff3300"),
                Pair("btn-4","007d00"),
                Pair("btn-5","59d273"),
                Pair("btn-6","ffcc66")
            )
            Season.Winter -> hashMapOf(
                Pair("btn-0","ff9934"),
                Pair("btn-1","b15607"),
                Pair("btn-2","90ddfd"),
                Pair("btn-3","ff3300"),
                Pair("btn-4","007d00"),
                Pair("btn-5","59d273")
            )
        }
        restart()
    }

    override fun restart() {
        super.restart()
        buttons.forEach { it.remove() }
        buttons.clear()
        patterns.forEach{ if(it.hasParent()) it.remove()}
        patterns.clear()
        painter = FloodFillerFactory.createFloodFiller("${Games.season.value}/image/${Games.season.value}-cbs-base.png")!!
        // The new texture is set on the canvas before the old one is disposed, so the actor never
        // draws a freed texture.
        canvasImage.changeTexture(painter.getTexture()!!)
        tex?.dispose()
        tex = canvasImage.field.texture
        makePatterns()
        makeButtons()
    }

    private fun makeButtons(){
        val buttonNumbers = arrayOf(0,1,2,3,4,5,6)
        var numbers = arrayListOf(*buttonNumbers)
        if(Games.season == Season.Winter){
            numbers = arrayListOf(0,1,2,3,4,5)
        }
        numbers.shuffle()
        // The buttons are shuffled on each restart and spread over 490 units: seven buttons give
        // 70, so y runs 100, 170 and so on up to 520, while Winter's six give 81.
        val offset = 490 / numbers.size
        for(i in 0 until numbers.size){
                val button = BBActor(Games.assets.getTextureRegionFromAtlas("${Games.season.value}-cbs", "${Games.season.value}-cbs-btn${numbers[i]}"))
                button.setName("btn-${numbers[i]}")
                button.setScale(0.75f)
                button.setPosition(1100.0f,100f + i * offset)
                addGameActor(button)
                buttons.add(button)
            }
    }

    private  fun makePatterns(){
        val jsonObj = JsonReader().parse(Gdx.files.internal("shared/json/patterns.json"))
        val patternArr = jsonObj.get(Games.season.value)
        for (patternData in patternArr){
            val coords = patternData.getString("points")
            val point = parseCoordinates(coords)
            val scale = patternData.getFloat("scale")
            val color = Color.valueOf(patternData.getString("color"))
            val name = patternData.getString("filename")
            val pattern = Pattern(name,color)
            pattern.setPosition(point.x,point.y)
            pattern.setScale(scale)
            patterns.add(pattern)
            addGameActor(pattern)
        }
    }

    private fun animateButton(actor : BBActor){
        // For "btn-3" this yields "3", which getSample turns into the sound
        // "cbs-button-rectangle".
        val number = actor.name.split("-")[1]
        // Tapping the button that is already selected does nothing, so its sound is not replayed.
        if(selectedButton == actor.name) return
        selectedButton = actor.name
        soundManager.play("cbs-button-${getSample(number)}")
        buttons.forEach {
            if(it.name == selectedButton){
                it.addAction(Actions.scaleTo(1.0f,1.0f,0.2f))
            }else it.addAction(Actions.scaleTo(0.75f,0.75f,0.2f))
        }
    }

    private fun paintAt(point: Vector2) {
        // No fill happens while selectedButton has no entry, as before any button is tapped.
        val colorHex = sampleColors[selectedButton] ?: return
        val color = Color.valueOf(colorHex)
        val fillColor = com.badlogic.gdx.graphics.Color.argb8888(color)
        // pixel rows run top-down, stage coordinates bottom-up
        val pixColor = painter.colorAtPixel(point.x.toInt(), 749 - point.y.toInt())
        val white = com.badlogic.gdx.graphics.Color.argb8888(1.0f,1.0f,1.0f,1.0f)
        // Only exactly opaque white pixels start a fill, so areas that are already colored are not
        // refilled.
        if(pixColor == white) {
            val newTex = painter.floodFill(
                point.x.toInt(),
                749 - point.y.toInt(), fillColor, 0.0f
            )
            canvasImage.changeTexture(newTex!!)
            tex?.dispose()
            tex = newTex
            checkColors()
        }
    }

    private fun checkColors(){
      // Each pattern samples the canvas pixel at its position, with y flipped as in paintAt;
      // patterns still on white are skipped.
      val notWhitePatterns = patterns.filter { painter.colorAtPixel(it.position().x.toInt(), 749 - it.position().y.toInt()) !=
              Color.argb8888(1.0f,1.0f,1.0f,1.0f)}
        notWhitePatterns.forEach {
            val pixel = painter.colorAtPixel(it.position().x.toInt(), 749 - it.position().y.toInt())
            // The color must match exactly as ARGB8888, and any other non-white color counts as a
            // wrong fill.
            if(pixel == Color.argb8888(it.patternColor)) {
                soundManager.play("cbs-button-${it.name}")
                it.remove()
                Gdx.app.log("Pattern","${it.position()} - ${it.name}")
                // Removing from patterns works here because the loop runs over the filtered copy,
                // not over patterns itself.
                patterns.remove(it)
            }else if (pixel != Color.argb8888(1.0f, 1.0f, 1.0f, 1.0f)) {
                // The wrong color stays visible for 200 ms before fillBack turns that region white
                // again.
                timer?.schedule(200){fillBack(it.position())}
            }
        }
        if(patterns.size == 0) timer?.schedule(500){gameEnd()}
    }

    private fun fillBack(atPoint : Vector2){
        // Posting the work makes the fill and the texture swap run on the libGDX render thread,
        // where textures are created and disposed.
        Gdx.app.postRunnable {
            val fillColor = Color.argb8888(Color.valueOf("ffffff"))
            val newTex = painter.floodFill(atPoint.x.toInt(), 749 - atPoint.y.toInt(), fillColor, 0.0f)
            canvasImage.changeTexture(newTex!!)
            tex?.dispose()
            tex = newTex
            soundManager.play("cbs-failure")
        }
    }

    /**
     * Maps a button number to its sound name; "5" and any unknown value both give "snail".
     */
    private fun getSample(num : String) : String{
        return when(num){
            "0" -> "star"
            "1" -> "cross"
            "2" -> "heart"
            "3" -> "rectangle"
            "4" -> "square"
            "6" -> "circle"
            else -> "snail"
        }
    }

    override fun dispose() {
        buttons.forEach { it.remove() }
        buttons.clear()
        patterns.forEach{ if(it.hasParent()) it.remove()}
        patterns.clear()
        tex?.dispose()
        super.dispose()
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        // While the end screen shows, taps go only to the base stage.
        if (gameEndShowing) return super.touchDown(screenX, screenY, pointer, button)
        val point = screenToStageCoordinates(Vector2(screenX.toFloat(),screenY.toFloat()))
        buttons.forEach {
            if(it.pointInMe(point.x,point.y)){
                animateButton(it)
            }
        }
        // A paint tap must land within x 217 to 1036 and y 33 to 568 and also on the canvas actor;
        // buttons are checked first, so a single touch can select a color.
        val canvasFrame = Rectangle(217.0f, 33.0f, 819.0f, 535.0f)
        if(canvasFrame.contains(point)) {
            if(canvasImage.pointInMe(point.x, point.y)){
                paintAt(Vector2(point.x * 1.0f, point.y * 1.0f))
            }
        }
        // The base stage is always called afterwards, so it still sees every tap.
        return super.touchDown(screenX, screenY, pointer, button)
    }

    companion object{
        /**
         * These set the canvas size in stage units; 749, the last row of a 750-high image, is used
         * to flip y.
         */
        const val CANVAS_WIDTH = 1334.0f
        const val CANVAS_HEIGHT = 750.0f
    }
}
