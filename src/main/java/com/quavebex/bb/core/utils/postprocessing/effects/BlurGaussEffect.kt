package com.quavebex.bb.core.utils.postprocessing.effects

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.viewport.Viewport
import com.quavebex.bb.core.utils.postprocessing.PostProcessor

/**
 * Separable Gaussian blur: a horizontal pass, then a vertical one.
 *
 * The reach is set in world units of the viewport, so the blur looks the same whatever the screen
 * (and so the buffer) size.
 */
class BlurGaussEffect(private val viewport: Viewport) : Disposable {

    companion object {
        // Distance between taps, in world units (about one buffer pixel at 2048 px wide).
        private const val STEP = 2.5f

        /**
         * 9-tap Gaussian in 5 reads: the side taps fall between two texels, so linear filtering
         * mixes them with the right weights.
         */
        private const val FRAGMENT = """
            #ifdef GL_ES
            precision mediump float;
            #endif
            uniform sampler2D u_texture;
            uniform vec2 u_dir;
            varying vec2 v_uv;
            void main() {
                vec2 d1 = u_dir * 1.3846153846;
                vec2 d2 = u_dir * 3.2307692308;
                gl_FragColor = texture2D(u_texture, v_uv) * 0.2270270270
                    + (texture2D(u_texture, v_uv + d1) + texture2D(u_texture, v_uv - d1)) * 0.3162162162
                    + (texture2D(u_texture, v_uv + d2) + texture2D(u_texture, v_uv - d2)) * 0.0702702703;
            }
        """
    }

    var isEnabled = true

    private val shader = PostProcessor.shader(FRAGMENT)

    /**
     * Blurs buffer in place: horizontally into scratch, then vertically back.
     */
    internal fun render(buffer: FrameBuffer, scratch: FrameBuffer) {
        pass(buffer.colorBufferTexture, scratch, STEP / viewport.worldWidth.coerceAtLeast(1f), 0f)
        pass(scratch.colorBufferTexture, buffer, 0f, STEP / viewport.worldHeight.coerceAtLeast(1f))
    }

    private fun pass(src: Texture, dest: FrameBuffer, dx: Float, dy: Float) {
        dest.begin()
        PostProcessor.pass(shader, src) { setUniformf("u_dir", dx, dy) }
        dest.end()
    }

    override fun dispose() {
        shader.dispose()
    }
}
