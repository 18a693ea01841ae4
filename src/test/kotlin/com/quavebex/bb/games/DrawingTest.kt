/*
 * Plays the Drawing and ColoringBySample games through AppDriver and checks the canvas pixel by
 * pixel, the sounds played and the storage-permission path of saving. JUnit builds a new instance
 * for each test, so each test gets its own AppDriver and GamesLauncher activity. The helpers are
 * used in order: drawing opens a picture, save passes the parental gate, dexter picks up the
 * activity the permission check started, answer replies to its system request, and dialog checks
 * and clicks the newest AlertDialog. Saved files are looked for in the public Pictures directory.
 */
package com.quavebex.bb.games

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.widget.TextView
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.quavebex.bb.core.actors.BBActor
import com.karumi.dexter.DexterActivity
import com.quavebex.bb.core.R
import com.quavebex.bb.core.utils.FloodFiller
import com.quavebex.bb.core.utils.ParentalControl
import com.quavebex.bb.games.stages.realgames.ColoringBySample
import com.quavebex.bb.games.stages.realgames.Drawing
import com.quavebex.bb.games.utils.ScreenType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DrawingTest {
    private val app = AppDriver()
    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE
    /**
     * Packed ARGB ints, so canvas pixels from colorAtPixel compare to these with plain equality.
     */
    private val white = Color.argb8888(Color.WHITE)
    private val pictures get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    private fun argb(hex: String) = Color.argb8888(Color.valueOf(hex))
    /**
     * The painter's bitmap counts rows from the top, while stage y counts up from the bottom of
     * the 750-high stage, so stage y 560 reads row 189.
     */
    private fun pixel(stage: Any, x: Int, y: Int): Int = stage.field<FloodFiller>("painter").colorAtPixel(x, 749 - y)
    /**
     * Pencils sit in a row at stage y 40, 54 apart from x 208: pencil(0) is at 208, pencil(3) at
     * 370 and pencil(17) at 1126.
     */
    private fun pencil(i: Int) = app.tap(208f + 54 * i, 40f)

    private fun drawing(): Drawing {
        val screen = app.direct(Season.Spring, ScreenType.Drawing)
        app.tap(590f, 175f) // thumb 1
        app.run(1600)
        return screen.play as Drawing
    }

    /** Taps save and holds the gate's right item for 2.5 s. */
    private fun save(d: Drawing) {
        app.tap(1271f, 57f)
        val gate = d.field<ParentalControl>("parentalControl")
        assertTrue(gate.isParentalControlOnScreeen())
        // The gate's items are 285 apart from x 379, so index 0 is held at 379, index 1 at 664 and
        // index 2 at 949; the press lasts 2.5 s before the release.
        val x = 379f + 285f * gate.field<Int>("chosenElementIndex")
        app.touch(MotionEvent.ACTION_DOWN, x, 327f, 2500)
        app.touch(MotionEvent.ACTION_UP, x, 327f, 100)
    }

    /** Starts the DexterActivity that the permission check asked for. */
    private fun dexter(): DexterActivity {
        // Robolectric records started activities without running them, so the test builds
        // DexterActivity itself from the recorded intent.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(DexterActivity::class.java, intent).setup().get()
    }

    /** Answers the system permission request made from [dx]. */
    private fun answer(dx: DexterActivity, granted: Boolean) {
        val request = shadowOf(dx).lastRequestedPermission
        assertEquals(write, request.requestedPermissions.single())
        // Granting in the shadow application as well means later permission checks see the grant,
        // not only this callback.
        if (granted) shadowOf(app.activity.application).grantPermissions(write)
        dx.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        app.run(100)
    }

    private fun dialog(message: Int, button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.activity.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(button).performClick()
        app.run(100)
    }

    @Test
    fun pencilsFillRubberErasesRainbowCycles() {
        val d = app.fromFigure(Season.Spring, ScreenType.Drawing).play as Drawing
        app.tap(590f, 175f) // thumb 1: a circle in four quarters
        app.run(1600)
        pencil(3)
        // The tap floods the region under it: a point 40 left and 30 down lands in the same
        // region, while x 740 lies past the contour line and stays white.
        app.tap(600f, 560f)
        assertEquals(argb("277327"), pixel(d, 600, 560))
        assertEquals(argb("277327"), pixel(d, 560, 530)) // the whole quarter, in place
        assertEquals(white, pixel(d, 740, 560)) // beyond the line
        // From pencil 1 at x 262 to pencil 6 at x 532 in five moves; the next fill shows which
        // pencil stayed chosen.
        app.drag(208f + 54, 40f, 208f + 54 * 6, 40f) // dragging over the pencils picks the last one
        app.tap(740f, 560f)
        assertEquals(argb("fd0018"), pixel(d, 740, 560))
        pencil(0) // the rubber
        app.tap(600f, 560f)
        assertEquals(white, pixel(d, 600, 560))
        pencil(17) // the rainbow pencil
        app.tap(600f, 560f)
        app.tap(740f, 560f)
        assertEquals(argb("56d72e"), pixel(d, 600, 560))
        assertEquals(argb("299707"), pixel(d, 740, 560))
        // Four fills use a pencil and play drawing-color, and the one with the rubber plays
        // drawing-rubber; each of the four pencil picks plays drawing-pencil, and the drag may
        // play it more than once, hence at least four.
        assertTrue(app.played("drawing-pencil") >= 4 && app.played("drawing-color") == 4 && app.played("drawing-rubber") == 1)
    }

    @Test
    fun coloringBySampleRefusesAWrongColourAndEndsWhenNoMarkerIsLeft() {
        val screen = app.fromFigure(Season.Spring, ScreenType.ColoringBySample)
        val cbs = screen.play as ColoringBySample
        app.tap(1000f, 100f)
        val colours = cbs.field<HashMap<String, String>>("sampleColors")
        val buttons = cbs.field<ArrayList<BBActor>>("buttons")
        // sampleColors maps a button's name to its hex colour, so a button is found by the colour
        // it gives.
        val button = { hex: String -> app.tap(buttons.first { it.name == colours.entries.first { it.value == hex }.key }) }
        val markers = cbs.field<ArrayList<com.quavebex.bb.games.actors.Pattern>>("patterns").toList()
        assertEquals(7, markers.size)
        val star = markers.first { it.name == "star" }
        button("c21fc0")
        // The paint shows while the finger is held (30 ms of frames); after the release the wrong
        // colour is taken back and the star stays on the canvas.
        app.touch(MotionEvent.ACTION_DOWN, star.position().x, star.position().y, 30)
        assertEquals(argb("c21fc0"), pixel(cbs, star.position().x.toInt(), star.position().y.toInt()))
        app.touch(MotionEvent.ACTION_UP, star.position().x, star.position().y)
        app.run(500)
        assertEquals(white, pixel(cbs, star.position().x.toInt(), star.position().y.toInt()))
        assertTrue(star.hasParent() && app.played("cbs-failure") == 1)
        for (m in markers) {
            // libGDX's Color.toString gives RRGGBBAA hex, so take(6) drops the alpha to match the
            // sampleColors values.
            button(m.patternColor.toString().take(6))
            app.tap(m.position().x, m.position().y)
            assertFalse(m.hasParent())
        }
        assertFalse(cbs.gameEndShowing)
        // Still false right after the last marker; the end shows 800 ms later.
        app.run(800)
        assertTrue(cbs.gameEndShowing)
        // Under the success dialog a canvas tap paints nothing and ends nothing again; Restart
        // leaves none of the animation's actors.
        val (x, y) = (250..420 step 10).flatMap { x -> (60..540 step 10).map { x to it } }
            .first { (x, y) -> pixel(cbs, x, y) == white && cbs.field<BBActor>("canvasImage").pointInMe(x.toFloat(), y.toFloat()) }
        app.until("success dialog") { !cbs.field<BBActor>("successDialogBg").isHidden }
        // A copy, so the check after Restart compares against the actors that were shown, not
        // against what the live list holds then.
        val shown = cbs.field<ArrayList<BBActor>>("successActors").toList()
        app.tap(x.toFloat(), y.toFloat())
        app.run(1000)
        assertEquals(white, pixel(cbs, x, y))
        app.tap(770f, 375f) // Restart: balls and balloons go 2 s later, the others sooner
        app.run(3000)
        assertTrue(cbs.actors.none { it in shown })
    }

    @Test
    fun grantedSaveWritesThePngWithItsContourAndReportsSuccess() {
        val d = drawing()
        // Granted up front, so the save finds the permission already held.
        shadowOf(app.activity.application).grantPermissions(write)
        save(d)
        val flash = d.field<BBActor>("flash")
        // Polls up to 40 runs of 50 ms, 2 s in all, for the flash to start, so the assertion sees
        // it mid-flash.
        for (i in 1..40) if (flash.color.a == 0f) app.run(50)
        assertTrue(flash.color.a > 0f && d.field<Group>("pencilHolder").y < -150f) // pencils away while it flashes
        app.run(3000)
        // single() also fails if the save wrote more than one file.
        val png = pictures.listFiles()!!.single()
        assertTrue(png.name.endsWith(".png"))
        val bitmap = BitmapFactory.decodeFile(png.path)
        assertEquals(1334 to 750, bitmap.width to bitmap.height)
        assertEquals(argb("000000"), bitmap.getPixel(670, 749 - 560)) // the contour's vertical line
        dialog(R.string.image_saved_success_message, DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun rationaleCancelStopsAndOkAsksTheSystemThenAFailedSaveIsReported() {
        val d = drawing()
        shadowOf(app.activity.packageManager).setShouldShowRequestPermissionRationale(write, true)
        save(d)
        dexter()
        // Cancel: 3 s later nothing is written and no dialog is left open.
        dialog(R.string.storage_permission_rationale_message, DialogInterface.BUTTON_NEGATIVE)
        app.run(3000)
        assertTrue(pictures.listFiles()!!.isEmpty())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        save(d)
        val dx = dexter()
        dialog(R.string.storage_permission_rationale_message, DialogInterface.BUTTON_POSITIVE)
        // The directory is empty here, as asserted above, so delete removes it and an empty file
        // takes its name; the write after the grant then fails.
        pictures.let { it.delete(); it.writeText("") } // a file where the Pictures folder should be
        answer(dx, granted = true)
        app.run(3500)
        dialog(R.string.image_save_failure_message, DialogInterface.BUTTON_NEGATIVE)
    }

    @Test
    fun permanentDenialOffersTheAppSettings() {
        val d = drawing()
        save(d)
        // No rationale flag is set this time, and the denial leads to the permanently-denied
        // dialog, whose positive button starts the app's details settings for this package.
        answer(dexter(), granted = false)
        dialog(R.string.storage_permission_permanently_denied_message, DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.activity.packageName}", settings.dataString)
        assertTrue(pictures.listFiles()!!.isEmpty())
    }
}
