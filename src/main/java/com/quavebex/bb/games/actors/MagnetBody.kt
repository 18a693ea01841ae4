package com.quavebex.bb.games.actors

/**
 * Fixture userData of a body that attracts bubbles: CustomContactListener hands it each bubble
 * that touches it.
 */
class MagnetBody {
    val bubbles = ArrayList<BubbleItem>()

    fun addBubble(bubble: BubbleItem) {
        if (bubble.isAttracted) return
        bubble.isAttracted = true
        bubbles.add(bubble)
    }
}
