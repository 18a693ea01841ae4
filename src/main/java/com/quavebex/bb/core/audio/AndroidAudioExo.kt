package com.quavebex.bb.core.audio

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.badlogic.gdx.Files.FileType
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.AudioDevice
import com.badlogic.gdx.audio.AudioRecorder
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.backends.android.AndroidAudio
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidMusic
import com.badlogic.gdx.backends.android.DefaultAndroidAudio
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.utils.GdxRuntimeException
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

/**
 * The app's Gdx.audio. Music is played by ExoPlayer; sounds, audio devices and recorders come
 * from libGDX's own [DefaultAndroidAudio] (a SoundPool), to which those calls are handed on.
 *
 * Every player has the main Looper as its application thread and is touched only there. A call
 * made on the main thread reaches the player at once; a call from any other thread (the GL
 * thread on a device) is posted to the main thread, in call order, and never waited for, since the
 * main thread may itself be waiting for the GL thread (it does in AndroidGraphics.pause). What the
 * getters report is therefore kept in the music object.
 */
class AndroidAudioExo(
    context: Context,
    private val config: AndroidApplicationConfiguration
) : AndroidAudio {

    private val appContext: Context = context.applicationContext ?: context
    private val sounds = DefaultAndroidAudio(context, config)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val dataSourceFactory = DefaultDataSourceFactory(appContext)

    /** Undisposed music; this list's lock also guards [pausedMusics]. */
    private val musics = ArrayList<ExoMusic>()

    /** Music that [pause] stopped and [resume] restarts. */
    private val pausedMusics = HashSet<ExoMusic>()

    /**
     * Internal files are read from the assets ("asset:///path"), any other type by its path.
     * Throws like libGDX does when audio is disabled in the config or the file does not exist.
     */
    override fun newMusic(file: FileHandle): Music {
        if (config.disableAudio) {
            throw GdxRuntimeException("Android audio is not enabled by the application config.")
        }
        if (!file.exists()) throw GdxRuntimeException("Error loading audio file: $file")
        val uri = if (file.type() == FileType.Internal) {
            Uri.parse("asset:///" + Uri.encode(file.path(), "/"))
        } else {
            Uri.fromFile(file.file())
        }
        val music = ExoMusic(uri)
        synchronized(musics) { musics.add(music) }
        return music
    }

    override fun newSound(file: FileHandle): Sound = sounds.newSound(file)

    override fun newAudioDevice(samplingRate: Int, isMono: Boolean): AudioDevice =
        sounds.newAudioDevice(samplingRate, isMono)

    override fun newAudioRecorder(samplingRate: Int, isMono: Boolean): AudioRecorder =
        sounds.newAudioRecorder(samplingRate, isMono)

    override fun switchOutputDevice(deviceIdentifier: String?): Boolean =
        sounds.switchOutputDevice(deviceIdentifier)

    override fun getAvailableOutputDevices(): Array<String> = sounds.availableOutputDevices

    /** Only music made by [DefaultAndroidAudio] is an [AndroidMusic], and none is made here. */
    override fun notifyMusicDisposed(music: AndroidMusic) {
        sounds.notifyMusicDisposed(music)
    }

    /**
     * Pauses the music that is playing and remembers it for [resume], then the sounds. A second
     * pause adds to what the first remembered.
     */
    override fun pause() {
        synchronized(musics) {
            for (music in musics) {
                if (music.isPlaying) {
                    music.halt()
                    pausedMusics.add(music)
                }
            }
        }
        sounds.pause()
    }

    /**
     * Restarts the music that [pause] stopped, except any the app has since played, paused,
     * stopped or disposed itself, then the sounds.
     */
    override fun resume() {
        val resumed = synchronized(musics) {
            pausedMusics.toList().also { pausedMusics.clear() }
        }
        resumed.forEach { it.play() }
        sounds.resume()
    }

    override fun dispose() {
        val all = synchronized(musics) { musics.toList() }
        all.forEach { it.dispose() }
        sounds.dispose()
    }

    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    private fun repeatMode(looping: Boolean): Int =
        if (looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF

    /**
     * A [Music] on one SimpleExoPlayer. [isPlaying] means asked to play and not yet paused,
     * stopped, finished or failed, as with libGDX's music; it stays true while the player is
     * still buffering. ExoPlayer has a single volume, so [setPan] only sets the volume.
     */
    private inner class ExoMusic(private val uri: Uri) : Music, Player.Listener {

        /** Main thread only; null until built and after [dispose]. */
        private var player: SimpleExoPlayer? = null

        @Volatile private var playing = false
        @Volatile private var looping = false
        @Volatile private var volume = 1f
        @Volatile private var disposed = false
        @Volatile private var completionListener: Music.OnCompletionListener? = null

        init {
            // The state is applied when the player is built, so calls made before that count.
            runOnMain {
                if (!disposed) {
                    player = SimpleExoPlayer.Builder(appContext)
                        .setLooper(Looper.getMainLooper())
                        .build()
                        .also {
                            it.addListener(this)
                            it.setMediaSource(
                                ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(MediaItem.fromUri(uri))
                            )
                            it.volume = volume
                            it.repeatMode = repeatMode(looping)
                            it.playWhenReady = playing
                            it.prepare()
                        }
                }
            }
        }

        private fun withPlayer(action: (SimpleExoPlayer) -> Unit) {
            runOnMain { player?.let(action) }
        }

        /** An explicit call from the app overrides what [AndroidAudioExo.pause] remembered. */
        private fun forgetPaused() {
            synchronized(musics) { pausedMusics.remove(this) }
        }

        override fun play() {
            if (disposed) return
            forgetPaused()
            playing = true
            withPlayer {
                // Idle after an error: prepare again. Ended: start over, as libGDX's music does.
                when (it.playbackState) {
                    Player.STATE_IDLE -> it.prepare()
                    Player.STATE_ENDED -> it.seekTo(0)
                }
                it.playWhenReady = true
            }
        }

        override fun pause() {
            forgetPaused()
            halt()
        }

        /** Pauses without touching what [AndroidAudioExo.pause] remembers. */
        fun halt() {
            playing = false
            withPlayer { it.playWhenReady = false }
        }

        override fun stop() {
            forgetPaused()
            playing = false
            withPlayer {
                it.playWhenReady = false
                it.seekTo(0)
            }
        }

        override fun isPlaying(): Boolean = playing

        override fun setLooping(isLooping: Boolean) {
            looping = isLooping
            withPlayer { it.repeatMode = repeatMode(isLooping) }
        }

        override fun isLooping(): Boolean = looping

        /** ExoPlayer clamps the volume to 0..1; [getVolume] returns the value as given. */
        override fun setVolume(volume: Float) {
            this.volume = volume
            withPlayer { it.volume = volume }
        }

        override fun getVolume(): Float = volume

        override fun setPan(pan: Float, volume: Float) {
            setVolume(volume)
        }

        /** In seconds. */
        override fun setPosition(position: Float) {
            withPlayer { it.seekTo((position * 1000).toLong()) }
        }

        /** In seconds: the player's own on the main thread, else 0. */
        override fun getPosition(): Float {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                player?.let { return it.currentPosition / 1000f }
            }
            return 0f
        }

        /**
         * Releases the player. Safe to call from the completion listener, which runs on the render
         * thread after the player's own callback has returned.
         */
        override fun dispose() {
            if (disposed) return
            disposed = true
            playing = false
            completionListener = null
            synchronized(musics) {
                musics.remove(this)
                pausedMusics.remove(this)
            }
            runOnMain {
                player?.release()
                player = null
            }
        }

        /** Called, as in libGDX, on the render thread when the music ends without looping. */
        override fun setOnCompletionListener(listener: Music.OnCompletionListener?) {
            completionListener = listener
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state != Player.STATE_ENDED) return
            playing = false
            player?.playWhenReady = false
            val listener = completionListener ?: return
            val app = Gdx.app
            if (app != null) {
                app.postRunnable { listener.onCompletion(this) }
            } else {
                listener.onCompletion(this)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            playing = false
            Gdx.app?.error("AndroidAudioExo", "cannot play $uri", error)
        }
    }
}
