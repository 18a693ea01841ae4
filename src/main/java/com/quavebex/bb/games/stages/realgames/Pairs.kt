/*
 * Runs a seasonal drag-and-drop pairing minigame in which each character item must be dropped on
 * its matching actor. restart clears the previous round and builds either a Summer layout (five
 * random characters, each item at a shuffled home slot, with their bases in a row along the
 * bottom) or an Autumn layout (four items along the bottom, with an empty bed and a hidden full
 * bed for each stacked on the right). touchDown picks up one unplaced item, touchDragged moves it,
 * and touchUp finds its partner by actor name and either animates it into place or sends it back
 * to origin. Each match raises placedNodes, and checkSuccess ends the game once the round's count
 * is reached.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.actors.PairItem
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType

class Pairs(viewport: Viewport, game: Games, screenType: ScreenType): PlayStage(viewport, game, screenType) {

    /**
     * Count of items matched this round, reset by restart and compared with 5 (Summer) or 4
     * (Autumn) in checkSuccess.
     */
    private var placedNodes = 0
    /**
     * The single item being dragged; set only while it is null, and cleared on every touchUp.
     */
    private var selectedItem: PairItem? = null
    /**
     * Read from Games.season when the stage is created; restart builds nothing for any season
     * other than Summer or Autumn.
     */
    var season = Games.season
    /**
     * Every actor restart adds, so the next restart and dispose can take them off the stage.
     */
    private val itemsToDelete = arrayListOf<BBActor>()
    /**
     * Only these items respond to touchDown; base and bed actors are never picked up.
     */
    private val itemsToPair = arrayListOf<PairItem>()

    init {
        restart()
    }

    override fun restart() {
        super.restart()
        placedNodes = 0
        // Removing before clearing matters: clearing alone would leave the previous round's actors
        // drawn on the stage.
        for (i in itemsToDelete) {
            i.remove()
        }
        itemsToDelete.clear()
        itemsToPair.clear()
        if (season == Season.Summer) {
            // Maps each Summer character key to the offset from its base's position where the
            // matched item settles in touchUp.
            val names = hashMapOf(
                Pair("alfonz", Vector2(55f, -8f)),
                Pair("baboca", Vector2(-27f, -21f)),
                Pair("balti", Vector2(32f, -9f)),
                Pair("bogyo", Vector2(40.5f, -22f)),
                Pair("dome", Vector2(45f, -10f)),
                Pair("gombi", Vector2(-75f, 2.5f)),
                Pair("lili", Vector2(20f, -42f)),
                Pair("patrik", Vector2(20f, -7f)),
                Pair("pihe", Vector2(45f, -10f)),
                Pair("vendi", Vector2(-27F, -25f)),
                Pair("ugri", Vector2(16f, -52f)),
                Pair("szello", Vector2(-28f, -17f))
            )
            val characters = arrayListOf<String>()
            for (i in names) {
                characters.add(i.key)
            }
            val homePositions = arrayListOf(
                Vector2(355f, 590f), Vector2(515f, 590f), Vector2(675f, 590f), Vector2(835f, 590f), Vector2(995f, 590f)
            )
            val base = arrayListOf<BBActor>()
            val chosenNames = arrayListOf<String>()
            // Draws five keys from twelve without replacement: removing each pick shrinks the
            // range, so no character repeats.
            for (i in 0 until 5) {
                val rand = rand(0 until characters.size)
                chosenNames.add(characters[rand])
                characters.removeAt(rand)
            }
            // Sum of the unscaled base widths, used below to squeeze the row.
            var width = 0f
            for (i in chosenNames.indices) {
                val actor = BBActor()
                actor.changeTextureRegion(
                    Games.assets.getTextureRegionFromAtlas(season.value + "-pairs", season.value + "-pairs-${chosenNames[i]}-base")
                )
                actor.name = season.value + "-pairs-${chosenNames[i]}"
                width += actor.width
                base.add(actor)
            }
            var offsetX = 200f
            for (i in chosenNames.indices) {
                val n = chosenNames[i]
                // Each item takes a different one of the five home slots. homePositions has exactly
                // five entries, so chosenNames must never hold more than five.
                val rand = rand(0 until homePositions.size)
                val home = homePositions[rand]
                homePositions.removeAt(rand)
                val item = PairItem(n, home)
                // Never null, because every entry in chosenNames came from the keys of names.
                item.mugPos = names[chosenNames[i]]!!
                item.setScale(0.85f)
                item.setPosition(home)
                addGameActor(item)
                itemsToDelete.add(item)
                itemsToPair.add(item)
                base[i].setPosition(Vector2(offsetX + base[i].width/2, 20f + base[i].height/2))
                // Each step subtracts a fifth of the excess over 900, so the five advances total
                // exactly 900; for example, with a width of 1100, each step is the base width
                // minus 40. Widths are measured before the 0.8 scale.
                offsetX += base[i].width - ((width-900f)/5)
                base[i].setScale(0.8f)
                addGameActor(base[i])
                itemsToDelete.add(base[i])
            }
        } else if (season == Season.Autumn) {
            // Autumn pool of nine characters; 0..3 draws four distinct ones.
            val characters = arrayListOf("baboca", "baltazar", "bogyo", "dome", "gombi", "lili", "szello", "ugri", "vendel")
            val names = arrayListOf<String>()
            val items = arrayListOf<PairItem>()
            for (i in 0 .. 3) {
                val rand = rand(0 until characters.size)
                names.add(characters[rand])
                characters.removeAt(rand)
            }
            var width = 0f
            for (i in names.indices) {
                val n = names[i]
                // The home vector is zero here; the return point is set through origin below
                // instead.
                val item = PairItem(n, Vector2())
                width += item.width
                items.add(item)
            }
            var offsetX = 180f
            for (i in names.indices) {
                items[i].setPosition(Vector2(offsetX + items[i].width/2, 20f + items[i].height/2))
                // Origin is the same point as the position, so a failed drop in touchUp glides the
                // item back to its start.
                items[i].origin = (Vector2(items[i].width/2 + offsetX, 20f + items[i].height/2))
                // Neighbouring items overlap by 50 units.
                offsetX += items[i].width - 50
                items[i].setScale(0.8f)
                addGameActor(items[i])
                itemsToDelete.add(items[i])
                itemsToPair.add(items[i])
            }
            var offsetY = 30f
            // Beds are stacked in a random order independent of the item row, at y = 30, 205, 380
            // and 555 for four names.
            while (names.size > 0) {
                val rand = rand(0 until names.size)
                val bed = BBActor()
                bed.changeTextureRegion(
                    Games.assets.getTextureRegionFromAtlas(season.value + "-pairs", season.value + "-pairs-${names[rand]}-bed-empty")
                )
                // touchUp finds beds by item name plus this suffix, with no season prefix, unlike
                // the Summer base names.
                bed.name = names[rand] + "-bed-empty"
                bed.setPosition( 750f, offsetY, Align.bottomLeft)
                addGameActor(bed)
                val full = BBActor()
                full.changeTextureRegion(
                    Games.assets.getTextureRegionFromAtlas(season.value + "-pairs", season.value + "-pairs-${names[rand]}-bed-full")
                )
                full.name = names[rand] + "-bed-full"
                full.setPosition( 750f, offsetY, Align.bottomLeft)
                // The full bed starts invisible on top of the empty one; a successful drop
                // cross-fades them.
                full.color.a = 0f
                addGameActor(full)
                offsetY += 175f
                itemsToDelete.add(bed)
                itemsToDelete.add(full)
                names.removeAt(rand)
            }
        }
    }

    /**
     * Summer calls this right after a match; Autumn calls it from the 700 ms timer, so the game
     * ends only after the last animation starts.
     */
    internal fun checkSuccess() {
        if (season == Season.Summer) {
            if (placedNodes == 5)
                gameEnd()
        }
        if (season == Season.Autumn) {
            if (placedNodes == 4)
                gameEnd()
        }
    }

    override fun draw() {
        super.draw()
        // Runs after drawing, so the raised z index takes effect on the next frame and keeps the
        // dragged item above the others.
        selectedItem?.zIndex = 50
    }

    override fun dispose() {
        for (i in itemsToDelete) {
            i.remove()
        }
        itemsToDelete.clear()
        itemsToPair.clear()
        super.dispose()
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val pos = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // The loop keeps going after a hit, but only the first unplaced item under the touch in
        // list order is selected.
        for (i in itemsToPair) {
            if (i.pointInMe(pos.x, pos.y) && !i.isPlaced) {
                if (selectedItem == null) {
                    selectedItem = i
                    selectedItem!!.wiggle()
                }
            }
        }
        return super.touchDown(screenX, screenY, pointer, button)
    }

    override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
        val pos = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))
        // Moves the item to follow the finger; nothing happens when no item was picked up.
        selectedItem?.setPosition(pos)
        return super.touchDragged(screenX, screenY, pointer)
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        selectedItem?.apply pair@{
            // Clearing the actions stops the wiggle or any return move still running before the
            // drop animations start.
            actions.clear()
            this.addAction(Actions.rotateTo(0f, 0.1f))
            if (season == Season.Summer) {
                addAction(Actions.scaleTo(0.8f, 0.8f, 0.2f))
                // Matches the base named in restart, which works only when the item's name is the
                // bare character key.
                actors.filter {
                    it.name == season.value + "-pairs-${this.name}"
                }.apply {
                    if (this.isNotEmpty()) {
                        val base = this[0] as BBActor
                        // The test uses the item's position point rather than its bounds, so that
                        // point must lie inside the base.
                        if (base.pointInMe(this@pair.position().x, this@pair.position().y)) {
                            soundManager.play("pairs-${season.value}-success")
                            val scaleTo = Actions.scaleTo(0.35f, 0.35f, 0.75f)
                            // Target is the base position plus mugPos; for example, alfonz on a
                            // base at (400, 120) settles at (455, 112).
                            val moveTo = Vector2((base.position().x + this@pair.mugPos.x), base.position().y + this@pair.mugPos.y)
                            this@pair.addAction(scaleTo)
                            this@pair.addAction(Actions.moveToAligned(moveTo.x, moveTo.y, Align.center, 0.75f))
                            // Marking it placed stops touchDown from picking it up again.
                            isPlaced = true
                            placedNodes++
                            checkSuccess()
                        } else {
                            soundManager.play("pairs-${season.value}-failure")
                            this@pair.addAction(Actions.moveToAligned(this@pair.origin.x, this@pair.origin.y, Align.center, 0.5f))
                        }
                    }
                }
            } else if (season == Season.Autumn) {
                addAction(Actions.scaleTo(0.8f, 0.8f, 0.2f))
                actors.filter {
                    it.name == this.name + "-bed-full"
                }.apply {
                    val fullBed = this
                    actors.filter {
                        it.name == this@pair.name + "-bed-empty"
                    }.apply {
                        // If either bed is missing, nothing is played or animated, and the item
                        // stays where it was dropped.
                        if (fullBed.isNotEmpty() && this.isNotEmpty()) {
                            val actor = fullBed[0] as BBActor
                            val empty = this[0] as BBActor
                            if (actor.pointInMe(this@pair.position().x, this@pair.position().y)) {
                                soundManager.play("pairs-${season.value}-success")
                                val fadeOut = Actions.fadeOut(1f)
                                this@pair.addAction(Actions.rotateTo(90f, 1f))
                                this@pair.addAction(fadeOut)
                                // If timer is null, the hide, the bed cross-fade and checkSuccess
                                // never run, although placedNodes is still raised.
                                timer?.schedule(700) {
                                    this@pair.hide()
                                    actor.addAction(Actions.fadeIn(0.8f))
                                    empty.addAction(Actions.fadeOut(0.8f))
                                    checkSuccess()
                                }
                                isPlaced = true
                                placedNodes++
                            } else {
                                soundManager.play("pairs-${season.value}-failure")
                                this@pair.addAction(Actions.moveToAligned(this@pair.origin.x, this@pair.origin.y, Align.center, 0.5f))
                            }
                        }
                    }
                }
            }
        }
        // Cleared on every release, whether the drop matched, failed or nothing was held.
        selectedItem = null
        return super.touchUp(screenX, screenY, pointer, button)
    }

}
