package com.quavebex.bb.games.actors

/**
 * Fixture userData of a body that attracts bubbles: CustomContactListener hands it each bubble
 * that touches it.
 */
class MagnetBody {
    fun addBubble(bubble: BubbleItem) {
        bubble.isAttracted = true
    }
}
