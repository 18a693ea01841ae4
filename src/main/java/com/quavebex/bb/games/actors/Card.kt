/*
 * Memory card actor that starts out showing its back image. Each flip squashes the card's width to
 * zero over 0.1 s, swaps the texture at the midpoint, then grows it back over 0.1 s. isFlipped
 * tracks whether the card is face up, while isDone is a flag this class never changes.
 */
package com.quavebex.bb.games.actors

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.games.utils.GamesSoundManager

class Card(front: TextureRegion, back: TextureRegion) : BBActor(back) {
    var frontTexture: TextureRegion = front
    var backTexture: TextureRegion = back
    var isDone: Boolean = false
    var isFlipped: Boolean = false

    fun flipUp() {
        GamesSoundManager.shared.play("memory-turnfront")
        // Set at once, so a second tap during the flip can't turn the same card again.
        isFlipped = true
        val shrink1 = Actions.scaleTo(0f, 1f, 0.1f)
        val grow1 = Actions.scaleTo(1f, 1f, 0.1f)
        val front = Actions.run {
            changeTextureRegion(frontTexture)
        }
        // scaleTo(0f, 1f) keeps the height, so the card narrows like a turning card instead of
        // shrinking.
        addAction(Actions.sequence(shrink1, front, grow1))
    }

    fun flipDown() {
        val shrink1 = Actions.scaleTo(0f, 1f, 0.1f)
        val grow1 = Actions.scaleTo(1f, 1f, 0.1f)
        val back = Actions.run {
            // Cleared only at the midpoint, so the card still reads as flipped during the first
            // 0.1 s.
            isFlipped = false
            changeTextureRegion(backTexture)
        }
        addAction(Actions.sequence(shrink1, back, grow1))
    }

}
