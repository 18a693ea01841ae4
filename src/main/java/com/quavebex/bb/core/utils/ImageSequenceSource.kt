/*
 * Contract for supplying textures by file name, and texture regions by name within a named atlas.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion

interface ImageSequenceSource {
    fun getTexture(fileName: String): Texture
    fun getTextureRegionFromAtlas(atlasName: String, regionName: String): TextureRegion
}
