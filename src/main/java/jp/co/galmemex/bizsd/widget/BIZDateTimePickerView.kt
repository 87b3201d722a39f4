package jp.co.galmemex.bizsd.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.fragment.app.FragmentActivity
import dalrira.IFunctorResettable
import jp.co.galmemex.bizsd.v1.databinding.DatetimepickerPopupBinding
import java.util.Calendar

/**
 * The date and time popup shown under an edit field. Its three pickers show year/month/day, or
 * hour/minute/second after the time button; today sets the current date and time, clear empties
 * the value. Every change is formatted by the callbacks and handed back to them for display.
 */
class BIZDateTimePickerView(private val activity: FragmentActivity, private val anchor: View) : IFunctorResettable {

    interface IDateInputViewCallbacks {
        fun formatDisplayText(date: Calendar?, isDismissPopover: Boolean): String?
        fun setDisplayText(string: SpannableString?, clear: Boolean)
        fun onBeginEdit(): Boolean
        fun onEndEdit()
    }

    private val binding = DatetimepickerPopupBinding.inflate(activity.layoutInflater)
    private val popupWindow = PopupWindow(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    private var callbacks: IDateInputViewCallbacks? = null
    private var isTimeShown = false

    /** The chosen date and time; null while the value is empty. */
    var date: Calendar? = null
        set(value) {
            field = value?.clone() as Calendar?
            showPickers(isTimeShown)
        }

    init {
        with(binding) {
            date.setOnClickListener { showPickers(false) }
            time.setOnClickListener { showPickers(true) }
            today.setOnClickListener {
                this@BIZDateTimePickerView.date = Calendar.getInstance()
                updateDisplay(false)
            }
            clear.setOnClickListener {
                this@BIZDateTimePickerView.date = null
                updateDisplay(false)
            }
            close.setOnClickListener { popupWindow.dismiss() }
            listOf(numPickerLeft, numPickerCenter, numPickerRight).forEach { picker ->
                picker.setOnValueChangedListener { _, _, _ -> readPickers(); updateDisplay(false) }
            }
        }
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isOutsideTouchable = true
        popupWindow.setOnDismissListener {
            readPickers()
            updateDisplay(true)
            callbacks?.onEndEdit()
        }
        showPickers(false)
    }

    fun setCallbacks(callbacks: IDateInputViewCallbacks?) {
        IFunctorResettable.resetFunctor(this.callbacks)
        this.callbacks = callbacks
    }

    override fun resetFunctor() {
        setCallbacks(null)
    }

    /** Shows the popup under the anchor, unless the callbacks refuse to begin editing. */
    fun showPopup() {
        if (callbacks?.onBeginEdit() != true) return
        popupWindow.showAsDropDown(anchor)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    // Fills the pickers from the value (today's date while it is empty).
    private fun showPickers(time: Boolean) {
        isTimeShown = time
        val cal = date ?: Calendar.getInstance()
        val fields = if (time) TIME_FIELDS else DATE_FIELDS
        binding.delimiterLeft.text = if (time) ":" else "/"
        binding.delimiterRight.text = binding.delimiterLeft.text
        pickers().forEachIndexed { i, picker ->
            val field = fields[i]
            val offset = if (field == Calendar.MONTH) 1 else 0
            picker.minValue = if (field == Calendar.YEAR) MIN_YEAR else cal.getActualMinimum(field) + offset
            picker.maxValue = if (field == Calendar.YEAR) MAX_YEAR else cal.getActualMaximum(field) + offset
            picker.value = cal.get(field) + offset
        }
    }

    // Takes the pickers' values into the value; an empty value stays empty.
    private fun readPickers() {
        val cal = date ?: return
        val (left, center, right) = pickers().map { it.value }
        if (isTimeShown) {
            cal.set(Calendar.HOUR_OF_DAY, left)
            cal.set(Calendar.MINUTE, center)
            cal.set(Calendar.SECOND, right)
        } else {
            // The day is set last, clamped to the new month's length (31 in February gives 28 or 29).
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.YEAR, left)
            cal.set(Calendar.MONTH, center - 1)
            cal.set(Calendar.DAY_OF_MONTH, minOf(right, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
        }
        showPickers(isTimeShown)
    }

    private fun pickers() = listOf(binding.numPickerLeft, binding.numPickerCenter, binding.numPickerRight)

    private fun updateDisplay(isDismissPopover: Boolean) {
        val callbacks = callbacks ?: return
        val text = callbacks.formatDisplayText(date?.clone() as Calendar?, isDismissPopover)
        callbacks.setDisplayText(text?.let { SpannableString(it) }, date == null)
    }

    companion object {
        private const val MIN_YEAR = 1900
        private const val MAX_YEAR = 2100
        private val DATE_FIELDS = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH)
        private val TIME_FIELDS = intArrayOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
    }
}
