/*
 * Android launcher base that swaps libGDX's audio backend for an AndroidAudioExo and forwards
 * lifecycle pause, resume and dispose to it. A subclass must call initialize or initializeForView,
 * which create audioExo, before any lifecycle callback reaches the listener registered in
 * onCreate. Resume is gated on window focus. When focus was last lost (wasFocusChanged 0), resume
 * only sets isWaitingForAudio, and onWindowFocusChanged(true) later resumes the audio and clears
 * the flag.
 */
package com.quavebex.bb.core.audio

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Audio
import com.badlogic.gdx.LifecycleListener
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

@SuppressLint("Registered")
abstract class ExoLauncher : AndroidApplication() {
    /**
     * Set by the lifecycle resume and cleared once audio actually resumes, either there or when
     * focus is regained.
     */
    protected var isWaitingForAudio = false
    //-1 means app not lost focus, 0 means focus lost, 1 means focus regained
    protected var wasFocusChanged = -1
    protected lateinit var audioExo: AndroidAudioExo

    @SuppressLint("Lifecycle")
    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addLifecycleListener(object : LifecycleListener {
            override fun resume () {
                // The flag is set first and cleared only if audio resumes now; while focus is lost
                // it stays true for onWindowFocusChanged.
                isWaitingForAudio = true
                if (wasFocusChanged == 1 || wasFocusChanged == -1) {
                    audioExo.resume()
                    isWaitingForAudio = false
                }
            }

            override fun pause () {
                audioExo.pause()
            }

            override fun dispose () {
                audioExo.dispose()
            }
        })
    }

    override fun initialize (listener : ApplicationListener,
                             config : AndroidApplicationConfiguration) {
        // Assigned before the super call so the lateinit field holds a value before base setup
        // runs; getAudio returns this instance.
        audioExo = AndroidAudioExo(this, config)
        super.initialize(listener,config)
    }

    override fun initializeForView (listener : ApplicationListener,
                                    config : AndroidApplicationConfiguration) : View {
        audioExo = AndroidAudioExo(this, config)
        return super.initializeForView(listener, config)
    }

    override fun getAudio () : Audio {
        return audioExo
    }

    override fun onWindowFocusChanged (hasFocus : Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            wasFocusChanged = 1
            //Resume audio that was left waiting for the focus
            if (isWaitingForAudio) {
                audioExo.resume()
                isWaitingForAudio = false
            }
        } else {
            wasFocusChanged = 0
        }
    }
}
