/*
 * Loads and plays a game's sound effects, music and narration on top of libGDX's AssetManager,
 * which keeps every loaded clip under its file path. loadFiles must run first: it records the root
 * folder, registers short clip names and queues the sound effects for loading, while music is
 * loaded only when first played. Play calls turn a short name into a path under that root. A get
 * on a clip that is not loaded throws, so the catch branches queue a load whose callback plays the
 * clip, then run update for a few seconds. Tracks in the shared folder use fixed paths and are
 * unloaded when stopped, while stop and stopEverything only halt playback. The Multi methods pass
 * everything to a separate MultiAudio object.
 */
package com.quavebex.bb.core.asset

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetLoaderParameters
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.AssetLoader
import com.badlogic.gdx.assets.loaders.MusicLoader
import com.badlogic.gdx.assets.loaders.SoundLoader
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.utils.GdxRuntimeException
import com.quavebex.bb.core.utils.MultiAudio
import com.quavebex.bb.core.utils.MultiAudioFactory

open class BBSoundManager : AssetManager() {

    /**
     * Set by loadFiles and put in front of every path built from a short name. Before loadFiles it
     * is empty, so a path comes out as "sound/x.mp3".
     */
    private var actualRoot: String = ""
    /**
     * Stage numbers 9 to 12 mapped to shared tracks. The autumn methods play all four together and
     * pick one by volume.
     */
    private val bgSoundFileNames = hashMapOf(
        Pair(9, "shared/sound/9-start.mp3"),
        Pair(10, "shared/sound/10-start.mp3"),
        Pair(11, "shared/sound/11-start.mp3"),
        Pair(12, "shared/sound/12-start.mp3")
    )
    /**
     * Short names without extension for sound effects and small narration files. play, stop and
     * playNarration compare against these exactly.
     */
    protected var sounds = ArrayList<String>()
    /**
     * Short names for music and large narration files. These are only registered here, and the
     * files load on first play.
     */
    protected var musics = ArrayList<String>()
    private var multiAudio: MultiAudio? = null
    /**
     * Default volume for most play calls. Narration played as a sound uses 1 instead.
     */
    val maxVolume = 0.7f

    companion object {
        /**
         * Instance shared across the app, created when the class is first used.
         */
        var shared = BBSoundManager()
    }

    init {
        setLoader(Music::class.java, MusicLoaderExo(fileHandleResolver))
        multiAudio = MultiAudioFactory.createMultiAudio()
        setErrorListener { assetDescriptor, throwable ->
            Gdx.app.error("BBSoundManager", "asset error: " + assetDescriptor.fileName, throwable)
        }
    }

    /**
     * init calls this method, so making it final stops a subclass override from running before the
     * subclass is constructed. It only delegates to the base class.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    final override fun <T, P : AssetLoaderParameters<T>> setLoader(
        type: Class<T>,
        loader: AssetLoader<T, P>
    ) {
        super.setLoader(type, loader)
    }

    open fun loadFiles(root: String) {

        actualRoot = root

        // The root is joined without a separator, so it must end in "/". For example, "stage3/"
        // gives "stage3/sound".
        val sfxFiles = Gdx.files.internal(root + "sound")
        val bgMusFiles = Gdx.files.internal(root + "music")
        val narrFiles = Gdx.files.internal(root + "narration")


        // load only queues each sound; the file is read during a later update call. A
        // GdxRuntimeException from queueing is logged, and the loop goes on to the next file.
        for (file in sfxFiles.list()) {
            try {
                sounds.add(file.nameWithoutExtension())
                var params = SoundLoader.SoundParameter()
                params.loadedCallback =
                    AssetLoaderParameters.LoadedCallback({ assetManager, loadedFileName, type ->
                        Gdx.app.log(
                            "SoundManager" + loadedAssets,
                            "added: $loadedFileName"
                        )
                    })
                load(file.path(), Sound::class.java, params)
            } catch (e: GdxRuntimeException) {
                Gdx.app.error("FileError", e.localizedMessage)
            }
        }
        // Music names are recorded without loading, and playMusic loads them on demand.
        for (file in bgMusFiles.list()) {
            musics.add(file.nameWithoutExtension())
        }
        // length is in bytes. A 149,999-byte narration file is queued as a Sound, and a
        // 150,000-byte one is registered as music.
        for (file in narrFiles.list().filterNot { it.isDirectory }) {
            if(file.length() < 150000){ // small narration files are loaded as sounds, larger ones as music
                try {
                    sounds.add(file.nameWithoutExtension())
                    var params = SoundLoader.SoundParameter()
                    params.loadedCallback =
                        AssetLoaderParameters.LoadedCallback({ assetManager, loadedFileName, type ->
                            Gdx.app.log(
                                "SoundManager" + loadedAssets,
                                "added: $loadedFileName"
                            )
                        })
                    load(file.path(), Sound::class.java, params)
                } catch (e: GdxRuntimeException) {
                    Gdx.app.error("FileError", e.localizedMessage)
                }
            } else {
                musics.add(file.nameWithoutExtension())
            }
        }
        // The lists are never cleared, so names from earlier roots stay in them. distinct keeps
        // each name once, which lets play find at most one match per list.
        sounds = ArrayList(sounds.distinct())
        musics = ArrayList(musics.distinct())
    }

    fun startIdill() {
        startBgMusicFromSharedFolder("idill_zene")
    }

    fun stopIdill() {
        stopBgMusicFromSharedFolder("idill_zene")
    }

    /**
     * A non-zero volume plays the loop 0.2 quieter; the default 0.7 gives 0.5. A volume of 0 stops
     * and unloads the track.
     */
    fun atmosDay(volume: Float = maxVolume) {
        if (volume != 0f)
            startBgMusicFromSharedFolder("atmos_birds", volume - 0.2f)
        else stopBgMusicFromSharedFolder("atmos_birds")
    }

