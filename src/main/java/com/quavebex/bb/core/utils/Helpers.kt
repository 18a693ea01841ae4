/*
 * Top-level helpers for random integers in a range, screen size read at load time, margins against
 * a 1334 by 750 layout, recursive file listing and PNG screenshots of the back buffer.
 */
package com.quavebex.bb.core.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import com.badlogic.gdx.math.GridPoint2
import com.badlogic.gdx.utils.BufferUtils
import com.badlogic.gdx.utils.ScreenUtils
import java.util.ArrayList
import java.util.Random
import kotlin.math.abs
import kotlin.ranges.ClosedRange

val random = Random()

/**
 * Both ends are included: 3..7 gives nextInt(5) plus 3, so 3 to 7. A reversed range like 5..3
 * gives nextInt(1) and always 5, while 4..3 gives nextInt(0), which throws.
 */
fun rand(range: ClosedRange<Int>): Int = random.nextInt(
    abs(range.endInclusive - range.start + 1)) + range.start

/**
 * Read once when this file's class loads, so Gdx.graphics must exist by then, and later resizes
 * are not seen.
 */
val screenWidth = Gdx.graphics.width

val screenHeight = Gdx.graphics.height

/**
 * For a 2000x900 screen, virtX 1.50 beats virtY 1.20, so edgeX is (750 - 0.45*1334)/2, which is
 * 74, and the result is (0, 74): x holds edgeY and y holds edgeX.
 */
fun cutEdges(): GridPoint2 {
    val scrX = screenWidth
    val scrY = screenHeight
    val virtX = scrX / 1334f
    val virtY = scrY / 750f

    val edgeX = if (virtX > virtY) (750f - screenHeight.toFloat() / screenWidth * 1334f) / 2 else 0f
    val edgeY = if (virtY > virtX) (1334f - screenWidth.toFloat() / screenHeight * 750f) / 2 else 0f
    return GridPoint2(edgeY.toInt(), edgeX.toInt())
}

fun fileListFrom(dir: FileHandle): ArrayList<String> {
    val out = ArrayList<String>()
    for (file in dir.list()) {
        if (file.isDirectory)
            out.addAll(fileListFrom(file))
        else
            out.add(file.path())
    }
    return out
}

fun saveScreenShot(name: String) {
    // Passing true flips the GL bottom-up rows upright before they are copied into a pixmap of the
    // same size.
    val pixels = ScreenUtils.getFrameBufferPixels(
        0,
        0,
        Gdx.graphics.backBufferWidth,
        Gdx.graphics.backBufferHeight,
        true
    )
    val pixmap = Pixmap(Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight, Pixmap.Format.RGBA8888)
    BufferUtils.copy(pixels, 0, pixmap.pixels, pixels.size)
    PixmapIO.writePNG(Gdx.files.external("test-screenshots/$name.png"), pixmap)
    pixmap.dispose()
}
