/*
 * Forwards editor actions to a NativeFunctor and returns its Boolean answer as whether the action
 * was handled, or false when there is no functor.
 */
package dalrira.impl.android.widget

import android.view.KeyEvent
import android.widget.TextView

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class TextView_OnEditorActionListener(private val mOnEditorActionFunctor: NativeFunctor?) :
        TextView.OnEditorActionListener, IFunctorResettable {

    override fun resetFunctor() {
        mOnEditorActionFunctor?.dispose()
    }
    

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (mOnEditorActionFunctor == null) return false
        // Only the action id goes into the array, boxed as Integer; a null or non-Boolean result
        // makes the cast throw.
        return mOnEditorActionFunctor.invoke(arrayOf(actionId)) as Boolean
    }

}