    fun atmosNight(volume: Float = maxVolume) {
        if (volume != 0f)
            startBgMusicFromSharedFolder("atmos_night", volume - 0.2f)
        else stopBgMusicFromSharedFolder("atmos_night")
    }

    /**
     * All four stage tracks loop together, and only the one matching stage gets maxVolume.
     * Changing stage therefore swaps which track is audible without restarting any of them. A
     * stage outside 9 to 12 mutes all four.
     */
    fun startAutumnBGSound(stage: Int) {
        try {
            for ((key, value) in bgSoundFileNames) {
                get(value, Music::class.java).apply {
                    if (key == stage) volume = maxVolume
                    else volume = 0f
                }
            }
        } catch (e: GdxRuntimeException) {
            Gdx.app.debug(
                "SoundManager",
                "trying to play an unloaded music (" + e.localizedMessage + ")"
            )
            // Reached when any track is not loaded. Each path contains "shared", so playMusic uses
            // it as given and loads it if needed.
            for ((key, value) in bgSoundFileNames) {
                if (key == stage) playMusic(value, true, maxVolume)
                else playMusic(value, true, 0f)
            }
        }
    }

    /**
     * Stops and unloads all four stage tracks.
     */
    fun stopAllAutumnSound() {
        for ((key, value) in bgSoundFileNames) {
            stopBGMusic(value)
        }
    }

    /**
     * Takes a bare name. For example, "atmos_birds" becomes "shared/sound/atmos_birds.mp3".
     */
    fun startBgMusicFromSharedFolder(musicName: String, volume: Float = maxVolume) {
        val fileName = "shared/sound/$musicName.mp3"
        try {
            get(fileName, Music::class.java).apply {
                // If the track is already running, only its volume changes, so a repeat call never
                // restarts it from the beginning.
                if (isPlaying || isLooping) {
                    this.volume = volume
                } else {
                    this.setLooping(true)
                    this.play()
                    this.volume = volume
                }
            }
        } catch (e: GdxRuntimeException) {
            Gdx.app.debug(
                "SoundManager",
                "trying to play an unloaded music (" + e.localizedMessage + ")"
            )
            // Falls back to playMusic, which loads the track and starts it looping once loading
            // finishes.
            startBGMusic(fileName, volume)
        }
    }

    fun stopBgMusicFromSharedFolder(musicName: String) {
        stopBGMusic("shared/sound/$musicName.mp3")

    }

    /**
     * Callers pass shared paths, which playMusic uses as given because they contain "shared".
     */
    private fun startBGMusic(path: String, volume: Float = maxVolume) {
        playMusic(path, true, volume)
    }

    private fun stopBGMusic(path: String) {
        try {
            get(path, Music::class.java).apply {
                if (isPlaying || isLooping) {
                    this.stop()
                    this.setLooping(false)
                }
                // Unload runs even when the track was not playing, which drops this manager's
                // reference to the asset.
                unload(path)
            }
        } catch (e: GdxRuntimeException) {
            Gdx.app.debug(
                "SoundManager",
                "trying to stop an unloaded music (" + e.localizedMessage + ")"
            )
        }
    }

