/*
 * Extends libGDX's AssetManager to queue textures and texture atlases found by walking folders,
 * and to look them up later by partial asset name. The load methods only enqueue assets. get
 * returns only finished assets, so the queue must be processed before lookups succeed, and lookups
 * catch some of the resulting errors. Loading textures or subtitles records root, which narrows
 * name searches to paths containing root or "shared". Lookups that find no matching name fall back
 * to a lazily created one-pixel transparent texture.
 */
package com.quavebex.bb.core.asset

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureAtlasLoader
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.GdxRuntimeException
import com.quavebex.bb.core.BBGame
import com.quavebex.bb.core.utils.ImageSequenceSource

open class BBTextureManager : AssetManager(), ImageSequenceSource {

    /**
     * Set by loadTextures and loadSubtitles but not by loadTextureAtlases; while null, name
     * searches are not narrowed by folder.
     */
    protected open var root: String? = null
    /**
     * Created on first request and disposed only in dispose, since AssetManager does not own it.
     */
    private var transparentTexture: Texture? = null

    fun loadTextureAtlases(root: String) {
        loadAtlases(Gdx.files.internal(root + "atlas"))
    }

    open fun loadTextures(root: String) {
        this.root = root
        loadTextures(arrayListOf(Gdx.files.internal(root + "image")))
    }


    fun loadSubtitles(root: String) {
        this.root = root
        loadTextures(arrayListOf(Gdx.files.internal(root + "subtitle")))
    }

    /**
     * Recurses into subfolders and queues each file not yet loaded as a Texture, with linear
     * filtering unless its name contains "cloud".
     */
    private fun loadTextures(dirs: ArrayList<FileHandle>) {
        for (d in dirs) {
            val list: Array<FileHandle> = d.list()
            for (f in list) {
                if (f.isDirectory) {
                    loadTextures(arrayListOf(f))
                } else if (!isLoaded(f.path())) {
                    val param = TextureLoader.TextureParameter()
                    // cloud textures keep the default filtering
                    if (!f.name().contains("cloud")) {
                        param.minFilter = Texture.TextureFilter.Linear
                        param.magFilter = Texture.TextureFilter.Linear
                    }
                    // The callback only logs; loadedAssets in the tag is read when the callback
                    // runs.
                    param.loadedCallback = AssetLoaderParameters.LoadedCallback { _, fileName, _ ->
                        Gdx.app.log("TextureManager$loadedAssets", "added: $fileName")
                    }
                    load(f.path(), Texture::class.java, param)
                }
            }
        }
    }

    /**
     * Recurses through directories and queues each file whose path contains ".atlas" and is not
     * yet loaded.
     */
    protected fun loadAtlases(fh: FileHandle) {
        if (fh.isDirectory) {
            val list: Array<FileHandle> = fh.list()
            for (f in list) {
                loadAtlases(f)
            }
        } else {
            if (!isLoaded(fh.path()) && fh.path().contains(".atlas")) {
                val param: TextureAtlasLoader.TextureAtlasParameter = TextureAtlasLoader.TextureAtlasParameter()
                param.loadedCallback = object : AssetLoaderParameters.LoadedCallback {
                    override fun finishedLoading(assetManager: AssetManager, fileName: String, type: Class<*>) {
                        Gdx.app.log("TextureManager$loadedAssets", "added: " + fileName + " atlas")
                    }
                }
                Gdx.app.log("TextureManager$loadedAssets", "loading: $fh")
                load(fh.path(), TextureAtlas::class.java, param)
            }
        }
    }

    /**
     * Matches asset names containing "<atlasName>.atlas" (case-insensitive) and, when root is set,
     * also containing root or "shared" (case-sensitive here). Example: atlas "menu" with root
     * "en/" matches both "en/atlas/menu.atlas" and "shared/atlas/menu.atlas", giving the
     * several-match branch. With no match, the region comes from a loose PNG; with one match, it
     * is looked up in that atlas.
     */
    override fun getTextureRegionFromAtlas(atlasName: String, regionName: String): TextureRegion {
        val fullTextureNames = assetNames.filter { fullTextureName ->
            fullTextureName.contains("$atlasName.atlas", true)
                    && (root?.let { fullTextureName.contains(it) || fullTextureName.contains("shared") } ?: true)
        }

        if (fullTextureNames.size < 1) {
            Gdx.app.log("TextureManager Error", "Atlas: $atlasName not loaded, trying to load from file: $regionName")
            // This only queues the atlases for later calls, so the region returned now comes from
            // getTexture, possibly the transparent texture.
            root?.let { loadTextureAtlases(it) }
            return createRegion(getTexture("$regionName.png"))
        } else if (fullTextureNames.size > 1) {
            for (i in fullTextureNames) {
                Gdx.app.log("List", i)
            }
            Gdx.app.log("TextureManager Error", "Two regions with same name: $regionName")
            // Several matches: the first in asset-name order is used, and a region it lacks gives
            // the transparent texture, as with a single match.
            return get(fullTextureNames[0], TextureAtlas::class.java).findRegion(regionName) ?: TextureRegion(getTransparentTexture())
        } else {
            try {
                val region = get(fullTextureNames[0], TextureAtlas::class.java).findRegion(regionName)
                if (region == null) {
                    Gdx.app.error("TextureManager Error", "can't find $regionName in $atlasName")
                    return TextureRegion(getTransparentTexture())
                } else {
                    return region
                }
            } catch (t: Throwable) {
                Gdx.app.log("TextureManager Error", "Texture: $regionName not found in atlas: $atlasName, trying to load from file")
                return createRegion(getTexture("$regionName.png"))
            }
        }
    }

