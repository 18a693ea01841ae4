/*
 * Shape-matching actor that takes its images from one of two atlas layouts. It keeps imageDone,
 * the base image, along with its origin, destination and placed state.
 */
package com.quavebex.bb.games.actors

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.Games

class Shape(name: String, season: String, shapes2: Boolean, board: Int? = null) : BBActor() {
    var isPlaced: Boolean = false
    var origin = Vector2()
    var destination = Vector2()
    var imageDone: TextureRegion

    init {
        // In shapes2 mode the stroke image is shown and the base image is held back as imageDone.
        // For example, season x, board 2 and name y use the atlas x-shapes2-board2 and the region
        // x-shapes2-board2-y-stroke. A null board becomes the text null in both names. Otherwise
        // the base image is both shown and kept as imageDone.
        if (shapes2) {
            changeTextureRegion(Games.assets.getTextureRegionFromAtlas(season + "-shapes2-board" + board, season + "-shapes2-board"+ board + "-" + name + "-stroke"))
            imageDone = Games.assets.getTextureRegionFromAtlas(season + "-shapes2-board" + board, season + "-shapes2-board"+ board + "-" + name + "-base")
        } else {
            imageDone = Games.assets.getTextureRegionFromAtlas(season + "-shapes1", season + "-shapes1-" + name + "-base")
            changeTextureRegion(imageDone)
        }
        this.name = name
    }

}
