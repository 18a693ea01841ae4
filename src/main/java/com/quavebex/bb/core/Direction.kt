/*
 * Horizontal directions, with +1 or -1 as a sign.
 */
package com.quavebex.bb.core

enum class Direction(val value: Int) {
    Right(1),
    Left(-1)
}
