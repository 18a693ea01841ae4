/*
 * A stage for a drag-and-drop matching game. On restart it picks five random characters for the
 * current season from a JSON file, lays them along the bottom, and places a holder for each one
 * higher up in random order. touchDown selects an unplaced figure, touchDragged moves it, and
 * touchUp either snaps it onto the holder named after it or sends it back to its starting point.
 * placedNodes counts the figures that have been matched, and reaching five ends the game.
 */
package com.quavebex.bb.games.stages.realgames

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.actors.BBActor
import com.quavebex.bb.core.utils.rand
import com.quavebex.bb.games.Games
import com.quavebex.bb.games.Season
import com.quavebex.bb.games.actors.ShadowItem
import com.quavebex.bb.games.stages.PlayStage
import com.quavebex.bb.games.utils.ScreenType

class Shadows(viewport: Viewport, game: Games, screenType: ScreenType) : PlayStage(viewport, game, screenType) {
  /**
   * Read once at construction and used only to pick the scale a placed figure takes, while loading
   * reads Games.season each time.
   */
  var season: Season = Games.season
  /**
   * Counts the figures dropped on their own holder, and checkSuccess compares it with 5.
   */
  private var placedNodes = 0
  private val figures: MutableList<ShadowItem> = mutableListOf()
  private val figureHolders: MutableList<BBActor> = mutableListOf()
  /**
   * The figure following the pointer, which stays null between gestures.
   */
  private var selectedCharacter: ShadowItem? = null

  // region loading
  init {
    restart()
  }

  override fun restart() {
    super.restart()
    placedNodes = 0
    // The old actors must leave the stage and the lists before reloading, or the old figures would
    // remain and be matched alongside the new ones.
    figures.forEach { it.remove() }
    figures.clear()
    figureHolders.forEach { it.remove() }
    figureHolders.clear()
    // the holders are only loaded if the shadows could be loaded
    if (loadShadows()) loadShadowHolders()
  }

  private fun loadShadows(): Boolean {
    val items = mutableListOf<ShadowItem>()
    val seasonKey = Games.season.value
    // Indexing the parsed root by the season key yields null when the file has no entry for that
    // season.
    val seasonShadows = JsonReader().parse(Gdx.files.internal("shared/json/shadows.json"))[seasonKey]
    if (seasonShadows == null) {
      Gdx.app.error("Shadows", "unable to load shadows for key: $seasonKey")
      gameEnd()
      return false
    }

    // Each child's name becomes the item name, which later builds the holder's atlas region and
    // its actor name.
    for (shadow in seasonShadows) {
      items.add(ShadowItem(shadow.name))
    }

    val characters = mutableListOf<ShadowItem>()
    val characterAmount = 5
    // Removing each chosen entry keeps the five picks distinct, so the season needs at least five
    // entries.
    for (i in (0 until characterAmount)) {
      val index = rand(0 until items.size)
      characters.add(items[index])
      items.removeAt(index)
    }

    // For a total width of 1000, each step is the figure's width minus (1000-900)/5 = 20, so the
    // figures overlap by 20. A total of 800 adds a 20 gap instead.
    val totalWidth = characters.map { it.width }.sum()
    var currentX = 200f

    // lay the characters out side by side, squeezing them together when their total width exceeds 900
    characters.forEach { character ->
      character.setPosition(currentX + character.width / 2, 20 + character.height / 2)
      // The figure's home centre, which a failed drop animates back to.
      character.origin = Vector2(currentX + character.width / 2, 20 + character.height / 2)
      currentX += character.width - ((totalWidth - 900) / characterAmount)
      addGameActor(character)
      figures.add(character)
    }

    return true
  }
  // endregion

