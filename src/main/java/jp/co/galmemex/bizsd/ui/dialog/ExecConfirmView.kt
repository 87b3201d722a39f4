/*
 * Builds the body of a confirmation dialog showing an application's name, package name and icon,
 * filling the inflated views once at construction.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import jp.co.galmemex.bizsd.v1.databinding.ExecConfirmDialogBinding

class ExecConfirmView(context: Context, appName: String, pkgName: String, icon: Drawable?) : FrameLayout(context) {

    val binding = ExecConfirmDialogBinding.inflate(LayoutInflater.from(context))

    init {
        addView(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        binding.applicationName.text = appName
        binding.pkgName.text = pkgName
        // A null icon leaves the image view empty.
        binding.applicationIcon.setImageDrawable(icon)
    }
}
