/*
 * Hosts the app's main screen inside MainActivity. It places the shared camera view in its
 * container and asks for the mandatory runtime permissions, and it posts native initialization
 * through the activity's execContainer only once those permissions are held and the container has
 * reported its first size. It also runs NFC foreground dispatch for callers: startNfcDiscovering
 * stores a listener and tech lists, onNfcTagTecDiscovered passes on only the first tag of a
 * session, and cancel or pause turn dispatch off, with onResume turning a paused session back on.
 * Beside that it handles one optional permission request at a time, a Zebra pairing barcode dialog
 * and a progress dialog, and most NFC calls act only between onResume and onPause.
 */
package jp.co.galmemex.bizsd.ui

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zebra.scannercontrol.BarCodeView
import dalrira.IFunctorResettable
import jp.co.galmemex.bizsd.MainActivity
import jp.co.galmemex.bizsd.devices.zebra.barcode.ui.ZebraPairingBarcodeDialogFragment
import jp.co.galmemex.bizsd.ui.dialog.NfcDiscoveringDialogFragment
import jp.co.galmemex.bizsd.v1.R
import jp.co.galmemex.bizsd.v1.databinding.RootFragmentBinding
import jp.co.galmemex.bizsd.widget.BIZCameraView
import jp.co.galmemex.bizsd.widget.BIZContainerLayout
import jp.co.galmemex.bizsd.widget.BIZProgressBarFragment

/**
 * Must be attached to a MainActivity: onAttach throws otherwise, and requireMainActivity and
 * drawerController depend on that.
 */
class BIZRootFragment : Fragment() {

    /**
     * Also used as the close listener of the Zebra barcode dialog, where onDiscovered(null) means
     * the dialog was closed; NFC cancellation likewise reaches listeners as a null tag.
     */
    interface OnNfcTagDiscovered {
        fun onDiscovered(tag: Tag?)
    }

    /**
     * Set by the container's first size-change callback; it is one of the two conditions
     * postInitializeNative waits for.
     */
    private var isFirstSizeChanged = false
    /**
     * True between onResume and onPause; NFC start and stop and dialog message updates do nothing
     * while it is false.
     */
    private var isFragmentRunning = false

    private lateinit var binding: RootFragmentBinding
    private var activeTagDiscoveredListener: OnNfcTagDiscovered? = null
    /**
     * Non-null means a discovery session exists, whether active or paused; onResume restarts it
     * and isNfcDiscovering reports it.
     */
    private var activeDiscoveringNfcTechs: Array<Array<String>>? = null
    /**
     * Keeps a session to one delivered tag; it is cleared each time discovery is (re)started.
     */
    private var isFirstTagDisovered = false
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Non-null while an optional request is in flight, which makes requestPermissions refuse a
     * second caller.
     */
    private var activeRequestingPermissionsCallbackForOptional: OnRequestPermissionsResultCallback? =
        null
    private var activeNfcDiscoveringDialogFragment: NfcDiscoveringDialogFragment? = null
    private var zebraPairingBarcodeDialogFragment: ZebraPairingBarcodeDialogFragment? = null
    private var zebraPairingBarcodeDialogCloseListener: OnNfcTagDiscovered? = null

    private var progressBarFragment: BIZProgressBarFragment? = null

    val mainActivity: MainActivity?
        get() = activity as? MainActivity

    fun requireMainActivity() = mainActivity!!

    val statusBar: BIZStatusBarView
        get() = binding.statusBar

    val container: BIZContainerLayout
        get() = binding.container

    val drawerController
        get() = requireMainActivity().drawerController

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d("BBAI", "fragment : onAttach")
        if (context !is MainActivity) throw RuntimeException("BIZRootFragment")
        nfcAdapter = NfcAdapter.getDefaultAdapter(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Log.d("BBAI", "fragment : onCreateView")
        // Drops any view with id root from the parent before inflating, so the parent does not end
        // up holding two root views.
        container?.run { findViewById<View>(R.id.root)}?.let { container?.removeView(it)}
        binding = RootFragmentBinding.inflate(inflater, container, false)
        initializeView()
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("BBAI", "fragment : onCreate")
    }

