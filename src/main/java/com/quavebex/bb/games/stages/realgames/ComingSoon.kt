/*
 * Shows a placeholder screen: a red circle, large enough to cover the whole 1334 by 750 stage and
 * centered on its middle, with a white label centered over it.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.actors.CircleActor
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType

class ComingSoon(viewport: Viewport, game: Games, screenType:ScreenType): PlayStage(viewport,game,screenType){
    private lateinit var circle : CircleActor
    private lateinit var label : Label

    init {
        circle = CircleActor(Color.RED)
        circle.setSize(2000.0f, 2000.0f)
        circle.setPosition(667.0f, 375.0f,Align.center)
        addActor(circle)
        val style = Label.LabelStyle()
        style.font = Games.assets.fontMedium
        style.fontColor = Color.WHITE
        label = Label(
            if (Games.language.value == "hu"
            ) "Hamarosan" else "Coming Soon", style)
        label.setSize(1334.0f, 750.0f)
        label.setPosition(0.0f, 0.0f)
        label.setAlignment(Align.center)
        addActor(label)
    }
}
