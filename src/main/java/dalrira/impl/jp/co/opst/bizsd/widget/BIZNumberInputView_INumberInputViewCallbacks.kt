/*
 * Bridges each number-input-view callback to its own optional NativeFunctor. Each call packs its
 * arguments into an array, and any return value is cast back to the interface's type. A null
 * functor makes its callback do nothing: formatDisplayText then returns null and onBeginEdit
 * returns false. resetFunctor disposes every functor it holds.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import android.text.SpannableString

import dalrira.IFunctorResettable
import dalrira.NativeFunctor
import dalrira.util.RRef

public class BIZNumberInputView_INumberInputViewCallbacks(
	private val mFormatDisplayTextFunctor: NativeFunctor?,
	private val mSetDisplayTextFunctor: NativeFunctor?,
	private val mOnBeginEditFunctor: NativeFunctor?,
	private val mOnEndEditFunctor: NativeFunctor?,
	private val mOnMaxLengthReachedFunctor: NativeFunctor?): jp.co.galmemex.bizsd.widget.BIZNumberInputView.INumberInputViewCallbacks, IFunctorResettable {
	override fun formatDisplayText(value: Double, isDismissPopover: Boolean, refCaretPos: RRef<Int>): String? {
		// The RRef holder itself goes into the array, not its current value, so the functor gets
		// the same object the caller holds. A non-null result that is not a String makes the cast
		// throw.
		return mFormatDisplayTextFunctor?.invoke(
			arrayOf(value, isDismissPopover, refCaretPos)
		) as String?
	}

	override fun setDisplayText(string: SpannableString): Unit {
		mSetDisplayTextFunctor?.invoke(
			arrayOf(string)
		)
	}

	override fun onBeginEdit(): Boolean {
		// With no functor, beginning an edit is reported as refused.
		if (mOnBeginEditFunctor == null) return false
		// The cast throws if the functor returns null or any value that is not a Boolean.
		return mOnBeginEditFunctor.invoke() as Boolean
	}

	override fun onEndEdit(): Unit {
		mOnEndEditFunctor?.invoke()
	}

	override fun onMaxLengthReached(): Unit {
		mOnMaxLengthReachedFunctor?.invoke()
	}

	/**
	 * Each functor is disposed but stays referenced, so calling a callback after this invokes a
	 * disposed functor.
	 */
	override fun resetFunctor() {
		mFormatDisplayTextFunctor?.dispose()
		mSetDisplayTextFunctor?.dispose()
		mOnBeginEditFunctor?.dispose()
		mOnEndEditFunctor?.dispose()
		mOnMaxLengthReachedFunctor?.dispose()
	}
}