    override fun onStart() {
        Log.d("BBAI", "fragment : onStart")
        super.onStart()
    }

    override fun onStop() {
        Log.v("BBAI", "fragment : onStop")
        super.onStop()
    }

    override fun onResume() {
        Log.v("BBAI", "fragment : onResume")
        super.onResume()
        isFragmentRunning = true
        // Restores a session paused in onPause with the same listener, so isDuplicateListener is
        // true: dispatch is re-enabled and no second dialog is shown.
        activeDiscoveringNfcTechs?.let {
            startNfcDiscovering(
                it, activeTagDiscoveredListener, false
            )
        }
    }

    override fun onPause() {
        Log.v("BBAI", "fragment : onPause")
        super.onPause()
        // Must run before isFragmentRunning is cleared, because _stopNfcDiscovering does nothing
        // once it is false; the pause keeps the listener and techs for onResume.
        activeDiscoveringNfcTechs?.let { pauseNfcDiscovering() }
        // Any open Zebra dialog is closed on every pause, and its listener gets
        // onDiscovered(null).
        closeZebraBarcodeView()
        isFragmentRunning = false
    }

    override fun onDestroy() {
        Log.d("BBAI", "fragment : onDestroy")
        super.onDestroy()
    }

    override fun onDetach() {
        Log.i("BBAI", "fragment : onDetach")
        super.onDetach()
    }

    private fun initializeView() {
        @Suppress("NAME_SHADOWING") val activity = requireMainActivity()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            container.setDefaultFocusHighlightEnabled(false)
        }

        // カメラViewの作成と登録
        BIZCameraView.getInstance(activity)?.let { cameraView ->
            (cameraView.parent as? ViewGroup)?.run {
                // An already parented camera view is moved here only when this fragment is the
                // activity's root fragment; otherwise it stays where it is.
                if (activity.isActivityRootFragment(this@BIZRootFragment)) {
                    // 親が変わる場合は綺麗に付け替え
                    removeView(cameraView)
                    BIZCameraView.initialize(activity)
                    container.addView(BIZCameraView.getInstance(activity))
                }
                // その他の場合は何もしない
            } ?: run {
                // カメラ画面に登録し忘れた場合は登録
                BIZCameraView.initialize(activity)
                container.addView(BIZCameraView.getInstance(activity))
            }
        } ?: run {
            // カメラViewがまだ新規作成も含めて出来てない場合
            BIZCameraView.initialize(activity)
            container.addView(BIZCameraView.getInstance(activity))
        }

        // Native init can start from here or from the permission result, whichever satisfies the
        // second condition last.
        container.setOnFirstSizeChangedListener {
            isFirstSizeChanged = true
            postInitializeNative()
        }

