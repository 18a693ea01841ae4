/*
 * Fallback MultiAudio that MultiAudioFactory returns when no platform class is resolved, including
 * on every platform other than Android, so callers there still receive an instance.
 */
package com.quavebex.bb.core.utils

import java.util.ArrayList

/**
 * Stub class for playing audio on multiple channels.
 */
class MultiAudioStub : MultiAudio {
    override fun playAll(names:ArrayList<String>, loop:Boolean, volume:Float) {
        TODO("not implemented")
    }

    override fun setVolume(name:String, volume:Float) {
        TODO("not implemented")
    }

    override fun pauseAll() {
        TODO("not implemented")
    }

    override fun resumeAll() {
        TODO("not implemented")
    }

    override fun stop() {
        TODO("not implemented")
    }
}
