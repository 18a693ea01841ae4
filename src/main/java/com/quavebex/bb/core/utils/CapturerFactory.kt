/*
 * Builds a Capturer by reflection, naming CapturePhotoUtils only as a string so this code imports
 * no Android classes. initialize resolves and caches the class for the current Gdx.app type, and
 * createCapturer then instantiates it. Each call returns a new instance, while the resolved class
 * is shared. Reflection failures are logged through Gdx.app.error and become a null result.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.reflect.ClassReflection
import com.badlogic.gdx.utils.reflect.ReflectionException
import java.lang.reflect.InvocationTargetException

object CapturerFactory {

    private var capturerClass: Class<out Capturer>? = null

    /**
     * Returns null both on unsupported platforms and when construction fails, so callers must
     * check for null before calling insertImage.
     */
    fun createCapturer(): Capturer? {
        initialize()
        // No class was resolved, as on platforms other than Android: there is nothing to build.
        if (capturerClass == null) return null
        try {
            // Needs a public no-argument constructor; CapturePhotoUtils has one because it
            // declares none.
            return capturerClass!!.getConstructor().newInstance()
        } catch (e: InvocationTargetException) {
            Gdx.app.error("Capturer", e.localizedMessage)
        } catch (e: InstantiationException) {
            Gdx.app.error("Capturer", e.localizedMessage)
        } catch (e: IllegalAccessException) {
            Gdx.app.error("Capturer", e.localizedMessage)
        } catch (e: NoSuchMethodException) {
            Gdx.app.error("Capturer", e.localizedMessage)
        } catch (e: IllegalArgumentException) {
            Gdx.app.error("Capturer", e.localizedMessage)
        } catch (e: SecurityException) {
            Gdx.app.error("Capturer", e.localizedMessage)
        }
        return null
    }

    private fun initialize() {
        // A resolved class is cached. A failed lookup leaves capturerClass null, so the next call
        // tries again.
        if (capturerClass == null) {
            var nativeClassName: String? = null
            when (Gdx.app.type) {
                Application.ApplicationType.Android -> nativeClassName = "com.quavebex.bb.core.utils.CapturePhotoUtils"
                else -> Gdx.app.log("FloodFiller", "Platform is not supported.")
            }
            try {
                // On any platform other than Android, the elvis return leaves initialize before
                // forName runs.
                capturerClass = ClassReflection.forName(nativeClassName ?: return) as Class<out Capturer>
            } catch (e: ReflectionException) {
                e.printStackTrace()
            }
        }
    }
}
