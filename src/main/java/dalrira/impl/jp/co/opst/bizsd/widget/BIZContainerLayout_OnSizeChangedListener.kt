/*
 * Forwards BIZContainerLayout's new width and height to an optional native functor as two
 * arguments in that order; without a functor the change is ignored, and resetFunctor disposes the
 * functor.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZContainerLayout

class BIZContainerLayout_OnSizeChangedListener(
        private val mOnSizeChangedFunctor: NativeFunctor?
) : BIZContainerLayout.OnSizeChangedListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnSizeChangedFunctor?.dispose()
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int) {
        val functor = mOnSizeChangedFunctor ?: return
        functor.invoke(arrayOf<Any?>(newWidth, newHeight))
    }
}
