/*
 * Actor showing the image cbs-name from the cbs-pattern atlas. It keeps that name and a colour.
 */
package com.quavebex.bb.games.actors

import com.badlogic.gdx.graphics.Color
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games

class Pattern(name: String, patternColor:Color) : BBActor() {

    var patternColor = patternColor

    init {
        changeTextureRegion(Games.assets.getTextureRegionFromAtlas("cbs-pattern", "cbs-" + name))
        this.name = name
    }
}
