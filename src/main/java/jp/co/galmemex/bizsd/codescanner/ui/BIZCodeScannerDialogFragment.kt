/*
 * Shows the code scanner as a dialog sized to the whole display. showScanner builds a
 * BIZCodeScanner with this fragment as its UI, then shows the dialog, so the scanner is in place
 * before onCreateView reads it. onCreateView saves the activity's requested orientation and locks
 * it, and onDestroyView puts the saved value back. The back key and doFinish both lead to dismiss,
 * and the finishing flag lets only the first of them dismiss the dialog.
 */
package jp.co.galmemex.bizsd.codescanner.ui

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicBoolean
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener
import jp.co.galmemex.bizsd.codescanner.OnDismissListener
import jp.co.galmemex.bizsd.codescanner.detail.BIZCodeScanner

/**
 * BIZ Code Scanner Dialog Fragment
 */
class BIZCodeScannerDialogFragment(
    private val activity: FragmentActivity
): DialogFragment(), BIZCodeScannerUi {

    /**
     * Assigned in showScanner before show is called; onCreateView, onStart's neighbours and every
     * callback read it, so it must already be set.
     */
    private lateinit var codeScanner: BIZCodeScanner

    private lateinit var rootView: View

    /**
     * Holds the activity's orientation from before the lock, written in onCreateView and written
     * back in onDestroyView.
     */
    private var orientation: Int = 0

    /**
     * Shared by the back-key path and doFinish: getAndSet(true) returns false only for the first
     * caller, so dismiss runs at most once.
     */
    private val finishing: AtomicBoolean =
        AtomicBoolean(false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read before the lock below, otherwise onDestroyView would restore the locked value
        // instead of the caller's.
        orientation = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        rootView = codeScanner.initView(activity)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val w = this.resources.displayMetrics.widthPixels
        // On API 35+ the system bars are excluded from the dialog height
        val h = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Example: heightPixels 2400 with system-bar insets top 100 and bottom 50 gives a
            // dialog height of 2250.
            this.resources.displayMetrics.heightPixels.minus(
                activity.window.decorView.rootWindowInsets.getInsets(
                    WindowInsets.Type.systemBars()).let {
                    it.top + it.bottom
                })
        } else {
            this.resources.displayMetrics.heightPixels
        }
        // The dialog window exists by onStart, so the size set here applies to the shown dialog; a
        // null dialog or window skips it.
        dialog?.window?.setLayout(w, h)
    }

    override fun onDestroyView() {
        // The scanner view is released first, then the saved orientation is restored.
        codeScanner.destroyView()
        activity.requestedOrientation = orientation
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the scanner view holds focus again each time the dialog returns
        // to the foreground.
        rootView.requestFocus()
    }

    override fun onKeyEvent(code: Int, event: KeyEvent): Boolean {
        // Every back event, down or up, is consumed by returning true; only ACTION_UP acts, so one
        // press finishes the scanner once.
        if(event.keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.action == KeyEvent.ACTION_UP) {
                // A scanner already finishing is left alone; otherwise it is finished and the
                // dialog dismissed unless doFinish dismissed it first.
                if(!codeScanner.finishing()) {
                    codeScanner.finish()
                    if(!finishing.getAndSet(true)) {
                        dismiss()
                    }
                }
            }
            return true
        }
        return false
    }

    override fun doPreAnalyze(): Boolean {
        // The dialog always lets analysis go ahead.
        return true
    }

    override fun doFinish() {
        // dismiss runs on the UI thread; the flag stops a second dismiss if the back key already
        // closed the dialog.
        activity.runOnUiThread {
            if(!finishing.getAndSet(true)) {
                dismiss()
            }
        }
    }

    companion object {
        @JvmStatic
        fun showScanner(activity: FragmentActivity,
                        onCodeScannedListener: OnCodeScannedListener,
                        onDismissListener: OnDismissListener,
                        params: BIZCodeScannerParams): BIZCodeScannerDialogFragment {
            val codeScannerDialogFragment =
                BIZCodeScannerDialogFragment(activity)
            // codeScanner is set inside this block before show commits the transaction, which is
            // what later triggers onCreateView; the dialog is tagged "codescanner".
            activity.supportFragmentManager.beginTransaction().let { transaction ->
                codeScannerDialogFragment.codeScanner =
                    BIZCodeScanner.Builder(activity, params)
                        .setCodeScannerUi(codeScannerDialogFragment)
                        .setOnCodeScannedListener(onCodeScannedListener)
                        .setOnDismissListener(onDismissListener)
                        .build()
                codeScannerDialogFragment.show(transaction, "codescanner")
            }
            return codeScannerDialogFragment
        }
    }

}
