package com.quavebex.bb.core.asset

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetDescriptor
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.assets.loaders.MusicLoader
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.Array

/**
 * Loads [Music] with Gdx.audio.newMusic, that is through AndroidAudioExo's ExoPlayer, and takes
 * libGDX's [MusicLoader.MusicParameter] so callers keep their parameters.
 *
 * Unlike libGDX's MusicLoader, which makes the music in loadAsync on the asset manager's worker
 * thread, this makes it on the thread that calls update(), normally the render thread. Building
 * the music is cheap, since ExoPlayer prepares the file on its own thread, and the music exists
 * before the parameter's loadedCallback runs, in order with what that callback then does with it.
 *
 * The asset manager itself calls the loadedCallback, once the music has been added, so get() works
 * inside it.
 */
class MusicLoaderExo(resolver: FileHandleResolver) :
    SynchronousAssetLoader<Music, MusicLoader.MusicParameter>(resolver) {

    /** Throws GdxRuntimeException when the file does not exist or audio is disabled. */
    override fun load(
        assetManager: AssetManager,
        fileName: String,
        file: FileHandle,
        parameter: MusicLoader.MusicParameter?
    ): Music {
        return Gdx.audio.newMusic(file)
    }

    override fun getDependencies(
        fileName: String,
        file: FileHandle,
        parameter: MusicLoader.MusicParameter?
    ): Array<AssetDescriptor<*>>? {
        return null
    }
}
