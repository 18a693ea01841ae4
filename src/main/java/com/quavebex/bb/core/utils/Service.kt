/*
 * Declares platform hooks for saving images, storage permission and keeping the screen on.
 */
package com.quavebex.bb.core.utils

interface Service {
    fun imageSaved(success: Boolean)
    fun checkStoragePermission(onGranted: () -> Unit, onDenied: () -> Unit)
    fun keepScreenOn(isOn: Boolean)
}
