/*
 * Turns named frame ranges of one texture atlas into libGDX animations, building each on first
 * request and caching both the region arrays and the Animation objects by sequence name.
 * getAnimationBySequenceName checks the animation cache, else calls getSequenceByName, which loads
 * each frame through the shared companion source. The companion source must be assigned before any
 * lookup.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.Array

class ImageSequencer(
    private val atlasName: String, private val sequences: HashMap<String, ClosedRange<Int>>
) {
    companion object {
        /**
         * Shared by every instance; reading it before assignment throws, since it is lateinit.
         */
        lateinit var source: ImageSequenceSource
    }

    // Frame regions are named after the atlas followed by a zero-padded four-digit index
    private var regionPattern: kotlin.String = "$atlasName%04d"
    /**
     * Read only when an Animation is first built: 15.0 gives 1/15 ≈ 0.0667 s per frame, and later
     * changes leave cached animations unchanged.
     */
    var fps: Double = 15.0
    private val textures: HashMap<kotlin.String, Array<TextureRegion>> = hashMapOf()
    private val animations: HashMap<kotlin.String, Animation<TextureRegion>> = hashMapOf()

    private fun getSequenceByName(sequenceName: kotlin.String): Array<TextureRegion>? {
        if (!sequences.keys.contains(sequenceName)) return null
        var textureRegions = textures[sequenceName]
        if (textureRegions == null) {
            val range = sequences[sequenceName]
            if (range != null) {
                val start = range.start
                val end = range.endInclusive
                textureRegions = Array()
                // Example: range 3..5 with atlas "run" loads "run0003", "run0004" and "run0005" in
                // that order; a range with start above end caches an empty array.
                for (i in start..end) {
                    textureRegions.add(source.getTextureRegionFromAtlas(atlasName,
                        regionPattern.format(i)))
                }
                textures[sequenceName] = textureRegions
            } else {
                Gdx.app.error("Sequencer Error", "No range in sequence $sequenceName")
                return null
            }
        }
        return textureRegions
    }

    @Synchronized
    fun getSequenceNameByAnim(anim: Animation<TextureRegion>?): kotlin.String? {
        // Linear scan of the built animations; a null or unknown animation returns null.
        animations.forEach {
            if (it.value == anim) {
                return it.key
            }
        }
        return null
    }

    /**
     * Builds, with loop false, every sequence not built yet; one already built keeps the play
     * mode its last lookup gave it.
     */
    @Synchronized
    fun preLoad() {
        sequences.forEach { i ->
            if (!animations.containsKey(i.key)) getAnimationBySequenceName(i.key)
        }
    }

    // Synchronized, as BBActor preloads on a thread of its own while animate() asks on the
    // render thread: both must get the one cached Animation.
    @Synchronized
    fun getAnimationBySequenceName(
        sequenceName: kotlin.String, loop: Boolean = false
    ): Animation<TextureRegion>? {
        val result: Animation<TextureRegion>? = animations[sequenceName]
        val sequence: Array<TextureRegion>?
        if (result != null) {
            // The cached animation's mode is overwritten on every call, so the latest caller's
            // loop flag applies to all holders of it.
            result.playMode = if (loop) Animation.PlayMode.LOOP else Animation.PlayMode.NORMAL
            return result
        } else {
            sequence = getSequenceByName(sequenceName)
            val animation = if (sequence != null) {
                Animation(
                    (1 / fps).toFloat(),
                    sequence,
                    if (loop) Animation.PlayMode.LOOP else Animation.PlayMode.NORMAL,
                )
            } else {
                // A missing sequence is not cached, so each later call retries the lookup.
                Gdx.app.log("Sequencer Error", "not found $sequenceName")
                null
            }
            if (animation != null) {
                animations[sequenceName] = animation
            }
            return animation
        }
    }

    /**
     * Bypasses both caches and the sequence ranges: position 7 loads "<atlasName>0007" directly.
     */
    fun getTextureRegionAtPosition(position: Int): TextureRegion? {
        return source.getTextureRegionFromAtlas(atlasName, regionPattern.format(position))
    }
}
