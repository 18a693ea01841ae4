/*
 * Stores two boolean settings in a libGDX Preferences file, and each setter flushes so the value
 * is saved at once. prefs lives in the companion, so init on any instance serves every instance,
 * and init must run before any getter or setter touches the lateinit store.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

class BBPreferences {

    companion object {
        private const val PREFS_NAME = ""
        private const val NARRATION = ""
        private const val VIDEO_TEST_DONE = ""

        lateinit var prefs: Preferences
    }

    fun init() {
        prefs = Gdx.app.getPreferences(PREFS_NAME)
    }

    fun isNarrationOn(defaultValue: Boolean): Boolean {
        return prefs.getBoolean(NARRATION, defaultValue)
    }

    fun setNarrationOn(value: Boolean) {
        prefs.putBoolean(NARRATION, value)
        prefs.flush()
    }

    fun isVideoTestDone(defaultValue: Boolean): Boolean {
        return prefs.getBoolean(VIDEO_TEST_DONE, defaultValue)
    }

    fun setVideoTestDone(value: Boolean) {
        prefs.putBoolean(VIDEO_TEST_DONE, value)
        prefs.flush()
    }
}
