/*
 * Calls the services of MainActivity's root fragment the way the engine does. These cover
 * permission requests, NFC discovery with its dialog, progress dialogs with timed dismissal,
 * pop-up forms, dialogs recreated with the activity, and the barcode pairing dialog. Engine
 * callbacks are NativeFunctor wrappers, and the shadow records their calls and disposals by
 * pointer. Dialogs and timers post to the paused main looper, so each step is followed by idle,
 * which advances its clock. Static shadow state and the progress interval are reset around every
 * test.
 */
package jp.co.galmemex.bizsd.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.tech.NfcA
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zebra.scannercontrol.BarCodeView
import dalrira.NativeFunctor
import dalrira.impl.jp.co.opst.bizsd.ui.BIZRootFragment_OnNfcTagDiscovered
import dalrira.impl.jp.co.opst.bizsd.ui.BIZRootFragment_OnRequestPermissionsResultCallback
import dalrira.impl.jp.co.opst.bizsd.widget.BIZDialogFragment_OnBackPressedListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZDialogFragment_OnCreateDialogListener
import dalrira.impl.jp.co.opst.bizsd.widget.BIZDialogFragment_OnDismissListener
import engine.ShadowBIZAppShellInterop
import engine.ShadowBIZExecuteEngineContainerInterop
import engine.ShadowNativeFunctor
import java.time.Duration
import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.devices.zebra.barcode.ui.ZebraPairingBarcodeDialogFragment
import jp.co.galmemex.bizsd.ui.dialog.NfcDiscoveringDialogFragment
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.widget.BIZContainerLayout
import jp.co.galmemex.bizsd.widget.BIZDialogFragment
import jp.co.galmemex.bizsd.widget.BIZProgressBarFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** What the engine calls on MainActivity's root fragment. */
@RunWith(RobolectricTestRunner::class)
class RootFragmentServicesTest {

    /**
     * This must run before the activity is built below, because init blocks and property
     * initializers run in declaration order.
     */
    init {
        // A device with NFC: the root fragment takes the adapter when it attaches.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Idling 100 ms lets work posted during setup finish before the root fragment is looked up.
     */
    private val activity = controller.get().also { idle(100) }
    private val root = activity.supportFragmentManager.findFragmentById(R.id.root_fragment_container) as BIZRootFragment

    // The stand-in's @Resetter is not run between tests (it is no generated ShadowProvider).
    @Before
    fun resetEngine() {
        ShadowNativeFunctor.reset()
        ShadowBIZAppShellInterop.reset()
    }

    @After
    fun finish() {
        // Destroys the activity so its fragments detach. The interval goes back to 5 because two
        // tests change it.
        controller.pause().stop().destroy()
        ShadowBIZExecuteEngineContainerInterop.reset()
        BIZRootFragment.setProgressDismissTimeInterval(5)
    }

    /**
     * idleFor runs every task due within the given time. The default of 0 runs only what is
     * already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Returns the first added fragment of type T, or null if there is none.
     */
    private inline fun <reified T : DialogFragment> shown(): T? =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    /** The drawable resource ids of the images in a dialog. */
    private fun Dialog.images(): List<Int> {
        // Depth-first walk returning the view followed by all its descendants.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
        // Keeps only visible images and maps each drawable to the resource id it was created from.
        // Images with no drawable are dropped.
        return all(window!!.decorView).filterIsInstance<ImageView>().filter { it.visibility == View.VISIBLE }.mapNotNull { it.drawable?.let { d -> shadowOf(d).createdFromResId } }
    }

    @Test
    fun oneOptionalPermissionRequestAtATimeGetsTheGrantCount() {
        // This request is the one sent to the activity. The second one, made while it is pending,
        // is answered at once through its own functor with a grant count of 0.
        root.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            BIZRootFragment_OnRequestPermissionsResultCallback(NativeFunctor(1)))
        root.requestPermissions(arrayOf(Manifest.permission.CAMERA),
            BIZRootFragment_OnRequestPermissionsResultCallback(NativeFunctor(2)))
        assertEquals(listOf<Any?>(0), ShadowNativeFunctor.paramsOf(2))

        val request = shadowOf(activity).lastRequestedPermission
        // Granting CAMERA and denying RECORD_AUDIO gives the first functor a grant count of 1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(listOf<Any?>(1), ShadowNativeFunctor.paramsOf(1))
        // An empty permission array counts as held.
        assertTrue(root.hasPermissions(arrayOf()))
        assertFalse(root.hasPermissions(arrayOf(Manifest.permission.CAMERA)))
    }

