/*
 * Adapts up to three optional native functors to Android's text watcher, one per edit phase,
 * passing each callback's arguments through unchanged. Phases without a functor do nothing, and
 * resetFunctor disposes whichever functors were supplied.
 */
package dalrira.impl.android.text

import android.text.Editable

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class TextWatcher(private val mBeforeTextChangedFunctor: NativeFunctor?, private val mOnTextChangedFunctor: NativeFunctor?, private val mAfterTextChangedFunctor: NativeFunctor?) : android.text.TextWatcher, IFunctorResettable {
    /**
     * Each functor is checked separately, so a watcher built with only some phases set disposes
     * just those.
     */
    override fun resetFunctor() {
        mBeforeTextChangedFunctor?.dispose()
        mOnTextChangedFunctor?.dispose()
        mAfterTextChangedFunctor?.dispose()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if(mBeforeTextChangedFunctor === null) return
        mBeforeTextChangedFunctor.invoke(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if(mOnTextChangedFunctor === null) return
        mOnTextChangedFunctor.invoke(s, start, before, count)
    }

    /**
     * Only the Editable is forwarded here, so the functor can read or change the final text after
     * the edit.
     */
    override fun afterTextChanged(s: Editable?) {
        if(mAfterTextChangedFunctor === null) return
        mAfterTextChangedFunctor.invoke(s)
    }
}
