/*
 * When BIZContainerLayout finishes scrolling, passes the scroll offsets to an optional native
 * functor as two arguments, x then y; a missing functor makes this do nothing, and resetFunctor
 * disposes it.
 */
package dalrira.impl.jp.co.opst.bizsd.widget

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

import jp.co.galmemex.bizsd.widget.BIZContainerLayout

class BIZContainerLayout_OnScrollFinishedListener(
        private val mOnScrollFinishedFunctor: NativeFunctor?
) : BIZContainerLayout.OnScrollFinishedListener, IFunctorResettable {
    override fun resetFunctor() {
        mOnScrollFinishedFunctor?.dispose()
    }

    override fun onScrollFinished(scrollX: Int, scrollY: Int) {
        val functor = mOnScrollFinishedFunctor ?: return
        functor.invoke(arrayOf<Any?>(scrollX, scrollY))
    }
}