  private fun loadShadowHolders() {
    val actors = mutableListOf<BBActor>()
    figures.forEach {
      val holder = BBActor()
      holder.changeTextureRegion(Games.assets.getTextureRegionFromAtlas(Games.season.value + "-shadow-characters", "${Games.season.value}-shadow-${it.name}-holder"))
      holder.name = "${it.name}-holder"
      holder.setScale(0.8f)
      actors.add(holder)
    }

    val totalWidth = actors.map { it.width }.sum()
    // Picking and removing a random holder each round shuffles their order, and they use the same
    // spacing rule starting at x 255, y 385.
    var currentX = 255f
    // place the holders in random order
    for (i in 0 until 5) {
      val index = rand(0 until actors.size)
      actors[index].setPosition(currentX + actors[index].width / 2, 385 + actors[index].height / 2)
      currentX += actors[index].width - ((totalWidth - 900) / 5)

      addGameActor(actors[index])
      figureHolders.add(actors[index])
      actors.removeAt(index)
    }
  }

  private fun checkSuccess() {
    if (placedNodes == 5) gameEnd()
  }

  override fun draw() {
    super.draw()
    // Raised every frame so the dragged figure draws above the other actors.
    selectedCharacter?.setZIndex(50)
  }

  // region touch event handling

  override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
    val clickCoordinates = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

    // Every figure is checked, so if figures overlap the last unplaced one hit in list order is
    // selected.
    figures.forEach { fig ->
      if (fig.pointInMe(clickCoordinates.x, clickCoordinates.y)) {
        if (!fig.isPlaced) {
          selectedCharacter = fig
        }
      }

    }
    return super.touchDown(screenX, screenY, pointer, button)
  }

  override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
    val clickCoordinates = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

    selectedCharacter?.let {
      it.setPosition(clickCoordinates)
    }
    return super.touchDragged(screenX, screenY, pointer)
  }

  // checks whether the dragged character was dropped on its own holder
  override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
    val clickCoordinates = screenToStageCoordinates(Vector2(screenX.toFloat(), screenY.toFloat()))

    // The holder is found among the stage's actors by the name given in loadShadowHolders.
    selectedCharacter?.let { figure ->
      val listOfHolders = actors.filter { it.name == "${figure.name}-holder" }

      // If no holder has that name, the drop is handled like a miss.
      if (listOfHolders.isNotEmpty()) {
        if ((listOfHolders[0] as BBActor).pointInMe(clickCoordinates.x, clickCoordinates.y)) {
          soundManager.play("shadow-success")
          // Placed at once, so the figure can't be grabbed and counted again during the move.
          figure.isPlaced = true
          figure.addAction(Actions.moveToAligned((listOfHolders[0] as BBActor).position().x, (listOfHolders[0] as BBActor).position().y, Align.center, 0.1f))

          // Summer figures settle at scale 0.7 and figures in other seasons at 0.64.
          if (season == Season.Summer) {
            figure.addAction(Actions.scaleTo(0.7f, 0.7f, 0.1f))
          } else {
            figure.addAction(Actions.scaleTo(0.64f, 0.64f, 0.1f))
          }
          // This is counted only once per figure, because isPlaced keeps the figure from being
          // selected again.
          placedNodes++
          checkSuccess()
        } else {
          soundManager.play("shadow-failure")
          // A miss glides the figure back to its home centre in 0.4s and restores its full scale.
          figure.addAction(Actions.moveToAligned(figure.origin.x, figure.origin.y, Align.center, 0.4f))
          figure.addAction(Actions.scaleTo(1f, 1f, 0.2f))
        }
      } else {
        soundManager.play("shadow-failure")
        figure.addAction(Actions.moveToAligned(figure.origin.x, figure.origin.y, Align.center, 0.4f))
        figure.addAction(Actions.scaleTo(1f, 1f, 0.2f))
      }
    }

    // Cleared on every release, so each drag needs a new touchDown over a figure.
    selectedCharacter = null

    return super.touchUp(screenX, screenY, pointer, button)
  }
  // endregion

  override fun dispose() {
    // The actors come off the stage before the base stage is disposed.
    figures.forEach { it.remove() }
    figures.clear()
    figureHolders.forEach { it.remove() }
    figureHolders.clear()
    super.dispose()
  }
}
