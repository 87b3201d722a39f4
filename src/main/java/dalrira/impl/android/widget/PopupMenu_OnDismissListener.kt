/*
 * Relays PopupMenu dismissal to a NativeFunctor, passing the possibly null menu as the only array
 * element; resetFunctor disposes that functor.
 */
package dalrira.impl.android.widget

import android.widget.PopupMenu

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class PopupMenu_OnDismissListener(private val mOnDismissFunctor: NativeFunctor?) :
        PopupMenu.OnDismissListener, IFunctorResettable {

    override fun resetFunctor() {
        mOnDismissFunctor?.dispose()
    }

    override fun onDismiss(menu: PopupMenu?) {
        if (mOnDismissFunctor == null) return

        mOnDismissFunctor.invoke(arrayOf(menu))
    }
}
