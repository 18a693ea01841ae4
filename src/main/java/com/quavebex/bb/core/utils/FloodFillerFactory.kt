/*
 * Builds a FloodFiller for an image path by reflection, resolving FloodFillerNative by name on
 * Android and caching the class once it is found. Unlike CapturerFactory, an unresolved class
 * yields a FloodFillerStub instead of null. Null comes only when the constructor cannot be found
 * or invoked, and the reason is logged through Gdx.app.error.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.reflect.ClassReflection
import com.badlogic.gdx.utils.reflect.ReflectionException
import java.lang.reflect.InvocationTargetException

object FloodFillerFactory {
    private var floodFillerClass: Class<out FloodFiller>? = null

    fun createFloodFiller(imagePath: String): FloodFiller? {
        initialize()
        // Reached on non-Android platforms and after a failed lookup.
        if (floodFillerClass == null)
            return FloodFillerStub()
        try {
            // Looks up a public constructor taking one String, matching FloodFillerNative(path).
            // An exception thrown inside that constructor, such as while loading the asset,
            // arrives wrapped in InvocationTargetException.
            return floodFillerClass!!.getConstructor(String::class.java).newInstance(imagePath)
        } catch (e: InvocationTargetException) {
            Gdx.app.error("FloodFiller", e.localizedMessage)
        } catch (e: InstantiationException) {
            Gdx.app.error("FloodFiller", e.localizedMessage)
        } catch (e: IllegalAccessException) {
            Gdx.app.error("FloodFiller", e.localizedMessage)
        } catch (e: NoSuchMethodException) {
            Gdx.app.error("FloodFiller", e.localizedMessage)
        } catch (e: IllegalArgumentException) {
            Gdx.app.error("FloodFiller", e.localizedMessage)
        } catch (e: SecurityException) {
            Gdx.app.error("FloodFiller", e.localizedMessage)
        }
        return null
    }

    private fun initialize() {
        // A cached class is reused, while a failed lookup leaves the field null so the next call
        // tries again.
        if (floodFillerClass == null) {
            var nativeClassName: String? = null
            when (Gdx.app.type) {
                Application.ApplicationType.Android -> nativeClassName = "com.quavebex.bb.core.utils.FloodFillerNative"
                else -> Gdx.app.log("FloodFiller", "Platform is not supported.")
            }
            try {
                // The elvis return exits before forName when the platform is not Android.
                floodFillerClass = ClassReflection.forName(nativeClassName ?: return) as Class<out FloodFiller>
            } catch (e: ReflectionException) {
                e.printStackTrace()
            }
        }
    }
}
