/*
 * Loads, looks up and unloads the game's textures, texture atlases and fonts, building on the
 * asset loading inherited from BBTextureManager. Files are picked by path substring: a path is
 * kept when it contains the screen's key, "all-" or "success", or the current season value when no
 * screen is given. loadForGame and loadTextureAtlasesForGame search the season folder first and
 * then the shared folder. deleteAll unloads by the same keys, and getTexture resolves a partial
 * name against the loaded asset names. loadFonts must run before the three font fields are read.
 */
package com.quavebex.bb.games.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.quavebex.bb.core.asset.BBTextureManager
import com.quavebex.bb.games.Games

class GamesTextureManager: BBTextureManager() {
    override var root: String? = null
    /**
     * These fonts are lateinit and are only assigned in loadFonts, so reading one before that call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var smallFont: BitmapFont
    lateinit var fontMedium: BitmapFont
    lateinit var fontBubbleSize: BitmapFont

    override fun loadTextures(root: String) {
        // The root is joined to "image" with no separator, so it must already end with one. The
        // screen is left null, so only files whose path holds the season value, "all-" or
        // "success" are taken.
        loadTexturesForGame(arrayListOf(Gdx.files.internal("${root}image")))
    }

    fun loadForGame(game: ScreenType) {
        val seasonPath = Gdx.files.internal("${Games.season.value}/image")
        val sharedPath = Gdx.files.internal("shared/image")

        // The season directory is listed before the shared one, and each directory is filtered by
        // the screen key and not by the season.
        loadTexturesForGame(arrayListOf(seasonPath, sharedPath), game)
    }

    fun loadTextureAtlasesForGame(game: ScreenType) {
        val seasonPath = Gdx.files.internal("${Games.season.value}/atlas")
        val sharedPath = Gdx.files.internal("shared/atlas")

        // The match is against the full path, not just the file name. For Eggs, any path
        // containing "egg" passes, as do "all-" and "success" files.
        val seasonFiles = seasonPath.list().filter {
            it.path().contains(game.str) || it.path()
                    .contains("all-") || it.path()
                .contains("success")
        }
        val sharedFiles =
            sharedPath.list().filter { it.path().contains(game.str) || it.path().contains("all-") || it.path().contains("success") }

        (seasonFiles + sharedFiles).forEach {
            Gdx.app.log("TextureManager", it.path())
            // Atlases are handed to the inherited loadAtlases one at a time, with no isLoaded
            // check here, unlike textures.
            loadAtlases(it)
        }
    }

    private fun loadTexturesForGame(dirs: ArrayList<FileHandle>, game: ScreenType? = null) {
        // With a game, entries are kept if their path holds game.str, "all-" or "success". Without
        // one, the season value takes the place of game.str.
        dirs.forEach { dir ->
            val files = game?.let { ft -> dir.list().filter { it.path().contains(ft.str) || it.path().contains("all-") || it.path().contains("success") } } ?: kotlin.run { dir.list().filter { it.path().contains(Games.season.value) || it.path().contains("all-") || it.path().contains("success") } }

            Gdx.app.log("TextureManager", "files: ${files.size}")


            files.forEach { f ->
                if (f.isDirectory) {
                    // The recursive call passes no game, so the contents of a subdirectory are
                    // filtered by the season value, not by the screen key.
                    loadTexturesForGame(arrayListOf(f))
                } else {
                    // Skipping paths that are already loaded means shared "all-" and "success"
                    // files loaded for one screen are not requested again for the next.
                    if (!isLoaded(f.path())) {
                        val texParams = TextureLoader.TextureParameter()
                        // Linear filtering on both min and mag, with no mipmaps set here.
                        texParams.minFilter = Texture.TextureFilter.Linear
                        texParams.magFilter = Texture.TextureFilter.Linear
                        texParams.loadedCallback = AssetLoaderParameters.LoadedCallback { _, fileName, _ ->
                            Gdx.app.log("TextureManager$loadedAssets", "added: $fileName")
                        }
                        load(f.path(), Texture::class.java, texParams)
                    }
                }
            }
        }
    }

    fun deleteAll(game: ScreenType) {
        assetNames.forEach {
            // The match is case-insensitive, so it takes in at least every path that loadForGame
            // picked by screen key. It also removes the shared "all-" and "success" assets that
            // other screens load.
            if (it.contains(game.str, true) || it.contains("all-", true) || it.contains("success", true)) {
                if (isLoaded(it)) {
                    unload(it)
                    Gdx.app.log("TextureManager$loadedAssets", "Unloaded $it")
                }
            }
        }
    }

    private fun loadTexturesFromList(list: List<String>) {
        list.forEach {
            if (!isLoaded(it)) {
                val texParams = TextureLoader.TextureParameter()
                texParams.minFilter = Texture.TextureFilter.Linear
                texParams.magFilter = Texture.TextureFilter.Linear
                texParams.loadedCallback = AssetLoaderParameters.LoadedCallback { _, fileName, _ ->
                    Gdx.app.log("TextureManager$loadedAssets", "added: $fileName")
                }
            }
        }
    }

    override fun getTexture(fileName: String): Texture {
        // The lookup is a case-insensitive substring match over every asset name. For example,
        // "tree" matches "shared/image/trees-bg.png".
        val fName = assetNames.filter { it.contains(fileName, true) }
        return when {
            // When nothing matches, the error is logged and the transparent texture is returned
            // instead of throwing.
            fName.size < 1 -> {
                Gdx.app.error("TextureManager Error", "File not loaded: $fileName")
                getTransparentTexture()
            }
            // When there are several matches, the first asset name in list order wins.
            fName.size > 1 -> {
                Gdx.app.log("TextureManager Error", "Two files with same name: $fileName")
                get(fName[0], Texture::class.java)
            }
            else -> {
                get(fName[0], Texture::class.java)
            }
        }
    }

    fun loadFonts() {
        val generator = FreeTypeFontGenerator(Gdx.files.internal("bitmapfont/Atma-Medium.ttf"))
        val fontParameter = FreeTypeFontGenerator.FreeTypeFontParameter()
        // The two extra characters are added to the generator's default character set, so glyphs
        // are made for them too.
        fontParameter.characters = fontParameter.characters + "öi"
        fontParameter.size = 180
        fontMedium = generator.generateFont(fontParameter)
        fontParameter.size = 32
        smallFont = generator.generateFont(fontParameter)
        fontParameter.size = 64
        fontBubbleSize = generator.generateFont(fontParameter)
        // The fonts are already built, so the generator is only needed until here and is released.
        generator.dispose()
    }

}
