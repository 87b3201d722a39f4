/*
 * Adapts an optional native functor to Android's input filter: filter passes all six arguments
 * through and uses the functor's result as the replacement text.
 */
package dalrira.impl.android.text

import android.text.Spanned

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

internal class InputFilter(private val mFilterFunctor: NativeFunctor?) : android.text.InputFilter, IFunctorResettable {
    override fun resetFunctor() {
        mFilterFunctor?.dispose()
    }

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        // Returning null tells Android to accept the typed source text unchanged.
        if(mFilterFunctor === null) return null
        return mFilterFunctor.invoke(source, start, end, dest, dstart, dend) as CharSequence?
    }
}