    /**
     * Resolves a short name to a sound first, then to music. A blank name does nothing.
     */
    open fun play(name: String, loop: Boolean = false, volume: Float = maxVolume) {
        if (name.isNotBlank()) {
            val foundSounds = sounds.filter { file ->
                file == name
            }
            val foundMusics = musics.filter { file ->
                file == name
            }

            // Here neither list matched, so both this log and the error below are written.
            if (foundSounds.isEmpty() && foundMusics.isEmpty()) {
                Gdx.app.log("SoundManager Error", "File not found: " + name)
            }

            // Because the lists are de-duplicated, each match list has size 0 or 1. A name found
            // in both lists plays as a sound.
            if (foundSounds.size == 1) {
                playSound(foundSounds[0], loop, false, volume)
            } else if (foundMusics.size == 1) {
                playMusic(foundMusics[0], loop, volume)
            } else Gdx.app.error("SoundManager", "Cannot play $name.")
        }
    }

    /**
     * A name containing "shared" is used as a path. Any other name maps to the music folder; for
     * example, "rain" with root "stage3/" becomes "stage3/music/rain.mp3".
     */
    fun playAllMulti(names: List<String>, loop: Boolean = false, volume: Float = maxVolume) {
        val filePaths = arrayListOf<String>()
        names.forEach { value ->
            value.let {
                if (it.contains("shared", ignoreCase = true)) filePaths.add(it)
                else filePaths.add(this.actualRoot + "music/" + value + ".mp3")
            }
        }
        // When the factory gave no MultiAudio, this and the other Multi calls do nothing.
        multiAudio?.playAll(filePaths, loop, volume)
    }

    open fun setVolumeMulti(name: String, volume: Float) {
        // Unlike playAllMulti, this always builds a music-folder path, so it expects a bare name.
        multiAudio?.setVolume(actualRoot + "music/" + name + ".mp3", volume)
    }

    open fun pauseMulti() {
        multiAudio?.pauseAll()
    }

    open fun resumeMulti() {
        multiAudio?.resumeAll()
    }

    open fun stopMulti() {
        multiAudio?.stop()
    }

    /**
     * Matches by case-insensitive substring, unlike the exact match in play. For example, "rain"
     * also matches "Rainstorm".
     */
    fun isPlayingMusic(name: String): Boolean {
        val foundMusics = musics.filter { file ->
            file.contains(name, ignoreCase = true)
        }

        if ((foundMusics.isEmpty()) ) return false

        try {
            if (foundMusics.size == 1)
                // musicPath returns the name itself when no candidate path is loaded. The get then
                // throws, and the catch reports false.
                return get(musicPath(foundMusics[0]), Music::class.java).isPlaying
            else {
                Gdx.app.error(
                    "SoundManager",
                    "Multiple music instances with the same name: $name"
                )
                // With several matches, the result is true if any one of them is playing.
                return foundMusics.any { get(musicPath(it), Music::class.java).isPlaying }
            }
        } catch (e: GdxRuntimeException) {
            return false
        }
    }

    /**
     * A registered music name as the path it was loaded under: the name itself when it is one
     * (shared tracks, or a subclass that registers paths), else under music or narration.
     */
    private fun musicPath(name: String) =
        listOf(name, "$actualRoot" + "music/$name.mp3", "$actualRoot" + "narration/$name.mp3").firstOrNull { isLoaded(it) } ?: name

    /**
     * Plays a loaded Sound by name. If it is not loaded, it loads the sound and plays it once
     * loading finishes.
     */
    protected open fun playSound(
        name: String,
        loop: Boolean = false,
        narration: Boolean = false,
        volume: Float = maxVolume
    ) {
        var workVolume = volume
        var path = "$actualRoot" + "sound/$name.mp3"
        // Narration reads from the narration folder at full volume, ignoring the volume argument.
        if (narration) {
            workVolume = 1f
            path = "$actualRoot" + "narration/$name.mp3"
        }

        try {
            get(path, Sound::class.java).apply {
                if (loop) this.loop(workVolume)
                else this.play(workVolume)
                Gdx.app.log("SoundManager", "Play sound $name")
            }
        } catch (e: GdxRuntimeException) {
            Gdx.app.log("SoundManager", "$name not loaded.")
            // Queues the load with play set, so the sound starts from the load callback using the
            // same loop flag and volume.
            loadSound(path, true, loop, workVolume)
        }
    }

