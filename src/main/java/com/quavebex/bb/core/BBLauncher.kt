/*
 * Hosts a libGDX game in an Android activity and gives the game a Service for platform work.
 * onCreate builds the view from the Game that a subclass returns from initGame, passing this
 * launcher in as the Service, and keeps that view so keepScreenOn can change it later. The Service
 * methods post all UI work to the UI thread. checkStoragePermission asks for external storage
 * write access through Dexter and reports the result through the two callbacks it is given.
 * onDestroy ends the whole process.
 */
package com.quavebex.bb.core

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View

import com.badlogic.gdx.Application
import com.badlogic.gdx.Game
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.quavebex.bb.core.audio.ExoLauncher
import com.quavebex.bb.core.utils.GdxLogger
import com.quavebex.bb.core.utils.Logger
import com.quavebex.bb.core.utils.Service
import com.quavebex.superpowered.SPAudio

abstract class BBLauncher : ExoLauncher(), Service {

    private lateinit var config: AndroidApplicationConfiguration
    private lateinit var gameView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        config = AndroidApplicationConfiguration().apply {
            useAccelerometer = false
            useCompass = false
            useImmersiveMode = true
        }

        // The subclass builds the Game here and gets this activity as its Service, so the game can
        // call back into the methods below; gameView is kept for keepScreenOn.
        gameView = initializeForView(initGame(this), config)

        setContentView(gameView)

        // Logger.init has to run before the log level below reads Logger.isDevMode.
        Logger.init(this)
        SPAudio.init(this)

        // Dev mode logs debug output and above; any other mode logs only errors.
        setLogLevel(if (Logger.isDevMode()) Application.LOG_DEBUG else Application.LOG_ERROR)
        setApplicationLogger(GdxLogger())
    }

    abstract fun initGame(service: Service): Game

    override fun onDestroy() {
        super.onDestroy()

        finish()
        // Killing this process after finish means no state from this run is left in memory for the
        // next launch.
        Process.killProcess(Process.myPid())
    }

    /**
     * Views may only be changed on the UI thread, so the change is posted there rather than made
     * on the caller's thread.
     */
    override fun keepScreenOn(isOn: Boolean) {
        runOnUiThread {
            gameView.keepScreenOn = isOn
        }
    }

    /**
     * Grant runs onGranted. Denial always runs onDenied, and a permanent denial also shows a
     * dialog that can open this app's settings page. If a rationale is needed, a dialog lets OK
     * continue the request and Cancel end it. An error during the check is only logged, and
     * neither callback runs.
     */
    override fun checkStoragePermission(onGranted: () -> Unit, onDenied: () -> Unit) {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        onGranted()
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        // show does not block, so onDenied runs straight away while this dialog is
                        // still open.
                        if (response.isPermanentlyDenied) {
                            AlertDialog.Builder(context)
                                    .setTitle(R.string.storage_permission_permanently_denied_title)
                                    .setMessage(R.string.storage_permission_permanently_denied_message)
                                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                                    .setPositiveButton(R.string.ok) { dialog, _ ->
                                        dialog.dismiss()
                                        // Opens this package's system details screen, where the
                                        // user can still grant a permission that can no longer be
                                        // requested.
                                        val intent = Intent()
                                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        intent.data = Uri.fromParts("package", packageName, null)
                                        startActivity(intent)
                                    }
                                    .show()
                        }
                        onDenied()
                    }

                    override fun onPermissionRationaleShouldBeShown(
                            permission: PermissionRequest,
                            token: PermissionToken) {
                        AlertDialog.Builder(context)
                                .setTitle(R.string.storage_permission_rationale_title)
                                .setMessage(R.string.storage_permission_rationale_message)
                                .setNegativeButton(R.string.cancel) { dialog, _ ->
                                    dialog.dismiss()
                                    token.cancelPermissionRequest()
                                }
                                .setPositiveButton(R.string.ok) { dialog, _ ->
                                    dialog.dismiss()
                                    token.continuePermissionRequest()
                                }
                                .setOnDismissListener { token.cancelPermissionRequest() }
                                .show()
                    }
                }).withErrorListener { error -> Logger.error("There was an error during permission checking: $error") }
                .check()
    }

    /**
     * Tells the user whether an image save succeeded, with a one-button dialog posted to the UI
     * thread.
     */
    override fun imageSaved(success: Boolean) {
        runOnUiThread {
            if (success) {
                AlertDialog.Builder(context).setTitle(R.string.success).setMessage(R.string.image_saved_success_message).setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
            } else {
                AlertDialog.Builder(context).setTitle(R.string.failure).setMessage(R.string.image_save_failure_message).setNegativeButton(R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
            }
        }
    }

}
