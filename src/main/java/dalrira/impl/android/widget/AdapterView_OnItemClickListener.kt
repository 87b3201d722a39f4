/*
 * Forwards AdapterView item clicks to a NativeFunctor as a four-element array of parent, view,
 * position and id, with position and id boxed as Integer and Long.
 */
package dalrira.impl.android.widget

import android.view.View
import android.widget.AdapterView

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class AdapterView_OnItemClickListener(private val mOnItemClickFunctor: NativeFunctor?) :
        AdapterView.OnItemClickListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnItemClickFunctor?.dispose()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null functor makes clicks a no-op.
        if (mOnItemClickFunctor == null) return

        mOnItemClickFunctor.invoke(arrayOf(parent, view, position, id))
    }
}