    /**
     * First tries the exact key root + "image/" + fileName. When get throws, the search widens to
     * any name containing fileName (case-insensitive) under root or "shared". get in that branch
     * is not wrapped, so an unfinished match throws to the caller.
     */
    override fun getTexture(fileName: String): Texture {
        return try {
            get("${root}image/$fileName", Texture::class.java)
        } catch (e: GdxRuntimeException) {
            val fullTextureNames = assetNames.filter { fullTextureName ->
                fullTextureName.contains("$fileName", true)
                        && (root?.let { fullTextureName.contains(it, true) || fullTextureName.contains("shared") } ?: true)
            }
            if (fullTextureNames.size < 1) {
                Gdx.app.error("TextureManager Error", "File not loaded: $fileName")
                getTransparentTexture()
            } else if (fullTextureNames.size > 1) {
                Gdx.app.error("TextureManager Error", "Two files with same name: $fileName")
                get(fullTextureNames[0], Texture::class.java)
            } else {
                get(fullTextureNames[0], Texture::class.java)
            }
        }
    }

    /**
     * Matches fileName anywhere in the name, without the root filter. With no match, indexing the
     * empty list throws, and the catch repeats the filter to return either the transparent texture
     * or the first match.
     */
    fun getTextureFromParentalControlFolder(fileName: String): Texture {
        try {
            val fullTextureNames = assetNames.filter { fullTextureName ->
                fullTextureName.contains(fileName, true)
            }
            return get(fullTextureNames[0], Texture::class.java)
        } catch (t: Throwable) {
            val fullTextureNames = assetNames.filter { fullTextureName ->
                fullTextureName.contains(fileName, true)
            }
            if (fullTextureNames.size < 1) {
                Gdx.app.error("TextureManager Error", "File not loaded: $fileName")
                return getTransparentTexture()
            } else if (fullTextureNames.size > 1) {
                Gdx.app.log("TextureManager Error", "Two files with same name: $fileName")
                return get(fullTextureNames[0], Texture::class.java)
            } else {
                return get(fullTextureNames[0], Texture::class.java)
            }
        }
    }

    /**
     * While narration is on, subtitles are suppressed with the transparent texture. Otherwise the
     * key is root + "subtitle/" + fileName + ".png".
     */
    fun getSubtitle(fileName: String): Texture {
        if (BBGame.narrationOn) {
            Gdx.app.error("TextureManager", "Narration on. Not playing subtitle!")
            return getTransparentTexture()
        }
        return try {
            get("${root}subtitle/" + "$fileName.png", Texture::class.java)
        } catch (e: GdxRuntimeException) {
            Gdx.app.error("TextureManager", e.localizedMessage)
            getTransparentTexture()
        }
    }


    /**
     * Matching is by substring, so root "en/" also unloads an asset such as "shared/en/x.png".
     */
    fun deleteAll(root: String) {
        assetNames.forEach {
            if (it.contains(root, true) && isLoaded(it)) {
                unload(it)
                Gdx.app.log("TextureManager$loadedAssets", "Unloaded $it")
            }
        }
    }

    /**
     * Order: each loaded asset, then the transparent texture, then the manager. A failure is
     * logged and skips the remaining steps.
     */
    override fun dispose() {
        try {
            assetNames.forEach {
                if (isLoaded(it)) {
                    unload(it)
                    Gdx.app.log("TextureManager$loadedAssets", "Unloaded $it")
                }
            }
            transparentTexture?.dispose()
            super.dispose()
        } catch (t: Throwable) {
            Gdx.app.error("BBTextureManager", "error unloading assets", t)
        }
    }

    private fun createRegion(texture: Texture): TextureRegion {
        // The filter is set on the Texture object itself, so every other user of that texture sees
        // it too.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        return TextureRegion(texture)
    }

    /**
     * After the first call, the same cached instance is returned until dispose.
     */
    fun getTransparentTexture(): Texture {
        if (transparentTexture == null) {
            val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
            pixmap.setColor(Color.alpha(0f))
            pixmap.fill()
            transparentTexture = Texture(pixmap)
        }
        return transparentTexture!!
    }


}
