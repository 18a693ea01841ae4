/*
 * Names the success animation themes, the fixed image count for each, and a random pick among
 * them.
 */
package com.quavebex.bb.games.utils

import com.quavebex.bb.core.utils.rand

enum class SuccessType(val str: String) {
    Ball("ball"),
    Balloon("balloon"),
    Bubble("bubble"),
    Flower("flower");

    /**
     * These counts are fixed here and are not read from the asset folders.
     */
    fun imageCount(): Int {
        return when(this) {
            Ball -> 12
            Balloon -> 11
            Bubble -> 27
            Flower -> 19
        }
    }

    companion object {

        val random: SuccessType
            get() {
                // Results 0 to 2 map to the first three types. Any other value, 3 included, gives
                // Flower, so the when needs no error branch.
                return when(rand((0..3))) {
                    0 -> Ball
                    1 -> Balloon
                    2 -> Bubble
                    else -> Flower
                }
            }
    }
}
