/*
 * Keeps lists of sound and music asset paths for the games on top of BBSoundManager, choosing
 * files by season, by an "all" tag or by game name. Sound paths are queued for loading as they are
 * collected. Music paths are only recorded, and are loaded through playMusic's fallback the first
 * time they play. Play and stop find files by substring matching against the two lists, so each
 * collection step removes duplicates. Stopping a music track also unloads it, so a later play of
 * that track goes through the loading fallback again.
 */
package com.quavebex.bb.games.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.loaders.SoundLoader
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.utils.GdxRuntimeException
import com.quavebex.bb.core.asset.BBSoundManager
import com.quavebex.bb.core.asset.MusicLoaderExo
import com.quavebex.bb.core.utils.fileListFrom
import com.quavebex.bb.games.Games

class GamesSoundManager : BBSoundManager() {

    companion object {
        /**
         * This one instance is shared by callers; because it is a var, it can be replaced.
         */
        var shared = GamesSoundManager()
    }

    init {
        // Music is read through MusicLoaderExo. The welcome track's path is only listed here, not
        // loaded.
        setLoader(Music::class.java, MusicLoaderExo(fileHandleResolver))
        musics.add("welcome/music/bb_focimzene.mp3")
    }

    override fun loadFiles(root: String) {
        // Only sounds whose path names the current season or contains "all", and which are not
        // loaded yet, are queued.
        val sounds = Gdx.files.internal(root + "sound").list()
                .filter { it.path().contains(Games.season.value) || it.path().contains("all") }
                .filter { !isLoaded(it.path()) }
        sounds.forEach {
            try {
                // The path is listed before loading, so it stays in the list even if load throws.
                this.sounds.add(it.path())
                load(it.path(), Sound::class.java, SoundLoader.SoundParameter().apply {
                    loadedCallback = AssetLoaderParameters.LoadedCallback { assetManager, fileName, type ->
                        Gdx.app.log("SoundManager$loadedAssets", "added: $fileName")
                    }
                })
            } catch (e : GdxRuntimeException) {
                Gdx.app.error("FileError", e.localizedMessage)
            }
        }

        Gdx.files.internal(root + "music").list()
                .filter { it.path().contains(Games.season.value) || it.path().contains("all") }.forEach { musics.add(it.path()) }

        // Duplicates must go because play acts only when exactly one path matches; a repeated path
        // would make its name unplayable.
        this.sounds = ArrayList(this.sounds.distinct())
        musics = ArrayList(musics.distinct())
    }

    /**
     * Sounds from the season and shared folders are kept if their path mentions the game,
     * "success" or "all-", ignoring case. Music is kept if its path mentions the game or "all",
     * and is recorded without loading.
     */
    fun loadForGame (game : ScreenType) {

        val paths = ArrayList<String>()

        paths.addAll(fileListFrom(Gdx.files.internal(Games.season.value+"/sound")))
        paths.addAll(fileListFrom(Gdx.files.internal("shared/sound")))

        val list = paths.filter {
            it.contains(game.str, true) || it.contains("success", true) || it.contains("all-", true)
        }

        // Every match is listed, but loadFilesFromList queues only the ones not yet loaded.
        sounds.addAll(list)
        loadFilesFromList(list)

        paths.clear()

        paths.addAll(fileListFrom(Gdx.files.internal(Games.season.value+"/music")))
        paths.addAll(fileListFrom(Gdx.files.internal("shared/music")))

        paths.filter { it.contains(game.str, true) || it.contains("all", true) }
                .forEach { musics.add(it) }

        sounds = ArrayList(sounds.distinct())
        musics = ArrayList(musics.distinct())

    }

    private fun loadFilesFromList (files : List<String>) {
        files.forEach {
            if (!this.isLoaded(it)) {
                load(it, Sound::class.java, SoundLoader.SoundParameter().apply {
                    loadedCallback = AssetLoaderParameters.LoadedCallback { assetManager, fileName, type ->
                        Gdx.app.log("SoundManager$loadedAssets", "added: $fileName")
                    }
                })

            }
        }
    }