    @Test
    fun aTagIntentReachesTheListenerAndTheDialogShowsSuccess() {
        root.startNfcDiscovering(arrayOf(NfcA::class.java.name), BIZRootFragment_OnNfcTagDiscovered(NativeFunctor(3)), true)
        root.setNfcDiscoveringMessage("Touch a tag")
        idle()
        val dialog = shown<NfcDiscoveringDialogFragment>()!!.dialog as AlertDialog
        assertTrue(root.isNfcDiscovering())
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        // Discovery enables foreground dispatch for the activity, with one tech list per requested
        // tech, each holding just that tech.
        assertSame(activity, adapter.enabledActivity)
        assertEquals(listOf(NfcA::class.java.name), adapter.techLists.map { it.single() })

        val tag = ShadowNfcAdapter.createMockTag()
        // The saved pending intent is delivered as a new activity intent carrying the tag, and
        // that routes the tag to the discovery functor.
        controller.newIntent(Intent(shadowOf(adapter.intent).savedIntent).putExtra(NfcAdapter.EXTRA_TAG, tag))
        assertEquals(listOf<Any?>(tag), ShadowNativeFunctor.paramsOf(3))

        // Cancelling with true and a message shows the success image, disables dispatch and
        // disposes the functor. The dialog stays open until the 3000 ms idle.
        root.cancelNfcDiscovering(true, "Read")
        assertTrue(R.drawable.nfc_discover_success in dialog.images())
        assertFalse(root.isNfcDiscovering())
        assertSame(activity, adapter.disabledActivity)
        assertTrue(ShadowNativeFunctor.disposed.contains(3L))
        assertTrue(dialog.isShowing)
        idle(3000)
        assertFalse(dialog.isShowing)

        // Cancel ends a discovery with no tag: the listener hears null.
        root.startNfcDiscovering(arrayOf(NfcA::class.java.name), BIZRootFragment_OnNfcTagDiscovered(NativeFunctor(4)), true)
        idle()
        val second = shown<NfcDiscoveringDialogFragment>()!!.dialog as AlertDialog
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The listener is called once, and its only argument is null.
        assertEquals(listOf<Any?>(null), ShadowNativeFunctor.paramsOf(4))
        assertFalse(root.isNfcDiscovering())
    }

    @Test
    fun progressStopsOkOrNgAndClosesAfterTheInterval() {
        // The interval is in seconds. With 2, the dialog still shows at 1900 ms and is gone after
        // 2000 ms.
        BIZRootFragment.setProgressDismissTimeInterval(2)
        root.startProgress("Sending")
        idle()
        val progress = shown<BIZProgressBarFragment>()!!
        root.setProgressTitle("Sending 2/3")
        root.stopProgress("Sent")
        idle(1900)
        assertTrue(progress.dialog!!.isShowing)
        // stopProgress swaps in the success image and starts the dismissal countdown.
        assertTrue(R.drawable.progress_success in progress.requireDialog().images())
        idle(100)
        assertNull(shown<BIZProgressBarFragment>())

        // A null title is accepted.
        root.startProgress(null)
        idle()
        val ng = shown<BIZProgressBarFragment>()!!
        // stopProgressNg shows the failed image and closes after the same 2 s interval.
        root.stopProgressNg("Failed")
        assertTrue(R.drawable.progress_failed in ng.requireDialog().images())
        idle(2000)
        assertNull(shown<BIZProgressBarFragment>())

        root.startProgress("Again")
        idle()
        // hideProgress closes the dialog without waiting for the interval.
        root.hideProgress()
        idle()
        assertNull(shown<BIZProgressBarFragment>())
    }

    @Test
    fun progressStoppedBeforeTheAppGoesToTheBackgroundStillCloses() {
        // With one second, the dismissal falls due during the 1000 ms spent stopped.
        BIZRootFragment.setProgressDismissTimeInterval(1)
        // Runs the same steps once with stopProgress and once with stopProgressNg.
        for (stop in listOf<(String?) -> Unit>(root::stopProgress, root::stopProgressNg)) {
            root.startProgress("Sending")
            idle()
            stop("Done")
            // State is saved before the stop, so the dismissal falls due after saved state. The
            // check after resume shows the dialog is gone all the same.
            controller.pause().saveInstanceState(Bundle()).stop()
            idle(1000)
            controller.start().resume()
            assertNull(shown<BIZProgressBarFragment>())
        }
    }

