/*
 * Creates a MultiAudio by reflection. On Android it resolves a platform class by name and calls
 * its no-argument constructor; elsewhere, or when the lookup fails, it returns a MultiAudioStub.
 * The resolved class is cached in multiAudioClass, so a successful lookup runs once, while a
 * failed one leaves it null and is retried on the next call. Construction failures are logged and
 * return null rather than the stub.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.reflect.ClassReflection
import com.badlogic.gdx.utils.reflect.ReflectionException

import java.lang.reflect.InvocationTargetException

object MultiAudioFactory {
    private var multiAudioClass:Class<out MultiAudio>? = null

    fun createMultiAudio(): MultiAudio? {
        initialize()
        
        return when {
            multiAudioClass != null -> { 
                try {
                    // Each call builds a new instance; only the class is cached.
                    multiAudioClass!!.getConstructor().newInstance()
                } catch (e:InvocationTargetException) {
                    Gdx.app.error("MultiAudio", e.localizedMessage)
                    null
                } catch (e:InstantiationException) {
                    Gdx.app.error("MultiAudio", e.localizedMessage)
                    null
                } catch (e:IllegalAccessException) {
                    Gdx.app.error("MultiAudio", e.localizedMessage)
                    null
                } catch (e:NoSuchMethodException) {
                    Gdx.app.error("MultiAudio", e.localizedMessage)
                    null
                } catch (e:IllegalArgumentException) {
                    Gdx.app.error("MultiAudio", e.localizedMessage)
                    null
                } catch (e:SecurityException) {
                    Gdx.app.error("MultiAudio", e.localizedMessage)
                    null
                }
            }
            else -> {
                MultiAudioStub()
            }
        }
    }
    
    private fun initialize() {
        if (multiAudioClass != null) return

        var className:String? = null

        // Android is the only platform mapped to a class name.
        when (Gdx.app.type) {
            Application.ApplicationType.Android -> className = "com.quavebex.superpowered.SPAudio"
            else -> Gdx.app.log("MultiAudio", "Platform is not supported.")
        }

        // Unsupported platforms keep no class and fall back to the stub
        if (className == null) return

        try {
            multiAudioClass = ClassReflection.forName(className) as Class<out MultiAudio>?
        } catch (e:ReflectionException) {
            // A failed lookup is only printed, leaving multiAudioClass null so createMultiAudio
            // falls back to the stub.
            e.printStackTrace()
        }
    }
}
