/*
 * Shadow actor whose base image comes from the season's shadow atlas. For example, season value x
 * and name n load x-shadow-n-base from x-shadow-characters.
 */
package com.quavebex.bb.games.actors

import com.badlogic.gdx.math.Vector2
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games

class ShadowItem(name: String) : BBActor() {
    var origin = Vector2()
    var isPlaced = false

    init {
        changeTextureRegion(Games.assets.getTextureRegionFromAtlas(
            Games.season.value + "-shadow-characters",
            Games.season.value + "-shadow-" + name + "-base"))
        setName(name)
    }
}