    @Test
    fun aPopUpFormSendsKeysToTheEngineWithItsPointer() {
        val popup = BIZDialogFragment.newInstance(activity, false)
        popup.setDialogObjectPointer(0x77)
        popup.setOnCreateDialogListener(BIZDialogFragment_OnCreateDialogListener(NativeFunctor(5)))
        popup.setOnBackPressedListener(BIZDialogFragment_OnBackPressedListener(NativeFunctor(6)))
        popup.setOnDismissListener(BIZDialogFragment_OnDismissListener(NativeFunctor(7)))
        popup.show(activity.supportFragmentManager, "popup")
        idle()
        val dialog = popup.requireDialog()
        assertSame(popup.getInternalView(), popup.view)
        // The create-dialog functor receives the dialog itself as its one argument.
        assertEquals(listOf<Any?>(dialog), ShadowNativeFunctor.paramsOf(5))

        // Enter pressed in the dialog reaches the app shell interop, whose shadow records the call
        // as a string.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertTrue(ShadowBIZAppShellInterop.events.contains("onDispatchKeyEvent:119"))
        // Opacity is applied as the alpha of the dialog window's decor view.
        popup.setOpacity(0.5f)
        assertEquals(0.5f, dialog.window!!.decorView.alpha)

        // The engine keeps the form open on Back by answering true; false lets it close.
        ShadowNativeFunctor.answers[6L] = true
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        ShadowNativeFunctor.answers[6L] = false
        dialog.onBackPressed()
        idle()
        assertFalse(dialog.isShowing)
        // The close calls the dismiss functor exactly once.
        assertEquals(1, ShadowNativeFunctor.paramsOf(7).size)

        // Laid into a container instead of a dialog, the form is added there once.
        val embedded = BIZDialogFragment.newInstance(activity, false)
        // commitNow adds the form synchronously, so its internal view sits in the container right
        // away.
        activity.supportFragmentManager.beginTransaction().add(R.id.root_fragment_container, embedded).commitNow()
        assertSame(activity.findViewById(R.id.root_fragment_container), embedded.getInternalView().parent)
    }

    @Test
    fun aPopUpFormOpenWhenTheActivityIsRecreatedComesBack() {
        // The form is shown without listeners or a pointer. After recreate, the fragment manager
        // restores it, and its view is rebuilt as a BIZContainerLayout.
        BIZDialogFragment.newInstance(activity, false).show(activity.supportFragmentManager, "popup")
        idle()
        controller.recreate()
        idle()
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("popup")!!.view is BIZContainerLayout)
    }

    @Test
    fun dialogsThatTheSystemRecreatesDoNotFail() {
        // The NFC dialog's cancel reaches the new root screen and closes the dialog.
        root.startNfcDiscovering(arrayOf(NfcA::class.java.name), BIZRootFragment_OnNfcTagDiscovered(NativeFunctor(4)), true)
        idle()
        controller.recreate()
        idle()
        // single() fails if recreation left no NFC dialog or more than one.
        val nfc = controller.get().supportFragmentManager.fragments.filterIsInstance<NfcDiscoveringDialogFragment>().single()
        (nfc.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(nfc.isAdded)

        // A Zebra dialog shown while paused is kept in the saved state; without its barcode view it closes.
        controller.pause()
        (controller.get().supportFragmentManager.findFragmentById(R.id.root_fragment_container) as BIZRootFragment)
            .showZebraBarcodeView(BarCodeView(controller.get()), 0f, 0f, BIZRootFragment_OnNfcTagDiscovered(NativeFunctor(9)))
        idle()
        controller.recreate()
        idle()
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is ZebraPairingBarcodeDialogFragment })
        // Resumes the activity again so the lifecycle calls in finish start from a resumed state.
        controller.resume()
    }

    @Test
    fun theZebraPairingDialogKeepsTheWidthBetweenTheMarginsAndCancelReportsNoTag() {
        val barcode = BarCodeView(activity)
        // Margins of 0.1 and 0.15 of the width leave 1 - 0.1 - 0.15 = 0.75 of it for the barcode.
        root.showZebraBarcodeView(barcode, 0.1f, 0.15f, BIZRootFragment_OnNfcTagDiscovered(NativeFunctor(8)))
        idle()
        // The full size is read before the 150 ms idle. After it, the width is cut to 75% (a full
        // width of 400 gives 300) and the height stays the same.
        val fullWidth = barcode.xSize
        val height = barcode.ySize
        assertTrue(fullWidth > 0)
        idle(150)
        assertEquals((fullWidth * 0.75f).toInt(), barcode.layoutParams.width)
        assertEquals(height, barcode.layoutParams.height)

        val dialog = shown<ZebraPairingBarcodeDialogFragment>()!!.dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Cancel reports null once and then disposes the functor.
        assertEquals(listOf<Any?>(null), ShadowNativeFunctor.paramsOf(8))
        assertTrue(ShadowNativeFunctor.disposed.contains(8L))

        // The back key cancels the dialog and reports no tag as well.
        root.showZebraBarcodeView(BarCodeView(activity), 0f, 0f, BIZRootFragment_OnNfcTagDiscovered(NativeFunctor(9)))
        idle()
        shown<ZebraPairingBarcodeDialogFragment>()!!.dialog!!.cancel()
        idle()
        assertEquals(listOf<Any?>(null), ShadowNativeFunctor.paramsOf(9))
    }
}
