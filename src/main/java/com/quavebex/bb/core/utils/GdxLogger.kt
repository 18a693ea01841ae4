/*
 * Adapts libGDX's ApplicationLogger to Logger: error maps to Logger.error, log to Logger.info and
 * debug to Logger.debug. The overloads that take a Throwable pass it between the tag and the
 * message. The class is open, so it can be subclassed.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.ApplicationLogger

open class GdxLogger : ApplicationLogger {
    override fun error(tag: String?, message: String?) {
        Logger.error(tag, message)
    }

    override fun error(tag: String?, message: String?, exception: Throwable?) {
        Logger.error(tag, exception, message)
    }

    override fun log(tag: String?, message: String?) {
        Logger.info(tag, message)
    }

    override fun log(tag: String?, message: String?, exception: Throwable?) {
        Logger.info(tag, exception, message)
    }

    override fun debug(tag: String?, message: String?) {
        Logger.debug(tag, message)
    }

    override fun debug(tag: String?, message: String?, exception: Throwable?) {
        Logger.debug(tag, exception, message)
    }
}
