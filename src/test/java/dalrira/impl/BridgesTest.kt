/*
 * Drives callback bridges through a table of rows. For each row, check builds fresh NativeFunctor
 * objects, hands them to the row's factory and raises the bridge's callbacks. It then compares
 * what ShadowNativeFunctor recorded under each functor pointer with the row's expected values.
 * Both sides pass through norm, which turns arrays into lists, wraps framework objects in
 * identity-compared Same, and maps the bridge itself to the string "self". After firing,
 * resetFunctor must dispose each pointer exactly once and in creation order. Rows that need a
 * return value store it in ShadowNativeFunctor.answers under a pointer counted back from
 * nextPointer, before the callback is raised.
 */
package dalrira.impl

import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.location.Location
import android.os.Bundle
import android.os.Message
import android.text.SpannableStringBuilder
import android.view.SurfaceView
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.tasks.Tasks
import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.test.JAccrTest
import engine.ShadowNativeFunctor
import jp.co.galmemex.bizsd.ffi.ExternalServiceConnection.BoundState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.util.Timer

/** Each bridge forwards its callbacks, in the shape it packs them, and resetFunctor disposes its functors. */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    /** A bridge made from [count] functors; [fire] raises its callbacks; [expected] holds each functor's params in order. */
    private class Row(val count: Int, val make: (List<NativeFunctor>) -> Any, val fire: (Any) -> Unit, vararg val expected: List<Any?>)

    /**
     * Counter for functor pointers; check takes one per functor, so once a row's functors exist
     * nextPointer - 1 is the row's last functor, nextPointer - 2 the one before it, and so on.
     * Example: a row of 4 starting at 1000 uses 1000 to 1003 and leaves 1004, so nextPointer - 1
     * is 1003, which is f[3]. JUnit makes a new instance per test, so each test restarts at 1000.
     */
    private var nextPointer = 1000L

    /**
     * Resets the shadow's recorded state before each test, which is needed because pointers repeat
     * across tests once nextPointer restarts at 1000.
     */
    @Before
    fun forgetCalls() = ShadowNativeFunctor.reset()

    /**
     * The bridge of the row being checked, set by check before the comparisons. norm reports it,
     * or any bridge inside it when it is a Many, as "self", so a bridge that passes itself to its
     * functor can be matched without knowing the instance in advance.
     */
    private var self: Any? = null

    /**
     * Puts expected and recorded values into one comparable shape. It recurses over arrays and
     * lists, turns IntArray and ByteArray into boxed lists so they compare by content, keeps plain
     * values with their own equals, and wraps anything else in Same. Example: arrayOf(rect)
     * becomes a one-element list holding Same(rect).
     */
    private fun norm(x: Any?): Any? = when {
        x === self || (self as? Many)?.bridges?.any { it === x } == true -> "self"
        x is Array<*> -> x.map(::norm)
        x is IntArray -> x.toList()
        x is ByteArray -> x.toList()
        x is List<*> -> x.map(::norm)
        // Enums are kept as they are, so BoundState values compare by equals.
        x == null || x is String || x is Number || x is Boolean || x is Enum<*> -> x
        else -> Same(x)
    }

    /** Framework objects compare by identity (some have no usable equals when blank). */
    private class Same(val x: Any) {
        /**
         * Equal only when both wrap the very same instance, so two distinct objects with equal
         * state still differ.
         */
        override fun equals(other: Any?) = other is Same && other.x === x
        /**
         * The identity hash agrees with the identity-based equals.
         */
        override fun hashCode() = System.identityHashCode(x)
        /**
         * Gives assertion messages the class name rather than the framework object's own text.
         */
        override fun toString() = x.javaClass.simpleName
    }

    /**
     * Runs each row in turn; a failure message names the row index and, for call mismatches, the
     * functor index.
     */
    private fun check(rows: List<Row>) {
        for ((index, row) in rows.withIndex()) {
            // Fresh functors for each row, numbered from nextPointer so that no two functors in
            // one test share a pointer.
            val functors = List(row.count) { NativeFunctor(nextPointer++) }
            // Pointers are read before the bridge is built and reused both to query recorded calls
            // and to match disposals.
            val pointers = functors.map { ReflectionPointer.of(it) }
            val bridge = row.make(functors)
            // self must hold this row's bridge before the assertions below, since norm reads it
            // while comparing.
            self = bridge
            row.fire(bridge)
            // Each expected entry lists, call by call, what that functor was handed: a bare value,
            // a list of arguments, or null when the call passes nothing, as the bridge packs it.
            // row.expected needs one entry per functor; fewer entries throw an index error here.
            pointers.forEachIndexed { i, p ->
                assertEquals("row $index functor $i", norm(row.expected[i]), ShadowNativeFunctor.paramsOf(p).map(::norm))
            }
            (bridge as IFunctorResettable).resetFunctor()
            // Filtering keeps the disposal order, so this passes only when each of the row's
            // pointers was disposed exactly once and in creation order. With pointers [1000,
            // 1001], disposals [1001, 1000] or [1000, 1000, 1001] fail.
            assertEquals("row $index disposed", pointers, ShadowNativeFunctor.disposed.filter { it in pointers })
        }
    }

    private object ReflectionPointer {
        /**
         * Reads NativeFunctor's private funcPtr field by reflection; that Long is the key under
         * which ShadowNativeFunctor records calls and disposals.
         */
        fun of(f: NativeFunctor): Long = org.robolectric.util.ReflectionHelpers.getField(f, "funcPtr")
    }

    /** An instance of a framework class that has no public constructor (none of its state is read). */
    @Suppress("UNCHECKED_CAST")
    private fun <T> blank(name: String): T {
        // Unsafe.allocateInstance creates an object without running any constructor, leaving every
        // field at its default value. The Unsafe singleton is fetched through its private
        // theUnsafe field, and its method is called reflectively.
        val field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = field.get(null)
        // The concrete class is named as a string because allocateInstance cannot build an
        // abstract type; that is why the camera types below name their implementation classes.
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, Class.forName(name)) as T
    }

    /**
     * Raises Android framework callbacks on each bridge directly, with argument objects built here
     * so that identity comparison can match them.
     */
    @Test
    fun androidBridges() {
        val context = RuntimeEnvironment.getApplication()
        // Blank instances are only handed through to functors; no method is called on them.
        val session = blank<CameraCaptureSession>("android.hardware.camera2.impl.CameraCaptureSessionImpl")
        val request = blank<CaptureRequest>("android.hardware.camera2.CaptureRequest")
        val camera = blank<CameraDevice>("android.hardware.camera2.impl.CameraDeviceImpl")
        val texture = blank<SurfaceTexture>("android.graphics.SurfaceTexture")
        val holder = SurfaceView(context).holder
        val location = Location("gps")
        val bundle = Bundle()
        val intent = Intent("x")
        val message = Message.obtain()
        val text = SpannableStringBuilder("ab")
        val bytes = byteArrayOf(1, 2)
        check(listOf(
            Row(7, { f -> dalrira.impl.android.bluetooth.BluetoothGattCallback(f[0], f[1], f[2], f[3], f[4], f[5], f[6]) }, {
                it as android.bluetooth.BluetoothGattCallback
                // One call per callback. The functors follow the order in which the callbacks are
                // listed, so f[0] receives the connection change and f[6] the descriptor write.
                it.onConnectionStateChange(null, 0, 2); it.onServicesDiscovered(null, 1); it.onCharacteristicChanged(null, null)
                it.onCharacteristicRead(null, null, 3); it.onCharacteristicWrite(null, null, 4)
                it.onDescriptorRead(null, null, 5); it.onDescriptorWrite(null, null, 6)
            }, listOf(listOf(null, 0, 2)), listOf(listOf(null, 1)), listOf(listOf(null, null)), listOf(listOf(null, null, 3)),
                listOf(listOf(null, null, 4)), listOf(listOf(null, null, 5)), listOf(listOf(null, null, 6))),
            Row(1, { f -> dalrira.impl.android.bluetooth.le.ScanCallback(f[0]) }, { (it as android.bluetooth.le.ScanCallback).onScanResult(1, null) },
                listOf(listOf(1, null))),
            Row(1, { f -> dalrira.impl.android.content.BroadcastReceiver(f[0]) },
                { (it as android.content.BroadcastReceiver).onReceive(context, intent) }, listOf(listOf(context, intent))),
            Row(4, { f -> listOf(dalrira.impl.android.content.DialogInterface_OnCancelListener(f[0]), dalrira.impl.android.content.DialogInterface_OnClickListener(f[1]),
                dalrira.impl.android.content.DialogInterface_OnDismissListener(f[2]), dalrira.impl.android.content.DialogInterface_OnShowListener(f[3])).let(::Many) }, {
                // Many lists the bridges in the order their functors were handed out, so here b[i]
                // drives f[i].
                val b = (it as Many).bridges
                (b[0] as android.content.DialogInterface.OnCancelListener).onCancel(null)
                (b[1] as android.content.DialogInterface.OnClickListener).onClick(null, 1)
                (b[2] as android.content.DialogInterface.OnDismissListener).onDismiss(null)
                (b[3] as android.content.DialogInterface.OnShowListener).onShow(null)
            }, listOf(null), listOf(null), listOf(null), listOf(null)),
            Row(3, { f -> Many(listOf(dalrira.impl.android.hardware.camera2.CameraCaptureSession_CaptureCallback(f[0]),
                dalrira.impl.android.hardware.camera2.CameraCaptureSession_StateCallback(f[1], f[2]))) }, {
                // Each of the StateCallback's two functors receives just the session, not wrapped
                // in a list, while the capture functor gets all four arguments.
                val b = (it as Many).bridges
                (b[0] as CameraCaptureSession.CaptureCallback).onCaptureStarted(session, request, 5L, 6L)
                (b[1] as CameraCaptureSession.StateCallback).run { onConfigureFailed(session); onConfigured(session) }
            }, listOf(listOf(session, request, 5L, 6L)), listOf(session), listOf(session)),
            Row(4, { f -> dalrira.impl.android.hardware.camera2.CameraDevice_StateCallback(f[0], f[1], f[2], f[3]) }, {
                (it as CameraDevice.StateCallback).run { onClosed(camera); onDisconnected(camera); onError(camera, 3); onOpened(camera) }
            }, listOf(camera), listOf(camera), listOf(listOf(camera, 3)), listOf(camera)),
            Row(3, { f -> dalrira.impl.android.hardware.display.VirtualDisplay_Callback(f[0], f[1], f[2]) }, {
                (it as android.hardware.display.VirtualDisplay.Callback).run { onPaused(); onResumed(); onStopped() }
            }, listOf(null), listOf(null), listOf(null)),
            Row(5, { f -> Many(listOf(dalrira.impl.android.location.GpsStatus_Listener(f[0]), dalrira.impl.android.location.LocationListener(f[1], f[2], f[3], f[4]))) }, {
                val b = (it as Many).bridges
                @Suppress("DEPRECATION") (b[0] as android.location.GpsStatus.Listener).onGpsStatusChanged(1)
                (b[1] as android.location.LocationListener).run {
                    // onStatusChanged is the only LocationListener callback whose functor gets a
                    // list; the others pass the bare location or provider name.
                    onLocationChanged(location); onProviderEnabled("gps"); onProviderDisabled("net"); @Suppress("DEPRECATION") onStatusChanged("gps", 2, bundle)
                }
            }, listOf(1), listOf(location), listOf("gps"), listOf("net"), listOf(listOf("gps", 2, bundle))),
            Row(6, { f -> Many(listOf(dalrira.impl.android.media.MediaPlayer_OnCompletionListener(f[0]), dalrira.impl.android.media.MediaPlayer_OnVideoSizeChangedListener(f[1]),
                dalrira.impl.android.media.SoundPool_OnLoadCompleteListener(f[2]), dalrira.impl.android.media.projection.MediaProjection_Callback(f[3], f[4], f[5]))) }, {
                // The projection callback spans f[3] to f[5]: resize gets both sizes, the
                // visibility change gets a one-element list, and onStop passes nothing.
                val b = (it as Many).bridges
                (b[0] as android.media.MediaPlayer.OnCompletionListener).onCompletion(null)
                (b[1] as android.media.MediaPlayer.OnVideoSizeChangedListener).onVideoSizeChanged(null, 3, 4)
                (b[2] as android.media.SoundPool.OnLoadCompleteListener).onLoadComplete(null, 7, 0)
                (b[3] as android.media.projection.MediaProjection.Callback).run { onCapturedContentResize(5, 6); onCapturedContentVisibilityChanged(true); onStop() }
            }, listOf(null), listOf(listOf(3, 4)), listOf(listOf(7, 0)), listOf(listOf(5, 6)), listOf(listOf(true)), listOf(null)),
            Row(2, { f -> Many(listOf(dalrira.impl.android.os.Handler(f[0]), dalrira.impl.android.os.ResultReceiver(null, f[1]))) }, {
                // handleMessage is called directly, so no looper has to run. The ResultReceiver
                // has no handler, so send calls onReceiveResult on this thread before fire
                // returns.
                val b = (it as Many).bridges
                (b[0] as android.os.Handler).handleMessage(message)
                (b[1] as android.os.ResultReceiver).send(2, bundle)
            }, listOf(listOf(message)), listOf(listOf(2, bundle))),
            Row(9, { f -> Many(listOf(dalrira.impl.android.speech.tts.TextToSpeech_OnInitListener(f[0]),
                dalrira.impl.android.speech.tts.UtteranceProgressListener(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]))) }, {
                // UtteranceProgressListener takes eight functors, f[1] to f[8], one for each
                // callback raised below, including both onError overloads. Audio bytes are
                // compared as a list.
                val b = (it as Many).bridges
                (b[0] as android.speech.tts.TextToSpeech.OnInitListener).onInit(0)
                (b[1] as android.speech.tts.UtteranceProgressListener).run {
                    onAudioAvailable("u", bytes); onBeginSynthesis("u", 8000, 2, 1); onDone("u"); @Suppress("DEPRECATION") onError("u")
                    onError("u", -1); onRangeStart("u", 0, 1, 2); onStart("u"); onStop("u", true)
                }
            }, listOf(listOf(0)), listOf(listOf("u", bytes.toList())), listOf(listOf("u", 8000, 2, 1)), listOf(listOf("u")), listOf(listOf("u")),
                listOf(listOf("u", -1)), listOf(listOf("u", 0, 1, 2)), listOf(listOf("u")), listOf(listOf("u", true))),
            Row(4, { f -> Many(listOf(dalrira.impl.android.text.InputFilter(f[0]), dalrira.impl.android.text.TextWatcher(f[1], f[2], f[3]))) }, {
                // The filter's return value is not checked; only its six arguments are recorded.
                val b = (it as Many).bridges
                (b[0] as android.text.InputFilter).filter("x", 0, 1, text, 2, 2)
                (b[1] as android.text.TextWatcher).run { beforeTextChanged(text, 0, 1, 2); onTextChanged(text, 1, 2, 3); afterTextChanged(text) }
            }, listOf(listOf("x", 0, 1, text, 2, 2)), listOf(listOf(text, 0, 1, 2)), listOf(listOf(text, 1, 2, 3)), listOf(text)),
            Row(7, { f -> Many(listOf(dalrira.impl.android.view.SurfaceHolder_Callback(f[0], f[1], f[2]),
                dalrira.impl.android.view.TextureView_SurfaceTextureListener(f[3], f[4], f[5], f[6]))) }, {
                val b = (it as Many).bridges
                (b[0] as android.view.SurfaceHolder.Callback).run { surfaceChanged(holder, 1, 2, 3); surfaceCreated(holder); surfaceDestroyed(holder) }
                (b[1] as android.view.TextureView.SurfaceTextureListener).run {
                    onSurfaceTextureAvailable(texture, 1, 2); onSurfaceTextureSizeChanged(texture, 3, 4)
                    // nextPointer - 2 is f[5], the functor for the destroyed callback; its answer
                    // must be set before the call so that the bridge returns true.
                    ShadowNativeFunctor.answers[nextPointer - 2] = true
                    assertEquals(true, onSurfaceTextureDestroyed(texture)); onSurfaceTextureUpdated(texture)
                }
            }, listOf(listOf(holder, 1, 2, 3)), listOf(holder), listOf(holder), listOf(listOf(texture, 1, 2)), listOf(listOf(texture, 3, 4)), listOf(texture), listOf(texture)),
            Row(4, { f -> Many(listOf(dalrira.impl.android.webkit.ValueCallback<String>(f[0]), dalrira.impl.android.widget.PopupMenu_OnDismissListener(f[1]),
                dalrira.impl.android.widget.PopupWindow_OnDismissListener(f[2]), dalrira.impl.android.widget.TextView_OnEditorActionListener(f[3]))) }, {
                val b = (it as Many).bridges
                @Suppress("UNCHECKED_CAST") (b[0] as android.webkit.ValueCallback<String>).onReceiveValue("v")
                (b[1] as android.widget.PopupMenu.OnDismissListener).onDismiss(null)
                (b[2] as android.widget.PopupWindow.OnDismissListener).onDismiss()
                // nextPointer - 1 is f[3], the editor-action functor. Of the three arguments only
                // the action id 6 reaches it, as the expected list shows.
                ShadowNativeFunctor.answers[nextPointer - 1] = false
                assertEquals(false, (b[3] as android.widget.TextView.OnEditorActionListener).onEditorAction(null, 6, null))
            }, listOf(listOf("v")), listOf(listOf(null)), listOf(null), listOf(listOf(6))),
        ))
    }

    /**
     * Covers bridges whose callbacks are run by a Java thread or by library code rather than
     * called directly.
     */
    @Test
    fun javaAndLibraryBridges() {
        val failure = IllegalStateException("x")
        val bytes = byteArrayOf(3)
        // These event objects have public constructors, so they are made directly rather than
        // through blank.
        val scanner = com.zebra.scannercontrol.DCSScannerInfo()
        val firmware = com.zebra.scannercontrol.FirmwareUpdateEvent()
        val configuration = com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent()
        check(listOf(
            Row(2, { f -> Many(listOf(dalrira.impl.java.lang.Runnable(f[0]), dalrira.impl.java.util.TimerTask(f[1]))) }, {
                val b = (it as Many).bridges
                // Posting queues the Runnable on the main looper; the idle call on the next line
                // runs it on this thread.
                android.os.Handler(Looper.getMainLooper()).post(b[0] as java.lang.Runnable)
                shadowOf(Looper.getMainLooper()).idle()
                val task = b[1] as java.util.TimerTask
                // The Timer runs the task on its own thread, so the call may not be recorded yet
                // when schedule returns.
                Timer().schedule(task, 0L)
                val deadline = System.currentTimeMillis() + 5000
                // Polls every 10 ms for at most five seconds until the task's functor f[1]
                // (nextPointer - 1) has a recorded call; if time runs out, the comparison in check
                // fails instead.
                while (ShadowNativeFunctor.paramsOf(nextPointer - 1).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
            }, listOf(null), listOf(null)),
            Row(3, { f -> Many(listOf(dalrira.impl.com.felhr.usbserial.UsbSerialInterface_UsbReadCallback(f[0]),
                dalrira.impl.com.google.android.gms.tasks.OnFailureListener(f[1]), dalrira.impl.com.google.android.gms.tasks.OnSuccessListener<String>(f[2]))) }, {
                val b = (it as Many).bridges
                (b[0] as com.felhr.usbserial.UsbSerialInterface.UsbReadCallback).onReceivedData(bytes)
                // An already-failed task plus an executor that runs each listener inline delivers
                // the failure before this line returns, with the exception itself as the only
                // argument.
                Tasks.forException<String>(failure).addOnFailureListener({ r -> r.run() }, b[1] as com.google.android.gms.tasks.OnFailureListener)
                // Same inline delivery for an already-successful task; f[2] receives the result
                // string.
                @Suppress("UNCHECKED_CAST")
                Tasks.forResult("r").addOnSuccessListener({ r -> r.run() }, b[2] as com.google.android.gms.tasks.OnSuccessListener<String>)
            }, listOf(listOf(bytes.toList())), listOf(listOf(failure)), listOf(listOf("r"))),
            Row(11, { f -> dalrira.impl.com.zebra.scannercontrol.IDcsSdkApiDelegate(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]) }, {
                (it as com.zebra.scannercontrol.IDcsSdkApiDelegate).run {
                    // One functor per delegate event, f[0] to f[10], in the order called; byte
                    // arrays become lists after norm and are compared by content.
                    dcssdkEventAuxScannerAppeared(scanner, null); dcssdkEventBarcode(bytes, 3, 1); dcssdkEventBinaryData(bytes, 1)
                    dcssdkEventCommunicationSessionEstablished(scanner); dcssdkEventCommunicationSessionTerminated(1); dcssdkEventFirmwareUpdate(firmware)
                    dcssdkEventImage(bytes, 1); dcssdkEventScannerAppeared(scanner); dcssdkEventScannerDisappeared(2); dcssdkEventVideo(bytes, 1)
                    dcssdkEventConfigurationUpdate(configuration)
                }
            }, listOf(listOf(scanner, null)), listOf(listOf(bytes.toList(), 3, 1)), listOf(listOf(bytes.toList(), 1)), listOf(listOf(scanner)), listOf(listOf(1)),
                listOf(listOf(firmware)), listOf(listOf(bytes.toList(), 1)), listOf(listOf(scanner)), listOf(listOf(2)), listOf(listOf(bytes.toList(), 1)),
                listOf(listOf(configuration))),
        ))
    }

    /** The engine's self-test fixture calls back through the listener bridges and returns what the functors answer. */
    @Test
    fun selfTestFixtureListeners() {
        val rect = Rect(1, 2, 3, 4)
        check(listOf(
            Row(4, { f -> Many(listOf(dalrira.impl.dalrira.test.IJAccrTestListener1(f[0]), dalrira.impl.dalrira.test.IJAccrTestListener2(f[1], f[2], f[3]))) }, {
                val b = (it as Many).bridges
                // mc1s calls the first listener, and its functor's single recorded call is
                // expected as null.
                JAccrTest.mc1s(b[0] as dalrira.test.IJAccrTestListener1)
                val l = b[1] as dalrira.test.IJAccrTestListener2
                // These answers go to f[1] to f[3], the second listener's functors, counted back
                // from nextPointer; each mc2 call must return the answer of its own functor.
                ShadowNativeFunctor.answers[nextPointer - 3] = "s"
                ShadowNativeFunctor.answers[nextPointer - 2] = rect
                ShadowNativeFunctor.answers[nextPointer - 1] = 9
                // The String array argument is recorded as a list after norm, so it compares equal
                // to listOf("c").
                assertEquals("s", JAccrTest.mc2s(l, "a", "b", arrayOf("c")))
                assertEquals(rect, JAccrTest.mc2r(l, rect, rect, arrayOf(rect)))
                assertEquals(9, JAccrTest.mc2p(l, 1, 2, intArrayOf(3)))
            }, listOf(null), listOf(listOf("a", "b", listOf("c"))), listOf(listOf(rect, rect, listOf(rect))), listOf(listOf(1, 2, listOf(3)))),
        ))
    }

    /** The app-side bridges that no screen's own test reaches. */
    @Test
    fun appBridges() {
        // The File is only a path and is never touched on disk; it compares by identity through
        // Same.
        val file = java.io.File("a.txt")
        val canvas = android.graphics.Canvas()
        check(listOf(
            Row(5, { f -> Many(listOf(dalrira.impl.jp.co.opst.bizsd.ui.dialog.FileSelector_OnFileSelectionListener(f[0]),
                dalrira.impl.jp.co.opst.bizsd.ui.dialog.FileSelector_OnOverwriteConfirmListener(f[1]),
                dalrira.impl.jp.co.opst.bizsd.widget.BIZDialogFragment_OnActivityCreatedListener(f[2]),
                dalrira.impl.jp.co.opst.bizsd.widget.BIZDialogFragment_OnTouchOutsideListener(f[3]),
                dalrira.impl.jp.co.opst.bizsd.util.StatableDrawable(true, f[4]))) }, {
                // b[4] is the drawable. Drawing it hands its functor the drawable itself and the
                // canvas, which norm turns into "self" and Same(canvas).
                val b = (it as Many).bridges
                (b[0] as jp.co.galmemex.bizsd.ui.dialog.FileSelector.OnFileSelectionListener).onFileSelection(null)
                (b[1] as jp.co.galmemex.bizsd.ui.dialog.FileSelector.OnOverwriteConfirmListener).onOverwriteConfirm(file)
                (b[2] as jp.co.galmemex.bizsd.widget.BIZDialogFragment.OnActivityCreatedListener).onActivityCreated()
                // nextPointer - 2 is f[3], the touch-outside functor, whose answer true must come
                // back from onTouchOutside.
                ShadowNativeFunctor.answers[nextPointer - 2] = true
                assertEquals(true, (b[3] as jp.co.galmemex.bizsd.widget.BIZDialogFragment.OnTouchOutsideListener).onTouchOutside())
                (b[4] as android.graphics.drawable.Drawable).draw(canvas)
            }, listOf(listOf(null)), listOf(listOf(file)), listOf(null), listOf(null), listOf(listOf("self", canvas))),
        ))
    }

    /** The connection binds the named service and reports it bound; the state the constructor reports comes before the functors are set. */
    @Test
    fun externalServiceConnectionBridge() {
        val context = RuntimeEnvironment.getApplication()
        check(listOf(
            Row(2, { f -> dalrira.impl.jp.co.opst.bizsd.ffi.ExternalServiceConnection(context, """{"packageName":"p","className":"p.S"}""", f[0], f[1]) }, {
                // Idling runs queued main-thread work. After it, f[0] must hold exactly one
                // recorded state, BOUND, and the started service must carry the className from the
                // JSON.
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals("p.S", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
                (it as jp.co.galmemex.bizsd.ffi.ExternalServiceConnection).onEventReceived("e", "t", "{}", 2)
            }, listOf(BoundState.BOUND), listOf(listOf("e", "t", "{}", 2))),
        ))
    }

    /** Several bridges of one group handled as one row. */
    private class Many(val bridges: List<Any>) : IFunctorResettable {
        /**
         * Resets each member in list order; a member that is not IFunctorResettable throws
         * ClassCastException.
         */
        override fun resetFunctor() = bridges.forEach { (it as IFunctorResettable).resetFunctor() }
    }
}
