/*
 * Backs the date input callbacks of BIZDateTimePickerView with four optional native functors, one
 * for each callback: formatting the display text, setting it, and the start and end of editing.
 * Each absent functor falls back to doing nothing, returning null or returning false, and
 * resetFunctor disposes all four.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.text.SpannableString

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import java.util.Calendar

import jp.co.galmemex.bizsd.widget.BIZDateTimePickerView

class BIZDateTimePickerView_IDateInputViewCallbacks(
        private val mFormatDisplayTextFunctor: NativeFunctor?,
        private val mSetDisplayTextFunctor: NativeFunctor?,
        private val mOnBeginEditFunctor: NativeFunctor?,
        private val mOnEndEditFunctor: NativeFunctor?
) : BIZDateTimePickerView.IDateInputViewCallbacks, IFunctorResettable {
    override fun resetFunctor() {
        mFormatDisplayTextFunctor?.dispose()
        mSetDisplayTextFunctor?.dispose()
        mOnBeginEditFunctor?.dispose()
        mOnEndEditFunctor?.dispose()
    }

    override fun formatDisplayText(date: Calendar?, isDismissPopover: Boolean): String? {
        val functor = mFormatDisplayTextFunctor ?: return null
        // The functor's result must be a String or null, or this cast throws.
        return functor.invoke(arrayOf<Any?>(date, isDismissPopover)) as String?
    }

    override fun setDisplayText(string: SpannableString?, clear: Boolean) {
        val functor = mSetDisplayTextFunctor ?: return
        functor.invoke(arrayOf<Any?>(string, clear))
    }

    override fun onBeginEdit(): Boolean {
        val functor = mOnBeginEditFunctor ?: return false
        // A null or non-Boolean result from the functor makes this cast throw.
        return functor.invoke() as Boolean
    }

    override fun onEndEdit() {
        val functor = mOnEndEditFunctor ?: return
        functor.invoke()
    }
}
