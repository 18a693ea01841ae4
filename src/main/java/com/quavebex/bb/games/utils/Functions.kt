/*
 * Parses comma-separated text into libGDX vectors and named integer ranges, throwing when a field
 * is missing or is not a number.
 */
package com.quavebex.bb.games.utils

import com.badlogic.gdx.math.Vector2

import kotlin.ranges.ClosedRange

internal fun parseCoordinates(coordinates: String): Vector2 {
    val coord = coordinates.split(",")
    return Vector2(coord[0].toFloat(), coord[1].toFloat())
}
internal fun parseSize(size: String): Vector2 {
    val coord = size.split(",")
    return Vector2(coord[0].toFloat(), coord[1].toFloat())
}

internal fun parseSequences (sequences: String): HashMap<String, ClosedRange<Int>> {
    val ranges = HashMap<String, ClosedRange<Int>>()
    sequences.split(",").forEach { sequence ->
        val seq = sequence.split(":")
        val sep = seq[1].split("-")
        // For "walk:0-3,jump:4-7", walk maps to 0..3 and jump to 4..7; a repeated name keeps its
        // last range.
        ranges[seq[0]] = sep[0].toInt() .. sep[1].toInt()
    }
    return ranges
}
