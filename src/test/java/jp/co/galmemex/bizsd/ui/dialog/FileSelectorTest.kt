/*
 * Drives the file-selection dialog under Robolectric against a temporary folder that holds a.txt,
 * b.png and sub/c.txt. The tests cover filtering, moving between folders, folder mode, overwrite
 * confirmation with name completion, and cancelling. Each test builds its dialog through open().
 * It sets the start folder and a listener that appends each result to the shared selected list,
 * applies the test's own settings, then creates the dialog and drains the main looper. The
 * extension helpers read rows and the file-name field straight from the dialog's views. click()
 * and ok() drain the looper again, so the assertions that follow see the updated listing.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.ui.dialog.FileSelector_OnFileSelectionListener
import dalrira.impl.jp.co.opst.bizsd.ui.dialog.FileSelector_OnOverwriteConfirmListener
import engine.ShadowNativeFunctor
import java.io.File
import jp.co.galmemex.bizsd.ShortcutActivity
import jp.co.galmemex.bizsd.v1.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The file selector in a shortcut activity, over a folder outside shared storage (so no
 * directory permission is asked), with the engine's bridges as listeners where the engine sets them.
 */
@RunWith(RobolectricTestRunner::class)
class FileSelectorTest {
    /**
     * The annotation must target the getter so that JUnit 4 finds the rule on the Kotlin property;
     * TemporaryFolder makes a fresh folder for each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var activity: ShortcutActivity
    private lateinit var dir: File
    /**
     * Results in arrival order, shared by every selector opened in one test; a cancelled dialog
     * adds null, as the last test expects.
     */
    private val selected = ArrayList<File?>()

    @Before
    fun setUp() {
        // Clears the functor calls recorded by earlier tests, so paramsOf in the overwrite test
        // sees only this test's calls.
        ShadowNativeFunctor.reset()
        activity = Robolectric.buildActivity(ShortcutActivity::class.java).setup().get()
        dir = tmp.root
        // The folder must exist before sub/c.txt is written, because writeText does not create
        // parent folders.
        File(dir, "sub").mkdir()
        for (name in listOf("a.txt", "b.png", "sub/c.txt")) File(dir, name).writeText(name)
    }

    /**
     * Dialog updates posted to the paused main looper only take effect once this runs them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * configure runs after the default listener is set, so a test can replace that listener, and
     * before create(), so its settings are in place when the dialog is built.
     */
    private fun open(configure: FileSelector.() -> Unit = {}): FileSelector = FileSelector(activity).apply {
        setCurrentDirectory(dir)
        onFileSelectionListener = object : FileSelector.OnFileSelectionListener {
            override fun onFileSelection(f: File?) { selected.add(f) }
        }
        configure()
        create()
        idle()
    }

    private val FileSelector.list get() = dialog.findViewById<ListView>(R.id.fileView)!!
    /**
     * A row with no file gives null; every listing asserted here starts with one such row.
     */
    private val FileSelector.names get() = (0 until list.count).map { (list.getItemAtPosition(it) as FileSelectorRow).file?.name }
    private val FileSelector.fileName get() = dialog.findViewById<EditText>(R.id.txtFilename)!!

    /**
     * A long select calls onLongSelect directly, while a short one goes through the list's item
     * click; the row is found by its displayed name.
     */
    private fun FileSelector.click(name: String?, long: Boolean = false) {
        val row = names.indexOf(name)
        if (long) onLongSelect(list.getItemAtPosition(row) as FileSelectorRow)
        else list.performItemClick(null, row, row.toLong())
        idle()
    }

    private fun FileSelector.ok() = dialog.findViewById<Button>(R.id.btnOK)!!.performClick().also { idle() }

    @Test
    fun filterShowsMatchingFilesAndBackGoesUpAndAFileIsChosen() {
        // The filter text holds two entries and index 0 picks the *.txt one; the folder sub is
        // still listed but b.png is not.
        val selector = open { setFilter(FileSelector.parseFilter("Text=*.txt/All=*.*"), 0) }
        assertEquals(listOf(null, "sub", "a.txt"), selector.names)

        val filter = selector.dialog.findViewById<Spinner>(R.id.spnFilter)!!
        // The second entry, *.*, brings b.png back in.
        filter.setSelection(1)
        idle()
        assertEquals(listOf(null, "sub", "a.txt", "b.png"), selector.names)

        selector.click("sub")
        assertEquals(listOf(null, "c.txt"), selector.names)
        // Inside a subfolder the back key moves up one level instead of closing, so the dialog
        // stays open on the parent listing.
        selector.dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(selector.dialog.isShowing)
        assertEquals(listOf(null, "sub", "a.txt", "b.png"), selector.names)

        // A short click on a file fills the name field, and OK hands that file to the listener and
        // dismisses the dialog.
        selector.click("a.txt")
        assertEquals("a.txt", selector.fileName.text.toString())
        selector.ok()
        assertEquals(listOf(File(dir, "a.txt")), selected)
        assertFalse(selector.dialog.isShowing)
    }

    @Test
    fun folderModeListsFoldersAndReturnsTheChosenOne() {
        // With files hidden, only folders are listed; a long select chooses sub, whereas a short
        // click would enter it.
        val selector = open { isShowFile = false }
        assertEquals(listOf(null, "sub"), selector.names)
        selector.click("sub", long = true)
        selector.ok()
        assertEquals(listOf(File(dir, "sub")), selected)
    }

    @Test
    fun anExistingFileGoesToTheEnginesOverwriteConfirmationAndANewOneIsCompleted() {
        // These values only key the shadow's record of calls to each functor.
        val overwritePtr = 0x51L
        val selectionPtr = 0x52L
        // The default name "a" completes with the suffix to a.txt, which exists, so OK sends that
        // file to the overwrite listener and the selection functor gets no call.
        val selector = open {
            isConfirmOverwrite = true
            completionSuffix = "txt"
            defaultFileName = "a"
            onOverwriteConfirmListener = FileSelector_OnOverwriteConfirmListener(NativeFunctor(overwritePtr))
            onFileSelectionListener = FileSelector_OnFileSelectionListener(NativeFunctor(selectionPtr))
        }
        selector.ok()
        assertArrayEquals(arrayOf<Any?>(File(dir, "a.txt")), ShadowNativeFunctor.paramsOf(overwritePtr).single() as Array<*>)
        assertTrue(ShadowNativeFunctor.paramsOf(selectionPtr).isEmpty())

        // Overwrite confirmation is left off here, and "new" completes to new.txt. The first
        // selector's default listener was replaced, so selected holds only this result.
        val again = open {
            completionSuffix = "txt"
            defaultFileName = "new"
        }
        again.ok()
        assertEquals(listOf(File(dir, "new.txt")), selected)
    }

    @Test
    fun cancelAndTouchOutsideReturnNull() {
        // The Cancel button and cancel() on the dialog each report null to the listener.
        val selector = open()
        selector.dialog.findViewById<Button>(R.id.btnCancel)!!.performClick()
        idle()
        open().dialog.cancel()
        idle()
        assertEquals(listOf<File?>(null, null), selected)
        assertFalse(selector.dialog.isShowing)
    }
}