    /**
     * A name containing "shared" (any case) is used as a full path. Otherwise, for example,
     * "theme" with root "stage3/" becomes "stage3/music/theme.mp3".
     */
    protected open fun playMusic(name: String, loop: Boolean = false, volume: Float) {
        var path = "$actualRoot" + "music/$name.mp3"
        if (name.contains("shared", true)) path = name
        try {
            get(path, Music::class.java).apply {
                this.play()
                this.volume = volume
                this.setLooping(loop)
                Gdx.app.log("SoundManager", "Play music $name")
            }
        } catch (e: GdxRuntimeException) {
            Gdx.app.log("SoundManager", "$name was not loaded. Loading now")
            // Passes the resolved path, so the callback plays the same asset that get looked for.
            loadMusic(path, true, loop, volume)
        }
    }

    /**
     * Narration registered as a sound plays straight away. Otherwise it is loaded as Music for
     * this one playback.
     */
    fun playNarration(name: String) {
        if (sounds.contains(name)) {
            playSound(name, false, true)
        } else {
            val filePath = "$actualRoot" + "narration/$name.mp3"
            // The count of loaded Music assets is only logged.
            var musicCount: Int = 0
            try {
                this.assetNames.forEach { assetName ->
                    val assetType = getAssetType(assetName)
                    if(assetType === Music::class.java)
                        musicCount++
                }
                Gdx.app.log("Music num", musicCount.toString())
                var params = MusicLoader.MusicParameter()
                params.loadedCallback =
                    AssetLoaderParameters.LoadedCallback({ assetManager, loadedFilePath, type ->
                        Gdx.app.log("SoundManager", "LoadedNarration: $loadedFilePath")
                        val music = get(filePath, Music::class.java)
                        // postRunnable runs play on the application thread at a later frame, not
                        // inside the load callback.
                        Gdx.app.postRunnable {
                            music.play()
                            Gdx.app.log("SoundManager", "Played narration $loadedFilePath")
                        }
                        // When playback ends, the narration is unloaded. A later call will load it
                        // again.
                        music.setOnCompletionListener { music ->
                            unload(filePath)
                            Gdx.app.log("SoundManager", "Deleted narration: $name")
                        }
                    })
                load(filePath, Music::class.java, params)
                // Waits up to 3000 ms for loading. If loading is not done by then, the callback
                // fires during a later update call.
                update(3000)
            } catch (e: GdxRuntimeException) {
                Gdx.app.error("SoundManager", e.localizedMessage)
            }
        }
    }

    /**
     * Looks in sounds before musics. It only stops playback and never unloads.
     */
    open fun stop(name: String) {
        if (sounds.contains(name)) {
            try {
                val path = "$actualRoot" + "sound/$name.mp3"
                // Checking isLoaded first keeps get from throwing for a clip that was never
                // loaded. Sound.stop halts every playing instance of that sound.
                if (isLoaded(path)) {
                    get(path, Sound::class.java).apply {
                        this.stop()
                        Gdx.app.log("SoundManager", "Stopped sound $name")
                    }
                }
            } catch (e: GdxRuntimeException) {
                Gdx.app.error("SoundManager", e.localizedMessage)
            }
        } else if (musics.contains(name)) {
            try {
                val path = "$actualRoot" + "music/$name.mp3"
                // Music is stopped and its looping cleared only if it is running, and the music
                // stays loaded.
                if (isLoaded(path)) {
                    get(path, Music::class.java).apply {
                        if (isPlaying || isLooping) {
                            this.stop()
                            this.setLooping(false)
                            Gdx.app.log("SoundManager", "Stopped music $name")
                        }
                    }
                }
            } catch (e: GdxRuntimeException) {
                Gdx.app.error("SoundManager", e.localizedMessage)
            }
        }
    }

