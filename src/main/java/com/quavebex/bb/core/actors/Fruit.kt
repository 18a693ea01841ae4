/*
 * Image-sequence actor that also carries mutable origin and destination points.
 */
package com.quavebex.bb.core.actors

import com.badlogic.gdx.math.Vector2
import com.quavebex.bb.core.utils.ImageSequencer

class Fruit(sequencer: ImageSequencer) : BBActor(sequencer) {
    var origin = Vector2()
    var destination = Vector2()
}
