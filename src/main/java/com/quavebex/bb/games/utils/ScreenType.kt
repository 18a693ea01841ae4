/*
 * Lists every screen, each with a short key that GamesTextureManager looks for inside asset paths
 * to choose which files to load and unload.
 */
package com.quavebex.bb.games.utils

enum class ScreenType(val str: String) {
    Bubble("bubble"),
    ColoringBySample("cbs"),
    Drawing("drawing"),
    Eggs("egg"),
    ImageDetails("id"),
    Pairs("pairs"),
    Memory("memory"),
    Shapes1("shapes1"),
    Shapes2("shapes2"),
    Shadows("shadow"),
    Trees("trees"),
    Welcome("welcome"),
    Credits("credits"),
    Info("info"),
    Main("main"),
    Physics("physics");

    companion object {

        /**
         * Finds the screen by a linear, case-sensitive exact match on str. An unknown key such as
         * "Bubble" returns null.
         */
        fun from(string: String): ScreenType? {
            values().forEach {
                if(it.str == string) {
                    return it
                }
            }
            return null
        }
    }
}
