/*
 * Forwards item long clicks to a NativeFunctor and returns its answer as the listener's consumed
 * flag; with no functor the click is reported as not consumed.
 */
package dalrira.impl.android.widget

import android.view.View
import android.widget.AdapterView

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class AdapterView_OnItemLongClickListener(private val mOnItemLongClickFunctor: NativeFunctor?) :
        AdapterView.OnItemLongClickListener, IFunctorResettable {

    override fun resetFunctor() {
        mOnItemLongClickFunctor?.dispose()
    }

    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        if (mOnItemLongClickFunctor == null) return false

        // A null or non-Boolean result from invoke makes this cast throw.
        return mOnItemLongClickFunctor.invoke(arrayOf(parent, view, position, id)) as Boolean
    }
}
