package com.quavebex.bb.core.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLUtils
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Holds a mutable ARGB_8888 copy of an asset image, which the native library fills in place, plus
 * an int snapshot of its pixels.
 */
class FloodFillerNative: FloodFiller {

    private var width = 0
    private var height = 0
    private var pixels: IntArray? = null
    private var image: Bitmap? = null

    /**
     * Override color for pixel with given color
     *
     * @param bitmap [Bitmap] Original
     * @param x [Int] x coordinate of the pixel
     * @param y [Int] y coordinate of the pixel
     * @param color [Int] Color
     * @param tolerance [Int] tolerance allowed for color detection
     */
    private external fun floodFillNative(bitmap: Bitmap, x: Int, y: Int, color: Int, tolerance: Int)

    /**
     * Throws if the asset cannot be decoded, because the decoded bitmap is asserted non-null.
     */
    constructor(path: String) {
        copyImage(getBitmapFromAsset(path))
    }

    private fun getBitmapFromAsset(strName: String): Bitmap {
        var istr: InputStream? = null
        var bitmap: Bitmap
        val assetManager = (Gdx.app as AndroidApplication).getContext().assets
        try {
            istr = assetManager.open(strName)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        options.inSampleSize = 1
        bitmap = BitmapFactory.decodeStream(istr, null, options)!!
        istr?.close()
        return bitmap
    }

    private fun copyImage(img: Bitmap) {
        width = img.width
        height = img.height
        // Copied into a new bitmap because BitmapFactory returns immutable bitmaps unless
        // inMutable is set, and the native fill writes pixels in place.
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image!!)
        canvas.drawBitmap(img, 0f, 0f, null)
        pixels = IntArray(width * height)
        image!!.getPixels(pixels!!, 0, width, 0, 0, width, height)
    }

    /**
     * "Fill" pixels at given coordinates with given color if it has similar color to the original
     *
     * @param x [Int] x coordinate
     * @param y [Int] y coordinate
     * @param fillColor [Int] color to fill with
     * @param tolerance [Float] tolerance for color recognition
     */
    override fun floodFill(x: Int, y: Int, fillColor: Int, tolerance: Float): Texture? {
        // Tolerance is truncated, so 0.9 becomes 0. A new texture is returned on each call, and
        // the caller owns it and must dispose it.
        floodFillNative(image!!, x, y, fillColor, tolerance.toInt())
        return getTexture()
    }

    override fun byteArray(): ByteArray {
        return image!!.convertToByteArray()
    }

    /**
     * Create new texture from the [Bitmap]
     */
    override fun getTexture(): Texture? {
        if (image == null)
            return null
        // The bitmap is uploaded through raw GL calls, so this must run on the thread that holds
        // the GL context. The texture is unbound afterwards.
        val t = Texture(image!!.width, image!!.height, Pixmap.Format.RGBA8888)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.textureObjectHandle)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Refreshes the snapshot. Without this step, colorAtPixel would return colors from before
        // the latest fill.
        image!!.getPixels(pixels!!, 0, width, 0, 0, width, height)
        return t
    }

    /**
     * Get color of the pixel at given position
     */
    override fun colorAtPixel(x: Int, y: Int): Int {
        // Row-major indexing: on an image 100 wide, (3, 2) is index 203. x is not range-checked,
        // so x == width reads pixel (0, y + 1).
        return pixels!![y * width + x]
    }

    companion object {
        init {
            // Runs when FloodFillerNative is initialized, which is before the external method can
            // be called.
            System.loadLibrary("floodfill")
        }
    }
}

/**
 * PNG is lossless, so the quality value of 100 has no effect.
 */
fun Bitmap.convertToByteArray(): ByteArray {
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.PNG, 100, stream)
    return stream.toByteArray()
}
