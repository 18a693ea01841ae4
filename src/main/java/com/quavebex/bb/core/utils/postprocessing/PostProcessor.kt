package com.quavebex.bb.core.utils.postprocessing

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Disposable
import com.quavebex.bb.core.utils.postprocessing.effects.BlurGaussEffect

/**
 * Captures the scene into a fboWidth x fboHeight buffer and renders it through the enabled effects.
 *
 * The effects work in place on the scene buffer, with a second buffer of the same size as the
 * other half of the ping-pong pair. The result stays in the scene buffer, so every render runs the
 * effects once more over the last result (a further blur step) until the next capture.
 */
class PostProcessor(fboWidth: Int, fboHeight: Int, private val useDepth: Boolean, useAlphaChannel: Boolean, use32Bits: Boolean) :
    Disposable {

    companion object {
        /**
         * Full-screen pass: the quad is given in normalized device coordinates.
         */
        internal const val VERTEX = """
            attribute vec4 a_position;
            attribute vec2 a_texCoord0;
            varying vec2 v_uv;
            void main() {
                v_uv = a_texCoord0;
                gl_Position = a_position;
            }
        """

        private const val COPY = """
            #ifdef GL_ES
            precision mediump float;
            #endif
            uniform sampler2D u_texture;
            varying vec2 v_uv;
            void main() {
                gl_FragColor = texture2D(u_texture, v_uv);
            }
        """

        // Shared by every post processor and effect; freed by disposeStaticBuffers.
        private var quad: Mesh? = null
        private var copyShader: ShaderProgram? = null

        internal fun shader(fragment: String): ShaderProgram {
            val shader = ShaderProgram(VERTEX.trimIndent(), fragment.trimIndent())
            if (!shader.isCompiled) Gdx.app.error("PostProcessor", "shader error: ${shader.log}")
            return shader
        }

        /**
         * Draws the texture over the whole bound target (screen or frame buffer) with the shader.
         * Blending must be off, so the target is replaced, not mixed.
         */
        internal fun pass(shader: ShaderProgram, texture: Texture, setup: ShaderProgram.() -> Unit = {}) {
            val mesh = quad ?: Mesh(true, 4, 0,
                    VertexAttribute(VertexAttributes.Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE),
                    VertexAttribute.TexCoords(0)
            ).apply { setVertices(floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, -1f, 1f, 0f, 1f)) }
            quad = mesh

            texture.bind(0)
            shader.bind()
            shader.setUniformi("u_texture", 0)
            shader.setup()
            mesh.render(shader, GL20.GL_TRIANGLE_FAN)
        }

        /**
         * Frees the quad and copy shader that all post processors share. Call once, when the game
         * is disposed; later passes would build them again.
         */
        fun disposeStaticBuffers() {
            quad?.dispose(); quad = null
            copyShader?.dispose(); copyShader = null
        }
    }

    private val format = when {
        use32Bits -> if (useAlphaChannel) Pixmap.Format.RGBA8888 else Pixmap.Format.RGB888
        else -> if (useAlphaChannel) Pixmap.Format.RGBA4444 else Pixmap.Format.RGB565
    }

    // A 0 size (no screen yet) would make an incomplete frame buffer.
    private val scene = buffer(fboWidth, fboHeight)
    private val scratch = buffer(fboWidth, fboHeight)

    private val effects = Array<BlurGaussEffect>()

    private var viewport: Rectangle? = null
    private var capturing = false
    private var captured = false

    private fun buffer(width: Int, height: Int) =
            FrameBuffer(format, width.coerceAtLeast(1), height.coerceAtLeast(1), useDepth).apply {
                colorBufferTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            }

    /**
     * Screen area, in pixels, that render() draws the result into. Without one it fills the back
     * buffer.
     */
    fun setViewport(viewport: Rectangle) {
        this.viewport = Rectangle(viewport)
    }

    /**
     * Effects run in the order they were added. The post processor disposes them.
     */
    fun addEffect(effect: BlurGaussEffect) {
        effects.add(effect)
    }

    /**
     * Starts drawing into the scene buffer and clears it. Drawing goes there until the next render.
     */
    fun capture() {
        captureNoClear()
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or if (useDepth) GL20.GL_DEPTH_BUFFER_BIT else 0)
    }

    /**
     * Starts drawing into the scene buffer over what it holds: the last capture, blurred by every
     * render since.
     */
    fun captureNoClear() {
        if (!capturing) {
            scene.begin()
            capturing = true
            captured = true
        }
    }

    /**
     * Ends the capture, runs the enabled effects once and draws the result to the screen, inside
     * the viewport. Does nothing before the first capture.
     */
    fun render() {
        if (!step()) return

        viewport?.takeIf { it.width > 0 && it.height > 0 }?.let {
            Gdx.gl.glViewport(it.x.toInt(), it.y.toInt(), it.width.toInt(), it.height.toInt())
        } ?: Gdx.gl.glViewport(0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight)

        copy()
    }

    /**
     * As render(), but draws the result into the whole of dest.
     */
    fun render(dest: FrameBuffer) {
        if (!step()) return

        dest.begin()
        copy()
        dest.end()
    }

    private fun step(): Boolean {
        if (capturing) {
            scene.end()
            capturing = false
        }
        if (!captured) return false

        Gdx.gl.glDisable(GL20.GL_BLEND)
        effects.forEach { if (it.isEnabled) it.render(scene, scratch) }
        return true
    }

    private fun copy() {
        val shader = copyShader ?: shader(COPY).also { copyShader = it }
        pass(shader, scene.colorBufferTexture)
    }

    override fun dispose() {
        if (capturing) scene.end()
        capturing = false
        scene.dispose()
        scratch.dispose()
        effects.forEach { it.dispose() }
        effects.clear()
    }
}
