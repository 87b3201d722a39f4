/*
 * Relays PopupWindow dismissal to a NativeFunctor; since this listener gets no arguments, the
 * functor is invoked with none, and a null functor makes dismissal a no-op.
 */
package dalrira.impl.android.widget

import android.widget.PopupWindow

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

class PopupWindow_OnDismissListener(private val mOnDismissFunctor: NativeFunctor?) :
        PopupWindow.OnDismissListener, IFunctorResettable {

    override fun resetFunctor() {
        mOnDismissFunctor?.dispose()
    }

    override fun onDismiss() {
        if (mOnDismissFunctor == null) return

        mOnDismissFunctor.invoke()
    }
}
