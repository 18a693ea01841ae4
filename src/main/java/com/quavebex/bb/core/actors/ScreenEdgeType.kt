/*
 * Names the four screen corners, gives each a rotation in degrees (±45 at the bottom, ±135 at the
 * top), and picks one at random.
 */
package com.quavebex.bb.core.actors

import com.quavebex.bb.core.utils.rand

enum class ScreenEdgeType {
    BottomLeft, BottomRight, TopRight, TopLeft;

    fun rotation(): Float {
        return when (this) {
            BottomLeft -> -45f
            BottomRight -> 45f
            TopRight -> 135f
            TopLeft -> -135f
        }
    }

    companion object {
        fun random(): ScreenEdgeType {
            // Any value from rand outside 0 to 3 falls back to BottomLeft.
            return when (rand(0..3)) {
                0 -> BottomLeft
                1 -> BottomRight
                2 -> TopRight
                3 -> TopLeft
                else -> BottomLeft
            }
        }
    }
}
