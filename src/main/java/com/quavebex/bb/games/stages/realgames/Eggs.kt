/*
 * Runs an egg-finding round. restart fills items with EggItem actors whose image names come from
 * the season, and in every season exactly three of the twelve placed items are eggs.
 * addEggItemsToRow lays those twelve out in three shuffled rows of four. touchDown counts taps on
 * unfound eggs until found reaches three and checkSuccess calls gameEnd. restart and dispose both
 * reset found and items, taking the old actors off the stage first.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.actors.EggItem
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType

class Eggs(viewport: Viewport, game: Games, screenType: ScreenType) : PlayStage(viewport, game, screenType) {

    var found = 0
    /**
     * Read once when the stage is built, and restart uses this copy, so a round keeps its season
     * even if the companion value changes later.
     */
    private var season = Games.Companion.season
    /**
     * Holds every EggItem built for the current round, including ones never put on the stage;
     * touchDown walks this whole list.
     */
    private val items = mutableListOf<EggItem>()

    init {
        restart()
    }

    override fun restart() {
        super.restart()

        found = 0
        // Old actors leave the stage before the list is emptied, so repeated restarts do not stack
        // rows.
        items.forEach{
            it.remove()
        }
        items.clear()

        when (season) {
            Season.Spring -> {
                val chosenEggs = mutableListOf<Int>()
                // Draws four distinct numbers from 1..10, rerolling any repeat; each number is one
                // egg design whose group fills four consecutive list slots, so each row slice
                // below is one group.
                for (i in 0..3) {
                    var chosen = rand(1..10)
                    while (chosenEggs.contains(chosen)) {
                        chosen = rand(1..10)
                    }
                    chosenEggs.add(chosen)
                }
                // Each group is the egg at half scale, then three items with the same image name
                // at a random scale from 0.60 to 1.00 (rand 73 gives 0.73).
                for (c in chosenEggs) {
                    val name = "${season.value}-egg-$c"

                    val egg = EggItem(name)
                    egg.isEgg = true
                    egg.setScale(0.5f)
                    items.add(egg)

                    for (j in 0..2) {
                        val other = EggItem(name)
                        other.setScale(rand(60..100)/100f)
                        items.add(other)
                    }
                }
            }
            Season.Autumn -> {
                // Autumn uses fixed images 1..12; i % 4 == 1 marks 1, 5 and 9, which puts one egg
                // at the head of each row slice.
                for (i in 1..12) {
                    val name = "${season.value}-egg-$i"

                    val other = EggItem(name)
                    if (i%4 == 1) {
                        other.isEgg = true
                    }
                    items.add(other)
                }
            }
            Season.Summer, Season.Winter -> {
                // Winter has 11 designs and Summer has 10; each group is three -a items followed
                // by the -b item that counts as the egg.
                val numOfOptions = if (season == Season.Winter) 11 else 10
                val chosenEggs = mutableListOf<Int>()
                for (i in 0..3) {
                    var chosen = rand(1..numOfOptions)
                    while (chosenEggs.contains(chosen)) {
                        chosen = rand(1..numOfOptions)
                    }
                    chosenEggs.add(chosen)
                }

                for (c in chosenEggs) {
                    for (j in 0..2) {
                        val other = EggItem("${season.value}-egg-$c-a")
                        items.add(other)
                    }

                    val egg = EggItem("${season.value}-egg-$c-b")
                    egg.isEgg = true
                    items.add(egg)
                }
            }
        }

        // Only items 0..11 are placed. In Spring, Summer and Winter, the fourth picked group is
        // built but never added to a row, so touchDown asks only the items on the stage.
        addEggItemsToRow(ArrayList(items.slice(0..3)), 1)
        addEggItemsToRow(ArrayList(items.slice(4..7)), 2)
        addEggItemsToRow(ArrayList(items.slice(8..11)), 3)


    }

    /**
     * Places four items across a row, drawing them in random order so an egg's slot changes
     * between rounds. The gap is (830 - totalWidth) / 4; with four items 150 wide, totalWidth is
     * 600, the gap is 57.5, and xPos steps through 275, 482.5, 690 and 897.5. Width here is
     * unscaled, while the y offset uses scaleY.
     */
    private fun addEggItemsToRow(items: ArrayList<EggItem>, row: Int) {
        val yPos = when (row) {
            1 -> 500f
            2 -> 295f
            3 -> 80f
            else -> {
                // An unknown row is logged and given y -300 instead of stopping the round.
                Gdx.app.error("Eggs", "Invalid row number $row")
                -300f
            }
        }

        var xPos = 275f

        var totalWidth = 0f
        items.forEach {
            totalWidth += it.width
        }

        while (items.size != 0) {
            val chosen = items[rand(0..<items.size)]
            chosen.setPosition(xPos + chosen.width / 2, yPos + chosen.height * chosen.scaleY / 2)
            xPos += (830f - totalWidth) / 4  +  chosen.width
            addGameActor(chosen)
            items.remove(chosen)
        }
    }

    private fun checkSuccess() {
        // Three eggs reach the stage in every season, so three finds end the round.
        if (found == 3) {
            gameEnd()
        }
    }

    override fun dispose() {
        // Repeats restart's cleanup before the base stage disposes.
        found = 0
        items.forEach {
            it.remove()
        }
        items.clear()

        super.dispose()
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {

        val pos = with(screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))) {
            Vector2(this.x, this.y) }

        // While the end screen shows, taps go only to the base stage and no egg is checked.
        if (gameEndShowing) {
            return super.touchDown(screenX, screenY, pointer, button)
        }

        items.forEach {
            if (it.hasParent() && it.pointInMe(pos.x, pos.y)) {
                // An unfound egg plays the success sound and raises found. Anything else plays the
                // failure sound unless its found flag is set, and return@forEach only moves on to
                // the next item.
                if (it.isEgg && !it.found) {
                    soundManager.play("egg-success")
                    it.changeToSelected()
                    found++
                    checkSuccess()
                } else {
                    if (!it.found) {
                        soundManager.play("egg-failure")
                    }
                    return@forEach
                }
            }

        }


        return super.touchDown(screenX, screenY, pointer, button)
    }
}
