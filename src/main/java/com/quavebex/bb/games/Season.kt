/*
 * Lists four seasons, each with a lowercase string value and a fixed colour parsed from a hex
 * string.
 */
package com.quavebex.bb.games

import com.badlogic.gdx.graphics.Color

enum class Season(val value: String) {
    Spring("spring"),
    Winter("winter"),
    Autumn("autumn"),
    Summer("summer");

    /**
     * Each call parses the hex string again, so it returns a new Color that the caller may modify.
     */
    fun color(): Color {
        return when (this) {
            Spring -> Color.valueOf("73c15a")
            Winter -> Color.valueOf("5d8dcd")
            Autumn -> Color.valueOf("ef8651")
            Summer -> Color.valueOf("ffd856")
        }
    }

    companion object {

        /**
         * Matching is exact and case-sensitive, so from("Winter") finds nothing and returns null,
         * as does any unknown string.
         */
        fun from(findValue: String): Season? {
            return Season.values().firstOrNull {
                val label = when (it) {
                    Spring -> "spring"
                    Winter -> "winter"
                    Autumn -> "autumn"
                    Summer -> "summer"
                }
                label == findValue
            }
        } //end of function from

    } //end of companion object
}
