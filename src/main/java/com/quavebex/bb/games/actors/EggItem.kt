/*
 * Egg-hunt actor whose images come from the season's egg atlas. It starts on the base image and
 * switches to the selected image once changeToSelected marks it found.
 */
package com.quavebex.bb.games.actors

import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games

class EggItem(imageName: String) : BBActor(Games.assets.getTextureRegionFromAtlas(Games.season.value + "-egg", imageName + "-base")) {
    var imageName = imageName
    var isEgg = false
    var found = false

    fun changeToSelected() {
        found = true
        // Saved and restored so the texture swap leaves the egg where it was.
        val oldPos = this.position()
        changeTextureRegion(Games.assets.getTextureRegionFromAtlas(Games.season.value + "-egg", imageName + "-selected"))
        this.setPosition(oldPos)
    }
}