    /**
     * Tracks whose path contains "idill" or "shared" keep playing, and so does narration when
     * withNarration is false. Of the rest, only paths containing "stage" plus pageNum are stopped.
     */
    fun stopEverything(withNarration: Boolean = true, pageNum: Int) {
        this.assetNames.forEach { filePath ->
            if (!(filePath.contains("idill", ignoreCase = true) || filePath.contains(
                    "shared",
                    ignoreCase = true
                ) || (filePath.contains("narration", ignoreCase = true) && !withNarration))
            ) {
                // For example, pageNum 3 gives "stage3". The match is case-sensitive, unlike the
                // filters above.
                val filterString = "stage$pageNum"
                if (filePath.contains(filterString)) {
                    val assetType = getAssetType(filePath)
                    // Assets that are neither Sound nor Music are skipped but still logged as
                    // stopped.
                    when (val asset = get(filePath, assetType)) {
                        is Sound -> {
                            asset.stop()
                        }

                        is Music -> {
                            asset.stop()
                            asset.isLooping = false
                        }
                    }
                    Gdx.app.log("SoundManager", "Stopped $filePath")
                }
            }
        }
    }

    /**
     * Stops every loaded Sound and Music, including shared and narration tracks, without unloading
     * any.
     */
    fun stopAllSounds() {
        this.assetNames.forEach { filePath ->
            val assetType = getAssetType(filePath)
            when (val asset = get(filePath, assetType)) {
                is Sound -> asset.stop()
                is Music -> {
                    asset.stop()
                    asset.isLooping = false
                }
            }
            Gdx.app.log("SoundManager", "Stopped $filePath")
        }
    }

    /**
     * Queues a Music load whose callback optionally starts it with the given loop flag and volume.
     * update(2000) then processes the whole queue for up to two seconds, including other pending
     * assets.
     */
    protected fun loadMusic(fileName: String, play: Boolean, loop: Boolean, volume: Float){
        try {
            var params = MusicLoader.MusicParameter()
            params.loadedCallback =
                AssetLoaderParameters.LoadedCallback({ assetManager, loadedFileName, type ->
                    Gdx.app.log("SoundManager", "LoadedMusic: $loadedFileName")
                    val music = get(fileName, Music::class.java)
                    if (play) {
                        music.play()
                        music.isLooping = loop
                        music.volume = volume
                        Gdx.app.log("SoundManager", "Play music $fileName")
                    }
                })
            load(fileName, Music::class.java, params)
            update(2000)
        } catch (e: GdxRuntimeException) {
            Gdx.app.error("SoundManager", e.localizedMessage)
        }
    }

    /**
     * Sound version of loadMusic: the callback plays the sound once or loops it at the given
     * volume.
     */
    protected fun loadSound(fileName: String, play: Boolean, loop: Boolean, volume: Float){
        try {
            var params = SoundLoader.SoundParameter()
            params.loadedCallback =
                AssetLoaderParameters.LoadedCallback({ assetManager, loadedFileName, type ->
                    Gdx.app.log("SoundManager", "LoadedSound: $fileName")
                    val sound = get(fileName, Sound::class.java)
                    if (play) {
                        if (loop) sound.loop(volume)
                        else sound.play(volume)
                        Gdx.app.log("SoundManager", "Play sound $fileName")
                    }
                })
            load(fileName, Sound::class.java, params)
            update(2000)
        } catch (e: GdxRuntimeException) {
            Gdx.app.error("SoundManager", e.localizedMessage)
        }
    }

    /**
     * Unloads assets whose path contains root, and assets that belong neither to actualRoot nor to
     * the shared folder. For example, with actualRoot "stage4/" and root "stage3/", "stage3/…" and
     * "stage2/…" are unloaded, while "stage4/…" and "shared/…" stay.
     */
    open fun deleteAll(root: String) {
        try {
            this.assetNames.forEach { filePath ->
                if (isLoaded(filePath)) {
                    if (filePath.contains(root, true)) {
                        unload(filePath)
                        Gdx.app.log("SoundManager$loadedAssets", "Unloaded $filePath")
                    } else if (!(filePath.contains(actualRoot) || filePath.contains(
                            "shared",
                            ignoreCase = true
                        ))
                    ) {
                        unload(filePath)
                        Gdx.app.log("SoundManager$loadedAssets", "Unloaded $filePath")
                    }
                }
            }
        } catch (e: GdxRuntimeException) {
            Gdx.app.error("Error", e.localizedMessage)
        }
    }

    /**
     * Unloads each loaded asset with a log line, then lets the base class release everything else.
     */
    override fun dispose() {
        this.assetNames.forEach { filePath ->
            if (isLoaded(filePath)) {
                unload(filePath)
                Gdx.app.log("SoundManager$loadedAssets", "Unloaded $filePath")
            }
        }
        super.dispose()
    }

}
