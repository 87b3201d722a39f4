package jp.co.galmemex.bizsd.devices.zebra.barcode.ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Slide
import android.transition.TransitionSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.zebra.scannercontrol.BarCodeView

import jp.co.galmemex.bizsd.ui.BIZRootFragment
import jp.co.galmemex.bizsd.v1.R

/**
 * Create dialog with [BarCodeView].
 * Showing [BarCodeView] on center of Dialog Window.
 */
class ZebraPairingBarcodeDialogFragment : DialogFragment() {

  companion object {
    /**
     * Show dialog with [BarCodeView].
     * @param rootFragment [BIZRootFragment] notified when the dialog is cancelled
     * @param barCodeView displayable [BarCodeView] in Dialog
     * @param tag tag of this dialog
     * @param widthRatio scale of [BarCodeView] width; values <= 0.0 or > 1.0 are treated as 1.0
     * @param heightRatio scale of [BarCodeView] height; values <= 0.0 or > 1.0 are treated as 1.0
     * @return bound [ZebraPairingBarcodeDialogFragment]
     */
    fun show(
        rootFragment: BIZRootFragment,
        barCodeView: BarCodeView,
        tag: String?,
        widthRatio: Float,
        heightRatio: Float,
    ) =
        ZebraPairingBarcodeDialogFragment().also { v ->
          v.setRootFragment(rootFragment)
          // These fields are set before show(), so onCreateDialog can rely on barcodeView and
          // rootFragment.
          v.barcodeView = barCodeView
          v.widthRatio = widthRatio
          v.heightRatio = heightRatio
          // Cancelling through the negative button also calls closeZebraBarcodeView on
          // rootFragment.
          v.isCancelable = true
          val transitionSet = TransitionSet()
          transitionSet.addTransition(Slide())
          v.enterTransition = transitionSet
          v.show(rootFragment.parentFragmentManager, tag)
        }
  }

  private lateinit var rootFragment: BIZRootFragment
  fun setRootFragment(value: BIZRootFragment) {
    rootFragment = value
  }

  private var widthRatio: Float = 1.0f
  private var heightRatio: Float = 1.0f

  private lateinit var dialog: AlertDialog
  private lateinit var barcodeView: BarCodeView

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // A dialog that the system recreated has no barcode view from show() to display, so it
    // closes, as the root fragment closes this dialog whenever it pauses.
    if (!this::barcodeView.isInitialized) {
      dismissAllowingStateLoss()
      return super.onCreateDialog(savedInstanceState)
    }
    dialog = AlertDialog.Builder(
        requireActivity()
    ).setNegativeButton(android.R.string.cancel) { _, _ ->
      rootFragment.closeZebraBarcodeView()
    }.create()
    val linearLayout = LinearLayout(activity)
    linearLayout.let{ layout ->
      dialog.setView(layout)
      layout.orientation = LinearLayout.VERTICAL
      val metrics = requireActivity().resources.displayMetrics

      val message = TextView(activity)
      message.let { messageView ->
        messageView.setText(R.string.ZEBRA_PAIRING_BARCODE_DIALOG_TITLE)
        messageView.setTextColor(Color.GRAY)
        messageView.textSize = 20.0f
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).let { layoutParams ->
          layoutParams.gravity = Gravity.CENTER
          // The margins are 15dp above and 7.5dp below. At density 2.0 they come to 30px and 15px.
          layoutParams.setMargins(
              0,
              (15f * metrics.density).toInt(),
              0,
              (7.5 * metrics.density).toInt()
          )
          messageView.layoutParams = layoutParams
        }
        layout.addView(messageView)
      }

      // The height is fixed at 120dp, which is 240px at density 2.0. The width wraps the content.
      LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          (120f * metrics.density).toInt()
      ).let { layoutParams ->
        layoutParams.gravity = Gravity.CENTER
        layoutParams.setMargins(
            0, (7.5 * metrics.density).toInt(), 0, (7.5 * metrics.density).toInt()
        )
        barcodeView.layoutParams = layoutParams
      }
      layout.addView(barcodeView)
    }
    dialog.window?.attributes?.let { it.gravity = Gravity.CENTER }
    (Handler(Looper.getMainLooper())).postDelayed(checkSizeRunnable, 150)
    return dialog
  }

  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    rootFragment.closeZebraBarcodeView()
  }

  /**
   * Arrange size of [BarCodeView] on created Dialog.
   * Retries every 150 ms until the [BarCodeView] has a width,
   * then scales it by [widthRatio] and [heightRatio].
   */
  private val checkSizeRunnable: Runnable = object : Runnable {
    override fun run() {
      // Reposts itself every 150 ms while xSize is still 0 and the fragment is added.
      if (0 == barcodeView.xSize) {
        if (isAdded) (Handler(Looper.getMainLooper())).postDelayed(this, 150)
      } else {
        // Ratios of 0 or below become 1.0, and ratios above 1.0 are capped at 1.0. This keeps the
        // view from growing or collapsing.
        var ratioW = if (0.0f < widthRatio) widthRatio else 1.0f
        var ratioH = if (0.0f < heightRatio) heightRatio else 1.0f
        ratioW = if (1.0f < ratioW) 1.0f else ratioW
        ratioH = if (1.0f < ratioH) 1.0f else ratioH
        // For example, xSize 400 with widthRatio 0.5 gives w = 200.
        val w = (barcodeView.xSize * ratioW).toInt()
        val h = (barcodeView.ySize * ratioH).toInt()
        barcodeView.setSize(w, h)
        // Redraws the barcode at its new size.
        barcodeView.invalidate()
      }
    }
  }
}
