/*
 * Hands BBLauncher a Games instance built with language "hu" and version "1.2.0".
 */
package com.quavebex.bb.games

import com.badlogic.gdx.Game
import com.quavebex.bb.core.BBLauncher
import com.quavebex.bb.core.utils.Service

class GamesLauncher : BBLauncher() {

    override fun initGame(service: Service): Game {
        return Games("hu", service, "1.2.0")
    }
} //end of class GamesLauncher
