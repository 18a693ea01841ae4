/*
 * Audio control contract whose methods all default to empty bodies.
 */
package com.quavebex.bb.core.utils

import java.util.ArrayList

interface MultiAudio {
    fun playAll(names:ArrayList<String>, loop:Boolean, volume:Float) {}
    fun setVolume(name:String, volume:Float) {}
    fun pauseAll() {}
    fun resumeAll() {}
    fun stop() {}
}
