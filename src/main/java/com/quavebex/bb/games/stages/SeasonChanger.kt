/*
 * Fills the stage with randomly placed and rotated sprites drawn from one or two seasonal
 * textures, then keeps swapping them out one at a time. start queues 121 spawn tasks on the stage
 * timer and one later task that starts moveItems, which then reschedules itself. Both parts find
 * their sprites by the shared name "item".
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season

class SeasonChanger(viewport: Viewport, game: Games) : BBGameStage(viewport, game) {

    private val tex1 =
        Games.assets.getTextureRegionFromAtlas("seasonchange", "all-${Games.season.value}-main-seasonchange1")
    /**
     * In Spring the second texture is the first one, so the coin-flip picks below always give the
     * same image.
     */
    private val tex2 = if (Games.season != Season.Spring) Games.assets.getTextureRegionFromAtlas("seasonchange", "all-${Games.season.value}-main-seasonchange2") else tex1

    override fun start() {
        super.start()

        // Each of the 121 spawns gets its own random delay from 20 to 1000, so sprites appear
        // spread over that span rather than all at once; with a null timer nothing is queued.
        repeat(121){
            timer?.schedule(rand(20..1000).toLong()){
                val t = if(rand(0..1) == 0) tex1 else tex2
                addActor(BBActor(t).also{
                    it.setPosition(rand(0..1334).toFloat(), rand(0..750).toFloat())
                    it.rotation = rand(0..360).toFloat()
                    it.name = "item"
                })
            }
        }
        // A delay of 1000 equals the largest spawn delay, so swapping begins around when the last
        // sprites arrive.
        timer?.schedule(1000){
            moveItems()
        }
    }

    // Swaps a random item for a new one every 100 ms while any items remain
    private fun moveItems() {
        // Only actors named "item" are candidates, so any other actor on the stage is never
        // removed here.
        val list = actors.filter{ it.name == "item" }
        if(list.isNotEmpty()) {
            val item = list[rand(0 until list.size)]
            item.remove()
            val t = if(rand(0..1) == 0) tex1 else tex2
            addActor(BBActor(t).also{
                it.setPosition(rand(0..1334).toFloat(), rand(0..750).toFloat())
                it.rotation = rand(0..360).toFloat()
                it.name = "item"
            })
            // The next step is scheduled only inside the non-empty branch, so the loop stops once
            // no items are found.
            timer?.schedule(100) {
                moveItems()
            }
        }
    }

    override fun dispose() {
        super.dispose()
        Gdx.app.log("DISPOSE", "SeasonChanger")
    }
}
