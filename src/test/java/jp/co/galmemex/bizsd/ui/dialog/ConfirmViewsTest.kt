/*
 * Checks the confirmation views inside AlertDialogs in a plain AppCompatActivity. The mount view
 * shows its server, purpose and folder, and its change-folder button calls the engine and closes
 * the parent dialog set on it. The open-confirm view's box toggles its no-confirm state. The
 * old-style conversion reorders and sizes the three dialog buttons.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.ui.dialog.MountView_OnSelectChangeFolderListener
import engine.ShadowNativeFunctor
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfirmViewsTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun mountAndOpenViewsShowTheirValuesAndChangeFolderCallsTheEngineThenClosesTheDialog() {
        val view = MountView(activity).apply {
            serverName = "files.test"
            purpose = "Backup"
            folder = "/share/biz"
            // With true then false, the box reads checked and disabled below.
            setNoConfirmChecked(true, false)
            setOnSelectChangeFolderListener(MountView_OnSelectChangeFolderListener(NativeFunctor(31L)))
            // Called once the properties and listener are set. After it, the text views show those
            // values.
            init()
        }
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // This is the dialog the change-folder click dismisses.
        view.setParentDialog(dialog)
        dialog.show()

        assertEquals("files.test", view.findViewById<TextView>(R.id.MOUNT_DIALOG_APPLICATION).text.toString())
        assertEquals("Backup", view.findViewById<TextView>(R.id.MOUNT_DIALOG_PURPOSE).text.toString())
        assertEquals("/share/biz", view.findViewById<TextView>(R.id.MOUNT_DIALOG_FOLDER).text.toString())
        val check = view.findViewById<CheckBox>(R.id.MOUNT_DIALOG_NOCONFIRM)
        assertTrue(check.isChecked)
        assertFalse(check.isEnabled)

        view.findViewById<Button>(R.id.MOUNT_DIALOG_CHANGE_FOLDER).performClick()
        // One click makes exactly one engine call.
        assertEquals(1, ShadowNativeFunctor.paramsOf(31L).size)
        assertFalse(dialog.isShowing)

        val open = OpenConfirmView(activity, true, "sales.biz")
        assertEquals("sales.biz", open.findViewById<TextView>(R.id.OPEN_CONFIRM_DIALOG_PACKAGE_NAME).text.toString())
        // Built with true, the box starts checked, so one click leaves isNoConfirm false.
        open.findViewById<CheckBox>(R.id.OPEN_CONFIRM_DIALOG_NOCONFIRM).performClick()
        assertFalse(open.isNoConfirm())
    }

    @Test
    fun oldStyleButtonsRunNegativeNeutralPositiveInEqualWidths() {
        val view = ExecConfirmView(activity, "Sales", "com.example.sales", ColorDrawable(0xff2060c0.toInt()))
        assertEquals("Sales", view.binding.applicationName.text.toString())
        val dialog = AlertDialog.Builder(activity).setView(view)
            .setPositiveButton("Yes", null).setNegativeButton("No", null).setNeutralButton("Later", null)
            .create()
        dialog.show()

        // Called after show, because an AlertDialog's buttons exist only once it is shown.
        AlertDialogUtil.convertToOldStyleButtons(dialog)

        val row = dialog.getButton(AlertDialog.BUTTON_POSITIVE).parent as LinearLayout
        // The buttons are reordered to negative, neutral, positive. A weight sum of 3 with width 0
        // gives each button an equal third.
        assertEquals(listOf("No", "Later", "Yes"), (0 until row.childCount).map { (row.getChildAt(it) as Button).text.toString() })
        assertEquals(3f, row.weightSum)
        assertEquals(0, row.getChildAt(0).layoutParams.width)
    }
}
