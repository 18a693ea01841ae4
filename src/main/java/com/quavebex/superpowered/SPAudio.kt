/*
 * Plays a list of bundled assets through a native audio engine whose library loads when the
 * companion is first used. init must run first: it keeps the context and reads the device's output
 * sample rate and frames per buffer, falling back to 44100 and 512. playAll opens each asset only
 * to learn its byte offset and length in the package file, records each path's channel index, then
 * passes these ranges and the package path to native setup and starts playback. Later calls pause
 * or resume one channel by path, or all channels.
 */
package com.quavebex.superpowered

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.util.Log
import com.quavebex.bb.core.utils.MultiAudio
import java.io.IOException

class SPAudio : MultiAudio {
    /**
     * Maps each asset path to its index in the list given to the latest playAll, which is the
     * channel number sent to native playPause.
     */
    private val mChannelByAssetPath: HashMap<String, Int> = HashMap<String, Int>()

    private fun playSoundsSync(assetPaths: ArrayList<String>, infiniteLoop: Boolean, initialVolume: Float) {
        mChannelByAssetPath.clear()

        val fds = ArrayList<AssetFileDescriptor>()
        try {
            for (i in assetPaths.indices) {
                fds.add(mContext!!.assets.openFd(assetPaths[i]))
                // Channel equals list position, so ["a.ogg","b.ogg"] gives a→0, b→1; a duplicated
                // path keeps its later index.
                mChannelByAssetPath[assetPaths[i]] = i
            }

            for (fd in fds) {
                fd.close()
            }
        } catch (ex: IOException) {
            Log.e("SuperPowered", "error", ex)
            // Those opened before the failure are closed here; their offsets still stand.
            for (fd in fds) {
                fd.close()
            }
        }

        val offsetArr = IntArray(fds.size)
        val lengthArr = IntArray(fds.size)

        // Only the package path and these byte ranges reach native code.
        for (i in fds.indices) {
            offsetArr[i] = fds[i].startOffset.toInt()
            lengthArr[i] = fds[i].length.toInt()
        }

        // Without a prior init these strings are null and parsing throws.
        val sampleRate = Integer.parseInt(mSampleRateString)
        val bufferSize = Integer.parseInt(mBufferSizeString)
        SuperpoweredAudio(sampleRate, bufferSize, mContext!!.packageResourcePath, lengthArr.size, offsetArr, lengthArr, infiniteLoop, initialVolume)

        onPlayPause(true)
    }

    override fun playAll(names: ArrayList<String>, loop: Boolean, volume: Float) {
        playSoundsSync(names, loop, volume)
    }

    override fun setVolume(name: String, volume: Float) {
        for ((key, value) in mChannelByAssetPath) {
            // Volume is not applied as a level: exactly 1f plays the channel, any other value such
            // as 0.5f pauses it.
            if (key == name) {
                playPause(value, volume == 1f)
            }
        }
    }

    override fun pauseAll() {
        onPlayPause(false)
    }

    override fun resumeAll() {
        onPlayPause(true)
    }

    override fun stop() {
        stopNative()
    }

    // native part
    private external fun SuperpoweredAudio(sampleRate: Int, bufferSize: Int, apkPath: String, numArrays: Int, offsetArr: IntArray, lengthArr: IntArray, infiniteLoop: Boolean, initialVolume: Float)

    private external fun playPause(channel: Int, play: Boolean)

    private external fun onPlayPause(play: Boolean)

    private external fun stopNative()

    companion object {

        private var mContext: Context? = null
        private var mSampleRateString: String? = null
        private var mBufferSizeString: String? = null

        fun init(context: Context) {
            mContext = context
            val audioManager = mContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            if (audioManager != null) {
                mSampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                mBufferSizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            }
            // Used when the property is absent or no AudioManager was found.
            if (mSampleRateString == null) mSampleRateString = "44100"
            if (mBufferSizeString == null) mBufferSizeString = "512"
        }

        init {
            System.loadLibrary("SuperpoweredAudio") // load the native library
        }
    }
}
