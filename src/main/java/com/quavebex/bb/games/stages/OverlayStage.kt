/*
 * Shows a season selector and a home button in the top corners, hidden at first and faded in one
 * second after start. Taps are handled in touchUp, in stage coordinates: the selector is split
 * into quadrants around its center, each mapped to a season, and the home button sends the game to
 * the Welcome screen. touchEnabled, set by fadeInButtons and cleared by fadeOutButtons, gates both
 * buttons. A season change updates Games.season, notifies seasonChange and swaps both buttons to
 * the new season's atlas regions.
 */
package com.quavebex.bb.games.stages

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.cutEdges
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.utils.ScreenType

class OverlayStage(viewport: Viewport, game: Games) : BBGameStage(viewport, game) {

    // region Members
    private var seasonSelector: BBActor = BBActor(Games.assets.getTextureRegionFromAtlas("elements", "all-seasonselector-" + Games.season.value))
    private var home: BBActor = BBActor(Games.assets.getTextureRegionFromAtlas("elements", "all-home-" + Games.season.value))
    // endregion

    // region Delegate
    var seasonChange: (() -> Unit)? = null
    // endregion

    // region Members Input
    var touchEnabled: Boolean = true
    // endregion

    init {
        // Both buttons are inset by cutEdges().x: the selector from the left edge and home from
        // the right edge of the 1334-wide stage.
        seasonSelector.setPosition(cutEdges().x + 135f, 615f)
        seasonSelector.hide()

        home.setPosition(1334f - cutEdges().x - 71, 680f)
        home.hide()

        addActor(seasonSelector)
        addActor(home)
    }

    // region Lifecycle
    override fun start() {
        super.start()
        timer?.schedule(1000) { fadeInButtons() }
    }
    // endregion

    fun fadeInButtons() {
        touchEnabled = true
        // touchEnabled is set at once, before the 0.2 s fades finish, so taps work while the
        // buttons are still appearing.
        seasonSelector.addAction(Actions.sequence(
            Actions.fadeIn(0.2f),
            Actions.run { seasonSelector.show() }
        ))
        home.addAction(Actions.sequence(
            Actions.fadeIn(0.2f),
            Actions.run { home.show() }
        ))
    }

    fun fadeOutButtons() {
        // Cleared at once, so taps are ignored even while the buttons are still fading out.
        touchEnabled = false
        seasonSelector.addAction(Actions.sequence(
            Actions.fadeOut(0.2f),
            Actions.run { seasonSelector.hide() }
        ))
        home.addAction(Actions.sequence(
            Actions.fadeOut(0.2f),
            Actions.run { home.hide() }
        ))
    }

    private fun changeSeason(season: Season) {
        Games.season = season
        // Listeners are notified before either button texture changes.
        seasonChange?.invoke()

        // Seasons
        seasonSelector.changeTextureRegion(Games.assets.getTextureRegionFromAtlas("elements", "all-seasonselector-" + Games.season.value))

        // Home
        val action = Actions.fadeOut(0.2f)
        val actionDo = Actions.run {
            home.changeTextureRegion(Games.assets.getTextureRegionFromAtlas("elements", "all-home-" + Games.season.value))
        }
        val action2 = Actions.fadeIn(0.3f)
        // The texture swap happens between a 0.2 s fade out and a 0.3 s fade in, so the old image
        // is never replaced while fully visible.
        home.addAction(Actions.sequence(action, actionDo, action2))
    }

    override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val vector = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

        // A stopped or disabled overlay still passes the event on but handles no button.
        if (stopped || !touchEnabled) return super.touchUp(screenX, screenY, pointer, button)

        if (seasonSelector.pointInMe(vector.x, vector.y)) {
            // Stage y grows upward: left-above gives Winter, left-below Autumn, right-above
            // Spring, right-below Summer. Tapping the current season does nothing.
            val season = if (vector.x < seasonSelector.getX(Align.center)) {
                if (vector.y > seasonSelector.getY(Align.center)) Season.Winter else Season.Autumn
            } else {
                if (vector.y > seasonSelector.getY(Align.center)) Season.Spring else Season.Summer
            }

            if (Games.season != season) changeSeason(season)
        }

        // Checked separately from the selector, not as else-if, so one tap can trigger both if
        // their bounds overlap.
        if (home.pointInMe(vector.x, vector.y)) {
            game.changeScreen(ScreenType.Welcome, vector, Games.season.color())
        }

        // Always delegates, so actors on this stage still receive the event.
        return super.touchUp(screenX, screenY, pointer, button)
    }

    override fun dispose() {
        seasonChange = null
        super.dispose()
    }
}
