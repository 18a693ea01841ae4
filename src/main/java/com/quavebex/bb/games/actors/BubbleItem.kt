/*
 * Bubble actor with a random starting scale (a rand draw of 40 gives 0.4) and an attraction flag.
 */
package com.quavebex.bb.games.actors

import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.ImageSequencer
import com.quavebex.bb.core.utils.rand

class BubbleItem(sequencer: ImageSequencer) : BBActor(sequencer) {
    var origScale = rand(IntRange(25,85)) / 100f
    var isAttracted = false
}
