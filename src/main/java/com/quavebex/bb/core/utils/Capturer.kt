/*
 * Contract for saving an image with an asset overlay, reporting success as a Boolean.
 */
package com.quavebex.bb.core.utils

interface Capturer {
    fun insertImage(source: ByteArray, overlayPath: String): Boolean
}
