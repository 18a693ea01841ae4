/*
 * Languages keyed by code; from throws NoSuchElementException for unknown codes.
 */
package com.quavebex.bb.core

enum class Language(val value: String) {
    English("en"),
    Hungarian("hu");

    companion object {
        fun from(findValue: String): Language = Language.values().first { it.value == findValue }
    }

}
