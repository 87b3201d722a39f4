/*
 * Shows a Double setting as a summary and edits it through a BIZNumberInputView popup anchored on
 * the bound item view. Every change to value, format or normalizer runs updateSummary, which first
 * passes the stored value through the normalizer and then formats it. While editing, the widget's
 * callbacks push live text into the summary, guarded by isPopupShowing. onEndEdit then commits the
 * widget's doubleValue through the value setter.
 */
package jp.co.galmemex.bizsd.ui.sidemenu.preferences

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceViewHolder
import dalrira.util.RRef
import java.math.BigDecimal
import jp.co.galmemex.bizsd.widget.BIZNumberInputView
import kotlin.math.max

@SideMenuPreferenceDSL
class SideMenuNumberInputPreference(context: Context, attrs: AttributeSet? = null) : SideMenuPreference(context, attrs) {

    /**
     * Negative limits are clamped to 0 when passed to the widget, and 0 decimals also hides the
     * dot key.
     */
    var maxIntegerLength: Int = 0
    var maxDecimalLength: Int = 0
    private var _value: Double = 0.0
    var value: Double
        get() = _value
        set(v) { _value = v; updateSummary() }
    /**
     * A String.format pattern applied to the value: "%.1f" turns 2.345 into "2.3". Null falls back
     * to Double.toString, so the initial summary is "0.0".
     */
    var format: String? = null
        set(v) { field = v; updateSummary() }
    var normalizer: ((Double) -> Double)? = null
        set(v) { field = v; updateSummary() }

    /**
     * Set by onBindViewHolder. onClick dereferences it as the popup anchor, so the item must be
     * bound before it is clicked.
     */
    private var viewHolder: PreferenceViewHolder? = null
    private var isPopupShowing = false

    init {
        updateSummary()
    }

    private fun formatValue(v: Double): String {
        return String.format(format ?: return v.toString(), v)
    }

    // Writes the normalized value to the backing field directly so the setter is not re-entered.
    private fun updateSummary() {
        normalizer?.let { _value = it(_value) }
        summary = formatValue(_value)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        viewHolder = holder
    }

    override fun onClick() {
        // The context must be a FragmentActivity, otherwise the cast throws.
        val activity = context as FragmentActivity
        val view = BIZNumberInputView(activity, viewHolder!!.itemView).apply {
            setCallbacks(object : BIZNumberInputView.INumberInputViewCallbacks {
                override fun formatDisplayText(fval: Double, isDismissPopover: Boolean, refCaretPos: RRef<Int>): String {
                    // Uses the same formatting as the summary, so the widget's text matches the
                    // committed display.
                    return formatValue(fval)
                }

                override fun setDisplayText(text: SpannableString) {
                    // Drops text pushed before onBeginEdit or after onEndEdit.
                    if (!this@SideMenuNumberInputPreference.isPopupShowing) return
                    summary = text
                }

                override fun onBeginEdit(): Boolean {
                    this@SideMenuNumberInputPreference.isPopupShowing = true
                    return true
                }

                override fun onEndEdit() {
                    // Goes through the setter, so the committed number is normalized and the live
                    // text is replaced by the formatted value.
                    this@SideMenuNumberInputPreference.value = this@apply.doubleValue
                    this@SideMenuNumberInputPreference.isPopupShowing = false
                }

                override fun onMaxLengthReached() {}
            })
        }

        // Non-finite values use toString because BigDecimal.valueOf throws on NaN and infinity.
        // Finite ones drop trailing zeros, so 1.50 becomes "1.5" and 100.0 becomes "100" rather
        // than "1E+2".
        view.setNumberValue(false,
            if (value.isFinite()) BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() else value.toString())
        view.setMaxIntegerLength(max(maxIntegerLength, 0))
        view.setMaxDecimalLength(max(maxDecimalLength, 0))
        view.setUseKeyDot(maxDecimalLength > 0)
        view.setUseKeyPoM(false)
        view.showPopup()
    }
}
