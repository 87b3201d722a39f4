/*
 * Shows the code scanner as a full fragment added to R.id.root_fragment_container and pushed on
 * the back stack. show builds a BIZCodeScanner wired to this fragment, then commits the add, so
 * onCreateView finds the scanner ready. onCreateView locks the activity's orientation, saving the
 * old value for onDestroyView, and registers a back callback. The callback, the back key and
 * doFinish all pop the back stack, and isFinishing lets only the first of them pop it.
 * doPreAnalyze returns false once the fragment has no activity.
 */
package jp.co.galmemex.bizsd.codescanner.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicBoolean
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.OnCodeScannedListener
import jp.co.galmemex.bizsd.codescanner.OnDismissListener
import jp.co.galmemex.bizsd.codescanner.detail.BIZCodeScanner
import jp.co.galmemex.bizsd.v1.R

/**
 * BIZ Code Scanner Fragment
 */
class BIZCodeScannerFragment : Fragment(), BIZCodeScannerUi {

    /**
     * Assigned in show through also, before the add is committed.
     */
    private lateinit var codeScanner: BIZCodeScanner

    private lateinit var rootView: View

    /**
     * getAndSet(true) returns false only for the first caller, so popBackStack runs at most once
     * across back presses and doFinish.
     */
    private val isFinishing: AtomicBoolean =
        AtomicBoolean(false)

    /**
     * Activity orientation from before onCreateView locked it; onDestroyView writes it back.
     */
    private var prevOrientation: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        prevOrientation = requireActivity().requestedOrientation
        // Locked after the old value is saved above.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        // Unlike the dialog host, this passes the fragment itself to initView.
        rootView = codeScanner.initView(this)

        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed. Being
        // enabled, it takes over back presses from the default pop, so the stack is popped only
        // here and only once.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object: OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if(!codeScanner.finishing()) {
                        codeScanner.finish()
                        if(!isFinishing.getAndSet(true)) {
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                }
            }
        )

        return rootView
    }

    override fun onDestroyView() {
        codeScanner.destroyView()
        // If the fragment is already detached, the orientation is left locked.
        activity?.requestedOrientation = prevOrientation
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        rootView.requestFocus()
    }

    override fun onKeyEvent(code: Int, event: KeyEvent): Boolean {
        if(event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Read once into a local so the null check below holds for the pop.
            val activity = activity
            if(event.action == KeyEvent.ACTION_UP) {
                if(!codeScanner.finishing()) {
                    codeScanner.finish()
                    if(!isFinishing.getAndSet(true)) {
                        if(activity != null) {
                            // Pops the entry that show added with addToBackStack, which removes
                            // this fragment.
                            activity.supportFragmentManager?.popBackStack()
                        }
                    }
                }
            }
            return true
        }
        return false
    }

    override fun doPreAnalyze(): Boolean {
        // False once the fragment is detached from its activity.
        return activity != null
    }

    override fun doFinish() {
        // When detached nothing is posted, and isFinishing stays false.
        val activity = activity
        if(activity != null) {
            activity.runOnUiThread {
                if (!isFinishing.getAndSet(true)) {
                    // activity is read again inside the posted block because the fragment can
                    // detach before it runs.
                    this@BIZCodeScannerFragment.activity?.supportFragmentManager?.popBackStack()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity,
                 onCodeScannedListener: OnCodeScannedListener?,
                 onDismissListener: OnDismissListener?,
                 params: BIZCodeScannerParams): BIZCodeScannerFragment {
            val codeScannerFragment =
                BIZCodeScannerFragment().also { codeScannerFragment ->
                    codeScannerFragment.codeScanner =
                        BIZCodeScanner.Builder(activity, params)
                            .setCodeScannerUi(codeScannerFragment)
                            .setOnCodeScannedListener(onCodeScannedListener)
                            .setOnDismissListener(onDismissListener)
                            .build()
                }
            // addToBackStack(null) makes popBackStack undo this add; commit is asynchronous, so
            // onCreateView runs later, after codeScanner is set.
            activity.supportFragmentManager.beginTransaction()
                .add(R.id.root_fragment_container, codeScannerFragment)
                .addToBackStack(null)
                .commit()
            return codeScannerFragment
        }
    }

}
