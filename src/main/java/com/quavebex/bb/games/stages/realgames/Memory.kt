/*
 * A memory-matching stage that builds six pairs of picture cards, shuffles them into a 2-by-6 grid
 * and handles taps with a two-step state. restart removes the old cards, rebuilds and lays out new
 * ones and clears the pending card. In touchDown, the first tap reveals one card and the second
 * tap compares card names. A matching pair is marked done, and checkSuccess calls gameEnd once
 * every card is done. A mismatch schedules both cards to flip back after 1.5 seconds.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.stages.schedule
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.actors.Card
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType

class Memory(viewport: Viewport, game: Games, screenType: ScreenType) : PlayStage(viewport, game, screenType) {
    private val cards = ArrayList<Card>()

    /**
     * State 0 means no card is waiting for a partner; 1 means revealedCard holds the first card of
     * the current pair.
     */
    private var state = 0
    private var revealedCard: Card? = null

    private val rowCount = 2
    private val columnCount = 6

    private var flipTimerTask: Timer.Task? = null

    init {
        restart()
    }

    override fun restart() {
        super.restart()

        cards.forEach { it.remove() }
        cards.clear()

        generateCards()
        layoutCards()
        revealedCard = null
    }

    private fun generateCards() {
        val numbers = ArrayList<Int>()

        // 2 * 6 / 2 gives 6 pairs, each with a distinct number from 1 to 12; the retry loop can
        // only finish while pairCount is at most 12.
        val pairCount = rowCount * columnCount / 2
        for (i in 0 until pairCount) {
            var number = rand(1..12)

            while (numbers.contains(number))
                number = rand(1..12)

            numbers.add(number)
        }

        val questionTextures = numbers.map { number ->
            Games.assets.getTextureRegionFromAtlas("${Games.season.value}-memory", "${Games.season.value}-memory-%02d".format(number))
        }

        val backTexture = Games.assets.getTextureRegionFromAtlas("${Games.season.value}-memory", "${Games.season.value}-memory-default")

        for (i in 0 until pairCount) {
            val card1 = Card(questionTextures[i], backTexture)
            // Both cards of a pair share this name, and touchDown uses it to detect a match.
            card1.name = "card$i"

            val card2 = Card(questionTextures[i], backTexture)
            card2.name = "card$i"

            cards.add(card1)
            cards.add(card2)
        }

        // randomize
        for (i in 0 until cards.size) {
            // Each index in turn is swapped with a randomly chosen index anywhere in the list.
            val rand = rand(0 until cards.size)
            val temp = cards[i]
            cards[i] = cards[rand]
            cards[rand] = temp
        }
    }

    private fun layoutCards() {
        var cnt = 0
        // Cards fill column by column: cards 0 and 1 land in column 0 at y 225 and 435, and x
        // grows by 168 per column from 247.5.
        for (col in 0 until columnCount) {
            for (row in 0 until rowCount) {
                cards[cnt].setPosition(247.5f + col * 168, 225f + row * 210)
                addGameActor(cards[cnt])
                cnt++
            }
        }
    }

    private fun flipDownCards(withSound: Boolean) {
        for (card in cards) {
            // Matched cards stay face up; only revealed, unmatched cards turn back.
            if (!card.isDone && card.isFlipped) {
                card.flipDown()
                if (withSound) soundManager.play("memory-turnback")
            }
        }
    }

    private fun checkSuccess() {
        var success = true
        for (card in cards) {
            if (!card.isDone) {
                success = false
                break
            }
        }

        if (success) {
            gameEnd()
        }
    }

    override fun dispose() {
        super.dispose()

        cards.forEach { it.remove() }
        cards.clear()
        revealedCard = null
    }

    override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
        val touchPoint = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

        for (card in cards) {
            if (card.pointInMe(touchPoint.x, touchPoint.y) && !card.isDone && !card.isFlipped) {
                Gdx.app.log("Card", card.name)

                if (state == 0) {
                    // A pending flip-back from an earlier mismatch is cancelled and done at once,
                    // silently, so it cannot later hide the new first card.
                    flipTimerTask?.cancel()

                    flipDownCards(false)
                    card.flipUp()
                    revealedCard = card
                    state = 1

                } else {
                    card.flipUp()
                    // The tapped card is never already flipped, so equal names mean the other card
                    // of the same pair.
                    if (revealedCard?.name == card.name) {
                        timer?.schedule(250) { soundManager.play("memory-ok") }
                        revealedCard?.isDone = true
                        card.isDone = true
                        revealedCard = null
                        checkSuccess()
                        state = 0

                    } else {
                        revealedCard = null
                        // The task is kept so the next first tap can cancel it and flip the cards
                        // down early.
                        flipTimerTask = timer?.schedule(1500) { flipDownCards(true) }
                        state = 0
                    }
                }
            }
        }

        return super.touchDown(screenX, screenY, pointer, button)
    }
}