        // On API 30 and above the mandatory list is empty and hasPermissions returns true, so this
        // goes straight to postInitializeNative. Otherwise, dismissing the dialog by button or by
        // cancel launches the system request, whose result goes to requestPermissionsForMandatory.
        if (hasPermissions(MANDATORY_DANGEROUS_PERMISSIONS).not()) {
            AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(makeMandatoryPermissionRequestString(activity, false)).setCancelable(true)
                .setPositiveButton(R.string.continue_, null).setOnDismissListener {
                    requestPermissionsForMandatory.launch(MANDATORY_DANGEROUS_PERMISSIONS)
                }.show()
        } else {
            postInitializeNative()
        }
    }

    /**
     * Please check parameter before launching this function.
     */
    fun requestPermissions(permissions: Array<String>, callback: OnRequestPermissionsResultCallback) {
        // Only one optional request runs at a time; a caller arriving during another request is
        // answered at once with a grant count of 0.
        if (activeRequestingPermissionsCallbackForOptional != null) {
            callback.onRequestPermissionsResult(0)
        } else {
            activeRequestingPermissionsCallbackForOptional = callback
            requestingPermissionsForOptional.launch(permissions)
        }
    }

    /**
     * Stops at the first permission that is not granted; an empty array counts as all granted.
     */
    fun hasPermissions(permissions: Array<String>): Boolean {
        permissions.forEach lit@{
            if (ContextCompat.checkSelfPermission(requireContext(), it) !=
                PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Listener may be called next events.
     * 1. When NFC discovered.
     * 2. When cancel discovering NFC.
     */
    fun startNfcDiscovering(
        techs: Array<String>,
        tagDiscoveredListener: OnNfcTagDiscovered?,
        showDiscoveringDialog: Boolean,
    ) {
        // Puts each tech in its own list; foreground dispatch matches a tag that has all techs of
        // any one inner list, so ["NfcA","IsoDep"] becomes [["NfcA"],["IsoDep"]] and matches a tag
        // with either.
        val list = Array(techs.size) { arrayOf(techs[it]) }
        startNfcDiscovering(list, tagDiscoveredListener, showDiscoveringDialog)
    }

    /**
     * Listener may be called next events.
     * 1. When NFC discovered.
     * 2. When cancel discovering NFC.
     */
    fun startNfcDiscovering(
        techLists: Array<Array<String>>?,
        tagDiscoveredListener: OnNfcTagDiscovered?,
        showDiscoveringDialog: Boolean,
    ) {
        // A call made while not resumed is dropped and not stored, so onResume cannot replay it.
        if (isFragmentRunning) {
            // Passing the current listener again re-enables dispatch over an active session and
            // suppresses the dialog; a different listener while a session exists is ignored.
            val isDuplicateListener = activeTagDiscoveredListener == tagDiscoveredListener
            nfcAdapter?.run {
                if (activeDiscoveringNfcTechs == null || isDuplicateListener) {
                    val activity = requireActivity()
                    val notifyNfcIntent = Intent(activity, MainActivity::class.java)
                    notifyNfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // The mutable PendingIntent lets the NFC system add the tag extras, and
                    // SINGLE_TOP delivers them to the running MainActivity instead of a new
                    // instance.
                    val pendingIntent = PendingIntent.getActivity(
                        activity,
                        0,
                        notifyNfcIntent,
                        PendingIntent.FLAG_MUTABLE
                    )
                    val techListFilter = arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED))
                    enableForegroundDispatch(activity, pendingIntent, techListFilter, techLists)
                    activeTagDiscoveredListener = tagDiscoveredListener
                    activeDiscoveringNfcTechs = techLists
                    isFirstTagDisovered = false
                    if (!isDuplicateListener && showDiscoveringDialog) {
                        activeNfcDiscoveringDialogFragment = NfcDiscoveringDialogFragment.show(this@BIZRootFragment, "nfcDiscoveringFragment")
                    }
                }
            }
        }
    }

    /**
     * Cancel NFC discovering.
     *
     * @param succeeded Give result when called [OnNfcTagDiscovered.onDiscovered] at current discovering. If result is true display success icon and message.
     *      display error icon and message otherwise.
     */
    @JvmOverloads
    fun cancelNfcDiscovering(succeeded: Boolean, msg: String, closeImmediately: Boolean = false) {
        // Sends a null tag to the listener first, but only if no tag has been delivered in this
        // session, and then ends the session.
        onNfcTagTecDiscovered(null)
        _stopNfcDiscovering(false, succeeded, msg, closeImmediately)
    }

    fun pauseNfcDiscovering() {
        _stopNfcDiscovering(true, false, "", true)
    }

    /**
     * With forPause set, only dispatch is disabled and the session is kept; otherwise the listener
     * is reset and cleared, and the dialog shows success or failure before closing at once or
     * after 3000 ms.
     */
    private fun _stopNfcDiscovering(forPause: Boolean, isSuccessful: Boolean, toastMessage: String, closeImmediately: Boolean) {
        if (isFragmentRunning) {
            nfcAdapter?.run {
                if (activeDiscoveringNfcTechs != null) {
                    val activity = requireActivity()
                    disableForegroundDispatch(activity)
                    if (forPause.not()) {
                        IFunctorResettable.resetFunctor(activeTagDiscoveredListener)
                        activeTagDiscoveredListener = null
                        activeDiscoveringNfcTechs = null
                        val nfcDialog = activeNfcDiscoveringDialogFragment
                        if (nfcDialog != null) {
                            activeNfcDiscoveringDialogFragment = null
                            if (isSuccessful) {
                                nfcDialog.doSuccessAction(toastMessage)
                            } else {
                                nfcDialog.doFailedAction(toastMessage)
                            }
                            if (closeImmediately)
                                nfcDialog.dismiss()
                            else
                                Handler(Looper.getMainLooper()).postDelayed({ nfcDialog.dismissAllowingStateLoss() }, 3000)
                        }
                    }
                }
            }
        }
    }

    fun setNfcDiscoveringMessage(msg: String) {
        if (isFragmentRunning) {
            activeNfcDiscoveringDialogFragment?.setNfcDiscoveringMessage(msg)
        }
    }

    /**
     * Also true while a session is paused.
     */
    fun isNfcDiscovering(): Boolean = activeDiscoveringNfcTechs != null


    /**
     * Takes the NFC intent; only the first call per session reaches the listener, and a null
     * intent yields a null tag.
     */
    fun onNfcTagTecDiscovered(intent: Intent?) {
        if (!isFirstTagDisovered) {
            isFirstTagDisovered = true
            val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            activeTagDiscoveredListener?.onDiscovered(tag)
        }
    }

    /**
     * Both conditions are checked on every call, so whichever trigger comes last starts native
     * init; the work is posted to the main looper.
     */
    private fun postInitializeNative() {
        if (hasPermissions(MANDATORY_DANGEROUS_PERMISSIONS) && isFirstSizeChanged) {
            Handler(Looper.getMainLooper()).post {
                requireMainActivity().execContainer.initializeNative(this)
            }
        }
    }

    /**
     * shouldShowRequestPermissionRationale returning false for any mandatory permission is taken
     * here as "don't ask again".
     */
    private fun showRequestMandatoryPermissionAndExit() {
        @Suppress("NAME_SHADOWING") val activity = requireActivity()

        var neverAskAgain = false
        MANDATORY_DANGEROUS_PERMISSIONS.forEach {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), it)) {
                neverAskAgain = true
            }
        }

        // Without "don't ask again": request text plus exit notice, a short toast, and finish
        // after 2000 ms. With it: request text only, a long toast, the app-details settings
        // screen, and finish after 3500 ms.
        var requestDangerousPermissionsMessage = if (neverAskAgain.not())
            makeMandatoryPermissionRequestString(activity, true) + "\n\n\n" + getString(R.string.exit_application) else
            makeMandatoryPermissionRequestString(activity, true)
        Toast.makeText(activity, requestDangerousPermissionsMessage,
            if (neverAskAgain) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

        if (neverAskAgain) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", activity.applicationContext.packageName, null)
            intent.data = uri
            // NEW_TASK is required because the activity is started from the application context.
            intent.flags += Intent.FLAG_ACTIVITY_NEW_TASK
            activity.applicationContext.startActivity(intent)
        }

        // The task is sent to the back first and finishing is delayed, so the toast stays visible
        // for the delay.
        activity.moveTaskToBack(true)
        Handler(Looper.getMainLooper()).postDelayed({ activity.finish() }, if (neverAskAgain) 3500 else 2000)
    }

    fun showZebraBarcodeView(
        barcodeView: BarCodeView, marginLeft: Float, marginRight: Float,
        listener: OnNfcTagDiscovered?,
    ) {
        // The listener is notified with null when closeZebraBarcodeView runs.
        zebraPairingBarcodeDialogCloseListener = listener
        // The margins are fractions (0.0-1.0) of the width; the dialog takes the fraction of the
        // barcode's width to keep, and the height stays.
        zebraPairingBarcodeDialogFragment = ZebraPairingBarcodeDialogFragment.show(
            this, barcodeView, "zebraPairingBarcodeDialog", 1f - marginLeft - marginRight, 1f)
    }

    /**
     * Also called on every pause: it dismisses the dialog, notifies the listener with null, resets
     * it and clears both fields; with nothing shown it only clears null fields.
     */
    fun closeZebraBarcodeView() {
        zebraPairingBarcodeDialogFragment?.dismiss()
        zebraPairingBarcodeDialogFragment = null
        zebraPairingBarcodeDialogCloseListener?.onDiscovered(null)
        IFunctorResettable.resetFunctor(zebraPairingBarcodeDialogCloseListener)
        zebraPairingBarcodeDialogCloseListener = null

    }

    /**
     * At most one progress dialog at a time; its dismiss callback clears the field so a later call
     * can show a new one.
     */
    fun startProgress(title: String?) {
        // already started
        if (progressBarFragment != null) return

        progressBarFragment = BIZProgressBarFragment.show(
            this, "ProgressBar", title ?: "") { progressBarFragment = null }
    }

    /**
     * This and the next three calls do nothing when no progress dialog is shown; a null title
     * becomes an empty string.
     */
    fun setProgressTitle(title: String?) {
        progressBarFragment?.setTitleMessage(title ?: "")
    }

    fun stopProgress(title: String?) {
        progressBarFragment?.stopProgress(title ?: "")
    }

    fun stopProgressNg(title: String?) {
        progressBarFragment?.stopProgressNg(title ?: "")
    }

    fun hideProgress() {
        progressBarFragment?.hideProgress()
    }

    /* call backs */

    private val requestPermissionsForMandatory: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            var allGranted = true
            // Any denial makes allGranted false, and an empty result counts as all granted.
            result.forEach { allGranted = allGranted && it.value }
            if (allGranted) postInitializeNative() else showRequestMandatoryPermissionAndExit()
        }

    private val requestingPermissionsForOptional: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            activeRequestingPermissionsCallbackForOptional?.let { callback ->
                activeRequestingPermissionsCallbackForOptional = null
                // Reports how many permissions were granted, and 0 for an empty result; the
                // pending callback is cleared before it is invoked, so the callback can start a
                // new request.
                callback.onRequestPermissionsResult(
                    if (result.isEmpty()) { 0 } else { result.count { it.value } }
                )
            }
        }

    /**
     * grantCount is the number of requested permissions granted, not a success flag.
     */
    fun interface OnRequestPermissionsResultCallback {
        fun onRequestPermissionsResult(grantCount: Int)
    }

    companion object {
        private val MANDATORY_DANGEROUS_PERMISSIONS: Array<String>

        /**
         * Computed once from the device API level: API 27 gives both permissions, API 29 gives
         * storage only, and API 31 gives an empty list.
         */
        init {
            MANDATORY_DANGEROUS_PERMISSIONS = buildList {
                if (Build.VERSION.SDK_INT < 30) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                if (Build.VERSION.SDK_INT in 26..28) {
                    add(Manifest.permission.READ_PHONE_STATE)
                }
            }.toTypedArray()
        }

        /**
         * With afterWarning true, every mandatory permission is listed; otherwise only those not
         * yet granted. Each is a "\n・" line inserted into the permission_request string.
         */
        private fun makeMandatoryPermissionRequestString(context: Context, afterWarning: Boolean): String {
            val sb = StringBuilder()
            if (MANDATORY_DANGEROUS_PERMISSIONS.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                (afterWarning || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                sb.append("\n・").append(context.getString(R.string.storage))
            }
            if (MANDATORY_DANGEROUS_PERMISSIONS.contains(Manifest.permission.READ_PHONE_STATE) &&
                (afterWarning || ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                sb.append("\n・").append(context.getString(R.string.read_phone_state))
            }
            return context.getString(R.string.permission_request, sb.toString())
        }

        /**
         * Forwards a dismiss interval in seconds to BIZProgressBarFragment, affecting every
         * progress dialog shown afterward.
         */
        @JvmStatic
        fun setProgressDismissTimeInterval(timeSec: Int) {
            BIZProgressBarFragment.setDismissTimeInterval(timeSec)
        }

    }

}
