/*
 * Pairs-game actor named after its item, with its image looked up by that name in an atlas that
 * depends on the season. origin, mugPos and isPlaced hold placement state.
 */
package com.quavebex.bb.games.actors

import com.badlogic.gdx.math.Vector2
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season

class PairItem(name: String, origin: Vector2) : BBActor() {
    var origin = origin
    var isPlaced = false
    var mugPos = Vector2()


    init {
        this.name = name
        // Summer shows the mug image; any other season loads the autumn character image, e.g. name
        // cup gives autumn-pairs-cup-char.
        if (Games.season == Season.Summer) {
            changeTextureRegion(Games.assets.getTextureRegionFromAtlas("summer-pairs", "summer-pairs-" + name + "-mug"))
        } else {
            changeTextureRegion(Games.assets.getTextureRegionFromAtlas("autumn-pairs", "autumn-pairs-" + name + "-char"))
        }

    }

}
