/*
 * Lists the item kinds for the parental check; each value names its atlas regions, and randomType
 * picks one through rand.
 */
package com.quavebex.bb.core.utils

enum class ParentalControlTypes(val value: String) {
    Ball("ball"),
    Balloon("balloon"),
    Book("book"),
    Can("can"),
    Mug("mug"),
    Pot("pot"),
    Suitcase("suitcase"),
    Umbrella("umbrella");

    companion object {
        fun from(findValue: String): ParentalControlTypes = values().first { it.value == findValue }
        fun count() = values().size
        fun randomType() = values()[rand(0..< ParentalControlTypes.values().size)]
    }
}
