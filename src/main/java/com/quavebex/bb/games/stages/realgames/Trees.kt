/*
 * A drag-and-drop counting stage in which three dice each show a random count from 1 to 6, and the
 * player drags that many fruits of the matching type into that type's holder area. The season,
 * read once at construction, picks the layout: summer builds bowls and checkmark images, while
 * autumn builds green row rectangles as marks plus sun and mokus animations. restart rolls the
 * dice and rebuilds the fruits. touchDown, touchDragged and touchUp then pick up, move and accept
 * or return one fruit. The keys "fruit1" to "fruit3" tie diceDict, placedDict, fruitHolders,
 * checkMarks and each Fruit's name together, so all of them must use the same key for one type.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.actors.Fruit
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType

class Trees(viewport: Viewport, game: Games, screenType: ScreenType) : PlayStage(viewport, game, screenType) {
    /**
     * Captured once here; init and restart branch on this value, so a season change after
     * construction does not rebuild the layout.
     */
    var season = Games.season
    /**
     * Rolled target per key, such as "fruit2" to 5, refilled on every restart.
     */
    private var diceDict = hashMapOf<String, Int>()
    /**
     * Count of fruits accepted per key; touchUp compares it with diceDict to refuse extra drops.
     */
    private var placedDict = hashMapOf("fruit1" to 0, "fruit2" to 0, "fruit3" to 0)
    /**
     * Keeps the autumn end animation from being started twice by later successful checks.
     */
    private var endAnim = false
    /**
     * Each x also places that column's bowl, holder and checkmark, so the three stay aligned.
     */
    private var summerDicePositions = arrayListOf(
        Vector2(285f, 40f),
        Vector2(575f, 40f),
        Vector2(855f, 40f)
    )
    private var bowls = arrayListOf<BBActor>()
    
    /**
     * restart tells a fruit's type by list membership with contains, which compares Vector2
     * coordinates, so a point listed under two types takes the first type checked.
     */
    private var cherryPosition = arrayListOf(
        Vector2(334f, 526f),
        Vector2(305f, 599f),
        Vector2(288f, 462f),
        Vector2(392f, 591f),
        Vector2(369f, 434f),
        Vector2(243f, 529f),
        Vector2(404f, 510f),
    )
    
    private var peachPosition = arrayListOf(
        Vector2(523f, 526f),
        Vector2(594f, 555f),
        Vector2(582f, 475f),
        Vector2(518f, 449f),
        Vector2(650f, 429f),
        Vector2(575f, 401f),
        Vector2(635f, 507f),
    )
    
    private var applePosition = arrayListOf(
        Vector2(766f, 591f),
        Vector2(854f, 619f),
        Vector2(926f, 572f),
        Vector2(837f, 539f),
        Vector2(757f, 518f),
        Vector2(923f, 490f),
        Vector2(783f, 442f),
        Vector2(856f, 459f),
    )
    
    /**
     * Each y also sets that row's green rectangle and type icon.
     */
    private var autumnDicePositions = arrayListOf(
        Vector2(1115f, 512.5f),
        Vector2(1115f, 440.7f),
        Vector2(1115f, 368.5f)
    )
    
    private var hazelPosition = arrayListOf(
        Vector2(360f, 561f),
        Vector2(232f, 492f),
        Vector2(304f, 508f),
        Vector2(420f, 501f),
        Vector2(334f, 373f),
        Vector2(278f, 422f),
        Vector2(372f, 414f),
        Vector2(374f, 490f),
        Vector2(431f, 570f),
        Vector2(329f, 450f),
    )
    
    private var walPosition = arrayListOf(
        Vector2(576f, 507f),
        Vector2(641f, 452f),
        Vector2(576f, 448f),
        Vector2(501f, 446f),
        Vector2(644f, 386f),
        Vector2(472f, 393f),
        Vector2(555f, 385f),
        Vector2(550f, 301f),
        Vector2(608f, 337f),
        Vector2(502f, 336f),
    )
    
    private var chestPosition = arrayListOf(
        Vector2(858f, 566f),
        Vector2(748f, 540f),
        Vector2(737f, 452f),
        Vector2(829f, 493f),
        Vector2(926f, 488f),
        Vector2(839f, 423f),
        Vector2(774f, 375f),
        Vector2(926f, 423f),
    )
    
    private var fruitBowl: BBActor = BBActor()
    private var sun: BBActor = BBActor()
    private var mokus: BBActor = BBActor()
    /**
     * Invisible actors sized only to serve as drop hit areas, checked with pointInMe in touchUp.
     */
    private var fruitHolders = hashMapOf<String, BBActor>()
    private var fruitPositions = arrayListOf<Vector2>()
    private var fruits = arrayListOf<Fruit>()
    private var dicePositions = arrayListOf<Vector2>()
    /**
     * A mark is shown exactly when placed equals rolled for its key; checkSuccess needs every mark
     * visible.
     */
    private var checkMarks = hashMapOf<String, BBActor>()
    /**
     * Dice and fruits created by restart, collected so the next restart or dispose can take them
     * off the stage.
     */
    private var itemsToRemove = arrayListOf<BBActor>()
    
    /**
     * Set by touchDown, moved by touchDragged, cleared at the end of touchUp.
     */
    private var selectedItem: Fruit? = null

    init {
        if (season == Season.Summer) {
            // Index i maps to key "fruit(i+1)" and to the atlas suffix i+1.
            for (i in 0..summerDicePositions.size-1) {
                val bowl = BBActor(Games.assets.getTextureRegionFromAtlas(
                    Games.season.value+"-trees", "summer-trees-bowl"+(i+1)))
                bowl.setPosition(summerDicePositions[i].x, 145f)
                bowls.add(bowl)

                val holder = BBActor()
                holder.setSize(141f, 51f)
                holder.setPosition(summerDicePositions[i].x, 172f)
                fruitHolders["fruit"+(i+1)] = holder

                val checkmark = BBActor(Games.assets.getTextureRegionFromAtlas(Games.season.value+"-trees",
                    "summer-trees-checkmark"))
                checkmark.setPosition(summerDicePositions[i].x + 160f, 40f)
                checkMarks["fruit"+(i+1)] = checkmark
                addGameActor(checkmark)
            }
            
            fruitPositions.addAll(cherryPosition)
            fruitPositions.addAll(peachPosition)
            fruitPositions.addAll(applePosition)
            // The size of this list decides how many dice restart rolls, three in each season.
            dicePositions = summerDicePositions
        }
        
        else if (season == Season.Autumn) {
            for (i in 0..autumnDicePositions.size-1) {
                // Row order pairs each key with a type: row 0 chestnut is fruit1, row 1 walnut is
                // fruit2, row 2 nut is fruit3, matching restart's name mapping.
                val tag = when(i) {
                    0 -> "chestnut"
                    1 -> "walnut"
                    2 -> "nut"
                    else -> "none"
                }

                // A 1x1 filled pixmap becomes a texture that setSize stretches to 499x70. The
                // pixmap can be freed at once, while the texture lives until dispose.
                val bgPixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
                bgPixmap.setColor(Color.valueOf("81d253"))
                bgPixmap.fill()
                val tex = Texture(bgPixmap)
                bgPixmap.dispose()
                val rect = BBActor(tex)
                rect.setSize(499f, 70f)
                rect.setPosition(1088.5f, autumnDicePositions[i].y)
                // In autumn this rectangle stands in for the row's check mark, so show and hide
                // apply to it.
                checkMarks["fruit"+(i+1)] = rect
                addGameActor(rect)
                
                val actor = BBActor(Games.assets.getTextureRegionFromAtlas(Games.season.value+"-trees-base",
                    "autumn-trees-"+tag))
                actor.setPosition(autumnDicePositions[i].x - 70f, autumnDicePositions[i].y)
                addGameActor(actor)
                
                val holder = BBActor()
                holder.setSize(199f, 51f)
                // All three autumn holders share one area, so any autumn fruit dropped there is
                // accepted until its own count is met.
                holder.setPosition(773.6f, 141.5f)
                fruitHolders["fruit"+(i+1)] = holder
            }
            
            val bg1 = BBActor(Games.assets.getTextureRegionFromAtlas(Games.season.value+"-trees-base",
                "autumn-trees-tree1"))
            bg1.setSize(365f, 588f)
            bg1.setPosition(819.132f, 331.555f)
            addGameActor(bg1)
            
            val bg2 = BBActor(Games.assets.getTextureRegionFromAtlas(Games.season.value+"-trees-base",
                "autumn-trees-tree2"))
            bg2.setSize(302.3f, 580f)
            bg2.setPosition(557.88f, 328.12f)
            addGameActor(bg2)
            
            val mokusSequencer = ImageSequencer("autumn-trees-mokus",
                hashMapOf("anim" to 0..30))
            mokus = BBActor(mokusSequencer)
            mokus.setName("mokus")
            mokus.setPosition(1040f, 163f)
            addGameActor(mokus)
            
            // "a1" is a single rest frame, "inter" plays on each accepted drop, and "start" leads
            // into "loop" once every mark is shown.
            val sunSequencer = ImageSequencer("autumn-trees-sun", hashMapOf(
                "a1" to 0..0,
                "inter" to 0..6,
                "loop" to 7..22,
                "start" to 23 ..28,
            ))
            sun = BBActor(sunSequencer)
            sun.setName("sun")
            addGameActor(sun)
            
            // When "start" ends, the sun loops without end (-1) and moves to x -400 over 4
            // seconds. gameEnd is scheduled after 4000 ms so the round ends once the move is over.
            sun.animFinished = { 
                if (it == "start") {
                    sun.animate("loop", -1)
                    sun.addAction(Actions.moveToAligned(-400f, sun.position().y, Align.center, 4f))
                    timer?.schedule(4000 ) {
                        gameEnd()
                    }
                }
            }
            
            fruitBowl.setSize(266.6f, 238.5f)
            
            fruitPositions.addAll(hazelPosition)
            fruitPositions.addAll(chestPosition)
            fruitPositions.addAll(walPosition)
            dicePositions = autumnDicePositions
        }
        // Called last because it needs dicePositions and fruitPositions filled by the season
        // branch above.
        restart()
    }
    
    override fun restart() {
        super.restart()

        // Takes the previous round's dice and fruits off the stage before new ones are made, so no
        // duplicates pile up.
        for (item in itemsToRemove) {
            item.remove()
        }
        itemsToRemove.clear()
        fruits.clear()
        
        if (season == Season.Autumn) {
            // A previous round may have moved the sun off-screen and left it looping, so it is put
            // back on its rest frame.
            sun.setPosition(550f, 148f)
            sun.stopAnimation()
            sun.animate("a1")
        }
        
        for (i in 0..dicePositions.size-1) {
            // Example: a roll of 4 at i=0 loads "trees-dice-4", sets diceDict["fruit1"] to 4 and
            // resets placedDict["fruit1"] to 0.
            val rand = rand(1..6)
            val dice = BBActor(Games.assets.getTextureRegionFromAtlas("trees-dice", "trees-dice-"+rand))
            dice.setPosition(dicePositions[i])
            diceDict["fruit"+(i+1)] = rand
            placedDict["fruit"+(i+1)] = 0
            addGameActor(dice)
            itemsToRemove.add(dice)
        }
        
        for (pos in fruitPositions) {
            var name = "fruit"
            var type = ""
            if (season == Season.Summer) {
                if (cherryPosition.contains(pos)) {
                    name += "1"
                    type = "cherry"
                } else if (peachPosition.contains(pos)) {
                    name += "2"
                    type = "peach"
                } else if (applePosition.contains(pos)) {
                    name += "3"
                    type = "apple"
                } else {
                    name = ""
                }
            } else if (season == Season.Autumn) {
                if (chestPosition.contains(pos)) {
                    name += "1"
                    type = "chestnut"
                } else if (walPosition.contains(pos)) {
                    name += "2"
                    type = "walnut"
                } else if (hazelPosition.contains(pos)) {
                    name += "3"
                    type = "nut"
                } else {
                    name = ""
                }
            } else {
                name = ""
            }
            
            // Autumn fruit images come from the "-base" atlas, and summer ones come from the plain
            // season atlas.
            var atlasName = ""
            if (Games.season == Season.Autumn) atlasName = Games.season.value+"-trees-base"
            else atlasName = Games.season.value+"-trees"
            
            val fruitName = season.value+"-trees-"+type
            val item = Fruit(Games.assets.getTextureRegionFromAtlas(atlasName, fruitName))
            item.setName(name)
            item.setPosition(pos)
            // Saved start point, used by touchUp to send rejected fruits back.
            item.origin = pos
            addGameActor(item)
            fruits.add(item)
            
            itemsToRemove.add(item)
        }
        
        // Each bowl is removed and re-added after this round's fruits, then shown again.
        for (bowl in bowls) {
            bowl.remove()
            addGameActor(bowl)
            bowl.show()
        }
        
        // Every roll is at least 1 and every count is now 0, so checkIndicator hides all marks
        // here.
        endAnim = false
        checkIndicator()
    }

    /**
     * Runs after each accepted drop. Summer ends the game at once, while autumn first starts the
     * sun and mokus animations and ends through the sun's callback.
     */
    private fun checkSuccess() {
        checkIndicator()
        var success = true
        // Example: rolls 3, 5, 2 with placed 3, 5, 1 leave fruit3's mark hidden, so success stays
        // false.
        for (i in checkMarks) {
            if (i.value.isHidden) {
                success = false
            }
        }
        
        if (success) {
            if (season == Season.Autumn) {
                if (!endAnim) {
                    endAnim = true
                    sun.animate("start")
                    mokus.animate("anim")
                }
            } else {
                gameEnd()
            }
        }
    }

    private fun checkIndicator() {
        for (i in 1..3) {
            if (placedDict["fruit"+i] == diceDict["fruit"+i]) {
                checkMarks["fruit"+i]?.show()
            } else {
                checkMarks["fruit"+i]?.hide()
            }
        }
    }

    /**
     * Picks the first unplaced fruit under the touch in fruits order, which follows
     * fruitPositions, so when fruits overlap the one added earlier wins.
     */
    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val pos = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        Gdx.app.log("TouchDown", "at:"+pos)
        
        val selected = arrayListOf<Fruit>()
        
        for (i in fruits) {
            if (i.pointInMe(pos.x, pos.y) && !i.isPlaced) {
                selected.add(i)
            }
        }
        
        Gdx.app.log("Selected", selected.size.toString())
        if (selected.isNotEmpty()) selectedItem = selected[0]
        
        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
        val pos = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // The fruit follows the touch point directly, without an offset from where it was grabbed.
        selectedItem?.setPosition(pos)
        
        Gdx.app.log("Dragged", "selected: "+selectedItem)
        
        return super.touchDragged(screenX, screenY, pointer)
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        if (selectedItem != null) {
            val selected = selectedItem!!
            // The fruit's name must be one of "fruit1" to "fruit3", since both lookups are forced
            // non-null.
            val placed = placedDict[selected.getName()]!!
            val goal = diceDict[selected.getName()]!!
            
            // Once a type's count is reached, further drops of that type are sent back as
            // failures.
            if (placed < goal) {
                val holder = fruitHolders[selected.getName()]
                if (holder != null) {
                    // The drop is tested at the fruit's own position, and only against its own
                    // type's holder.
                    if (holder.pointInMe(selected.position().x, selected.position().y)) {
                        // The random offset scatters the fruits: for a summer holder at x 285, the
                        // target centre x falls in 225 to 345.
                        val x = holder.position().x + rand(-60..60)
                        val y = holder.position().y + rand(-10..10)
                        soundManager.play("trees-success")
                        
                        if (season == Season.Autumn) {
                            // "inter" is started only when the sun is idle, so quick drops do not
                            // restart it mid-play.
                            if (!sun.animating) sun.animate("inter")
                            selected.addAction(Actions.moveToAligned(x, y, Align.center, 0.3f))
                            selected.addAction(Actions.sequence(Actions.delay(0.2f), Actions.fadeOut(0.2f)))
                        } else {
                            selected.addAction(Actions.moveToAligned(x, y, Align.center, 0.3f))
                        }

                        // isPlaced keeps touchDown from picking this fruit up again this round.
                        selected.isPlaced = true
                        placedDict[selected.getName()] = placedDict[selected.getName()]!! + 1
                        checkSuccess()
                    } else {
                        // The fruit was dropped outside its holder, so it slides back to its
                        // origin over 0.5 s.
                        selected.addAction(Actions.moveToAligned(selected.origin.x, selected.origin.y, Align.center, 0.5f))
                        soundManager.play("trees-failure")
                    }
                }
            } else {
                selected.addAction(Actions.moveToAligned(selected.origin.x, selected.origin.y, Align.center, 0.5f))
                soundManager.play("trees-failure")
            }
        }

        // Cleared whatever the outcome, so the next touch starts with no selection.
        selectedItem = null
        return super.touchUp(screenX, screenY, pointer, button)
    }

    override fun dispose() {
        // Dice, fruits and bowls are taken off the stage before the superclass disposes.
        for (i in itemsToRemove) {
            i.remove()
        }
        itemsToRemove.clear()
        for (i in bowls) i.remove()
        // The autumn marks draw textures of their own.
        if (season == Season.Autumn) checkMarks.values.forEach { it.field.texture.dispose() }
        super.dispose()
    }
}
