/*
 * Actor that pauses the stage's batch, draws itself as a filled circle with its own ShapeRenderer,
 * then resumes the batch. The batch is switched off because the renderer and the batch cannot draw
 * at the same time.
 */
package com.quavebex.bb.games.actors

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.Align

class CircleActor(colour: Color) : Actor() {
    private val shapeRenderer = ShapeRenderer()
    private var colour = colour

    private var projectionMatrixSet = false

    override fun draw(batch: Batch?, parentAlpha: Float) {
        //pause batch rendering
        batch?.end()

        //use the batch's projection matrix
        if (!projectionMatrixSet) {
            // Borrows the batch's projection so the circle sits in the same coordinates as
            // batch-drawn actors.
            this.shapeRenderer.projectionMatrix = batch?.projectionMatrix
        }

        //render the actor as a filled circle around its centre
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.color = colour
        // The circle is centred on the actor and its radius is width times scaleX, so width 20 at
        // scaleX 0.5 gives radius 10.
        shapeRenderer.circle(this.getX(Align.center), this.getY(Align.center), this.getWidth()*scaleX)
        shapeRenderer.end()

        //resume batch rendering
        batch?.begin()
    }

    override fun remove(): Boolean {
        // Frees the renderer's native resources before the actor leaves the stage.
        shapeRenderer.dispose()

        return super.remove()
    }
}
