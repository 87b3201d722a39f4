/*
 * Wraps an inflated open-confirmation layout in a frame, showing a file name and a "no confirm"
 * checkbox whose state callers read back.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import jp.co.galmemex.bizsd.v1.databinding.OpenConfirmDialogBinding

class OpenConfirmView(context: Context, noConfirm:Boolean, file:String): FrameLayout(context) {
    private val binding = OpenConfirmDialogBinding.inflate(LayoutInflater.from(context))
    init {
        addView(binding.root,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        binding.OPENCONFIRMDIALOGNOCONFIRM.isChecked = noConfirm
        binding.OPENCONFIRMDIALOGPACKAGENAME.text = file
    }
    /**
     * Reports the checkbox state at call time, not its initial value.
     */
    public fun isNoConfirm():Boolean{ return binding.OPENCONFIRMDIALOGNOCONFIRM.isChecked }
    public fun setNoConfirmCheckEnabled(enabled:Boolean) { binding.OPENCONFIRMDIALOGNOCONFIRM.setEnabled(enabled) }
}
