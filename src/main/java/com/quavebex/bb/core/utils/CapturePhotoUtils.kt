/*
 * Saves a photo with an asset image drawn over it to the device's public Pictures folder, and
 * works only on Android because it casts Gdx.app to AndroidApplication. insertImage decodes the
 * given encoded bytes and loads the overlay from the app's assets. It composites the two with
 * overlay, writes the result as PNG and hands the file path to the media scanner. Each bitmap it
 * creates is recycled before it returns, and the result is true only when writing and the scan
 * request finished without an exception.
 */
package com.quavebex.bb.core.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplication
import com.quavebex.bb.core.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DateFormat
import java.util.Calendar

class CapturePhotoUtils : Capturer {

    override fun insertImage(source: ByteArray, overlayPath: String): Boolean {
        var success = false
        val originalBitmap = BitmapFactory.decodeByteArray(source, 0, source.size, null)
        val overlayBitmap = getBitmapFromAsset(overlayPath)
        // Without an overlay nothing is written, the result stays false and only the decoded
        // source is recycled.
        if (overlayBitmap != null) {
            val overlaidBitmap = overlay(originalBitmap!!, overlayBitmap)

            var stream: FileOutputStream? = null
            val context = (Gdx.app as AndroidApplication).context

            try {
                val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // The name joins the app_name string with the current date and time in the default
                // locale's format; if that file already exists, createNewFile leaves it and
                // FileOutputStream writes over it.
                val file = File(path, context.getString(R.string.app_name) + " - " +
                        DateFormat.getDateTimeInstance().format(Calendar.getInstance().time) + ".png")
                file.createNewFile()
                stream = FileOutputStream(file)
                overlaidBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()

                // let the media scanner pick up the saved image
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(file.absolutePath),
                    null
                ) {
                    s: String, _: Uri ->
                    Gdx.app.log("Done", "Happy")
                }
                success = true
            } catch (e: Exception) {
                stream?.close()
                Logger.error(e, "error saving screenshot")
            }

            // Recycling comes after compress, which reads the overlaid pixels, and runs whether or
            // not saving failed.
            overlayBitmap.recycle()
            overlaidBitmap.recycle()
        }

        originalBitmap.recycle()

        return success
    }

    /**
     * The result takes bmp1's size and config; bmp2 is drawn unscaled at the top-left, so any part
     * past bmp1's bounds is cut off.
     */
    private fun overlay(bmp1: Bitmap, bmp2: Bitmap): Bitmap {
        val bmOverlay = Bitmap.createBitmap(bmp1.width, bmp1.height, bmp1.config!!)
        val canvas = Canvas(bmOverlay)
        canvas.drawBitmap(bmp1, Matrix(), null)
        canvas.drawBitmap(bmp2, 0f, 0f, null)
        return bmOverlay
    }

    /**
     * A failed open is only printed. Decoding still goes ahead with whatever istr holds, forcing
     * ARGB_8888 at full size, and the stream is closed after decoding.
     */
    private fun getBitmapFromAsset(strName: String): Bitmap? {
        var istr: InputStream? = null
        val assetManager = (Gdx.app as AndroidApplication).context.assets
        try {
            istr = assetManager.open(strName)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        options.inSampleSize = 1

        return BitmapFactory.decodeStream(istr, null, options).also { istr?.close() }
    }
}
