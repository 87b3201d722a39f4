/*
 * Builds a number from keypad presses and holds it as a sign flag, the integer digits and the
 * decimal digits, where a null decimal part means no dot yet. Each key edits that state and calls
 * updateDisplay. updateDisplay passes the value and a caret to the callbacks for formatting and
 * display. The keypad opens only when onBeginEdit returns true, and closing it sends a final
 * update with isDismissPopover set before onEndEdit.
 */
package jp.co.galmemex.bizsd.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.fragment.app.FragmentActivity
import dalrira.IFunctorResettable
import dalrira.util.RRef
import jp.co.galmemex.bizsd.v1.databinding.NumberinputPopupBinding

/**
 * The number keypad popup shown under an edit field. Keys 0-9 are bt0..bt9, bt10 is the dot,
 * bt11 the sign (plus or minus), bt12 deletes the last character and bt13 closes; clear empties
 * the value. Every change is formatted by the callbacks and handed back to them for display.
 */
class BIZNumberInputView(private val activity: FragmentActivity, private val anchor: View) : IFunctorResettable {

    interface INumberInputViewCallbacks {
        fun formatDisplayText(value: Double, isDismissPopover: Boolean, refCaretPos: RRef<Int>): String?
        fun setDisplayText(string: SpannableString)
        fun onBeginEdit(): Boolean
        fun onEndEdit()
        fun onMaxLengthReached()
    }

    private val binding = NumberinputPopupBinding.inflate(activity.layoutInflater)
    private val popupWindow = PopupWindow(binding.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    private var callbacks: INumberInputViewCallbacks? = null
    private var maxIntegerLength = 0
    private var maxDecimalLength = 0
    private var isMinus = false
    private var integerPart = ""
    /**
     * Empty rather than null after the dot key when no decimal digits follow yet, as in "12.".
     */
    private var decimalPart: String? = null

    /** The value typed so far; an empty value counts as 0. */
    val doubleValue: Double
        get() {
            // Missing integer digits count as 0, so ".5" reads as 0.5 and a bare dot as 0.0.
            val text = (if (integerPart.isEmpty()) "0" else integerPart) + (decimalPart?.let { ".$it" } ?: "")
            val v = text.toDouble()
            return if (isMinus) -v else v
        }

    init {
        with(binding) {
            listOf(numberinputBt0, numberinputBt1, numberinputBt2, numberinputBt3, numberinputBt4,
                numberinputBt5, numberinputBt6, numberinputBt7, numberinputBt8, numberinputBt9)
                .forEachIndexed { digit, button -> button.setOnClickListener { inputDigit(digit) } }
            numberinputBt10.setOnClickListener { inputDot() }
            // The sign also toggles on an empty value, which then gives the raw text "-" and reads
            // as -0.0.
            numberinputBt11.setOnClickListener { isMinus = !isMinus; updateDisplay(false) }
            numberinputBt12.setOnClickListener { deleteLast() }
            numberinputBt13.setOnClickListener { popupWindow.dismiss() }
            clear.setOnClickListener { setNumberValue(false, ""); updateDisplay(false) }
        }
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isOutsideTouchable = true
        popupWindow.setOnDismissListener {
            updateDisplay(true)
            callbacks?.onEndEdit()
        }
    }

    fun setCallbacks(callbacks: INumberInputViewCallbacks?) {
        IFunctorResettable.resetFunctor(this.callbacks)
        this.callbacks = callbacks
    }

    override fun resetFunctor() {
        setCallbacks(null)
    }

    /**
     * Sets the value from its text, e.g. "-12.5"; isNull (or an empty text) leaves the value empty.
     */
    fun setNumberValue(isNull: Boolean, value: String) {
        val text = if (isNull) "" else value.trim()
        // Example: "-12.5" gives minus, integer "12" and decimal "5"; "+3" gives integer "3" and
        // no dot. Nothing is redrawn and no length limit is checked here.
        isMinus = text.startsWith("-")
        val digits = text.removePrefix("-").removePrefix("+")
        val dot = digits.indexOf('.')
        integerPart = if (dot < 0) digits else digits.substring(0, dot)
        decimalPart = if (dot < 0) null else digits.substring(dot + 1)
    }

    fun setMaxIntegerLength(length: Int) {
        maxIntegerLength = length
    }

    fun setMaxDecimalLength(length: Int) {
        maxDecimalLength = length
    }

    fun setUseKeyDot(use: Boolean) {
        binding.numberinputBt10.isEnabled = use
    }

    fun setUseKeyPoM(use: Boolean) {
        binding.numberinputBt11.isEnabled = use
    }

    /** Shows the keypad under the anchor, unless the callbacks refuse to begin editing. */
    fun showPopup() {
        if (callbacks?.onBeginEdit() != true) return
        popupWindow.showAsDropDown(anchor)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    private fun inputDigit(digit: Int) {
        val decimals = decimalPart
        if (decimals != null) {
            // A limit of 0 or less means no limit; with maxDecimalLength 2 and decimals "25", the
            // next digit is refused and onMaxLengthReached fires.
            if (maxDecimalLength > 0 && decimals.length >= maxDecimalLength) {
                callbacks?.onMaxLengthReached()
                return
            }
            decimalPart = decimals + digit
        } else {
            // A lone leading zero is replaced rather than followed.
            val integers = if (integerPart == "0") "" else integerPart
            // The limit is checked after dropping that zero, so with a limit of 1, typing 0 then 7
            // gives "7" instead of a refusal.
            if (maxIntegerLength > 0 && integers.length >= maxIntegerLength) {
                callbacks?.onMaxLengthReached()
                return
            }
            integerPart = integers + digit
        }
        updateDisplay(false)
    }

    private fun inputDot() {
        // A second dot is ignored and causes no display update.
        if (decimalPart != null) return
        decimalPart = ""
        updateDisplay(false)
    }

    private fun deleteLast() {
        val decimals = decimalPart
        when {
            // Deleting walks back through the decimal digits, then the dot, then the integer
            // digits. The sign stays, and deleting from an empty value changes nothing.
            decimals == null -> integerPart = integerPart.dropLast(1)
            decimals.isEmpty() -> decimalPart = null
            else -> decimalPart = decimals.dropLast(1)
        }
        updateDisplay(false)
    }

    private fun updateDisplay(isDismissPopover: Boolean) {
        val callbacks = callbacks ?: return
        val caret = RRef<Int>()
        val raw = (if (isMinus) "-" else "") + integerPart + (decimalPart?.let { ".$it" } ?: "")
        // The caret starts at the end of the raw text and goes to the callbacks by reference along
        // with the value.
        caret.value = raw.length
        // When formatDisplayText returns null, the raw text, such as "-12.", is shown as typed.
        val text = callbacks.formatDisplayText(doubleValue, isDismissPopover, caret) ?: raw
        callbacks.setDisplayText(SpannableString(text))
    }
}
