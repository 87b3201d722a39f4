/*
 * Exercises the shortcut flow under Robolectric. start publishes the app's dynamic shortcut menu,
 * launches ShortcutActivityForShortcutManagerCompat with that shortcut's intent and returns the
 * dialog the activity shows. One test fills the dialog from a bookmark, picks an icon through the
 * file selector and checks the pinned shortcut it creates. Another checks that cancelling ends the
 * activity, and the third grants the camera permission and waits for a scanned QR image to fill
 * the URL. Main-looper work is run explicitly through idle after each step that may queue it.
 */
package jp.co.galmemex.bizsd

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutManagerCompat
import camera.CameraStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import engine.ShadowBIZBookmarkManagerInterop
import java.io.File
import jp.co.galmemex.bizsd.interop.BIZBookmarkItemInterop
import jp.co.galmemex.bizsd.ui.dialog.FileSelectorRow
import jp.co.galmemex.bizsd.util.ShortcutUtil
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/**
 * The launcher's dynamic shortcut starts the shortcut activity, whose dialog makes a pinned
 * shortcut that opens MainActivity with the URL.
 */
@RunWith(RobolectricTestRunner::class)
class ShortcutActivityTest {
    /**
     * Read afresh on each use, since Robolectric supplies a new application for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Runs the tasks queued on the main looper, which Robolectric's paused mode leaves waiting
     * until asked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity the way the launcher does, through the dynamic shortcut. */
    private fun start(): Pair<ShortcutActivityForShortcutManagerCompat, AlertDialog> {
        ShortcutUtil.createDynamicMenu(app)
        // single fails unless exactly one dynamic shortcut exists; its intent is what a launcher
        // would send.
        val launch = ShortcutManagerCompat.getShortcuts(app, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC).single().intent
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(ShortcutActivityForShortcutManagerCompat::class.java, launch).setup().get()
        idle()
        return activity to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun createMakesAPinnedShortcutToMainActivityWithTheBookmarkAndTheChosenIcon() {
        // Mounted external storage with a 16-by-16 PNG in its root gives the file selector a file
        // to list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        File(storage, "icon.png").outputStream().use {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The bookmark gives the dialog its initial name, which is checked just below.
        ShadowBIZBookmarkManagerInterop.bookmarks.add(BIZBookmarkItemInterop("file:///sdcard/shop.crs", "Shop"))
        val (activity, dialog) = start()
        assertEquals("Shop", dialog.findViewById<EditText>(R.id.shortcutName)!!.text.toString())

        // The icon's file selector asks for the shared-storage folder, then lists it once answered.
        dialog.findViewById<ImageView>(R.id.shortcutIcon)!!.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        val selector = ShadowDialog.getLatestDialog()
        val list = selector.findViewById<ListView>(R.id.fileView)!!
        // Finds the row by file name rather than by position, since the listing may hold other
        // entries.
        val row = (0 until list.count).first { (list.getItemAtPosition(it) as FileSelectorRow).file?.name == "icon.png" }
        list.performItemClick(null, row, row.toLong())
        selector.findViewById<Button>(R.id.btnOK)!!.performClick()
        idle()
        // The chosen 16-pixel image must now be the dialog's icon.
        val icon = dialog.findViewById<ImageView>(R.id.shortcutIcon)!!.drawable as BitmapDrawable
        assertEquals(16, icon.bitmap.width)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val pinned = ShortcutManagerCompat.getShortcuts(app, ShortcutManagerCompat.FLAG_MATCH_PINNED).single()
        assertEquals("Shop", pinned.shortLabel)
        val intent = pinned.intent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // The data is the bookmark URL without its file scheme.
        assertEquals("/sdcard/shop.crs", intent.data.toString())
        assertEquals("application/crs", intent.type)
        // The extra must be 1; -1 is only the fallback for a missing extra.
        assertEquals(1, intent.getIntExtra("jp.co.galmemex.bizsd.intent.extra.COREDUMP_MODE", -1))
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelFinishesWithResultCanceled() {
        val (activity, dialog) = start()
        dialog.cancel()
        idle()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun qrButtonAsksForTheCameraThenFillsTheUrlFromTheScannedCode() {
        // ZXing encodes the URL into a 300-by-300 matrix, which is drawn pixel by pixel in black
        // and white, saved as a PNG and set as CameraStandIn.image before the activity starts.
        val matrix = MultiFormatWriter().encode("https://example.com/app.crs", BarcodeFormat.QR_CODE, 300, 300)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        CameraStandIn.image = tmp.newFile("qr.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val (activity, dialog) = start()

        dialog.findViewById<Button>(R.id.btnQr)!!.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // The button must ask for the camera permission alone.
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Granting through the shadow and delivering the result by hand replaces the system's
        // permission prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val url = dialog.findViewById<EditText>(R.id.shortcutUrl)!!
        // The URL may be filled some time after the grant, so the loop idles the main looper and
        // sleeps until text appears or 20 seconds pass; on timeout the assertion reports the empty
        // field.
        val end = System.currentTimeMillis() + 20_000
        while (url.text.isEmpty() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertEquals("https://example.com/app.crs", url.text.toString())
    }
}
