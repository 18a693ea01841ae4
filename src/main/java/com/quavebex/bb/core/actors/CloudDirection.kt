package com.quavebex.bb.core.actors

/**
 * Enum CloudDirection: Represents a direction for clouds
 */
enum class CloudDirection(val value: String) {
    /**
     * value holds the lowercase name of each direction.
     */
    Right("right"),
    Left("left")
}