    /**
     * Matching is by case-sensitive substring, so a name must pick out exactly one path. If "jump"
     * matches both jump.mp3 and jump2.mp3, neither sound plays. A single sound match is tried
     * before a single music match.
     */
    override fun play(name: String, loop: Boolean, volume: Float) {
        if (name.isBlank()) return

        val sounds = sounds.filter { it.contains(name) }
        val musics = musics.filter { it.contains(name) }

        // Nothing matched, so after this log the else branch also reports an error.
        if (sounds.isEmpty() && musics.isEmpty()) Gdx.app.log("SoundManager Error", "File not found: $name")

        when {
            sounds.size == 1 -> playSound(sounds[0], loop, false, volume) // Play first sound
            musics.size == 1 -> playMusic(musics[0], loop, volume) // Plays first music
            else -> Gdx.app.error("SoundManager", "Cannot play $name.")
        }
    }

    override fun playSound(name: String, loop: Boolean, narration : Boolean, volume: Float) {
        try {
            // If the sound is not loaded, get throws, and the catch hands the name, loop and
            // volume to loadSound.
            val sound = get(name, Sound::class.java)

            if (loop) sound.loop(volume) else sound.play(volume)
            Gdx.app.log("SoundManager", "Play sound $name")
        } catch (e: GdxRuntimeException) {
            Gdx.app.log("SoundManager", "$name not loaded.")
            loadSound(name, true, loop, volume)
        }
    }

    override fun playMusic(name: String, loop: Boolean, volume: Float) {
        try {
            val music = get(name, Music::class.java)
            music.volume = volume
            music.isLooping = loop
            // Music that is already playing is not restarted; only its volume and looping are
            // updated.
            if (!music.isPlaying) music.play()
            Gdx.app.log("SoundManager", "Play music $name")
        } catch (e: GdxRuntimeException) {
            Gdx.app.log("SoundManager", "$name was not loaded. Loading now")
            loadMusic(name, true, loop, volume)
        }
    }

    /**
     * Unlike play, matching here ignores case, and every match is handled, so one name can stop
     * several files.
     */
    override fun stop(name : String) {
        val sounds = sounds.filter { it.contains(name, ignoreCase = true) }
        val musics = musics.filter { it.contains(name, ignoreCase = true) }

        sounds.forEach { songName ->
            try {
                if (isLoaded(songName)) {
                    val sound = get(songName, Sound::class.java)
                    sound.stop()

                    Gdx.app.log("SoundManager", "Stopped sound $songName")
                    Gdx.app.log("SoundManager", "Unload music $songName")
                }
            } catch (ex : GdxRuntimeException) {
                Gdx.app.error("SoundManager", ex.localizedMessage)
            }
        }

        musics.forEach { songName ->
            try {
                if (isLoaded(songName)) {
                    val music = get(songName, Music::class.java)
                    // Music that is neither playing nor looping stays loaded.
                    if (music.isPlaying || music.isLooping) {
                        music.stop()
                        music.isLooping = false
                        Gdx.app.log("SoundManager", "Stopped music $songName")

                        unload(songName)
                        Gdx.app.log("SoundManager", "Unload music $songName")
                    }
                }
            } catch (ex : GdxRuntimeException) {
                Gdx.app.error("SoundManager", ex.localizedMessage)
            }
        }
    }

    fun stopEverything (except : String? = null) {
        assetNames.forEach {
            // Without an exception, a filler string that no asset name contains is used
            if (!it.contains(except ?: "asdfjkl", true)) {

                // getAssetType gives the loaded class, so the when checks below tell a Sound from
                // a Music.
                val item = get(it, getAssetType(it))
                when (item) {
                    is Sound -> item.stop()
                }
                when (item) {
                    is Music -> item.stop()
                }
                when (item) {
                    is Music -> item.isLooping = false
                }
                Gdx.app.log("SoundManager", "Stopped $it")

                // Only music is unloaded; sounds stay loaded after being stopped.
                when (item) {
                    is Music -> {
                        unload(it)
                        Gdx.app.log("SoundManager", "Unload music $it")
                    }
                }
            }
        }
    }

    /**
     * Unloads loaded assets whose name contains the game's str, but keeps any name containing
     * "main". The path lists are left unchanged, so a later play of an unloaded file goes through
     * the loading fallbacks.
     */
    fun deleteAll (game : ScreenType) {
        assetNames.forEach {
            if (it.contains(game.str, true) &&
                isLoaded(it) &&
                !it.contains("main", true))
            {

                unload(it)
                Gdx.app.log("SoundManager$loadedAssets", "Unloaded $it")
            }
        }
    }
}
