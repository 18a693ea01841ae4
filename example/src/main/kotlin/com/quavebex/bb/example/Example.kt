package com.quavebex.bb.example

import com.badlogic.gdx.Game
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.BBLauncher
import com.quavebex.bb.core.stages.BBStage
import com.quavebex.bb.core.stages.CreditsStage
import com.quavebex.bb.core.stages.DrawingStage
import com.quavebex.bb.core.stages.WelcomeStage
import com.quavebex.bb.core.utils.Service

/** The example's activity: Android starts it, and it starts the book. */
class ExampleLauncher : BBLauncher() {
    override fun initGame(service: Service): Game = ExampleBook(service)
}

/**
 * A story book of [PAGES] pages in Hungarian (module "spring"): page 0 is the welcome page, -1 the
 * colouring page, -2 the credits, 1..PAGES the story. Its assets are example/src/main/assets.
 */
class ExampleBook(service: Service) : BBGame(PAGES, "hu", "spring", "1.0", service) {
    companion object {
        const val PAGES = 3
    }

    override val loadingScreenAnimFrameCount = 4

    override fun getStage(page: Int): BBStage = when (page) {
        0 -> WelcomeStage(viewport, page)
        -1 -> DrawingStage(viewport, page)
        -2 -> CreditsStage(viewport, page)
        else -> StoryPage(viewport, page)
    }
}

/** A story page: its picture, and its line 'a' read out, or shown as a subtitle with narration off. */
class StoryPage(viewport: Viewport, page: Int) : BBStage(viewport, page) {
    init {
        addActor(Image(manager.getTexture("page.png")))
    }

    override fun play() {
        super.play()
        storyline('a')
    }
}
