/*
 * Rearranges the button bar of an AppCompat AlertDialog after it has been built. It finds the
 * framework's buttonPanel and spacer views by resource name and rebuilds the spacer's parent
 * LinearLayout. Only buttons that have text stay, in negative, neutral, positive order, each with
 * an equal share of the width.
 */
package jp.co.galmemex.bizsd.ui.dialog

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.JvmStatic

object AlertDialogUtil {

    /**
     * [AlertDialog] のボタンを旧スタイル（`OK`, `Cancel` の順）に変更する。
     * スペーサーを削除し、表示するボタンを均等な幅で配置する。
     *
     * @param dialog レイアウトを変更する対象の [AlertDialog]
     */
    @JvmStatic
    fun convertToOldStyleButtons(dialog: AlertDialog) {
        // The panel and spacer ids are resolved at runtime with getIdentifier against the dialog
        // context's package; if either view is not found, the !! throws NullPointerException.
        val ctx = dialog.context

        // ボタンを準備
        val buttonPanel = dialog.findViewById<ViewGroup>(
            ctx.resources.getIdentifier("buttonPanel", "id", ctx.packageName)
        )!!
        val spacer = buttonPanel.findViewById<View>(
            ctx.resources.getIdentifier("spacer", "id", ctx.packageName)
        )!!
        val btnPositive = buttonPanel.findViewById<Button>(android.R.id.button1)
        val btnNegative = buttonPanel.findViewById<Button>(android.R.id.button2)
        val btnNeutral = buttonPanel.findViewById<Button>(android.R.id.button3)
        // Clearing the spacer's parent removes the spacer and everything beside it, so only the
        // buttons re-added below remain visible.
        val buttonLayout = (spacer.parent as LinearLayout).apply {
            removeAllViews()
            gravity = Gravity.CENTER
        }
        // Each shown button gets width 0 and weight 1, so n buttons share the row equally; for
        // example, two buttons give weightSum 2 and half the width each.
        var weightSum = 0f
        // A button with empty text counts as unused and is left out of the layout.
        if (btnNegative.text.isNotEmpty()) {
            buttonLayout.addView(btnNegative)
            (btnNegative.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1f
                width = 0
            }
            weightSum += 1f
        }
        if (btnNeutral.text.isNotEmpty()) {
            buttonLayout.addView(btnNeutral)
            (btnNeutral.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1f
                width = 0
            }
            weightSum += 1f
        }
        if (btnPositive.text.isNotEmpty()) {
            buttonLayout.addView(btnPositive)
            (btnPositive.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1f
                width = 0
            }
            weightSum += 1f
        }
        // If no button has text, the sum would be 0, so it is raised to 1.
        if (weightSum < 1f) weightSum = 1f
        buttonLayout.weightSum = weightSum
    }
}
